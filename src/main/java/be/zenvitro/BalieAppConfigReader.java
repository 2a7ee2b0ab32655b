/*
 * Loads eID and NFC reader name lists from JSON and replaces the defaults in BalieAppConfig. A
 * local balieappconfig.json wins over an HTTP fetch. The file is looked for in the directory named
 * by the uitpas.balieappconfig.path property, or else in .uitpas under the user home. A list is
 * replaced only when its array is present and non-empty, so a config can override one reader kind
 * and keep the other's built-in list. Any failure is logged and leaves whatever state had been
 * reached by then.
 */
package be.zenvitro;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;

public class BalieAppConfigReader {

    public void readConfig() {
        try {
            // Set first so that a failure before a source is chosen still leaves a readable label.
            BalieAppConfig.configType = "default";
            String balieappconfigLocation = System.getProperty("uitpas.balieappconfig.path");
            Path balieappconfigFile = null;
            if (balieappconfigLocation != null) {
                balieappconfigFile = Paths.get(balieappconfigLocation, "balieappconfig.json");
            } else {
                Path projectDirectory = Paths.get(System.getProperty("user.home"), ".uitpas");
                balieappconfigFile = Paths.get(projectDirectory.toString(), "balieappconfig.json");
            }

            
            BufferedReader r = null;

            // The local file is preferred; the URL is contacted only when that file does not
            // exist.
            if (balieappconfigFile != null && Files.exists(balieappconfigFile)) {
                r = new BufferedReader(new FileReader(balieappconfigFile.toFile()));
                BalieAppConfig.configType = "lokaal bestand "+ balieappconfigFile.toString();
            } else {
                // The uitpas.balieappconfig.url property overrides the built-in address;
                // connecting may take up to 10 s and each read up to 20 s.
                URL url = new URL(System.getProperty("uitpas.balieappconfig.url", "https://config.example/rest/balieappconfig"));
                URLConnection conn = url.openConnection();
                conn.addRequestProperty("Accept", "application/json");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                BalieAppConfig.configType = "remote";
            }

            // Expects a top-level JSON object; an array or malformed text throws and ends up in
            // the catch below.
            JsonObject configObj = Json.createReader(r).readObject();

            JsonArray nfcA = configObj.getJsonArray("nfcreader");
            JsonArray eidA = configObj.getJsonArray("eidreader");
            System.out.println("REMOTE NFC CONFIG = " + nfcA);
            System.out.println("REMOTE EID CONFIG = " + eidA);

            // An absent or empty array keeps the current list instead of leaving no NFC readers.
            if (nfcA != null && nfcA.size() > 0) {
                List<String> l = new LinkedList<String>();
                Iterator it = nfcA.iterator();
                while (it.hasNext()) {
                    // Each element must be a JSON string; any other value fails the cast and
                    // aborts the load. If that happens in the eID loop, the NFC list has already
                    // been replaced.
                    JsonString o = (JsonString) it.next();
                    l.add(o.getString());
                }
                BalieAppConfig.nfcReaders = l;
            }
            if (eidA != null && eidA.size() > 0) {
                List<String> l = new LinkedList<String>();
                Iterator it = eidA.iterator();
                while (it.hasNext()) {
                    JsonString o = (JsonString) it.next();
                    l.add(o.getString());
                }
                BalieAppConfig.eidReaders = l;
            }
            System.out.println("EID READERS " + BalieAppConfig.eidReaders);
            System.out.println("NFC READERS " + BalieAppConfig.nfcReaders);

        } catch (Exception ex) {
            Logger.getLogger(BalieAppConfigReader.class.getName()).log(Level.SEVERE, "could not read remote config", ex);
        }
    }
}
