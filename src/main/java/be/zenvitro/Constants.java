/*
 * Sets up the shared LOG logger once, at class load, with one handler. It first tries a rotating
 * log file in the working directory, then in the user home. If neither yields a file handler, it
 * falls back to a console handler. The chosen handler gets a SimpleFormatter and is added to LOG.
 */
package be.zenvitro;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Constants {

    public static Handler HANDLER;
    public static final Logger LOG = Logger.getLogger("be.uitpas.baliebrowser");

    static {
        final Path workingDir = Paths.get(System.getProperty("user.dir"));
        try {
            // Try creating a file handler in working directory
            createFileHandler(workingDir);
        } catch (IOException ex) {
            ex.printStackTrace();
            LOG.log(Level.SEVERE, "Could not create FileHandler in working directory: " + workingDir, ex);
        }

        // HANDLER is still null only if the working-directory attempt threw.
        if (HANDLER == null) {
            // Try creating a file handler in user home directory
            final Path userHomeDir = Paths.get(System.getProperty("user.home", ".balie-app"));
            try {
                createFileHandler(userHomeDir);
            } catch (IOException ex) {
                ex.printStackTrace();
                LOG.log(Level.SEVERE, "Could not create FileHandler in user home directory: " + userHomeDir, ex);
            }
        }
        if (HANDLER == null) {
            HANDLER = new ConsoleHandler();
        }
        HANDLER.setFormatter(new SimpleFormatter());
        LOG.addHandler(HANDLER);
    }

    private static void createFileHandler(Path dir) throws IOException {
        // createDirectory makes only the last level, so a missing parent throws IOException and
        // the caller moves to the next location.
        if (!Files.exists(dir)) {
            Files.createDirectory(dir);
        }
        // Deletes every .lck file in the directory first. Such files are FileHandler lock files,
        // and a leftover lock would make FileHandler pick a different file name.
        Files.list(dir)
                .filter(p -> Files.isRegularFile(p))
                .filter(p -> p.getFileName().toString().endsWith(".lck"))
                .forEach(p -> {
                    try {
                        Files.delete(p);
                    } catch (IOException ex) {
                        Logger.getLogger(Constants.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
        // Rotates over 5 files of up to 100 MiB (104857600 bytes) each and appends to an existing
        // log.
        HANDLER = new FileHandler(Paths.get(dir.toString(), "balie-app.log").toString(), 100 * 1024 * 1024, 5, true);
    }


}
