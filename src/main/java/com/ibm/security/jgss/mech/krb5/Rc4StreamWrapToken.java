/*
 * Unwraps an RC4-HMAC token read from a stream: the stream is fixed at construction, and only a
 * type 2 token may unwrap, reading through readToken and decoding through parseToken2.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RC4-HMAC wrap token, reading the token from a stream.
 */
class Rc4StreamWrapToken extends Krb5WrapToken2 {

    private InputStream stream;

    protected Rc4StreamWrapToken(int tokenType, InputStream stream, MessageProp prop, int sequenceNumber,
            boolean initiator, EncryptionKey key, Krb5Context spec) throws GSSException {
        super(tokenType, prop, sequenceNumber, initiator, key, spec);
        // A null stream fails here at construction rather than later in unwrap.
        if (stream == null) {
            throw new GSSException(GSSException.FAILURE);
        }
        this.stream = stream;
    }

    @Override
    DecodedToken unwrap() throws GSSException {
        // Any token type but 2 fails with FAILURE before anything is read from the stream.
        if (tokenType != 2) {
            throw new GSSException(GSSException.FAILURE);
        }
        return parseToken2(readToken(stream));
    }
}
