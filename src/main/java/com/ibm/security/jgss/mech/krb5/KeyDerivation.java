/*
 * Keeps a key, an input and a salt, and derives the key on demand with two chained HMAC-MD5
 * rounds; KrbChecksum calls it with salt 0 to key its sequence-number cipher.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
 * Derives an RC4-HMAC key (RFC 4757): HMAC-MD5(HMAC-MD5(key, salt), input),
 * the salt as 4 bytes little-endian.
 */
class KeyDerivation {

    private final EncryptionKey key;
    private final byte[] input;
    private final int salt;

    KeyDerivation(EncryptionKey key, byte[] input, int salt) {
        this.key = key;
        this.input = input;
        this.salt = salt;
    }

    byte[] deriveKey() throws GeneralSecurityException {
        Mac hmacMd5 = Mac.getInstance("HmacMD5");
        // The first round keys the MAC with the key's bytes over the salt bytes from
        // CryptoUtil.usageBytes; its output then keys the second round over the input.
        byte[] saltKey = CryptoUtil.hmac(hmacMd5, key.getBytes(), CryptoUtil.usageBytes(salt));
        return CryptoUtil.hmac(hmacMd5, saltKey, input);
    }
}
