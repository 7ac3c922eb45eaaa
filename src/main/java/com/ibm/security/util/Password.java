/*
 * Reads one line of password characters: from the console without echo when the stream is standard
 * input and a console exists, otherwise byte by byte from the given stream.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a password, without echo when it is typed at the console.
 */
public class Password {

    private Password() {
    }

    /**
     * Reads the next line of the stream as a password.
     * @return the characters of the line, or null at the end of the input
     */
    public static char[] readPassword(InputStream in) throws IOException {
        Console console = System.console();
        if (in == System.in && console != null) {
            return console.readPassword();
        }
        // read byte by byte so that nothing past the line is consumed
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        // An empty line gives an empty array, and a last line without a newline is still returned;
        // null comes only when the stream ends before any byte.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        // The collected bytes are decoded with the platform's default charset.
        return line.toString().toCharArray();
    }
}
