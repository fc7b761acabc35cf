/* Stand-in for a web browser's Java Plug-in and the page's <applet> tag: runs JRecorder in a frame.
   Usage: Browser CODE_BASE_URL [PROCESSOR_URL] */
package browser;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JFrame;

import org.fenbetec.jrecorder.JRecorder;

public class Browser {

    public static JRecorder open(final URL codeBase, final String processor) {
        final JRecorder applet = new JRecorder();
        applet.setStub(new AppletStub() {
            // Always true here, whereas AppletStub is active only from just before start until
            // just before stop.
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return codeBase; }
            public URL getCodeBase() { return codeBase; }
            public String getParameter(String name) { return "processor".equals(name) ? processor : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        final JFrame frame = new JFrame("JRecorder");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
            }
        });
        frame.add(applet);
        frame.setSize(420, 100);
        frame.setVisible(true);
        applet.init();
        applet.start();
        return applet;
    }

    public static void main(String[] args) throws Exception {
        open(new URL(args[0]), args.length > 1 ? args[1] : null);
    }
}
