package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class handles the wrap token used in the krb5 mech implementation,
 * reading the token from a stream.
 **/
class Krb5WrapTokenStream extends Krb5WrapToken {
    private InputStream stream;
    private static final String[] messages = decode(new String[]{"", ""});

    /**
     * Removes the XOR mask from the message strings.
     */
    private static String[] decode(String[] encoded) {
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 84;
                        break;
                    case 1:
                        mask = 51;
                        break;
                    case 2:
                        mask = 36;
                        break;
                    case 3:
                        mask = 85;
                        break;
                    default:
                        mask = 65;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            encoded[n] = new String(chars).intern();
        }
        return encoded;
    }

    /**
     * Creates a <tt>Krb5WrapTokenStream</tt> object that reads its
     * token from the given stream.
     *
     * @param tokenId token type.
     * @param in stream holding the token.
     * @param msgProp message properties.
     * @param sequenceNumber sequence number.
     * @param ctxInitiator whether this side initiated the context.
     * @param ctxKey session key.
     * @param context associated context.
     */
    protected Krb5WrapTokenStream(int tokenId,
                                  InputStream in,
                                  MessageProp msgProp,
                                  int sequenceNumber,
                                  boolean ctxInitiator,
                                  EncryptionKey ctxKey,
                                  Krb5Context context)
            throws GSSException {
        super(tokenId, msgProp, sequenceNumber, ctxInitiator, ctxKey, context);
        if (in != null) {
            stream = in;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[0]);
        }
    }

    /**
     * This method unwraps the message from the wrap token.
     *
     * @return decoded token.
     */
    @Override
    DecodedToken unwrap() throws GSSException {
        if (tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[1],
                                            new Integer[]{new Integer(tokenType)});
        }
        return decodeToken(readToken(stream));
    }
}
