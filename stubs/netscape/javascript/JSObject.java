/* Stand-in for the browser Java Plug-in's JSObject (the page's window as seen from an applet): only the members the applet calls. */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

    /** The page window of the stand-in browser */
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    /** Prints the page function's name and arguments on standard output; the stand-in page returns nothing */
    public Object call(String methodName, Object[] args) {
        // Only prints; the plug-in's JSObject runs the page's JavaScript function.
        System.out.println(methodName + Arrays.toString(args));
        return null;
    }
}
