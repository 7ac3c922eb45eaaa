/*
 * Adds the encoded hash to the GSS-API channel binding: prepare serializes both addresses and the
 * application data, each with little-endian 4-byte prefixes, and stores the MD5 digest that
 * getBytes answers. prepare must run first, or getBytes returns null. getDefaultBytes gives 16
 * zero bytes for when no bindings are used.
 */
package com.ibm.security.jgss.mech.krb5;

import java.io.ByteArrayOutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.ietf.jgss.GSSException;

/**
 * Channel bindings as the Kerberos 5 mechanism puts them into the
 * authenticator checksum: the MD5 hash of their encoding (RFC 4121 4.1.1.2).
 */
class ChannelBinding extends org.ietf.jgss.ChannelBinding {

    private static final int HASH_LENGTH = 16;
    /**
     * Address type codes written before each address: 0 for an absent address, 2 for IPv4, 24 for
     * IPv6.
     */
    private static final int GSS_C_AF_UNSPEC = 0;
    private static final int GSS_C_AF_INET = 2;
    private static final int GSS_C_AF_INET6 = 24;

    private byte[] hash;

    ChannelBinding(InetAddress initiator, InetAddress acceptor, byte[] applicationData) {
        super(initiator, acceptor, applicationData);
    }

    /**
     * Hashes the encoding of the bindings: for the initiator's and the
     * acceptor's address their type and length, 4 bytes little-endian each,
     * and their bytes, then the application data's length and bytes.
     */
    void prepare() throws GSSException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAddress(out, getInitiatorAddress());
        writeAddress(out, getAcceptorAddress());
        byte[] data = getApplicationData();
        // Null application data is encoded as a zero length with no bytes, exactly like an empty
        // array.
        writeField(out, data == null ? new byte[0] : data);
        try {
            hash = MessageDigest.getInstance("MD5").digest(out.toByteArray());
        } catch (NoSuchAlgorithmException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    private static void writeAddress(ByteArrayOutputStream out, InetAddress address) {
        // A null address becomes type 0 followed by a zero length, 8 bytes in all.
        if (address == null) {
            out.writeBytes(DecodedToken.intToBytes(GSS_C_AF_UNSPEC));
            writeField(out, new byte[0]);
        } else {
            out.writeBytes(DecodedToken.intToBytes(address instanceof Inet6Address ? GSS_C_AF_INET6 : GSS_C_AF_INET));
            writeField(out, address.getAddress());
        }
    }

    private static void writeField(ByteArrayOutputStream out, byte[] field) {
        out.writeBytes(DecodedToken.intToBytes(field.length));
        out.writeBytes(field);
    }

    /**
     * @return the hash that prepare() made
     */
    byte[] getBytes() {
        return hash;
    }

    /**
     * @return the checksum field's bytes where there are no bindings
     */
    static byte[] getDefaultBytes() {
        return new byte[HASH_LENGTH];
    }
}
