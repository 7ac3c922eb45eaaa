/*
 * Tests the console callback handler with the standard streams swapped: output and error go to
 * buffers before each test, and all three streams are put back after it. The tests check that
 * prompts go to standard error with each answer taken from one line of standard input, that text
 * output messages reach standard output, and that other callbacks are refused.
 */
package com.ibm.security.auth.callback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Krb5CallbackHandlerTest {

    /** Standard input as a terminal gives it: at most one line a read. */
    static class TerminalInput extends ByteArrayInputStream {
        TerminalInput(String lines) {
            super(lines.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) {
            int end = pos;
            while (end < count && buf[end] != '\n') {
                end++;
            }
            // With alice and a newline first, the scan stops at index 5, so at most 6 bytes are
            // returned; with no newline left, the cap exceeds what remains and the superclass
            // returns only the rest.
            return super.read(b, off, Math.min(len, end - pos + 1));
        }

        @Override
        public synchronized int available() {
            // Reports no bytes ready, so a reader cannot tell that more lines are waiting.
            return 0;
        }
    }

    /**
     * These are captured when the test object is made, and JUnit makes one per test; restore puts
     * them back.
     */
    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final ByteArrayOutputStream prompts = new ByteArrayOutputStream();

    @Before
    public void capture() {
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(prompts, true));
    }

    @After
    public void restore() {
        System.setIn(in);
        System.setOut(out);
        System.setErr(err);
    }

    @Test
    public void promptsOnStandardErrorAndFillsEachFromALine() throws Exception {
        System.setIn(new TerminalInput("alice\nsecret\nsome text\n"));
        NameCallback name = new NameCallback("Name: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);
        TextInputCallback text = new TextInputCallback("Text: ");

        // The array lists text, password and name, yet the expected prompts and answers show the
        // name is asked first, then the password, then the text.
        new Krb5CallbackHandler().handle(new Callback[] { text, password, name });

        assertEquals("alice", name.getName());
        assertArrayEquals("secret".toCharArray(), password.getPassword());
        assertEquals("some text", text.getText());
        assertEquals("Name: Password: Text: ", prompts.toString());
    }

    @Test
    public void textOutputOfEachTypeIsPrinted() throws Exception {
        new Krb5CallbackHandler().handle(new Callback[] {
            new TextOutputCallback(TextOutputCallback.INFORMATION, "info"),
            new TextOutputCallback(TextOutputCallback.WARNING, "warning"),
            new TextOutputCallback(TextOutputCallback.ERROR, "error") });
        String nl = System.lineSeparator();
        // Each message is expected with a leading space and a newline, followed by the line
        // separator.
        assertEquals(" info\n" + nl + " warning\n" + nl + " error\n" + nl, printed.toString());
    }

    @Test
    public void otherCallbacksAreUnsupportedAndNoneDoNothing() throws Exception {
        Callback other = new ConfirmationCallback(ConfirmationCallback.INFORMATION,
            ConfirmationCallback.OK_CANCEL_OPTION, ConfirmationCallback.OK);
        assertEquals(other, assertThrows(UnsupportedCallbackException.class,
            () -> new Krb5CallbackHandler().handle(new Callback[] { other })).getCallback());
        // A null array is expected to pass without error or output.
        new Krb5CallbackHandler().handle(null);
        assertEquals("", printed.toString() + prompts);
    }
}
