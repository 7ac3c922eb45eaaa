/*
 * Holds the fields of a received WrapToken2 token as given, with no copies; the seal argument is
 * dropped, getTokenId answers the sign algorithm and getHmac the checksum.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received token of the WrapToken2 family; its seal
 * algorithm is not kept.
 */
class ParsedToken {

    private final int sign;
    private final byte[] header;
    private final byte[] sequence;
    private final byte[] checksum;
    private final byte[] payload;

    ParsedToken(int seal, int sign, byte[] header, byte[] sequence, byte[] checksum, byte[] payload) {
        this.sign = sign;
        this.header = header;
        this.sequence = sequence;
        this.checksum = checksum;
        this.payload = payload;
    }

    /** @return the sign algorithm */
    int getTokenId() {
        return sign;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getSequenceBytes() {
        return sequence;
    }

    byte[] getHmac() {
        return checksum;
    }

    byte[] getBody() {
        return payload;
    }
}
