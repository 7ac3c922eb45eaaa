/*
 * Computes the HMAC-SHA1 once and caches it: the first compute fills bytes, and getBytes and
 * matches reuse it. The header and data arrays are held by reference, so they must not change
 * after the first use.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;

/**
 * The checksum of a Krb5WrapToken: an HMAC-SHA1 over the token header
 * (where covered) and the message, keyed with the key's bytes, so that
 * any key of the family (DES3, AES128, AES256) makes it.
 */
class Krb5Checksum {

    /** the checksum type of an HMAC-SHA1, 20 bytes as sign algorithm 8 */
    static final int HMAC_SHA1 = 8;

    private final byte[] header;
    private final byte[] data;
    private final EncryptionKey key;
    private final int type;
    private final boolean covered;
    private byte[] bytes;

    Krb5Checksum(byte[] header, byte[] data, EncryptionKey key, int type, boolean covered) {
        this.header = header;
        this.data = data;
        this.key = key;
        this.type = type;
        this.covered = covered;
    }

    Krb5Checksum compute() throws GSSException {
        if (bytes == null) {
            // Only type 8 is handled; any other type fails with BAD_QOP before any MAC work, and
            // because bytes stays null, every later call fails the same way.
            if (type != HMAC_SHA1) {
                throw new GSSException(GSSException.BAD_QOP);
            }
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(key.getBytes(), mac.getAlgorithm()));
                // When covered is false the header is skipped and the MAC covers the data alone.
                if (covered) {
                    mac.update(header);
                }
                bytes = mac.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new GSSException(GSSException.FAILURE, 0, e.toString());
            }
        }
        return this;
    }

    byte[] getBytes() throws GSSException {
        return compute().bytes;
    }

    boolean matches(byte[] checksum) throws GSSException {
        // A null checksum never matches; MessageDigest.isEqual doesn't stop at the first differing
        // byte, and arrays of different lengths don't match.
        return checksum != null && MessageDigest.isEqual(getBytes(), checksum);
    }
}
