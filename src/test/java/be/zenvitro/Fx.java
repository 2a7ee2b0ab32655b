/*
 * Shared test helpers. They run code on the JavaFX thread and wait for its result, and they poll a
 * condition until it holds or 20 seconds pass. They also point user.home and the reader folder
 * property at new temporary folders, and they provide a listener that records each callback as a
 * line of text. Tests often nest call inside waitUntil to poll FX state from the test thread.
 */
package be.zenvitro;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;

/** Test helpers: the FX thread, waiting, a home folder and the stand-in readers. */
final class Fx {

    /**
     * FutureTask lets runLater run the callable on the FX thread while the caller blocks for up to
     * 10 seconds. An exception thrown inside comes back as ExecutionException, and a wait that
     * runs out throws TimeoutException.
     */
    static <T> T call(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms. A condition that throws counts as not yet true, so a timeout or a
        // missing file inside it just retries until the 20-second deadline raises AssertionError.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /** A new home folder, as user.home. */
    static Path home() throws Exception {
        Path home = Files.createTempDirectory("home");
        // Later reads of user.home in this JVM see the new folder, so each test starts with empty
        // settings.
        System.setProperty("user.home", home.toString());
        return home;
    }

    /** A copy of the sample readers in stubs/readers, as the readers of the stand-in. */
    static Path readers() throws Exception {
        Path source = Paths.get(System.getProperty("basedir"), "stubs", "readers");
        Path target = Files.createTempDirectory("readers");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk gives each parent before its children, starting with the source itself.
            // The root resolves to the empty target folder, which REPLACE_EXISTING may overwrite,
            // and each subfolder is created before its files are copied.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, target.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Tests edit the files of this copy to plug readers in and out, leaving stubs/readers
        // untouched.
        System.setProperty("stubs.readers.dir", target.toString());
        return target;
    }

    /** Records what a CardReaderListener is told. */
    static class Recorder implements CardReaderListener {
        /**
         * A CopyOnWriteArrayList because callbacks arrive on other threads while the test thread
         * reads the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void detectedEidReader(boolean present) {
            events.add("eid " + present);
        }

        @Override
        public void detectedNfcReader(boolean present) {
            events.add("nfc " + present);
        }

        @Override
        public void gotNfcCard(String number) {
            events.add("card " + number);
        }
    }
}
