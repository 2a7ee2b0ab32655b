/*
 * Adds a plain cookie and a one-second cookie to one store, waits past that second, and checks
 * that a new store over the same temporary home loads only the unexpired cookie.
 */
package be.zenvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class PersistentCookieStoreTest {

    @Test
    void cookiesSurviveANewStoreButExpiredOnesDoNot() throws Exception {
        // A fresh user.home keeps cookies saved by earlier runs out of both stores.
        Fx.home();
        URI uri = URI.create("http://balie.local/counter/index.html");
        PersistentCookieStore before = new PersistentCookieStore();
        HttpCookie session = new HttpCookie("sessie", "abc123");
        session.setPath("/");
        HttpCookie shortLived = new HttpCookie("kort", "1");
        shortLived.setMaxAge(1);
        before.add(uri, session);
        before.add(uri, shortLived);
        // 1100 ms gives the one-second max age a margin to lapse before the second store reads.
        Thread.sleep(1100);

        List<HttpCookie> after = new PersistentCookieStore().get(uri);
        assertEquals(1, after.size());
        assertEquals("sessie", after.get(0).getName());
        assertEquals("abc123", after.get(0).getValue());
    }
}
