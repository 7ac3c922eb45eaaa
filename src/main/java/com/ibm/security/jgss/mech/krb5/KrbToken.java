/*
 * Base of the integrity tokens: buildHeader writes the token id, the key's checksum type and FF
 * padding, encrypt makes the keyed checksum for a token to send, and decrypt recomputes it over a
 * received header for comparison. splitToken and readBytes take apart a received token from an
 * array or from a stream, taking the checksum length from the type the header names. tokenType
 * selects a subclass's role, and the longer constructor keeps the received header and checksum
 * that decrypt needs.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.Krb5Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.type.base.CheckSumType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the per-message integrity tokens: an 8-byte header followed
 * by the key's Kerberos keyed checksum over the header and the message.
 * <pre>
 * bytes 0-1  token id 01 01
 * bytes 2-3  checksum type, little-endian
 * bytes 4-7  FF FF FF FF
 * bytes 8-   checksum
 * </pre>
 */
abstract class KrbToken extends DecodedToken {

    private static final byte[] TOKEN_ID = { 0x01, 0x01 };
    private static final int HEADER_LENGTH = 8;

    /** 1 to wrap, 2 to unwrap, 3 unwrapped */
    protected int tokenType;
    protected int keyUsage;
    protected boolean initiator;
    protected EncryptionKey key;
    protected byte[] header;
    /** header of a received token */
    protected byte[] tokenHeader;
    /** checksum of a received token */
    protected byte[] checksum;
    protected Krb5Debug debug = new Krb5Debug();

    protected KrbToken(int tokenType, MessageProp prop, int keyUsage, boolean initiator,
            EncryptionKey key, byte[] header) throws GSSException {
        this.tokenType = tokenType;
        this.keyUsage = keyUsage;
        this.initiator = initiator;
        this.key = key;
        this.header = header;
    }

    protected KrbToken(int tokenType, MessageProp prop, int keyUsage, boolean initiator,
            EncryptionKey key, byte[] tokenHeader, byte[] checksum, byte[] header) throws GSSException {
        this(tokenType, prop, keyUsage, initiator, key, header);
        this.tokenHeader = tokenHeader;
        this.checksum = checksum;
    }

    /**
     * @return the header naming the checksum type of this token's key
     */
    protected byte[] buildHeader() throws GSSException {
        byte[] hdr = new byte[HEADER_LENGTH];
        // Filling with FF first leaves bytes 4-7 as FF FF FF FF once the id and type are copied
        // over bytes 0-3.
        Arrays.fill(hdr, (byte) 0xFF);
        System.arraycopy(TOKEN_ID, 0, hdr, 0, TOKEN_ID.length);
        // The checksum type goes little-endian into bytes 2-3; e.g. type 0x000F writes 0F 00.
        System.arraycopy(intToBytesOfLength(Krb5Crypto.checksumType(key), 2), 0, hdr, 2, 2);
        return hdr;
    }

    /**
     * @return the key's keyed checksum over the header (where covered) and the data
     */
    protected byte[] encrypt(byte[] hdr, byte[] data, EncryptionKey key, int usage, boolean covered)
            throws GSSException {
        // encrypt takes the checksum type from the key, while decrypt takes it from the caller, so
        // a received token is checked with the type its header names.
        return checksum(Krb5Crypto.checksumType(key), covered ? concat(hdr, data) : data, key, usage);
    }

    /**
     * @return the keyed checksum of the given type over the received token's
     *         header (where covered) and the data
     */
    protected byte[] decrypt(int type, byte[] data, EncryptionKey key, int usage, boolean covered)
            throws GSSException {
        // When covered is true this hashes tokenHeader, the header as received, which only the
        // receiving constructor sets; without it concat throws a NullPointerException.
        return checksum(type, covered ? concat(tokenHeader, data) : data, key, usage);
    }

    private static byte[] checksum(int type, byte[] text, EncryptionKey key, int usage) throws GSSException {
        try {
            // The usage number selects Kerby's key usage, so sender and receiver must pass the
            // same usage for their checksums to agree.
            return CheckSumHandler.checksumWithKey(CheckSumType.fromValue(type), text, key.getBytes(),
                KeyUsage.fromValue(usage)).getChecksum();
        } catch (KrbException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // copyOf keeps the first array and makes room for the second; e.g. 8 header bytes and 5
        // data bytes give 13 bytes, with the data starting at index 8.
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /**
     * Splits a received token into its header, the header's checksum type
     * bytes and its checksum.
     */
    protected TokenParts splitToken(byte[] token) {
        // The trailer is null in this format; a token shorter than 8 bytes makes copyOfRange
        // throw.
        return new TokenParts(Arrays.copyOfRange(token, 2, 4), Arrays.copyOf(token, HEADER_LENGTH),
            Arrays.copyOfRange(token, HEADER_LENGTH, token.length), null);
    }

    /**
     * Reads one token: the header, then a checksum of the size of the type
     * that the header names. What follows the token stays on the stream.
     * @return the token
     */
    protected byte[] readBytes(InputStream in) throws GSSException {
        try {
            // readNBytes blocks until it has 8 bytes or the stream ends; a shorter result means
            // the stream ended inside the header, which falls through to DEFECTIVE_TOKEN.
            byte[] token = in.readNBytes(HEADER_LENGTH);
            if (token.length == HEADER_LENGTH) {
                // The checksum length is the output size of the type in bytes 2-3; a KrbException
                // from the lookup is mapped to DEFECTIVE_TOKEN.
                int size = CheckSumHandler.getCheckSumHandler(
                    bytesToIntOfLength(Arrays.copyOfRange(token, 2, 4), 2)).outputSize();
                token = Arrays.copyOf(token, HEADER_LENGTH + size);
                // Reads exactly the checksum's size after the header; fewer bytes mean the stream
                // ended, and nothing past this token is consumed.
                if (in.readNBytes(token, HEADER_LENGTH, size) == size) {
                    return token;
                }
            }
        } catch (IOException | KrbException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
        throw new GSSException(GSSException.DEFECTIVE_TOKEN);
    }
}
