/*
 * Stand-in for the card readers on the desk (a device): a javax.smartcardio provider whose readers are the
 * sub-folders of the folder named by -Dstubs.readers.dir. A folder's name is the reader's name; a card is in the
 * reader while the folder holds files: `uid` (an NFC card's UID in hex, answered to FF CA 00 00 00) or the eID
 * files 4031, 4033 and 4035 in hex (answered to SELECT FILE and READ BINARY).
 * Selected with -Djava.security.properties=stubs/readers.security -Djavax.smartcardio.TerminalFactory.DefaultType=Folder.
 */
package stubs.smartcardio;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class FolderReaders extends Provider {

    public FolderReaders() {
        super("FolderReaders", "1.0", "Stand-in card readers in a folder");
        put("TerminalFactory.Folder", Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {
        /**
         * The params argument is ignored.
         */
        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    static class Terminals extends CardTerminals {
        /** One object a reader, as PC/SC keeps them, so that a reader stays equal to itself. */
        private static final Map<Path, Terminal> TERMINALS = new ConcurrentHashMap<>();

        @Override
        public List<CardTerminal> list(State state) {
            List<CardTerminal> terminals = new ArrayList<>();
            File[] folders = new File(System.getProperty("stubs.readers.dir", ".")).listFiles(File::isDirectory);
            if (folders != null) {
                Arrays.sort(folders);
                for (File folder : folders) {
                    Terminal t = TERMINALS.computeIfAbsent(folder.toPath(), Terminal::new);
                    if (state == State.ALL || (state == State.CARD_PRESENT) == t.isCardPresent()) {
                        terminals.add(t);
                    }
                }
            }
            return terminals;
        }

        @Override
        public boolean waitForChange(long timeout) {
            // In javax.smartcardio, waitForChange blocks until a card is inserted or removed or
            // the timeout passes; this stub throws instead.
            throw new UnsupportedOperationException("not used by the balie-app");
        }
    }

    static class Terminal extends CardTerminal {
        private final Path folder;

        Terminal(Path folder) {
            this.folder = folder;
        }

        @Override
        public String getName() {
            return folder.getFileName().toString();
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!isCardPresent()) {
                throw new CardException("No card in " + getName());
            }
            return new FolderCard(folder);
        }

        @Override
        public boolean isCardPresent() {
            File[] files = folder.toFile().listFiles(File::isFile);
            return files != null && files.length > 0;
        }

        @Override
        public boolean waitForCardPresent(long timeout) throws CardException {
            return waitFor(true, timeout);
        }

        @Override
        public boolean waitForCardAbsent(long timeout) throws CardException {
            return waitFor(false, timeout);
        }

        /**
         * A negative timeout returns at once here, where javax.smartcardio throws
         * IllegalArgumentException; zero waits without end, as there.
         */
        private boolean waitFor(boolean present, long timeout) throws CardException {
            for (long waited = 0; timeout == 0 || waited < timeout; waited += 100) {
                if (isCardPresent() == present) {
                    return true;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new CardException(e);
                }
            }
            return isCardPresent() == present;
        }
    }

    static class FolderCard extends Card {
        private final Path folder;
        private final CardChannel channel = new Channel();
        private byte[] selected;

        FolderCard(Path folder) {
            this.folder = folder;
        }

        private byte[] file(String name) {
            try {
                return HexFormat.of().parseHex(Files.readString(folder.resolve(name)).replaceAll("\\s", ""));
            } catch (IOException e) {
                return null;
            }
        }

        private ResponseAPDU answer(CommandAPDU c) {
            if (c.getCLA() == 0xFF && c.getINS() == 0xCA) {
                byte[] uid = file("uid");
                return uid == null ? status(null, 0x6A82) : status(uid, 0x9000);
            } else if (c.getINS() == 0xA4) {
                byte[] path = c.getData();
                selected = path.length < 2 ? null : file(HexFormat.of().withUpperCase().formatHex(path, path.length - 2, path.length));
                return status(null, selected == null ? 0x6A82 : 0x9000);
            } else if (c.getINS() == 0xB0) {
                int offset = (c.getP1() << 8) | c.getP2();
                if (selected == null) {
                    return status(null, 0x6986);
                } else if (offset >= selected.length) {
                    return status(null, 0x6B00);
                }
                return status(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + c.getNe())), 0x9000);
            }
            return status(null, 0x6D00);
        }

        private static ResponseAPDU status(byte[] data, int sw) {
            byte[] apdu = Arrays.copyOf(data == null ? new byte[0] : data, (data == null ? 0 : data.length) + 2);
            apdu[apdu.length - 2] = (byte) (sw >> 8);
            apdu[apdu.length - 1] = (byte) sw;
            return new ResponseAPDU(apdu);
        }

        @Override
        public ATR getATR() {
            // Every card gets the same fixed two-byte ATR and the protocol "T=1", whatever it
            // holds.
            return new ATR(new byte[] {0x3B, 0x00});
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException("not used by the balie-app");
        }

        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException("not used by the balie-app");
        }

        @Override
        public void disconnect(boolean reset) {
        }

        class Channel extends CardChannel {
            @Override
            public Card getCard() {
                return FolderCard.this;
            }

            @Override
            public int getChannelNumber() {
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU command) {
                return answer(command);
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) {
                byte[] answer = answer(new CommandAPDU(command)).getBytes();
                response.put(answer);
                return answer.length;
            }

            @Override
            public void close() {
            }
        }
    }
}
