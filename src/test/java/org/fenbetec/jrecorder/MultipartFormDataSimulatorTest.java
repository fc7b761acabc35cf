/*
 * Tests the simulator against an in-process echo server that returns the request body, so the
 * assertions read the body exactly as it was sent.
 */
package org.fenbetec.jrecorder;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class MultipartFormDataSimulatorTest {

    @Test
    public void sendsTheLatestValueOfEachNameWithTheFilePartAndNullWhenNothingListens() throws Exception {
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        MultipartFormDataSimulator simulator = new MultipartFormDataSimulator(new URL("http://127.0.0.1:" + echo.getAddress().getPort() + "/p"));
        simulator.addNameValue("playlist", "alpha");
        simulator.addNameValue("uploadAction", "CREATE");
        // This first send carries CREATE. Only the second body is kept, and since it lacks CREATE,
        // replacing a name must leave a single value.
        simulator.send(new byte[1], "audioFile", "a.wav");
        simulator.addNameValue("uploadAction", "APPEND");
        String body = simulator.send("RIFF-DATA".getBytes(), "audioFile", "a.wav");
        echo.stop(0);
        assertTrue(body.contains("name=\"playlist\"\r\n\r\nalpha\r\n"));
        assertTrue(body.contains("name=\"uploadAction\"\r\n\r\nAPPEND\r\n"));
        assertFalse(body.contains("CREATE"));
        assertTrue(body.contains("name=\"audioFile\"; filename=\"a.wav\""));
        // The file bytes sit between the header block's blank line and the CRLF before the closing
        // boundary.
        assertTrue(body.contains("\r\n\r\nRIFF-DATA\r\n--"));
        // The server is stopped by now, so the connection fails and send returns null instead of
        // throwing.
        assertNull(simulator.send(new byte[1], "", ""));
    }
}
