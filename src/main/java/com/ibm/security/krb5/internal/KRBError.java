/*
 * A KRB-ERROR decoded from and encoded to DER through APReq's helpers, with library failures
 * raised as KrbException carrying the error code.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import org.apache.kerby.kerberos.kerb.type.base.KrbError;

/**
 * A Kerberos KRB-ERROR message.
 */
public class KRBError extends KrbError {

    /**
     * Decodes the DER of a KRB-ERROR.
     */
    public KRBError(byte[] encoding) throws KrbException {
        APReq.fromDer(encoding, this);
    }

    public byte[] asn1Encode() throws KrbException {
        return APReq.toDer(this);
    }
}
