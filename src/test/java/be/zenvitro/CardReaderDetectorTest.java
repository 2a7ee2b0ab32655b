/*
 * Runs the reader detector on its own thread against a copy of the sample readers. It checks that
 * both reader kinds are reported present and that each flag value picks the expected EID reader.
 * It then checks that removing the NFC reader's folder reports only the NFC reader as gone.
 */
package be.zenvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;

import javax.smartcardio.TerminalFactory;

import org.junit.jupiter.api.Test;

class CardReaderDetectorTest {

    @Test
    void reportsReadersPluggedInAndOutAndPrefersTheEarliestEidEntry() throws Exception {
        Path readers = Fx.readers();
        // This extra reader is the one getPriorityEidReader is expected to return with false,
        // while true gives the dual reader's ICC entry.
        Files.createDirectory(readers.resolve("ACS ACR38U 00"));
        // Platform.startup throws IllegalStateException if the toolkit was already started in this
        // JVM.
        Platform.startup(() -> { });
        Fx.Recorder listener = new Fx.Recorder();
        CardReaderDetector detector = new CardReaderDetector(listener);
        new Thread(detector).start();

        // The listener is told asynchronously from the detector thread, hence the polling wait.
        Fx.waitUntil(() -> listener.events.contains("eid true") && listener.events.contains("nfc true"));
        assertEquals("ACS ACR38U 00", detector.getPriorityEidReader(
                TerminalFactory.getDefault().terminals().list(), false).get().getName());
        assertEquals("ACS ACR1281 1S Dual Reader ICC 0", detector.getPriorityEidReader(
                TerminalFactory.getDefault().terminals().list(), true).get().getName());

        // The uid file must be deleted first, because Files.delete fails on a directory that is
        // not empty.
        Files.delete(readers.resolve("ACS ACR1281 1S Dual Reader PICC 0/uid"));
        Files.delete(readers.resolve("ACS ACR1281 1S Dual Reader PICC 0"));
        Fx.waitUntil(() -> listener.events.contains("nfc false"));
        assertFalse(listener.events.contains("eid false"));
    }
}
