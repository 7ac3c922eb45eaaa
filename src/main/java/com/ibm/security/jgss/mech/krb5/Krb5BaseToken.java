/*
 * Adds to WrapToken2 the fixed layout of Krb5WrapToken tokens: parse cuts a received token at
 * bytes 8 and 16 into header, encrypted sequence field and checksum, and reads the seal algorithm
 * from header bytes 2-3. The longer constructor keeps a received token's checksum and header for
 * the later check, and getChecksum answers the payload.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of Krb5WrapToken, whose tokens are:
 * <pre>
 * bytes 0-7   header (WrapToken2.buildHeader)
 * bytes 8-15  encrypted sequence number and direction
 * bytes 16-   checksum
 * </pre>
 */
abstract class Krb5BaseToken extends WrapToken2 {

    private static final int HEADER_LENGTH = 8;
    private static final int SEQUENCE_LENGTH = 8;

    /** header of a received token */
    protected byte[] header;

    protected Krb5BaseToken(int tokenId, MessageProp msgProp, int sequenceNumber, boolean initiator,
            EncryptionKey key, Krb5Context context) throws GSSException {
        super(tokenId, msgProp, sequenceNumber, initiator, key, context);
    }

    protected Krb5BaseToken(int tokenId, MessageProp msgProp, int sequenceNumber, boolean initiator,
            EncryptionKey key, byte[] tokenChecksum, byte[] tokenHeader, Krb5Context context)
            throws GSSException {
        this(tokenId, msgProp, sequenceNumber, initiator, key, context);
        this.checksum = tokenChecksum;
        this.header = tokenHeader;
    }

    static int getChecksumType() {
        return Krb5Checksum.HMAC_SHA1;
    }

    /**
     * @return the context for a seal algorithm read from a token
     */
    Krb5Context getContext(int sealAlg, EncryptionKey key) throws GSSException {
        // Seal algorithm 5 selects spec 8; every other value selects spec 6.
        return selectSpec(sealAlg == 5 ? 8 : 6, key);
    }

    Krb5TokenFields parse(byte[] token) {
        // parse needs a token of at least 16 bytes, since copyOfRange throws on a shorter one; a
        // token of exactly 16 bytes yields an empty checksum.
        int end = HEADER_LENGTH + SEQUENCE_LENGTH;
        return new Krb5TokenFields(Krb5Context.parseSealAlg(Arrays.copyOfRange(token, 2, 4)),
            Arrays.copyOfRange(token, HEADER_LENGTH, end), Arrays.copyOfRange(token, end, token.length),
            Arrays.copyOf(token, HEADER_LENGTH));
    }

    @Override
    byte[] getChecksum() throws GSSException {
        return getPayload();
    }
}
