/*
 * Holds the four fields that Krb5BaseToken.parse cuts from a received token, storing and returning
 * the same arrays; getTokenId answers the seal algorithm, not a token id.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received token of the Krb5WrapToken family.
 */
class Krb5TokenFields {

    private final int tokenId;
    private final byte[] encryptedSequenceNumber;
    private final byte[] checksum;
    private final byte[] header;

    Krb5TokenFields(int tokenId, byte[] encryptedSequenceNumber, byte[] checksum, byte[] header) {
        this.tokenId = tokenId;
        this.encryptedSequenceNumber = encryptedSequenceNumber;
        this.checksum = checksum;
        this.header = header;
    }

    /** @return the seal algorithm that the header names */
    int getTokenId() {
        return tokenId;
    }

    byte[] getEncryptedSequenceNumber() {
        return encryptedSequenceNumber;
    }

    byte[] getChecksum() {
        return checksum;
    }

    byte[] getHeader() {
        return header;
    }
}
