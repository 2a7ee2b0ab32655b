/*
 * Callbacks through which readers and the emulator report reader presence and NFC card numbers.
 */
package be.zenvitro;

public interface CardReaderListener {
    void detectedEidReader(boolean present);
    void detectedNfcReader(boolean present);
    void gotNfcCard(String number);
}
