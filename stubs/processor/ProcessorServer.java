/* Stand-in for the server-side processor script that the applet talks to: playlists are the sub-folders of a storage folder.
   Usage: ProcessorServer PORT STORAGE_FOLDER, on 127.0.0.1, at any path.
   Settings (system properties): lame.exe, the encoder executable served (default /usr/bin/lame); lame.lib, its library (default none). */
package processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ProcessorServer {

    public static HttpServer start(int port, final File storage) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, storage));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File storage) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for(String part : body.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if(end < 0) continue;
            String headers = part.substring(0, end);
            String name = headers.replaceAll("(?s).*? name=\"([^\"]*)\".*", "$1");
            fields.put(name, part.substring(end + 4, part.length() - 2));
            if(headers.contains("filename=\"")) {
                fields.put("filename:" + name, headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
            }
        }
        String response;
        if("getPlaylists".equals(fields.get("action"))) {
            StringBuilder playlists = new StringBuilder();
            File[] folders = storage.listFiles(File::isDirectory);
            Arrays.sort(folders);
            for(File folder : folders) {
                playlists.append(folder.getName()).append("\n");
            }
            response = playlists.toString();
        } else if("getLame".equals(fields.get("action"))) {
            String setting = "getLameExe".equals(fields.get("subaction"))
                ? System.getProperty("lame.exe", "/usr/bin/lame") : System.getProperty("lame.lib", "");
            File encoder = new File(setting);
            response = encoder.isFile() ? Base64.getEncoder().encodeToString(Files.readAllBytes(encoder.toPath())) : "";
        } else {
            File playlist = new File(storage, String.valueOf(fields.get("playlist")));
            if(!playlist.isDirectory()) {
                response = "<b>No such playlist: " + fields.get("playlist") + "</b>";
            } else {
                OutputStream out = new FileOutputStream(new File(playlist, fields.get("filename:audioFile")),
                    "APPEND".equals(fields.get("uploadAction")));
                out.write(fields.get("audioFile").getBytes(StandardCharsets.ISO_8859_1));
                out.close();
                response = "OK";
            }
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
