/*
 * Stand-in for be.belgium.eid.eidlib.BeID of the Belgian eID library, which no registry serves.
 * Only the members that the balie-app calls; it reads the card itself over javax.smartcardio.
 */
package be.belgium.eid.eidlib;

import be.belgium.eid.objects.IDAddress;
import be.belgium.eid.objects.IDData;
import be.belgium.eid.objects.IDPhoto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class BeID {

    private static final int IDENTITY = 0x4031;
    private static final int ADDRESS = 0x4033;
    private static final int PHOTO = 0x4035;

    private final String readerName;
    private Card card;

    /** The flag of the real library is ignored here. */
    public BeID(String readerName, boolean ignored) {
        this.readerName = readerName;
    }

    public static List<CardTerminal> getSmartCardReaders() throws CardException {
        return TerminalFactory.getDefault().terminals().list();
    }

    public void connect() throws CardException {
        CardTerminal terminal = TerminalFactory.getDefault().terminals().getTerminal(readerName);
        if (terminal == null) {
            throw new CardException("No card reader named " + readerName);
        }
        card = terminal.connect("*");
    }

    public IDData getIDData() throws CardException {
        return new IDData(parseTlv(readFile(IDENTITY)));
    }

    public IDAddress getIDAddress() throws CardException {
        return new IDAddress(parseTlv(readFile(ADDRESS)));
    }

    public IDPhoto getIDPhoto() throws CardException {
        return new IDPhoto(readFile(PHOTO));
    }

    private byte[] readFile(int fileId) throws CardException {
        CardChannel channel = card.getBasicChannel();
        byte[] path = {0x3F, 0x00, (byte) 0xDF, 0x01, (byte) (fileId >> 8), (byte) fileId};
        ResponseAPDU response = channel.transmit(new CommandAPDU(0x00, 0xA4, 0x08, 0x0C, path));
        if (response.getSW() != 0x9000) {
            throw new CardException(String.format("SELECT FILE %04X failed: %04X", fileId, response.getSW()));
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        final int length = 0xF8;
        while (true) {
            int offset = content.size();
            response = channel.transmit(new CommandAPDU(0x00, 0xB0, offset >> 8, offset & 0xFF, length));
            if (response.getSW() == 0x6B00) {
                break;
            } else if (response.getSW() != 0x9000) {
                throw new CardException(String.format("READ BINARY %04X failed: %04X", fileId, response.getSW()));
            }
            content.write(response.getData(), 0, response.getData().length);
            if (response.getData().length < length) {
                break;
            }
        }
        return content.toByteArray();
    }

    /** Records of one tag byte, one length byte and a UTF-8 value. */
    private static Map<Integer, String> parseTlv(byte[] data) {
        Map<Integer, String> fields = new HashMap<>();
        for (int i = 0; i + 1 < data.length; i += 2 + (data[i + 1] & 0xFF)) {
            int length = Math.min(data[i + 1] & 0xFF, data.length - i - 2);
            fields.put(data[i] & 0xFF, new String(data, i + 2, length, StandardCharsets.UTF_8));
        }
        return fields;
    }
}
