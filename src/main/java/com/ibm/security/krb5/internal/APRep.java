/*
 * An AP-REP decoded from and encoded to DER through APReq's shared helpers, which turn library
 * errors into KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import org.apache.kerby.kerberos.kerb.type.ap.ApRep;

/**
 * A Kerberos AP-REP message.
 */
public class APRep extends ApRep {

    /**
     * Decodes the DER of an AP-REP.
     */
    public APRep(byte[] encoding) throws KrbException {
        APReq.fromDer(encoding, this);
    }

    public byte[] asn1Encode() throws KrbException {
        return APReq.toDer(this);
    }
}
