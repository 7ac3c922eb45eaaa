/*
 * Tests Krb5Token, the Kerberos context token: a two-byte id (bytes 1 0 for AP-REQ, 2 0 for
 * AP-REP, 3 0 for KRB-ERROR) followed by the message's DER. Helpers build a minimal ticket,
 * credentials and a hand-made KRB-CRED, and decrypt the authenticator from a token with the
 * session key. The tests check the checksum the initiator builds and the acceptor parses, the
 * decoding of reply and error tokens, and the refusal of wrong roles, unknown ids and malformed
 * checksum fields; role 1 encodes and role 2 decodes.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.ap.ApRep;
import org.apache.kerby.kerberos.kerb.type.ap.Authenticator;
import org.apache.kerby.kerberos.kerb.type.base.CheckSum;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;
import org.ietf.jgss.GSSException;
import org.junit.Test;

public class Krb5TokenTest {

    /**
     * Passed through unchanged as the context flags and expected back in the checksum.
     */
    private static final int FLAGS = 0x32;

    /** Reads the checksum type as the number on the wire. */
    public static class WireChecksum extends CheckSum {
        int type() {
            return getFieldAsInt(CheckSumField.CKSUM_TYPE);
        }
    }

    /**
     * The ticket's cipher is four arbitrary bytes that are never decrypted, only encoded and
     * compared.
     */
    private static Ticket ticket() {
        Ticket ticket = new Ticket();
        ticket.setTktKvno(5);
        ticket.setRealm("EXAMPLE.COM");
        ticket.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("host/server@EXAMPLE.COM"));
        EncryptedData encPart = new EncryptedData();
        encPart.setEType(TestKeys.AES128);
        encPart.setCipher(new byte[] { 1, 2, 3, 4 });
        ticket.setEncryptedEncPart(encPart);
        return ticket;
    }

    private static Credentials credentials(EncryptionKey sessionKey) {
        return new Credentials(ticket(), new PrincipalName("alice@EXAMPLE.COM"),
            new PrincipalName("host/server@EXAMPLE.COM"), sessionKey);
    }

    /**
     * Writes a tag, a DER length and the joined contents. Lengths below 0x80 take one byte; longer
     * ones use 0x82 and two bytes, e.g. 300 gives 82 01 2C, since write keeps only the low eight
     * bits.
     */
    private static byte[] der(int tag, byte[]... contents) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] content : contents) {
            body.writeBytes(content);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = body.size();
        if (length >= 0x80) {
            out.write(0x82);
            out.write(length >> 8);
        }
        out.write(length);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static byte[] krbCredDer() throws Exception {
        byte[] encPart = KrbCodec.encode(ticket().getEncryptedEncPart());
        // 0x76 is the application tag 22 of KRB-CRED, then a SEQUENCE holding [0] INTEGER 5, [1]
        // INTEGER 22, [2] a SEQUENCE OF the one ticket and [3] the ticket's encrypted part, reused
        // as enc-part.
        return der(0x76, der(0x30, der(0xA0, new byte[] { 2, 1, 5 }), der(0xA1, new byte[] { 2, 1, 22 }),
            der(0xA2, der(0x30, KrbCodec.encode(ticket()))), der(0xA3, encPart)));
    }

    private static Authenticator authenticator(byte[] token, EncryptionKey sessionKey) throws Exception {
        // The first two bytes are the token id, so the AP-REQ's DER starts at index 2.
        APReq req = new APReq(Arrays.copyOfRange(token, 2, token.length));
        // The authenticator is sealed with the session key under the AP-REQ authenticator key
        // usage.
        byte[] plain = EncryptionHandler.decrypt(req.getEncryptedAuthenticator(), sessionKey, KeyUsage.AP_REQ_AUTH);
        return KrbCodec.decode(plain, Authenticator.class);
    }

    @Test
    public void initiatorTokenCarriesApReqAndAuthenticator() throws Exception {
        EncryptionKey sessionKey = TestKeys.key(TestKeys.AES128);
        EncryptionKey subKey = TestKeys.key(TestKeys.AES128);
        Credentials credentials = credentials(sessionKey);

        byte[] token = new Krb5Token(1, new APOptions(), credentials, 42, null, FLAGS, null, subKey).encode();

        assertArrayEquals(new byte[] { 1, 0 }, Arrays.copyOf(token, 2));
        APReq req = new APReq(Arrays.copyOfRange(token, 2, token.length));
        assertArrayEquals(KrbCodec.encode(credentials.getTicket()), KrbCodec.encode(req.getTicket()));
        Authenticator authenticator = authenticator(token, sessionKey);
        assertEquals("EXAMPLE.COM", authenticator.getCrealm());
        // The client's realm goes to crealm, leaving only alice in the name.
        assertEquals(Arrays.asList("alice"), authenticator.getCname().getNameStrings());
        assertEquals(42, authenticator.getSeqNumber());
        assertArrayEquals(subKey.getBytes(), authenticator.getSubKey().getKeyData());
        WireChecksum checksum = KrbCodec.decode(KrbCodec.encode(authenticator.getCksum()), WireChecksum.class);
        assertEquals(0x8003, checksum.type());
        // With no channel binding, the expected field is 24 little-endian bytes: the hash length
        // 16, sixteen zero bytes for the missing bindings hash, then the flags.
        byte[] expected = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(16).put(new byte[16]).putInt(FLAGS).array();
        assertArrayEquals(expected, checksum.getChecksum());
    }

    @Test
    public void acceptorReadsBindingsFlagsAndDelegationFromTheChecksum() throws Exception {
        EncryptionKey sessionKey = TestKeys.key(TestKeys.AES256);
        byte[] appData = { 'a', 'p', 'p' };
        // Only an initiator address and application data are given; the acceptor address is null.
        ChannelBinding binding = new ChannelBinding(InetAddress.getByName("10.0.0.1"), null, appData);
        byte[] credDer = krbCredDer();

        byte[] token = new Krb5Token(1, new APOptions(), credentials(sessionKey), 7, binding, FLAGS,
            new KRBCred(credDer), TestKeys.key(TestKeys.AES256)).encode();
        // Decoding needs role 2.
        Krb5Token request = (Krb5Token) new Krb5Token(2, token, 0, token.length).decode();
        assertEquals(Krb5Token.STATE_REQ, request.getState());
        byte[] checksum = authenticator(token, sessionKey).getCksum().getChecksum();
        // The checksum comes from the decrypted authenticator; parseChecksum takes it as given and
        // fills the hash, flags and KRB-CRED that the getters below return.
        request.parseChecksum(checksum);

        byte[] bindings = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(2).putInt(4).put(new byte[] { 10, 0, 0, 1 }).putInt(0).putInt(0).putInt(3).put(appData).array();
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(bindings), request.getChecksum());
        assertEquals(FLAGS, request.getFlags());
        assertArrayEquals(credDer, request.getKrbCred().asn1Encode());
        // After the 24 basic bytes come the delegation option 1 and the KRB-CRED length, each two
        // bytes little-endian, and then the KRB-CRED DER itself.
        byte[] delegation = Arrays.copyOfRange(checksum, 24, 28);
        assertArrayEquals(new byte[] { 1, 0, (byte) credDer.length, (byte) (credDer.length >> 8) }, delegation);
    }

    @Test
    public void acceptorDecodesReplyAndErrorTokens() throws Exception {
        ApRep apRep = new ApRep();
        EncryptedData encPart = new EncryptedData();
        encPart.setEType(TestKeys.AES128);
        encPart.setCipher(new byte[] { 9, 8, 7 });
        apRep.setEncryptedEncPart(encPart);
        byte[] repDer = KrbCodec.encode(apRep);
        KrbError krbError = new KrbError();
        krbError.setStime(new KerberosTime(1000000L));
        krbError.setSusec(5);
        krbError.setErrorCode(org.apache.kerby.kerberos.kerb.KrbErrorCode.KRB_AP_ERR_SKEW);
        krbError.setRealm("EXAMPLE.COM");
        krbError.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("host/server"));
        byte[] errDer = KrbCodec.encode(krbError);

        byte[] repToken = new Krb5Token(1, new APRep(repDer)).encode();
        assertArrayEquals(new byte[] { 2, 0 }, Arrays.copyOf(repToken, 2));
        Krb5Token rep = (Krb5Token) new Krb5Token(2, repToken, 0, repToken.length).decode();
        assertEquals(Krb5Token.STATE_REP, rep.getState());
        // Re-encoding the decoded reply must give back the same DER bytes.
        assertArrayEquals(repDer, rep.getApRep().asn1Encode());

        byte[] errToken = new Krb5Token(1, new KRBError(errDer)).encode();
        assertArrayEquals(new byte[] { 3, 0 }, Arrays.copyOf(errToken, 2));
        Krb5Token err = (Krb5Token) new Krb5Token(2, errToken, 0, errToken.length).decode();
        assertEquals(Krb5Token.STATE_ERR, err.getState());
        assertArrayEquals(errDer, err.getKrbError().asn1Encode());
        // Asking an error token for a reply gives UNAVAILABLE.
        assertEquals(GSSException.UNAVAILABLE,
            assertThrows(GSSException.class, () -> err.getApRep()).getMajor());
    }

    @Test
    public void tokensInTheWrongRoleOrWithAnotherIdAreRefused() throws Exception {
        // Id 4 0 is none of the three known ids; 30 00 is an empty SEQUENCE.
        byte[] unknown = { 4, 0, 0x30, 0 };
        // An unknown id is DEFECTIVE_TOKEN, whereas decoding with role 1, encoding with role 2 or
        // building with role 4 is FAILURE.
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class,
            () -> new Krb5Token(2, unknown, 0, unknown.length).decode()).getMajor());
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
            () -> new Krb5Token(1, unknown, 0, unknown.length).decode()).getMajor());
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
            () -> new Krb5Token(2, new APOptions(), credentials(TestKeys.key(TestKeys.AES128)), 1, null, 0, null,
                null).encode()).getMajor());
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
            () -> new Krb5Token(4, unknown, 0, unknown.length)).getMajor());
    }

    @Test
    public void malformedChecksumFieldsAreDefective() throws Exception {
        byte[] token = new Krb5Token(1, new APOptions(), credentials(TestKeys.key(TestKeys.AES128)), 1, null, 0,
            null, null).encode();
        Krb5Token request = (Krb5Token) new Krb5Token(2, token, 0, token.length).decode();
        // Here the hash length field says 15 instead of 16.
        byte[] wrongLength = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(15).array();
        // Delegation option 1 with a KRB-CRED length of 3, but only two bytes follow the 28-byte
        // prefix.
        byte[] wrongCredLength = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(16).put(new byte[16]).putInt(0).putShort((short) 1).putShort((short) 3).array();
        // A field of 23 bytes is shorter than the 24 that the fixed part needs.
        for (byte[] field : new byte[][] { new byte[23], wrongLength, wrongCredLength }) {
            assertEquals(GSSException.DEFECTIVE_TOKEN,
                assertThrows(GSSException.class, () -> request.parseChecksum(field)).getMajor());
        }
        // Exactly 24 bytes with length 16 parse, and with nothing after the flags no KRB-CRED is
        // set.
        request.parseChecksum(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(16).array());
        assertNull(request.getKrbCred());
    }
}
