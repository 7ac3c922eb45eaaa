/*
 * Makes a fresh random key of a given type through Kerby's EncryptionHandler and wraps its bytes
 * in an EncryptionKey with 1 as the third argument.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/** Random keys of the types the tokens take. */
final class TestKeys {

    static final EncryptionType AES128 = EncryptionType.AES128_CTS_HMAC_SHA1_96;
    static final EncryptionType AES256 = EncryptionType.AES256_CTS_HMAC_SHA1_96;
    static final EncryptionType DES3 = EncryptionType.DES3_CBC_SHA1_KD;

    private TestKeys() {
    }

    static EncryptionKey key(EncryptionType type) throws Exception {
        // Each call yields new random key bytes, so tests never depend on fixed key values.
        return new EncryptionKey(EncryptionHandler.random2Key(type).getKeyData(), type, 1);
    }
}
