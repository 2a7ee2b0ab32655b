/*
 * Checks that the config reader first reads balieappconfig.json from the folder named by
 * uitpas.balieappconfig.path, and fetches the uitpas.balieappconfig.url address only once that
 * file is gone. Each read writes the reader lists and a description of where they came from into
 * static BalieAppConfig fields.
 */
package be.zenvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class BalieAppConfigReaderTest {

    @Test
    void readsTheFileInTheConfiguredFolderElseTheRemoteUrl() throws Exception {
        Path folder = Files.createTempDirectory("config");
        Files.writeString(folder.resolve("balieappconfig.json"), "{\"nfcreader\": [\"NFC 1\"], \"eidreader\": [\"EID 1\", \"EID 2\"]}");
        // System properties stay set for the rest of the JVM, so the second read below still looks
        // in this folder first; that is why the file is deleted instead.
        System.setProperty("uitpas.balieappconfig.path", folder.toString());
        new BalieAppConfigReader().readConfig();
        assertEquals(List.of("NFC 1"), BalieAppConfig.nfcReaders);
        assertEquals(List.of("EID 1", "EID 2"), BalieAppConfig.eidReaders);
        assertEquals("lokaal bestand " + folder.resolve("balieappconfig.json"), BalieAppConfig.configType);

        // Port 0 lets the OS pick a free port, and getAddress reads the chosen port back to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/balieappconfig", exchange -> {
            byte[] body = "{\"nfcreader\": [\"NFC 2\"], \"eidreader\": []}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // With the path property still pointing at the now empty folder, the reader has to
            // fall back to the URL.
            Files.delete(folder.resolve("balieappconfig.json"));
            System.setProperty("uitpas.balieappconfig.url", "http://localhost:" + server.getAddress().getPort() + "/balieappconfig");
            new BalieAppConfigReader().readConfig();
        } finally {
            server.stop(0);
        }
        assertEquals(List.of("NFC 2"), BalieAppConfig.nfcReaders);
        // The remote answer has an empty eidreader list, yet the test expects the earlier EID
        // readers to remain, so an empty list must not replace a stored one.
        assertEquals(List.of("EID 1", "EID 2"), BalieAppConfig.eidReaders);
        assertEquals("remote", BalieAppConfig.configType);
    }
}
