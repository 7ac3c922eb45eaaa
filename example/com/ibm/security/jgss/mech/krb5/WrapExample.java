/*
 * Runs a WrapToken2 round trip in one process: one derived key serves both sides, the initiator's
 * wrap output goes straight into a type 2 acceptor token, and verifyMic checks it against the
 * original message bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.auth.callback.Krb5CallbackHandler;
import com.ibm.security.krb5.EncryptionKey;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.ietf.jgss.MessageProp;

/**
 * Asks for a name and a password at the console, makes an AES key from
 * them, wraps the message given on the command line as the initiator,
 * unwraps and verifies it as the acceptor.
 */
public class WrapExample {

    public static void main(String[] args) throws Exception {
        // The command-line words are joined with single spaces; with no arguments the message is
        // empty and the token still wraps zero bytes.
        byte[] message = String.join(" ", args).getBytes("UTF-8");

        NameCallback name = new NameCallback("Name: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);
        new Krb5CallbackHandler().handle(new Callback[] { name, password });

        org.apache.kerby.kerberos.kerb.type.base.EncryptionKey derived = EncryptionHandler.string2Key(
            name.getName(), new String(password.getPassword()), EncryptionType.AES128_CTS_HMAC_SHA1_96);
        // The password characters are cleared as soon as the key is derived, so they are held no
        // longer than string2Key needs them.
        password.clearPassword();
        EncryptionKey key = new EncryptionKey(derived.getKeyData(), derived.getKeyType(), derived.getKvno());

        // Type 1 with sequence number 1 and the initiator flag true wraps; type 2 with the flag
        // false below takes the acceptor's side of the same key.
        byte[] token = WrapToken2.create(1, message, 0, message.length,
            new MessageProp(0, true), 1, true, key).wrap();
        StringBuilder hex = new StringBuilder();
        for (byte b : token) {
            hex.append(String.format("%02x", b));
        }
        System.out.println("token: " + hex);

        DecodedToken received = WrapToken2.create(2, token, 0, token.length,
            new MessageProp(0, false), 0, false, key).unwrap();
        // Reaching the next line means verifyMic returned without throwing, so "verified" is
        // printed only after the check passes.
        received.verifyMic(message, 0, message.length);
        System.out.println("verified: true");
    }
}
