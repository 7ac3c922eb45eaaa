/*
 * Root of the per-message tokens: every operation throws GSSException UNAVAILABLE unless a
 * subclass overrides it, so which operations a token supports shows only at run time. It also
 * holds the little-endian integer helpers that the token classes and channel bindings use to lay
 * out headers and sequence fields.
 */
package com.ibm.security.jgss.mech.krb5;

import org.ietf.jgss.GSSException;

/**
 * The root of the tokens of the Kerberos 5 mechanism. Each operation is
 * unavailable unless the kind of token overrides it.
 */
abstract class DecodedToken {

    byte[] encode() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    DecodedToken decode() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    byte[] wrap() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    DecodedToken unwrap() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    void verifyMic(byte[] data, int offset, int length) throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    byte[] getPayload() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    /**
     * @return the 4 bytes of the value, little-endian (RFC 4121 4.1.1)
     */
    static byte[] intToBytes(int value) {
        return intToBytesOfLength(value, 4);
    }

    /**
     * @return the low bytes of the value, as many as given, little-endian
     */
    static byte[] intToBytesOfLength(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Shifting by 8*i takes byte i from the low end; e.g. 0x01020304 with length 2 gives
            // 04 03, and the higher bytes are dropped.
            bytes[i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    /**
     * @return the value of the first 4 bytes, little-endian
     */
    static int bytesToInt(byte[] bytes) {
        return bytesToIntOfLength(bytes, 4);
    }

    /**
     * @return the value of the first bytes, as many as given, little-endian
     */
    static int bytesToIntOfLength(byte[] bytes, int length) {
        int value = 0;
        // Starting from the last byte builds the value most significant first; e.g. 04 03 with
        // length 2 gives 0x0304. The 0xFF mask stops a byte such as FF from sign-extending, though
        // with length 4 a high top byte still makes the int negative.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * Writes the value into the first 4 bytes of the buffer, little-endian.
     */
    static void writeInt(int value, byte[] buffer) {
        // The buffer must hold at least 4 bytes; any bytes after the fourth are left unchanged.
        System.arraycopy(intToBytes(value), 0, buffer, 0, 4);
    }
}
