/*
 * Starts the whole application once on a daemon thread, with a fresh home, copied sample readers
 * and an unreachable config URL. Its start page is a local page whose script functions store
 * whatever Java passes to them in window fields. Each test reloads that page and then drives the
 * app through alert commands, synthetic mouse and key events or direct loads. Results are read
 * back through executeScript. All JavaFX access goes through Fx.call, and all waits use
 * Fx.waitUntil.
 */
package be.zenvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import javafx.concurrent.Worker.State;
import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The program as its user starts it, on the stand-in readers. */
class UitpasBalieBrowserTest {

    /**
     * Static and shared by every test, because the application and its FX toolkit are started only
     * once for the class.
     */
    private static Path home;
    private static Path readers;
    private static Path page;
    private static Stage stage;
    private static WebEngine engine;

    @BeforeAll
    static void start() throws Exception {
        home = Fx.home();
        readers = Fx.readers();
        // Nothing normally listens on port 1 of localhost, so the remote config read fails instead
        // of loading a file.
        System.setProperty("uitpas.balieappconfig.url", "http://localhost:1/");
        page = home.resolve("page.html");
        // Each function copies its arguments into a window field; readEid joins all of its
        // arguments with '|' so one string comparison checks every field in order.
        Files.writeString(page, "<html><body><script>"
                + "function readEid() { window.eid = Array.prototype.join.call(arguments, '|'); }"
                + "function readNfc(id) { window.nfc = id; }"
                + "function detectedEidReader(b) { window.eidReader = b; }"
                + "function detectedNfcReader(b) { window.nfcReader = b; }"
                + "</script></body></html>");
        // main runs on its own daemon thread so the test thread can go on and the JVM can still
        // exit after the tests.
        Thread app = new Thread(() -> UitpasBalieBrowser.main(new String[] {"--start_url=" + page.toUri()}));
        app.setDaemon(true);
        app.start();
        // Until the main stage is showing, the lookup may fail or find nothing, and waitUntil
        // simply retries.
        Fx.waitUntil(() -> Fx.call(() -> Window.getWindows().stream()
                .anyMatch(w -> w.isShowing() && ((Stage) w).getTitle().startsWith("UiTPas beheerdersapplicatie"))));
        stage = Fx.call(() -> (Stage) Window.getWindows().filtered(Window::isShowing).get(0));
        // The WebView is taken as the root's first child; the corner target used by the
        // triple-click test is child 1.
        engine = Fx.call(() -> ((WebView) stage.getScene().getRoot().getChildrenUnmodifiable().get(0)).getEngine());
    }

    @BeforeEach
    void loadPage() throws Exception {
        Fx.call(() -> {
            engine.load(page.toUri().toString());
            return null;
        });
        // Each test starts on a freshly loaded page, so window fields set by an earlier test are
        // gone.
        Fx.waitUntil(() -> Fx.call(() -> engine.getLoadWorker().getState() == State.SUCCEEDED));
    }

    /**
     * executeScript hands back JavaScript strings as String and booleans as Boolean, which the
     * assertions compare directly.
     */
    private static Object script(String script) throws Exception {
        return Fx.call(() -> engine.executeScript(script));
    }

    private static void waitForPage(String name) throws Exception {
        // Both checks are needed because the location changes as soon as loading starts, before
        // the new page has finished.
        Fx.waitUntil(() -> Fx.call(() -> engine.getLocation().endsWith(name)
                && engine.getLoadWorker().getState() == State.SUCCEEDED));
    }

    @Test
    void startShowsTheStartPageWithTheReadersAndLogsWhatIsPrinted() throws Exception {
        assertFalse(Fx.call(() -> stage.getIcons().isEmpty()));
        // The first history entry shows that the start_url argument was the page opened at start.
        assertTrue(Fx.call(() -> engine.getHistory().getEntries().get(0).getUrl()).endsWith("/page.html"));
        // The reader flags are set asynchronously by detection; the expression gives Boolean.TRUE
        // only when both fields are set and the second is true.
        Fx.waitUntil(() -> Boolean.TRUE.equals(script("window.eidReader && window.nfcReader")));
        System.out.println("printed by the test");
        // The test expects standard output to end up as an INFO record in balie-app.log.0 in the
        // working folder, written shortly after the print.
        Fx.waitUntil(() -> Files.readString(Paths.get("balie-app.log.0")).contains("INFO: printed by the test"));
    }

