/*
 * Tests that WrapToken and KrbWrapToken, and their stream forms StreamWrapToken and
 * KrbStreamWrapToken, build and read the same integrity token: an 8-byte header, then a keyed
 * checksum of header and message, without the message itself. Tokens made under one name set are
 * checked under the other, header tampering and truncation must be DEFECTIVE_TOKEN, and calls made
 * on the wrong side must fail with their codes.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

/** WrapToken and KrbWrapToken: one token under two sets of names. */
public class KrbTokenTest {

    private static final byte[] MESSAGE = "integrity only".getBytes(StandardCharsets.UTF_8);

    private static DecodedToken sender(boolean krbNames, EncryptionKey key) throws GSSException {
        // Requests no privacy, only integrity.
        MessageProp prop = new MessageProp(false);
        // Role 1 builds a token from the message; the other arguments are the same for both name
        // sets.
        return krbNames ? new KrbWrapToken(1, MESSAGE, 0, MESSAGE.length, prop, 0, true, key, null)
            : new WrapToken(1, MESSAGE, 0, MESSAGE.length, prop, 0, true, key, null);
    }

    private static DecodedToken receiver(boolean krbNames, byte[] token, EncryptionKey key) throws GSSException {
        MessageProp prop = new MessageProp(false);
        return krbNames ? new KrbWrapToken(2, token, 0, token.length, prop, 0, false, key, null)
            : new WrapToken(2, token, 0, token.length, prop, 0, false, key, null);
    }

    @Test
    public void tokenIsHeaderAndKeyedChecksumAndVerifies() throws Exception {
        for (EncryptionType type : new EncryptionType[] { TestKeys.AES128, TestKeys.AES256, TestKeys.DES3 }) {
            EncryptionKey key = TestKeys.key(type);
            for (boolean krbNames : new boolean[] { false, true }) {
                byte[] token = sender(krbNames, key).wrap();
                byte[] header = Arrays.copyOf(token, 8);
                int checksumType = EncryptionHandler.getEncHandler(type).checksumType().getValue();
                // Header: the two bytes 1 1, the low byte of the key's checksum type, a zero byte,
                // then four 0xFF bytes.
                assertArrayEquals(new byte[] { 1, 1, (byte) checksumType, 0, -1, -1, -1, -1 }, header);
                // The checksum covers the 8 header bytes followed by the message, here 8 + 14 = 22
                // bytes, keyed with the token key and key usage 25.
                byte[] text = Arrays.copyOf(header, 8 + MESSAGE.length);
                System.arraycopy(MESSAGE, 0, text, 8, MESSAGE.length);
                byte[] expected = CheckSumHandler.checksumWithKey(EncryptionHandler.getEncHandler(type).checksumType(),
                    text, key.getBytes(), KeyUsage.fromValue(25)).getChecksum();
                // The token ends right after the checksum, so the message is not carried in it.
                assertArrayEquals(expected, Arrays.copyOfRange(token, 8, token.length));

                // each name set verifies the token that the other made
                DecodedToken received = receiver(!krbNames, token, key).unwrap();
                // verifyMic works only after unwrap has read the token; on a received token not
                // yet unwrapped it gives UNAVAILABLE, as the last test shows.
                received.verifyMic(MESSAGE, 0, MESSAGE.length);
                byte[] changed = MESSAGE.clone();
                // Flipping one bit of the message must change the checksum and give BAD_MIC.
                changed[3] ^= 1;
                assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class,
                    () -> received.verifyMic(changed, 0, changed.length)).getMajor());
            }
        }
    }

    @Test
    public void headerNamingAChecksumTheKeyCannotMakeIsDefective() throws Exception {
        EncryptionKey key = TestKeys.key(TestKeys.AES128);
        byte[] token = sender(false, key).wrap();
        // Byte 2 now names a checksum type other than the one the key's encryption type makes.
        token[2] = 16;
        for (boolean krbNames : new boolean[] { false, true }) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class,
                () -> receiver(krbNames, token, key).unwrap()).getMajor());
        }
    }

    private static DecodedToken streamToken(boolean krbNames, InputStream in, EncryptionKey key)
            throws GSSException {
        MessageProp prop = new MessageProp(false);
        return krbNames ? new KrbStreamWrapToken(2, in, prop, 0, false, key, null)
            : new StreamWrapToken(2, in, prop, 0, false, key, null);
    }

    @Test
    public void streamTwinsReadTheTokenOffAStream() throws Exception {
        EncryptionKey key = TestKeys.key(TestKeys.DES3);
        byte[] token = sender(true, key).wrap();
        // Two copies back to back show that each stream token consumes exactly its own bytes, so
        // the second read starts at the second token.
        byte[] twoTokens = Arrays.copyOf(token, 2 * token.length);
        System.arraycopy(token, 0, twoTokens, token.length, token.length);
        for (boolean krbNames : new boolean[] { false, true }) {
            InputStream in = new ByteArrayInputStream(twoTokens);
            for (int i = 0; i < 2; i++) {
                streamToken(krbNames, in, key).unwrap().verifyMic(MESSAGE, 0, MESSAGE.length);
            }
            // One byte short, so the stream ends inside the checksum.
            InputStream cut = new ByteArrayInputStream(token, 0, token.length - 1);
            assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class,
                () -> streamToken(krbNames, cut, key).unwrap()).getMajor());
            // A null stream is refused when the token is constructed, not at unwrap.
            assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
                () -> streamToken(krbNames, null, key)).getMajor());
        }
    }

    @Test
    public void callsOnTheWrongKindOfTokenEndInTheirCodes() throws Exception {
        EncryptionKey key = TestKeys.key(TestKeys.AES256);
        for (boolean krbNames : new boolean[] { false, true }) {
            DecodedToken sending = sender(krbNames, key);
            DecodedToken receiving = receiver(krbNames, sending.wrap(), key);
            // A received token not yet unwrapped cannot wrap, verify or give a payload, and a
            // sending token cannot unwrap.
            assertEquals(GSSException.UNAVAILABLE, assertThrows(GSSException.class, receiving::wrap).getMajor());
            assertEquals(GSSException.UNAVAILABLE, assertThrows(GSSException.class,
                () -> receiving.verifyMic(MESSAGE, 0, MESSAGE.length)).getMajor());
            assertEquals(GSSException.UNAVAILABLE,
                assertThrows(GSSException.class, receiving::getPayload).getMajor());
            assertEquals(GSSException.FAILURE, assertThrows(GSSException.class, sending::unwrap).getMajor());
        }
    }
}
