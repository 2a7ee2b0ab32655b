/*
 * Runs a loop on its own thread for one NFC terminal. Each pass waits for a card, reads its
 * identifier and hands it to the listener as an uppercase hex string, then waits for the card to
 * leave before reading again. disconnect only sets a flag, which is checked once per pass, so the
 * thread ends after the wait in progress returns.
 */
package be.zenvitro;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class NfcReader extends Thread {

    private final CardTerminal terminal;
    private final CardReaderListener listener;
    /**
     * Set by disconnect and checked at the top of each loop pass.
     */
    private boolean disconnected = false;

    public NfcReader(CardReaderListener listener, CardTerminal terminal) {
        this.listener = listener;
        this.terminal = terminal;
    }

    @Override
    public void run() {
        while (!disconnected) {
            try {
                System.out.println("waiting for card...");
                // Returns after at most 10 s even without a card, so the loop can recheck the
                // flag; isCardPresent then tells a timeout apart from an arrival.
                terminal.waitForCardPresent(10000); // 0 means forever
                if (terminal.isCardPresent()) {
                    System.out.println("I got a card...");
                    // The * protocol lets the terminal use whichever protocol is available.
                    Card card = terminal.connect("*");
                    CardChannel basicChannel = card.getBasicChannel();
                    System.out.println("channel = " + basicChannel);
                    byte[] bc = {(byte) 0xFF, (byte) 0xCA, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
                    CommandAPDU comm = new CommandAPDU(bc);
                    ResponseAPDU response = basicChannel.transmit(comm);
                    // getData leaves out the two status bytes, so only the response body becomes
                    // the id.
                    byte[] b = response.getData();
                    String id = toHexString(b);
                    listener.gotNfcCard(id);

                    System.out.println("waiting for card to be removed...");
                    // Blocks until the card is removed, with no practical time limit, so the flag
                    // is not rechecked while a card stays on the reader.
                    terminal.waitForCardAbsent(Long.MAX_VALUE);
                    System.out.println("card removed...");
                }
            } catch (CardException ex) {
                // A CardException is logged and the loop continues, so a failed read is retried on
                // the next pass.
                Logger.getLogger(NfcReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        System.out.println("NfcReader is done.");
    }

    public void disconnect() {
        System.out.println("Disconnecting nfcreader "+terminal.getName());
        disconnected = true;
    }

    /**
     * Two uppercase hex digits per byte, with negative bytes shown unsigned: {0x04, (byte) 0xA1}
     * gives 04A1, and an empty array gives an empty string.
     */
    public static String toHexString(byte[] b) {
        String result = "";
        for (byte by : b) {
            result += String.format("%02X", by);
        }
        return result;
    }


}
