/*
 * Builds a Kerberos authenticator with version number 5 from a client principal, checksum, client
 * time, optional subkey, sequence number and authorization data. Each value is stored in the Kerby
 * base type through its setters, and encoding is delegated to APReq.toDer.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import org.apache.kerby.kerberos.kerb.type.ad.AuthorizationData;

/**
 * The authenticator of an AP-REQ.
 */
public class Authenticator extends org.apache.kerby.kerberos.kerb.type.ap.Authenticator {

    private static final int AUTHENTICATOR_VNO = 5;

    public Authenticator(PrincipalName client, Checksum checksum, int cusec, KerberosTime ctime,
            EncryptionKey subKey, Integer seqNumber, AuthorizationData authorizationData)
            throws KrbException {
        setAuthenticatorVno(AUTHENTICATOR_VNO);
        Realm realm = client.getRealm();
        // The client realm is set only when the principal has one; otherwise it is left unset.
        if (realm != null) {
            setCrealm(realm.getValue());
        }
        // The Kerby name is rebuilt from the principal's string form.
        setCname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(client.toString()));
        setCksum(checksum);
        setCusec(cusec);
        setCtime(ctime);
        setSubKey(subKey);
        setSeqNumber(seqNumber);
        setAuthorizationData(authorizationData);
    }

    public byte[] asn1Encode() throws KrbException {
        return APReq.toDer(this);
    }
}
