/*
 * Extends Kerby's key with the accessor names the mechanism uses: getEType gives the encryption
 * type's number, getBytes the key data, getKeyVersionNumber the kvno.
 */
package com.ibm.security.krb5;

import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/**
 * A Kerberos key: its bytes, encryption type and version number.
 */
public class EncryptionKey extends org.apache.kerby.kerberos.kerb.type.base.EncryptionKey {

    public EncryptionKey(byte[] keyBytes, EncryptionType keyType, int keyVersionNumber) {
        // This constructor takes the bytes first while Kerby's takes the type first, so the
        // arguments are reordered here.
        super(keyType, keyBytes, keyVersionNumber);
    }

    public int getEType() {
        return getKeyType().getValue();
    }

    public byte[] getBytes() {
        return getKeyData();
    }

    public int getKeyVersionNumber() {
        return getKvno();
    }
}
