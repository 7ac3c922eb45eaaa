/*
 * Holds the key-dependent steps of the per-message tokens: the checksum type a key makes, the
 * check that a received header names that type, and the cipher of the 8-byte sequence field. The
 * field is enciphered with DESede for encryption type 16 and AES for any other, in CFB8, with the
 * IV taken from the token's checksum, so both sides must use the same checksum bytes. Decryption
 * checks the direction bytes, which rejects a token coming back to its own sender.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.ietf.jgss.GSSException;

/**
 * The cryptographic steps of the per-message tokens that depend on the key.
 */
class Krb5Crypto {

    static final int DES3_ETYPE = 16;
    private static final byte INITIATOR_DIRECTION = 0x00;
    private static final byte ACCEPTOR_DIRECTION = (byte) 0xFF;

    /**
     * @return the Kerberos checksum type of the key's encryption type
     */
    static int checksumType(EncryptionKey key) throws GSSException {
        try {
            // Kerby's handler for the key's encryption type names the checksum type; any
            // KrbException from the lookup becomes FAILURE carrying its text.
            return EncryptionHandler.getEncHandler(key.getEType()).checksumType().getValue();
        } catch (KrbException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    /**
     * Reads the checksum type that a received token's header names.
     * @return the checksum type
     * @throws GSSException DEFECTIVE_TOKEN where the key doesn't make that type
     */
    int computeSize(byte[] cipher, boolean initiator, EncryptionKey key) throws GSSException {
        int type = checksumType(key);
        // The header bytes must equal the key's checksum type, little-endian; e.g. type 0x0010
        // must appear as 10 00, and bytes of any length other than 2 never match.
        if (!Arrays.equals(cipher, DecodedToken.intToBytesOfLength(type, 2))) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        return type;
    }

    /**
     * @return 8 bytes: the sequence number, little-endian, and 4 bytes of
     *         the sender's direction, encrypted under the key with an IV
     *         from the checksum
     */
    byte[] encryptSequenceNumber(int sequenceNumber, boolean initiator, byte[] checksum, EncryptionKey key)
            throws GSSException {
        byte[] plain = new byte[8];
        DecodedToken.writeInt(sequenceNumber, plain);
        // Bytes 4-7 carry the sender's direction, 00 for the initiator and FF for the acceptor,
        // which lets the receiver tell its own tokens from the peer's.
        Arrays.fill(plain, 4, 8, initiator ? INITIATOR_DIRECTION : ACCEPTOR_DIRECTION);
        return crypt(Cipher.ENCRYPT_MODE, plain, checksum, key);
    }

    /**
     * @return the sequence number that the other side sent
     * @throws GSSException DEFECTIVE_TOKEN where the direction is not the other side's
     */
    int decryptSequenceNumber(byte[] encrypted, boolean initiator, byte[] checksum, EncryptionKey key)
            throws GSSException {
        byte[] plain = crypt(Cipher.DECRYPT_MODE, encrypted, checksum, key);
        // The receiver expects the other side's byte: an initiator accepts only FF and an acceptor
        // only 00, and one wrong byte of the four fails the token.
        byte sender = initiator ? ACCEPTOR_DIRECTION : INITIATOR_DIRECTION;
        for (int i = 4; i < 8; i++) {
            if (plain[i] != sender) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
        }
        return DecodedToken.bytesToInt(plain);
    }

    // A byte-wise feedback mode, so that a change to any byte garbles the direction.
    private static byte[] crypt(int mode, byte[] data, byte[] checksum, EncryptionKey key) throws GSSException {
        try {
            String algorithm = key.getEType() == DES3_ETYPE ? "DESede" : "AES";
            Cipher cipher = Cipher.getInstance(algorithm + "/CFB8/NoPadding");
            cipher.init(mode, new SecretKeySpec(key.getBytes(), algorithm),
                new IvParameterSpec(Arrays.copyOf(checksum, cipher.getBlockSize())));
            // CFB8 with NoPadding keeps the output the same length as the input, 8 bytes.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }
}
