/*
 * Holds the parts that KrbToken.splitToken cuts from a received integrity token; the arrays are
 * stored and returned without copies, so a change to one is seen by every holder.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received per-message token of the KrbToken family.
 */
class TokenParts {

    private final byte[] cipher;
    private final byte[] header;
    private final byte[] signature;
    private final byte[] trailer;

    TokenParts(byte[] cipher, byte[] header, byte[] signature, byte[] trailer) {
        this.cipher = cipher;
        this.header = header;
        this.signature = signature;
        this.trailer = trailer;
    }

    /** @return the 2 header bytes that name the checksum type */
    byte[] getCipher() {
        return cipher;
    }

    /** @return the token header */
    byte[] getHeader() {
        return header;
    }

    /** @return the checksum that follows the header */
    byte[] getSignature() {
        return signature;
    }

    /** @return what follows the checksum; none in this format */
    byte[] getTrailer() {
        return trailer;
    }
}
