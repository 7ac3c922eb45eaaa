/*
 * Round-trip and refusal tests for WrapToken2 with AES and triple-DES keys. The helpers wrap
 * MESSAGE as a sending token (direction 1) and unwrap it as a receiving token (direction 2); the
 * receiving token then takes verifyMic against the original message. Other tests check the stream
 * readers, the (sign, seal) spec that selectSpec derives from key type and qop, the header bytes
 * of a qop 9 token, and the GSS major code of each call made on the wrong kind of token.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

public class WrapToken2Test {

    private static final byte[] MESSAGE = "per-message token".getBytes(StandardCharsets.UTF_8);
    /**
     * RC4 is left out because Rc4WrapTokenTest shows RC4 wrap ends in FAILURE.
     */
    private static final EncryptionType[] KEY_TYPES = { TestKeys.AES128, TestKeys.AES256, TestKeys.DES3 };

    private static byte[] wrap(EncryptionKey key, boolean privacy, int seq) throws GSSException {
        return WrapToken2.create(1, MESSAGE, 0, MESSAGE.length, new MessageProp(0, privacy), seq, true, key).wrap();
    }

    private static WrapToken2 unwrap(byte[] token, EncryptionKey key) throws GSSException {
        // The receiving token is created with sequence number 0; the tests read the real number
        // from the token after unwrap.
        return (WrapToken2) WrapToken2.create(2, token, 0, token.length, new MessageProp(0, false), 0, false, key)
            .unwrap();
    }

    private static int major(GSSException e) {
        return e.getMajor();
    }

    @Test
    public void wrappedTokenUnwrapsAndVerifiesWithEachKey() throws Exception {
        for (EncryptionType type : KEY_TYPES) {
            EncryptionKey key = TestKeys.key(type);
            for (boolean privacy : new boolean[] { false, true }) {
                byte[] token = wrap(key, privacy, 77);
                // Every wrapped token starts with the 0x60 framing byte, with or without privacy.
                assertEquals(0x60, token[0] & 0xFF);
                WrapToken2 received = unwrap(token, key);
                received.verifyMic(MESSAGE, 0, MESSAGE.length);
                assertEquals(77, received.getSequenceNumber());
                // AES and triple-DES at qop 0 give specs (2, 6) and (5, 8), and both unwrap to
                // Krb5WrapToken.
                assertTrue(received instanceof Krb5WrapToken);
            }
        }
    }

    @Test
    public void changedMessageOrTokenByteIsRefused() throws Exception {
        for (EncryptionType type : KEY_TYPES) {
            EncryptionKey key = TestKeys.key(type);
            byte[] token = wrap(key, false, 3);
            byte[] changed = MESSAGE.clone();
            changed[0] ^= 1;
            // A one-bit change in the message fails verifyMic with BAD_MIC.
            assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class,
                () -> unwrap(token, key).verifyMic(changed, 0, changed.length)).getMajor());
            // Flips one bit in each byte in turn. No code is asserted because the fault may
            // surface in framing, header or checksum; the message names the key type and byte
            // index so a failing case can be found.
            for (int i = 0; i < token.length; i++) {
                byte[] tampered = token.clone();
                tampered[i] ^= 0x10;
                assertThrows(type + " byte " + i, GSSException.class,
                    () -> unwrap(tampered, key).verifyMic(MESSAGE, 0, MESSAGE.length));
            }
        }
    }

    @Test
    public void streamTwinsUnwrapTheSameToken() throws Exception {
        EncryptionKey key = TestKeys.key(TestKeys.AES256);
        byte[] token = wrap(key, true, 9);
        MessageProp prop = new MessageProp(0, false);
        WrapToken2 viaCreate = WrapToken2.create(2, new ByteArrayInputStream(token), prop, 0, false, key);
        // For an AES key the stream form of create gives AesWrapTokenStream.
        assertTrue(viaCreate instanceof AesWrapTokenStream);
        // Built directly with the spec create would choose, to show that the two classes read the
        // same bytes alike.
        Krb5WrapTokenStream twin = new Krb5WrapTokenStream(2, new ByteArrayInputStream(token), prop, 0, false, key,
            WrapToken2.selectSpec(0, key));
        // Each reader has its own ByteArrayInputStream, so both read the token from its start.
        for (DecodedToken stream : new DecodedToken[] { viaCreate, twin }) {
            WrapToken2 received = (WrapToken2) stream.unwrap();
            received.verifyMic(MESSAGE, 0, MESSAGE.length);
            assertEquals(9, received.getSequenceNumber());
        }
        // Cutting one byte makes the stream reader run short, which gives DEFECTIVE_TOKEN.
        byte[] cut = Arrays.copyOf(token, token.length - 1);
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class,
            () -> WrapToken2.create(2, new ByteArrayInputStream(cut), prop, 0, false, key).unwrap()).getMajor());
    }

    @Test
    public void specFollowsKeyAndQop() throws Exception {
        EncryptionKey des3 = TestKeys.key(TestKeys.DES3);
        EncryptionKey rc4 = TestKeys.key(EncryptionType.RC4_HMAC);
        EncryptionKey aes = TestKeys.key(TestKeys.AES128);
        // Qop 0 takes the spec from the key. Qop 6, 7 and 8 force (2, 6), (4, 7) and (5, 8)
        // whatever the key. Qop 9 keeps the key's first number and sets 9, so an RC4 key gives (4,
        // 9). Qop 5 gives BAD_QOP.
        assertEquals("(5, 8)", WrapToken2.selectSpec(0, des3).toString());
        assertEquals("(4, 7)", WrapToken2.selectSpec(0, rc4).toString());
        assertEquals("(2, 6)", WrapToken2.selectSpec(0, aes).toString());
        assertEquals("(2, 6)", WrapToken2.selectSpec(6, des3).toString());
        assertEquals("(4, 7)", WrapToken2.selectSpec(7, aes).toString());
        assertEquals("(5, 8)", WrapToken2.selectSpec(8, aes).toString());
        assertEquals("(5, 9)", WrapToken2.selectSpec(9, des3).toString());
        assertEquals("(4, 9)", WrapToken2.selectSpec(9, rc4).toString());
        assertEquals("(2, 9)", WrapToken2.selectSpec(9, aes).toString());
        assertEquals(GSSException.BAD_QOP,
            assertThrows(GSSException.class, () -> WrapToken2.selectSpec(5, aes)).getMajor());
        // (4, 7) is the spec in every case shown that gives Krb5WrapToken2; qop 6, 8 and 9 give
        // Krb5WrapToken.
        assertTrue(WrapToken2.create(1, MESSAGE, 0, 1, new MessageProp(7, false), 0, true, aes)
            instanceof Krb5WrapToken2);
        for (int qop : new int[] { 6, 8, 9 }) {
            assertTrue(WrapToken2.create(1, MESSAGE, 0, 1, new MessageProp(qop, false), 0, true, aes)
                instanceof Krb5WrapToken);
        }
    }

    @Test
    public void qop9AndSignAlgorithmBytesSurviveTheHeader() throws Exception {
        EncryptionKey key = TestKeys.key(TestKeys.DES3);
        byte[] token = WrapToken2.create(1, MESSAGE, 0, MESSAGE.length, new MessageProp(9, true), 5, true, key)
            .wrap();
        // unrotateToken removes the framing, so the inner bytes start with the 8-byte header.
        byte[] inner = WrapToken2.unrotateToken(token, 0, token.length);
        // Index 2 and 4 hold 5 and 9, the pair selectSpec(9, des3) prints, where framedToken in
        // Rc4WrapTokenTest writes 4 and 7.
        assertArrayEquals(new byte[] { 2, 1, 5, 0, 9, 0, (byte) 0xFF, (byte) 0xFF }, Arrays.copyOf(inner, 8));
        // parseSignAlg reads the two 0xFF bytes as 9.
        assertEquals(9, Krb5Context.parseSignAlg(new byte[] { (byte) 0xFF, (byte) 0xFF }));
        unwrap(token, key).verifyMic(MESSAGE, 0, MESSAGE.length);
    }

    @Test
    public void callsOnTheWrongKindOfTokenEndInTheirCodes() throws Exception {
        EncryptionKey key = TestKeys.key(TestKeys.AES128);
        byte[] token = wrap(key, false, 1);
        MessageProp prop = new MessageProp(0, false);
        WrapToken2 sending = WrapToken2.create(1, MESSAGE, 0, MESSAGE.length, prop, 0, true, key);
        WrapToken2 receiving = WrapToken2.create(2, token, 0, token.length, prop, 0, false, key);
        // A receiving token refuses wrap and getPayload with UNAVAILABLE.
        assertEquals(GSSException.UNAVAILABLE, major(assertThrows(GSSException.class, receiving::wrap)));
        assertEquals(GSSException.UNAVAILABLE, major(assertThrows(GSSException.class, receiving::getPayload)));
        // A sending token refuses unwrap with FAILURE but verifyMic with UNAVAILABLE.
        assertEquals(GSSException.FAILURE, major(assertThrows(GSSException.class, sending::unwrap)));
        assertEquals(GSSException.UNAVAILABLE, major(assertThrows(GSSException.class,
            () -> sending.verifyMic(MESSAGE, 0, MESSAGE.length))));
        assertEquals(GSSException.FAILURE, major(assertThrows(GSSException.class,
            () -> WrapToken2.create(4, MESSAGE, 0, MESSAGE.length, prop, 0, true, key))));
        // A null MessageProp gives BAD_QOP, not FAILURE, since the qop cannot be read from it.
        assertEquals(GSSException.BAD_QOP, major(assertThrows(GSSException.class,
            () -> WrapToken2.create(1, MESSAGE, 0, MESSAGE.length, null, 0, true, key))));
        assertEquals(GSSException.FAILURE, major(assertThrows(GSSException.class,
            () -> WrapToken2.create(1, MESSAGE, 0, MESSAGE.length, prop, 0, true, null))));
        // Offset 4 with the full length of 17 asks for bytes 4 to 20 of a 17-byte array, and is
        // refused with FAILURE.
        assertEquals(GSSException.FAILURE, major(assertThrows(GSSException.class,
            () -> WrapToken2.create(1, MESSAGE, 4, MESSAGE.length, prop, 0, true, key))));
    }
}
