/*
 * Static helpers for RC4 encryption, HMAC and key-usage encoding. Each crypt call builds and
 * initializes a fresh cipher, so no stream state carries over between calls, while hmac re-keys
 * whatever Mac the caller passes in.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cryptographic primitives of the RC4-HMAC tokens (RFC 4757).
 */
public class CryptoUtil {

    /** the input from which the signing key is derived: "signaturekey" and a zero byte */
    public static final byte[] KEY_DERIVATION_INPUT = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    private CryptoUtil() {
    }

    /**
     * @return the key usage number as 4 bytes, little-endian
     */
    public static byte[] usageBytes(int usage) {
        // For usage 13 the result is 0D 00 00 00, low byte first.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(usage).array();
    }

    /**
     * RC4-encrypts or decrypts the given part of the data under the key.
     */
    public static byte[] crypt(byte[] key, byte[] data, int offset, int length, boolean encrypt)
            throws GeneralSecurityException {
        // Fails with a GeneralSecurityException when no installed provider offers ARCFOUR.
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return rc4.doFinal(data, offset, length);
    }

    /**
     * @return the MAC of the data, keyed with the key
     */
    public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws GeneralSecurityException {
        // Initializing again replaces any key and pending data the Mac held.
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }
}
