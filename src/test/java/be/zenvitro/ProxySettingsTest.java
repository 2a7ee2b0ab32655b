/*
 * Writes proxy settings to .uitpas/uitpas.properties under a fresh home, then loads the browser
 * class so its static initialization runs. It checks that the values become system properties and
 * that the default Authenticator answers only a proxy request whose host, port and protocol match
 * a stored user.
 */
package be.zenvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The proxy settings that JSBridge stored, as the next start loads them. */
class ProxySettingsTest {

    @Test
    void savedSettingsAreLoadedAndAnswerTheProxyWithTheirUser() throws Exception {
        Path settings = Fx.home().resolve(".uitpas");
        Files.createDirectories(settings);
        Files.writeString(settings.resolve("uitpas.properties"), "http.proxyHost=proxy.local\nhttp.proxyPort=3128\n"
                + "http.proxyUser=jan\nhttp.proxyPassword=geheim\nhttps.proxyHost=proxy.local\nhttps.proxyPort=3129\n"
                + "https.proxyUser=\nhttps.proxyPassword=\n");
        // Class.forName initializes the class, running its static initializers without calling
        // main; the test relies on that initialization reading the file.
        Class.forName(UitpasBalieBrowser.class.getName());

        assertEquals("proxy.local", System.getProperty("http.proxyHost"));
        PasswordAuthentication answer = ask("proxy.local", 3128, "http");
        assertEquals("jan", answer.getUserName());
        assertEquals("geheim", new String(answer.getPassword()));
        // Same port and protocol but another host gets no credentials.
        assertNull(ask("andere-proxy.local", 3128, "http"));
        // The https entry has an empty user, so the test expects no answer for it.
        assertNull(ask("proxy.local", 3129, "https"));
    }

    private static PasswordAuthentication ask(String host, int port, String protocol) {
        // requestPasswordAuthentication returns null when no default Authenticator is set; the
        // non-null answer above shows one was installed.
        return Authenticator.requestPasswordAuthentication(host, null, port, protocol, "", "basic", null,
                RequestorType.PROXY);
    }
}
