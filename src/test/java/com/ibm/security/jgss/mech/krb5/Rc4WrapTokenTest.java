/*
 * Tests the RC4-HMAC path of the per-message wrap tokens. WrapToken2.create picks Krb5WrapToken2
 * or Rc4StreamWrapToken from the key type and qop. A token built by hand in framedToken is fed to
 * both the array and stream forms of create, and each test checks the GSS major code at which a
 * call stops. The last test checks that KrbChecksum's sequence-number encoding round-trips and
 * depends on the MAC bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

/**
 * The RC4-HMAC token names its digest and MAC through hidden strings that
 * stay blank, so its wrap and unwrap end in FAILURE at that point.
 */
public class Rc4WrapTokenTest {

    /** long enough that the framing takes a long-form DER length */
    private static final byte[] MESSAGE = "rc4 ".repeat(60).getBytes(StandardCharsets.UTF_8);

    /**
     * Builds the same 16-byte RC4 key on every call, so framedToken and the token that reads it
     * use identical key bytes.
     */
    private static EncryptionKey rc4Key() {
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, (byte) 0x5A);
        return new EncryptionKey(bytes, EncryptionType.RC4_HMAC, 1);
    }

    /** A framed token as Krb5WrapToken2.wrap lays it out, with privacy. */
    private static byte[] framedToken(EncryptionKey key, int seq) throws Exception {
        byte[] hmac = { 1, 2, 3, 4, 5, 6, 7, 8 };
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        // The bytes at index 2 and 4 are 4 and 7, the pair that selectSpec prints for an RC4 key
        // at qop 0 in WrapToken2Test.
        inner.writeBytes(new byte[] { 2, 1, 4, 0, 7, 0, (byte) 0xFF, (byte) 0xFF });
        // The sending flag is true here; sequenceNumberRoundTripsUnderTheChecksum shows that a
        // reader decodes it with false and that the encoding is 8 bytes.
        inner.writeBytes(new KrbChecksum(true, hmac, key).encodeSequenceNumber(seq));
        inner.writeBytes(hmac);
        // A zeroed body of 8 + 240 + 1 = 249 bytes. The inner token is then 8 + 8 + 8 + 249 = 273
        // bytes, over 255, so the framed length needs two length bytes.
        inner.writeBytes(new byte[8 + MESSAGE.length + 1]);
        return WrapToken2.rotateToken(inner.toByteArray());
    }

    @Test
    public void rc4KeyOrQop7ChoosesKrb5WrapToken2WhoseWrapEndsAtTheBlankName() throws Exception {
        EncryptionKey key = rc4Key();
        // The first argument is 1 for a token that is wrapped and 2 for one that is unwrapped.
        WrapToken2 token = WrapToken2.create(1, MESSAGE, 0, MESSAGE.length, new MessageProp(0, true), 4, true, key);
        assertTrue(token instanceof Krb5WrapToken2);
        // Qop 7 gives the same class even with an AES key, since selectSpec(7, aes) is (4, 7), the
        // same spec as an RC4 key at qop 0.
        assertTrue(WrapToken2.create(1, MESSAGE, 0, MESSAGE.length, new MessageProp(7, false), 4, true,
            TestKeys.key(TestKeys.AES128)) instanceof Krb5WrapToken2);
        // Creating from an empty stream does not throw, so the class is chosen without reading any
        // token bytes.
        assertTrue(WrapToken2.create(2, new ByteArrayInputStream(new byte[0]), new MessageProp(0, false), 0, false,
            key) instanceof Rc4StreamWrapToken);
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class, token::wrap).getMajor());
    }

    @Test
    public void unwrapReadsTheFramedTokenThenEndsAtTheBlankName() throws Exception {
        EncryptionKey key = rc4Key();
        byte[] token = framedToken(key, 11);
        int innerLength = token.length - 4;
        // 0x60 is the first byte, 0x82 says two length bytes follow, and those bytes hold the
        // count of everything after the 4-byte head.
        assertArrayEquals(new byte[] { 0x60, (byte) 0x82, (byte) (innerLength >> 8), (byte) innerLength },
            Arrays.copyOf(token, 4));
        MessageProp prop = new MessageProp(0, false);
        // The array and the stream forms both end in FAILURE. That differs from the
        // DEFECTIVE_TOKEN below, so the framing is accepted before the call stops.
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
            () -> WrapToken2.create(2, token, 0, token.length, prop, 0, false, key).unwrap()).getMajor());
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
            () -> WrapToken2.create(2, new ByteArrayInputStream(token), prop, 0, false, key).unwrap()).getMajor());
        // Drops the 4-byte head and the next 11 bytes, so create sees bytes that do not start with
        // 0x60.
        byte[] unframed = Arrays.copyOfRange(token, 15, token.length);
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class,
            () -> WrapToken2.create(2, unframed, 0, unframed.length, prop, 0, false, key).unwrap()).getMajor());
    }

    @Test
    public void streamTokenRefusesANullStreamAndASendingToken() throws Exception {
        EncryptionKey key = rc4Key();
        MessageProp prop = new MessageProp(0, false);
        // A null stream is refused at creation, not at unwrap.
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
            () -> WrapToken2.create(2, (java.io.InputStream) null, prop, 0, false, key)).getMajor());
        // Valid framed bytes, but direction 1 with true marks a sending token, and unwrap on it
        // ends in FAILURE.
        WrapToken2 sending = WrapToken2.create(1, new ByteArrayInputStream(framedToken(key, 1)), prop, 0, true, key);
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class, sending::unwrap).getMajor());
    }

    @Test
    public void sequenceNumberRoundTripsUnderTheChecksum() throws Exception {
        EncryptionKey key = rc4Key();
        byte[] hmac = { 9, 9, 9, 9, 1, 1, 1, 1 };
        byte[] encoded = new KrbChecksum(true, hmac, key).encodeSequenceNumber(0x01020304);
        assertEquals(8, encoded.length);
        assertEquals(0x01020304, new KrbChecksum(false, hmac, key).decodeSequenceNumber(encoded));
        byte[] otherHmac = { 9, 9, 9, 9, 1, 1, 1, 2 };
        // Changing only the last MAC byte changes the encoded sequence number, so the encoding
        // depends on the MAC as well as the key.
        assertFalse(Arrays.equals(encoded, new KrbChecksum(true, otherHmac, key).encodeSequenceNumber(0x01020304)));
    }
}
