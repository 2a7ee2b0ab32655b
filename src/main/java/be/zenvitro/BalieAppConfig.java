/*
 * Holds the process-wide eID and NFC reader name lists and a label for where they came from;
 * BalieAppConfigReader can replace all three, and CardReaderDetector ranks terminals against the
 * lists.
 */
package be.zenvitro;

import java.util.Arrays;
import java.util.List;

public class BalieAppConfig {
    public static List<String> eidReaders = Arrays.asList("ACR38U", "OMNIKEY CardMan 5x21", "ACS ACR1281 1S Dual Reader ICC 0", "OMNIKEY CardMan 3x21", "O2Micro", "Dell Smartcard Card Reader", "Generic Smart Card Reader Interface 0");
    public static List<String> nfcReaders = Arrays.asList("ACS ACR122 0", "ACS ACR122U PICC Interface 00 00", "OMNIKEY CardMan 5x21-CL 0", "ACS ACR1281 1S Dual Reader PICC 0", "Broadcom Corp Contacted SmartCard", "ACS ACR1281 PICC Reader 0");
    /**
     * Empty until readConfig runs, which sets it to default, remote or the local file path.
     */
    public static String configType = "";
}
