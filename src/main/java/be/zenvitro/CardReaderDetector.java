/*
 * Watches the PC/SC terminals every two seconds and keeps one selected eID terminal and one NFC
 * terminal, chosen by their rank in the BalieAppConfig lists. When a selection changes, the
 * listener is told through Platform.runLater. For NFC, the old NfcReader thread is also told to
 * stop and a new one is started on the chosen terminal. run only schedules a Timeline, so each
 * scan runs as a key frame handler on the JavaFX application thread. callbackIfDetected
 * re-announces the readers currently held.
 */
package be.zenvitro;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.util.Duration;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Polls to detect a card terminal.
 */
public class CardReaderDetector implements Runnable {
    private final CardReaderListener listener;

    /**
     * Empty until a matching terminal appears; compared with each new scan result to detect
     * connects and disconnects.
     */
    private Optional<CardTerminal> eid = Optional.empty();
    private Optional<CardTerminal> nfc = Optional.empty();

    /**
     * Thread polling the current NFC terminal; replaced, not reused, whenever the NFC selection
     * changes.
     */
    private NfcReader nfcReader;

    CardReaderDetector(CardReaderListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        TerminalFactory factory = TerminalFactory.getDefault();

        // The first frame scans at time zero and the empty second frame stretches each cycle to
        // two seconds, so a scan runs every two seconds.
        Timeline runner = new Timeline(
                new KeyFrame(Duration.seconds(0), event -> scanTerminals(factory)),
                new KeyFrame(Duration.seconds(2))
        );
        runner.setCycleCount(Animation.INDEFINITE);
        runner.playFromStart();
    }

    private void scanTerminals(TerminalFactory factory) {
        try {
            List<CardTerminal> terminals = new LinkedList<>();
            try {
                // On a CardException the list stays empty, so both selections become empty and any
                // connected reader is reported as disconnected.
                terminals = factory.terminals().list();
            } catch (CardException ex) {
                System.out.println("Exception retrieving terminals, assuming no terminal available: " + ex.getMessage());
            }


            Optional<CardTerminal> selectedEid = getPriorityEidReader(terminals, false);
            Optional<CardTerminal> selectedNfc = getPriorityNfcReader(terminals, false);

            // Optional.equals compares the wrapped terminals, so any change of terminal or
            // presence enters here. When selectedEid is empty, eid must be present, which makes
            // the get below valid.
            if (!selectedEid.equals(eid)) {
                if (selectedEid.isPresent()) {
                    System.out.println("New EID Reader connected: " + selectedEid.get().getName());
                } else {
                    System.out.println("EID Reader disconnected: " + eid.get().getName());
                }
                eid = selectedEid;
                asyncDetectedEid(eid.isPresent());
            }

            if (!selectedNfc.equals(nfc)) {
                if (selectedNfc.isPresent()) {
                    System.out.println("New NFC Reader connected: " + selectedNfc.get().getName());
                } else {
                    System.out.println("NFC Reader disconnected: " + nfc.get().getName());
                }
                // The old thread only gets a flag set and stops once its current wait returns.
                if (nfc.isPresent() && nfcReader != null) {
                    nfcReader.disconnect();
                }
                nfc = selectedNfc;
                if (nfc.isPresent()) {
                    nfcReader = new NfcReader(listener, selectedNfc.get());
                    // Daemon, so the polling thread does not keep the JVM alive.
                    nfcReader.setDaemon(true);
                    nfcReader.start();
                }
                asyncDetectedNfc(nfc.isPresent());
            }
        } catch (Exception ex) {
            System.out.println("Major Cardexception noted: " + ex);
        }
    }

    /**
     * Announces only readers that are present, and only as present; absent readers are not
     * re-announced.
     */
    public void callbackIfDetected() {
        if (nfc.isPresent()) {
            asyncDetectedNfc(true);
        }
        if (eid.isPresent()) {
            asyncDetectedEid(true);
        }
    }

    /**
     * Listener calls go through Platform.runLater, so they run on the JavaFX thread whichever
     * thread calls this.
     */
    private void asyncDetectedNfc(boolean detected) {
        Platform.runLater(() -> listener.detectedNfcReader(detected));
    }

    private void asyncDetectedEid(boolean detected) {
        Platform.runLater(() -> listener.detectedEidReader(detected));
    }

    public Optional<CardTerminal> getPriorityEidReader(List<CardTerminal> cardTerminals, boolean cardMustBePresent) {
        return getPriorityReader(cardTerminals, cardMustBePresent, this::getEidReaderPriority);
    }

    public Optional<CardTerminal> getPriorityNfcReader(List<CardTerminal> cardTerminals, boolean cardMustBePresent) {
        return getPriorityReader(cardTerminals, cardMustBePresent, this::getNfcReaderPriority);
    }

    /**
     * Returns the terminal with the lowest rank from mapper and skips terminals ranked -1. With
     * cardMustBePresent, terminals that report no card, or throw while checking, are dropped
     * first. Example: ranks 3 and 0 give the terminal at 0. Ties keep list order, because sorted
     * is stable for an ordered stream.
     */
    private Optional<CardTerminal> getPriorityReader(
            List<CardTerminal> cardTerminals,
            boolean cardMustBePresent,
            ToIntFunction<? super CardTerminal> mapper) {
        Predicate<CardTerminal> cardMustBePresentFilter = t -> true;
        if (cardMustBePresent) {
            cardMustBePresentFilter = t -> {
                try {
                    return t.isCardPresent();
                } catch (CardException ex) {
                    return false;
                }
            };
        }
        return cardTerminals.stream()
                .filter(cardMustBePresentFilter)
                .filter(t -> mapper.applyAsInt(t) > -1)
                .sorted((t1, t2) -> Integer.compare(mapper.applyAsInt(t1), mapper.applyAsInt(t2)))
                .findFirst();
    }

    /**
     * Matches by case-insensitive substring, so a terminal named ACS ACR38U 00 00 contains ACR38U
     * and gets 0. The lowest-indexed list entry found in the name decides the rank.
     */
    public int getEidReaderPriority(CardTerminal t) {
        return BalieAppConfig.eidReaders.stream()
                .filter(eidName -> t.getName().toLowerCase().contains(eidName.toLowerCase()))
                .mapToInt(eidName -> BalieAppConfig.eidReaders.indexOf(eidName))
                .findFirst()
                .orElse(-1);
    }

    /**
     * Unlike the eID ranking, the whole terminal name must equal the entry ignoring case, so ACS
     * ACR122 0 matches only that exact entry. Lowering the entry first makes no difference to
     * equalsIgnoreCase.
     */
    public int getNfcReaderPriority(CardTerminal t) {
        return BalieAppConfig.nfcReaders.stream()
                .filter(nfcName -> t.getName().equalsIgnoreCase(nfcName.toLowerCase()))
                .mapToInt(nfcName -> BalieAppConfig.nfcReaders.indexOf(nfcName))
                .findFirst()
                .orElse(-1);
    }
}
