/*
 * Decodes and re-encodes a KRB-CRED through the library's generic message support. The field enum
 * numbers the context tags, FIELD_INFOS gives each field's type in tag order, and the constructor
 * installs that layout before decoding into it. Both coding steps go through APReq's helpers.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import org.apache.kerby.asn1.Asn1FieldInfo;
import org.apache.kerby.asn1.EnumType;
import org.apache.kerby.asn1.ExplicitField;
import org.apache.kerby.asn1.type.Asn1Integer;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.KrbMessage;
import org.apache.kerby.kerberos.kerb.type.base.KrbMessageType;
import org.apache.kerby.kerberos.kerb.type.ticket.Tickets;

/**
 * A Kerberos KRB-CRED message (RFC 4120 5.8.1), which carries delegated
 * credentials:
 * <pre>
 * KRB-CRED ::= [APPLICATION 22] SEQUENCE {
 *     pvno     [0] INTEGER (5),
 *     msg-type [1] INTEGER (22),
 *     tickets  [2] SEQUENCE OF Ticket,
 *     enc-part [3] EncryptedData
 * }
 * </pre>
 */
public class KRBCred extends KrbMessage {

    enum KRBCredField implements EnumType {
        PVNO, MSG_TYPE, TICKETS, ENC_PART;

        public int getValue() {
            // The ordinal is the context tag, so PVNO through ENC_PART give [0] through [3];
            // reordering the constants would change the encoding.
            return ordinal();
        }

        public String getName() {
            return name();
        }
    }

    static final Asn1FieldInfo[] FIELD_INFOS = new Asn1FieldInfo[] {
        new ExplicitField(KRBCredField.PVNO, Asn1Integer.class),
        new ExplicitField(KRBCredField.MSG_TYPE, Asn1Integer.class),
        new ExplicitField(KRBCredField.TICKETS, Tickets.class),
        new ExplicitField(KRBCredField.ENC_PART, EncryptedData.class)
    };

    /**
     * Decodes the DER of a KRB-CRED.
     */
    public KRBCred(byte[] encoding) throws KrbException {
        // The layout has to be in place before fromDer, which decodes into this object.
        super(KrbMessageType.KRB_CRED, FIELD_INFOS);
        APReq.fromDer(encoding, this);
    }

    public byte[] asn1Encode() throws KrbException {
        return APReq.toDer(this);
    }
}
