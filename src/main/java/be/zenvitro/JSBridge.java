/*
 * Sets system properties one at a time, then persists the HTTP and HTTPS proxy settings to
 * uitpas.properties in .uitpas under the user home. saveSysprop only changes the running JVM.
 * storeSysprops writes the eight proxy keys and replaces the file each time.
 */
package be.zenvitro;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class JSBridge {
   
 
    public void saveSysprop(String key, String value) {
        System.out.println("have to save " + key);
        System.setProperty(key, value);
    }
    public void storeSysprops() {
        
         System.out.println("have to store sysprops");
         Properties props = new Properties();
         String[] keys = { "http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword", "https.proxyHost", "https.proxyPort", "https.proxyUser", "https.proxyPassword" };
         for (String key : keys) {
             // Properties.setProperty throws on a null value, so all eight keys must be set, for
             // example through saveSysprop, before this runs. That exception is outside the try
             // below and propagates.
             props.setProperty(key, System.getProperty(key));
         }
         
         String userHome = System.getProperty("user.home");
         Path projectDirectory = Paths.get(userHome, ".uitpas");
         try {
            Files.createDirectories(projectDirectory);
            Path configurationFile = Paths.get(projectDirectory.toString(), "uitpas.properties");
            // FileOutputStream truncates the file, so it ends up holding only these eight keys.
            OutputStream out = new FileOutputStream(configurationFile.toFile());
            props.store(out, "");
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }         
    }

}
