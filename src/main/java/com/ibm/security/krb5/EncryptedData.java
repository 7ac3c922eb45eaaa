/*
 * Extends Kerby's encrypted data with a constructor that encrypts at once and with type tests. The
 * constructor copies the encryption type, key version and cipher text from Kerby's result, and
 * rethrows Kerby failures as this package's KrbException. The tests compare an encryption type
 * number with Kerby's DES and RC4-HMAC types.
 */
package com.ibm.security.krb5;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;

/**
 * Data encrypted under a Kerberos key.
 */
public class EncryptedData extends org.apache.kerby.kerberos.kerb.type.base.EncryptedData {

    /**
     * Encrypts the plain text under the key for the given key usage.
     */
    public EncryptedData(EncryptionKey key, byte[] plainText, int usage) throws KrbException {
        try {
            org.apache.kerby.kerberos.kerb.type.base.EncryptedData sealed =
                EncryptionHandler.encrypt(plainText, key, KeyUsage.fromValue(usage));
            setEType(sealed.getEType());
            setKvno(sealed.getKvno());
            setCipher(sealed.getCipher());
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(e);
        }
    }

    public static boolean isDesEncType(int eType) {
        return eType == EncryptionType.DES_CBC_CRC.getValue()
            || eType == EncryptionType.DES_CBC_MD4.getValue()
            || eType == EncryptionType.DES_CBC_MD5.getValue();
    }

    public static boolean isRc4HMacEncType(int eType) {
        return eType == EncryptionType.RC4_HMAC.getValue()
            || eType == EncryptionType.RC4_HMAC_EXP.getValue();
    }
}
