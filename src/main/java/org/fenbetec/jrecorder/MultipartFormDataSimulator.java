/*
 * Builds a multipart/form-data body in memory and POSTs it with a fixed length, returning the
 * response decoded as UTF-8. The body holds one part per stored field, in insertion order,
 * followed by one file part. Fields persist across send calls, so a caller can change one value
 * between uploads and resend the rest unchanged. An IOException anywhere, from connecting to
 * reading the response, yields null.
 */
package org.fenbetec.jrecorder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Posts name/value fields and one file part to a URL, as a browser's multipart/form-data form does */
public class MultipartFormDataSimulator {
    /**
     * Computed once when the class loads, so every request from every instance shares this
     * boundary.
     */
    private static final String BOUNDARY = "----jRecorderFormBoundary" + Long.toHexString(System.currentTimeMillis());
    private final URL url;
    /**
     * LinkedHashMap keeps the order in which names were first added, so a replaced value keeps its
     * original position in the body.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public MultipartFormDataSimulator(URL url) {
        this.url = url;
    }

    /** Adds a field to this and every later request; adding a name again replaces its value */
    public void addNameValue(String name, String value) {
        fields.put(name, value);
    }

    /** Sends the fields and the file part; returns the server's response, or null when the server can't be reached */
    public String send(byte[] data, String fieldName, String fileName) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for(Map.Entry<String, String> field : fields.entrySet()) {
                write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n");
            }
            write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n");
            // The file bytes go in raw, between the part headers and the CRLF that precedes the
            // final boundary with its two trailing dashes.
            body.write(data);
            write(body, "\r\n--" + BOUNDARY + "--\r\n");

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // The whole body is built before connecting, so its exact size can be declared and it
            // is sent without chunking.
            connection.setFixedLengthStreamingMode(body.size());
            OutputStream out = connection.getOutputStream();
            body.writeTo(out);
            out.close();
            InputStream in = connection.getInputStream();
            String response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            in.close();
            return response;
        } catch (IOException ex) {
            return null;
        }
    }

    private static void write(ByteArrayOutputStream body, String text) throws IOException {
        body.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
