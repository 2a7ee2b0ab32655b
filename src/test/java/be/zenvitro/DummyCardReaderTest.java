/*
 * Copies card-emulator.json from the project's config folder into the .uitpas folder of a fresh
 * home, which the test expects to enable the dummy reader. It then opens the emulator window on
 * the FX thread and fires two of its buttons. One button must send an NFC card number to the
 * listener, and the other must set the JavaScript eid callback.
 */
package be.zenvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ButtonBase;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class DummyCardReaderTest {

    @Test
    void emulatorWindowSendsNfcCardsAndTheToggledEidCard() throws Exception {
        Path settings = Fx.home().resolve(".uitpas");
        Files.createDirectories(settings);
        Files.copy(Paths.get(System.getProperty("basedir"), "src", "main", "config", "card-emulator.json"),
                settings.resolve("card-emulator.json"));
        assertTrue(DummyCardReader.isEnabled());
        Platform.startup(() -> { });
        Fx.Recorder listener = new Fx.Recorder();
        DummyCardReader reader = new DummyCardReader(listener);
        // Window and node lookups run inside Fx.call because JavaFX scene objects must be touched
        // on the FX thread; the buttons keep scene order, so the indexes below depend on the
        // emulator's layout.
        List<ButtonBase> buttons = Fx.call(() -> {
            reader.startDummyCardReader();
            Stage window = (Stage) Window.getWindows().get(0);
            assertEquals("Card Reader Emulator", window.getTitle());
            return window.getScene().getRoot().getChildrenUnmodifiable().filtered(n -> n instanceof ButtonBase)
                    .stream().map(n -> (ButtonBase) n).toList();
        });
        // Before any button is fired there is no eid callback yet.
        assertNull(reader.getEidCallback());

        Fx.call(() -> {
            buttons.get(1).fire();
            buttons.get(3).fire();
            return null;
        });
        assertEquals(List.of("card 04FFEE0011223344"), listener.events);
        // Only the start of the callback is compared, up to the first characters of the photo
        // argument, so the long image data needs no exact match.
        assertTrue(reader.getEidCallback().startsWith(
                "readEid('Marie', 'Dubois', '70040112345', '01/04/1970', 'Li\u00e8ge', 'F', 'Belge', 'Rue de l\\'\u00c9glise 5', '4000', 'Li\u00e8ge', '/9j/"));
    }
}
