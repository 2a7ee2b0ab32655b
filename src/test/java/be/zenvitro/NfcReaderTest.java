/*
 * Starts an NfcReader thread on the dual reader's PICC entry. It checks that the reader reports
 * the card already present, and then a new uid written after the old one was removed, as two card
 * events in order.
 */
package be.zenvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.smartcardio.TerminalFactory;

import org.junit.jupiter.api.Test;

class NfcReaderTest {

    @Test
    void sendsTheNumberOfEachCardPutOnTheReader() throws Exception {
        Path reader = Fx.readers().resolve("ACS ACR1281 1S Dual Reader PICC 0");
        Fx.Recorder listener = new Fx.Recorder();
        NfcReader nfcReader = new NfcReader(listener,
                TerminalFactory.getDefault().terminals().getTerminal("ACS ACR1281 1S Dual Reader PICC 0"));
        // As a daemon, the thread cannot keep the JVM alive if it is still running at the end.
        nfcReader.setDaemon(true);
        nfcReader.start();
        Fx.waitUntil(() -> listener.events.size() == 1);

        Files.delete(reader.resolve("uid"));
        // The pause gives the reader time to notice the removal before the new uid appears, so a
        // second card event is expected rather than none.
        Thread.sleep(500);
        Files.writeString(reader.resolve("uid"), "04FFEE0011223344\n");
        Fx.waitUntil(() -> listener.events.size() == 2);
        nfcReader.disconnect();
        assertEquals(List.of("card 04A1B2C3D4E580", "card 04FFEE0011223344"), listener.events);
    }
}
