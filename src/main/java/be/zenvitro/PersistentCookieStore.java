/*
 * Wraps the JDK's in-memory cookie store and mirrors it to a tab-separated file under the user's
 * home directory. The file is loaded once in the constructor and rewritten in full after each add,
 * remove and removeAll. A side map keeps, for each cookie, the URI it was added under and an
 * absolute expiry time, because save needs both to write a line. Reads go straight to the inner
 * store, and all public methods are synchronized on this object.
 */
package be.zenvitro;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CookieStore that keeps the cookies in ~/.uitpas/cookies.txt, so that they survive a restart.
 */
public class PersistentCookieStore implements CookieStore {

    /**
     * expiresAt is in epoch milliseconds, or -1 for a cookie without a max-age, and is written as
     * the sixth column of the file.
     */
    private record Origin(URI uri, long expiresAt) {
    }

    private final Path cookieFile = Paths.get(System.getProperty("user.home"), ".uitpas", "cookies.txt");
    private final CookieStore store = new CookieManager().getCookieStore();
    /**
     * Keyed by HttpCookie, whose equals and hashCode use the name, domain and path, so re-adding a
     * cookie with the same three replaces its entry.
     */
    private final Map<HttpCookie, Origin> origins = new HashMap<>();

    public PersistentCookieStore() {
        if (!Files.exists(cookieFile)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(cookieFile, StandardCharsets.UTF_8)) {
                // The columns are URI, name, value, domain, path, expiry, secure, httpOnly and
                // version. Limit -1 keeps trailing empty fields, so an empty last column still
                // counts toward the nine.
                String[] f = line.split("\t", -1);
                if (f.length < 9) {
                    continue;
                }
                long expiresAt = Long.parseLong(f[5]);
                // Turns the absolute time back into seconds left: 90 000 ms ahead gives 90, while
                // 500 ms ahead truncates to 0, so that line is skipped like an expired one.
                long maxAge = expiresAt < 0 ? -1 : (expiresAt - System.currentTimeMillis()) / 1000;
                if (expiresAt >= 0 && maxAge <= 0) {
                    continue;
                }
                HttpCookie cookie = new HttpCookie(f[1], f[2]);
                // An empty column stands for a null domain or path, the reverse of nonNull in
                // save.
                cookie.setDomain(f[3].isEmpty() ? null : f[3]);
                cookie.setPath(f[4].isEmpty() ? null : f[4]);
                cookie.setMaxAge(maxAge);
                cookie.setSecure(Boolean.parseBoolean(f[6]));
                cookie.setHttpOnly(Boolean.parseBoolean(f[7]));
                cookie.setVersion(Integer.parseInt(f[8]));
                store.add(URI.create(f[0]), cookie);
                // Origin keeps the stored expiry, not one recomputed from the truncated maxAge, so
                // the time does not shift on each load.
                origins.put(cookie, new Origin(URI.create(f[0]), expiresAt));
            }
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger(PersistentCookieStore.class.getName()).log(Level.SEVERE, "could not read cookies", ex);
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        long maxAge = cookie.getMaxAge();
        // For example, maxAge 3600 added at time t is stored as t + 3 600 000 ms.
        origins.put(cookie, new Origin(uri, maxAge < 0 ? -1 : System.currentTimeMillis() + maxAge * 1000));
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        origins.remove(cookie);
        boolean removed = store.remove(uri, cookie);
        save();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        origins.clear();
        boolean removed = store.removeAll();
        save();
        return removed;
    }

    /**
     * Writes only the cookies the inner store currently returns, so ones it has dropped vanish
     * from disk; a cookie without an Origin entry is skipped.
     */
    private void save() {
        List<String> lines = new ArrayList<>();
        for (HttpCookie c : store.getCookies()) {
            Origin o = origins.get(c);
            if (o != null) {
                lines.add(String.join("\t", o.uri().toString(), c.getName(), c.getValue(), nonNull(c.getDomain()),
                        nonNull(c.getPath()), String.valueOf(o.expiresAt()), String.valueOf(c.getSecure()),
                        String.valueOf(c.isHttpOnly()), String.valueOf(c.getVersion())));
            }
        }
        try {
            // Creates the folder on first save. A write failure is only logged, and the in-memory
            // cookies are unaffected.
            Files.createDirectories(cookieFile.getParent());
            Files.write(cookieFile, lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            Logger.getLogger(PersistentCookieStore.class.getName()).log(Level.SEVERE, "could not save cookies", ex);
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
