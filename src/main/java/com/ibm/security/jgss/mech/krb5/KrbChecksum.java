/*
 * Encrypts and decrypts the 8-byte sequence field of an RC4-HMAC token. The key is derived afresh
 * on each call from the key and the token's checksum with salt 0, so both sides need the same
 * checksum bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * The sequence number field of an RC4-HMAC token (RFC 4757): the sequence
 * number and the sender's direction, RC4-encrypted under
 * HMAC-MD5(HMAC-MD5(key, 0), checksum).
 */
class KrbChecksum {

    private final boolean initiator;
    private final byte[] hmac;
    private final EncryptionKey key;

    KrbChecksum(boolean initiator, byte[] hmac, EncryptionKey key) {
        this.initiator = initiator;
        this.hmac = hmac;
        this.key = key;
    }

    /**
     * @return 8 bytes: the sequence number, little-endian, and 4 bytes of
     *         direction (00 initiator, FF acceptor), encrypted
     */
    byte[] encodeSequenceNumber(int sequenceNumber) throws GeneralSecurityException {
        byte[] plain = new byte[8];
        DecodedToken.writeInt(sequenceNumber, plain);
        // The direction byte comes from the initiator flag given at construction, so one instance
        // encodes only that side's tokens.
        Arrays.fill(plain, 4, 8, initiator ? (byte) 0x00 : (byte) 0xFF);
        return CryptoUtil.crypt(sequenceKey(), plain, 0, plain.length, true);
    }

    /**
     * @return the sequence number of the encrypted field
     */
    int decodeSequenceNumber(byte[] encrypted) throws GeneralSecurityException {
        // Decrypting with the same derived key recovers the plain field; its first 4 bytes, read
        // little-endian, are the sequence number.
        return DecodedToken.bytesToInt(CryptoUtil.crypt(sequenceKey(), encrypted, 0, encrypted.length, false));
    }

    private byte[] sequenceKey() throws GeneralSecurityException {
        return new KeyDerivation(key, hmac, 0).deriveKey();
    }
}
