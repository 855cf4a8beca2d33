package es.obnotix.stayWeex;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * What every Robolectric test shares: each one boots WXApplication, whose ImageAdapter sets
 * Picasso's singleton, which may be set only once in a process.
 */
public class TestSupport {

    /** Clears Picasso's singleton; call it after each test. */
    public static void resetPicasso() throws Exception {
        // Picasso keeps its instance in the private static field "singleton". Setting it to null
        // lets the next test's ImageAdapter set it again.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }
}
