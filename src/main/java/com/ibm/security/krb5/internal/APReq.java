/*
 * Builds an AP-REQ from options, a ticket and an encrypted authenticator, or decodes one from DER.
 * Its package-level fromDer and toDer helpers are shared by the other message types here, so every
 * codec failure reaches callers as a KrbException carrying the library's error code.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

import org.apache.kerby.asn1.type.Asn1Type;
import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;

/**
 * A Kerberos AP-REQ message.
 */
public class APReq extends ApReq {

    public APReq(APOptions options, Ticket ticket, EncryptedData authenticator) {
        setApOptions(options);
        setTicket(ticket);
        setEncryptedAuthenticator(authenticator);
    }

    /**
     * Decodes the DER of an AP-REQ.
     */
    public APReq(byte[] encoding) throws KrbException {
        fromDer(encoding, this);
    }

    public byte[] asn1Encode() throws KrbException {
        return toDer(this);
    }

    /**
     * Decodes the DER of a Kerberos message into the given one.
     */
    static void fromDer(byte[] encoding, Asn1Type message) throws KrbException {
        try {
            // Fills the given object in place, so a subclass whose constructor sets up its field
            // layout first, as KRBCred does, must call this only afterwards.
            KrbCodec.decode(encoding, message);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(e);
        }
    }

    /**
     * Answers the DER of a Kerberos message.
     */
    static byte[] toDer(Asn1Type message) throws KrbException {
        try {
            return KrbCodec.encode(message);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(e);
        }
    }
}
