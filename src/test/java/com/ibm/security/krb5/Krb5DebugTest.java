/*
 * Tests Krb5Debug, whose levels are set and cleared through an instance but read through the
 * static on methods, so the state is shared. Each test first turns every level off and captures
 * System.out into a buffer, and the buffer is checked after each print. The last test loads a
 * second copy of the class with no parent loader, so its static setup runs again under a chosen
 * value of the debug property.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Krb5DebugTest {

    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Krb5Debug debug = new Krb5Debug("server");

    @Before
    public void capture() {
        // Clears levels left on by any earlier test, since they live in shared state.
        debug.set(Krb5Debug.OFF);
        System.setOut(new PrintStream(printed, true));
        // Anything written to System.err during a test is dropped.
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
    }

    @After
    public void restore() {
        debug.set(Krb5Debug.OFF);
        System.setOut(out);
        System.setErr(err);
    }

    /**
     * Reads and empties the buffer, so each check sees only the output since the previous call.
     */
    private String printed() {
        String text = printed.toString();
        printed.reset();
        return text;
    }

    @Test
    public void printsAtEnabledLevelsOnly() {
        debug.set(Krb5Debug.CRYPTO);
        assertTrue(Krb5Debug.on(Krb5Debug.CRYPTO));
        assertFalse(Krb5Debug.on(Krb5Debug.KDC));

        debug.out(Krb5Debug.CRYPTO, "checksum computed");
        assertTrue(printed().contains("checksum computed"));
        debug.out(Krb5Debug.KDC, "not shown");
        debug.out(Krb5Debug.KDC, new byte[] { 1 });
        debug.exception(Krb5Debug.KDC, new IllegalStateException("not shown"));
        // At a level that is not set, strings, byte arrays and exceptions all print nothing.
        assertEquals("", printed());

        debug.out(Krb5Debug.CRYPTO, new byte[] { 'A', 'B', 0x7F });
        // Bytes print as a hex dump line that starts with offset 0000.
        assertTrue(printed().contains("0000: 41 42 7F"));
        debug.exception(Krb5Debug.CRYPTO, new IllegalStateException("shown"));
        assertFalse(printed().isEmpty());

        debug.unset(Krb5Debug.CRYPTO);
        // Unsetting the only level that was set leaves no level on.
        assertFalse(Krb5Debug.on());
    }

    @Test
    public void allEnablesEveryLevelUntilUnsetOrOff() {
        debug.set(Krb5Debug.ALL);
        assertTrue(Krb5Debug.on(Krb5Debug.TGS));
        // ALL enables every level for on, yet printing at ALL itself writes nothing.
        debug.out(Krb5Debug.ALL, "never printed at ALL");
        assertEquals("", printed());
        debug.unset(Krb5Debug.ALL);
        assertFalse(Krb5Debug.on());

        debug.set(Krb5Debug.KTAB);
        debug.set(Krb5Debug.UTIL);
        // set(OFF) clears both levels set before it.
        debug.set(Krb5Debug.OFF);
        assertFalse(Krb5Debug.on());
    }

    @Test
    public void configurationPropertyIsReadWhenTheClassLoads() throws Exception {
        URL classes = Krb5Debug.class.getProtectionDomain().getCodeSource().getLocation();
        assertTrue(offAfterLoading(classes, null));
        assertFalse(offAfterLoading(classes, "any"));
    }

    // loads a fresh copy of the class and answers whether it set the OFF level
    private static boolean offAfterLoading(URL classes, String config) throws Exception {
        String saved = System.getProperty(DebugConfigAction.PROPERTY);
        // With a null parent the loader does not delegate to the test's class loader, so Krb5Debug
        // is defined anew and its static setup runs again.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null)) {
            if (config == null) {
                System.clearProperty(DebugConfigAction.PROPERTY);
            } else {
                // Must be set before Class.forName below, because the property is read when the
                // fresh class initializes.
                System.setProperty(DebugConfigAction.PROPERTY, config);
            }
            Class<?> fresh = Class.forName(Krb5Debug.class.getName(), true, loader);
            // Called by reflection because the fresh class is a different class from Krb5Debug
            // here. It reports OFF when no property is set and not OFF for any value.
            return (Boolean) fresh.getMethod("on", int.class).invoke(null, Krb5Debug.OFF);
        } finally {
            // Restores the property as it was, so later tests and class loads see it unchanged.
            if (saved == null) {
                System.clearProperty(DebugConfigAction.PROPERTY);
            } else {
                System.setProperty(DebugConfigAction.PROPERTY, saved);
            }
        }
    }
}