    @Test
    void readEidSendsTheCardInTheEidReaderAndNothingWithoutCard() throws Exception {
        Path eidReader = readers.resolve("ACS ACR1281 1S Dual Reader ICC 0");
        Path aside = Files.createTempDirectory("card");
        // With its three card files moved aside, the ICC reader holds no card data, and the test
        // expects READEID to call nothing.
        for (String file : new String[] {"4031", "4033", "4035"}) {
            Files.move(eidReader.resolve(file), aside.resolve(file));
        }
        script("window.eid = ''; alert('READEID')");
        // A fixed pause, since the absence of a call cannot be waited for; window.eid was reset to
        // '' first so that any call would show.
        Thread.sleep(1000);
        assertEquals("", script("window.eid"));

        for (String file : new String[] {"4031", "4033", "4035"}) {
            Files.move(aside.resolve(file), eidReader.resolve(file));
        }
        script("alert('READEID')");
        Fx.waitUntil(() -> !"".equals(script("window.eid")));
        // The file holds the photo as hex text, and the expected last field is those bytes in
        // Base64.
        byte[] photo = HexFormat.of().parseHex(Files.readString(eidReader.resolve("4035")).trim());
        assertEquals("Jan|D'Hondt|85051512345|15/05/1985|Gent|M|Belg|Kerkstraat 12|9000|Gent|"
                + Base64.getEncoder().encodeToString(photo), script("window.eid"));
    }

    @Test
    void proxySettingsAreSavedThroughTheBridgeAfterAGarbageCollection() throws Exception {
        // Set before the page opens, so that the form is expected to show it as the current value.
        System.setProperty("http.proxyHost", "oude-proxy.local");
        script("alert('SYSPROPS')");
        waitForPage("/html/sysprops.html");
        Fx.waitUntil(() -> "oude-proxy.local".equals(script("document.getElementById('http.proxyHost').value")));
        // Three collections with pauses give the JVM the chance to reclaim weakly reachable
        // objects, and the test expects the save below to reach Java even so.
        for (int i = 0; i < 3; i++) {
            System.gc();
            Thread.sleep(200);
        }
        script("document.getElementById('http.proxyHost').value = 'proxy.local';"
                + "document.getElementById('http.proxyPort').value = '3128';"
                + "document.getElementById('http.proxyUser').value = 'jan';"
                + "document.getElementById('opslaan').click()");
        // The file is read without waiting, so the test expects the click to have written it
        // before executeScript returns.
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(home.resolve(".uitpas/uitpas.properties").toFile())) {
            saved.load(in);
        }
        assertEquals("proxy.local", saved.getProperty("http.proxyHost"));
        assertEquals("3128", saved.getProperty("http.proxyPort"));
        assertEquals("jan", saved.getProperty("http.proxyUser"));
        // The https user, never filled in, is still expected in the file as an empty value.
        assertEquals("", saved.getProperty("https.proxyUser"));
    }

    @Test
    void aPageThatFailsToLoadShowsTheErrorPage() throws Exception {
        int port;
        // Opening and closing a ServerSocket yields a local port that is free for the moment, so
        // the load meets a refused connection.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Fx.call(() -> {
            engine.load("http://localhost:" + port + "/");
            return null;
        });
        waitForPage("/html/error.html");
    }

    @Test
    void aTripleClickInTheCornerOpensTheDebugPage() throws Exception {
        Fx.call(() -> {
            Parent root = stage.getScene().getRoot();
            // The arguments place the press at (5,5) in both scene and screen coordinates with the
            // primary button, a click count of 3 and primaryButtonDown set; it is fired at the
            // root's second child.
            Event.fireEvent(root.getChildrenUnmodifiable().get(1), new MouseEvent(MouseEvent.MOUSE_PRESSED, 5, 5, 5, 5,
                    MouseButton.PRIMARY, 3, false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
        waitForPage("/html/debug.html");
    }

    @Test
    void f11SwitchesFullScreenOnAndOff() throws Exception {
        // Each F11 release is expected to toggle, so the first pass expects full screen on and the
        // second off; firing and reading happen in the same FX call.
        for (boolean fullScreen : new boolean[] {true, false}) {
            assertEquals(fullScreen, Fx.call(() -> {
                Event.fireEvent(stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.F11,
                        false, false, false, false));
                return stage.isFullScreen();
            }));
        }
    }

    @Test
    void startAndVersionInfoShowTheirResults() throws Exception {
        // The test expects START to call readNfc before executeScript returns, with a fixed string
        // that is compared exactly.
        script("alert('START')");
        assertEquals("\u00c3\u00aa\u00c3\u00ab\u00c3\u00a9", script("window.nfc"));
        script("alert('VERSIONINFO')");
        // The wait allows the page text to change after the command; it only needs to contain the
        // running java.version.
        Fx.waitUntil(() -> script("document.body.textContent").toString()
                .contains("Java version: " + System.getProperty("java.version")));
    }
}
