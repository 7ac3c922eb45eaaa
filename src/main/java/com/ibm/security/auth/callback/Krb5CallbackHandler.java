/*
 * Handles login callbacks at the console in two passes. The first pass walks the array in order.
 * It remembers the name, password and text-input callbacks and prints each text-output message to
 * standard output at once. The second pass fills the remembered callbacks in a fixed order: name,
 * then password, then text. Each is filled by printing its prompt to standard error and reading
 * from standard input.
 */
package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.util.Password;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class Krb5CallbackHandler implements CallbackHandler {
    
    // Resource keys for the message type labels of text output callbacks
    private static final String[] messageKeys = new String[] {
        "", "", "", ""
    };
    
    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // A null array returns with no output or input. An empty array passes through both passes
        // doing nothing.
        if (callbacks == null) return;
        
        // Only the last callback of each input type in the array is kept, so earlier duplicates
        // are never answered.
        NameCallback nameCallback = null;
        PasswordCallback passwordCallback = null;
        TextInputCallback textCallback = null;
        PropertyResource resource = PropertyResource.getGeneralInstance();
        
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                nameCallback = (NameCallback)callbacks[i];
            } else if (callbacks[i] instanceof PasswordCallback) {
                passwordCallback = (PasswordCallback)callbacks[i];
            } else if (callbacks[i] instanceof TextInputCallback) {
                textCallback = (TextInputCallback)callbacks[i];
            } else if (callbacks[i] instanceof TextOutputCallback) {
                
                TextOutputCallback toc = (TextOutputCallback)callbacks[i];
                String msgTypeKey = null;
                // The key comes from messageKeys by index: WARNING uses 0, INFORMATION 1, ERROR 2,
                // and any other type 3.
                switch (toc.getMessageType()) {
                case TextOutputCallback.INFORMATION:
                    msgTypeKey = messageKeys[1];
                    break;
                case TextOutputCallback.WARNING:
                    msgTypeKey = messageKeys[0];
                    break;
                case TextOutputCallback.ERROR:
                    msgTypeKey = messageKeys[2];
                    break;
                default:
                    msgTypeKey = messageKeys[3];
                    break;
                }
                String msgType = resource.getString(msgTypeKey);
                // The label looked up from msgTypeKey is itself used as a second resource key, and
                // that result prefixes the printed message.
                String message = resource.getString(msgType);
                System.out.println(message + " " + toc.getMessage() + "\n");
                System.out.flush();
            } else {
                // This is thrown during the scan, so earlier text-output messages have already
                // printed but no input has been read.
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
        
        if (nameCallback != null) {
            // The prompt is flushed before the blocking read so it shows before the user types. At
            // end of input readLine returns null, which becomes the name.
            System.err.print(nameCallback.getPrompt());
            System.err.flush();
            nameCallback.setName((new BufferedReader
                 (new InputStreamReader(System.in))).readLine());
        }

        if (passwordCallback != null) {
            System.err.print(passwordCallback.getPrompt());
            System.err.flush();
            char [] password = Password.readPassword(System.in);
            // If readPassword returns null, the callback's password is left unchanged.
            if (password != null) passwordCallback.setPassword(password);
        }

        if (textCallback != null) {
            System.err.print(textCallback.getPrompt());
            System.err.flush();
            textCallback.setText((new BufferedReader
                 (new InputStreamReader(System.in))).readLine());
       }
    }
}
