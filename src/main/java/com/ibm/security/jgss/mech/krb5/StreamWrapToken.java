/*
 * Represents an incoming wrap token whose bytes come from an InputStream rather than from a byte
 * array. The constructor passes the token fields to WrapToken without a data buffer and keeps the
 * stream. unwrap reads the stream through readBytes and hands the bytes to the inherited decode,
 * which returns the type 3 token that carries the payload. The stream must be supplied non-null at
 * construction before unwrap can read from it.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken extends WrapToken {

    /**
     * Source of the token bytes. It is assigned only in the constructor, after the null check
     * there.
     */
    private InputStream stream;

    /**
     * Message texts used in failure reports: entry 0 reports a null stream and entry 1 reports a
     * wrong token type.
     */
    private final static String[] messages;

    static {
        // Fills messages at class load. Each pass of the outer loop turns one character array into
        // an interned string, XORing every character with one of five key values chosen by its
        // position modulo 5. It stores that string at the current index and moves to the next
        // index, until case 0 stores the last entry and assigns the array to messages.
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextCase = -1;
        outer: while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int count = chars.length;
            int position = 0;
            int remaining = count;
            char[] buffer = chars;
            int phase;
            if (count == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        char ch = work[at];
                        int mask;
                        switch (position % 5) {
                            case 0:
                                mask = 125;
                                break;
                            case 1:
                                mask = 49;
                                break;
                            case 2:
                                mask = 96;
                                break;
                            case 3:
                                mask = 35;
                                break;
                            default:
                                mask = 78;
                                break;
                        }
                        work[at] = (char) (ch ^ mask);
                        position++;
                        if ((remaining = remaining) != 0) {
                            break;
                        }
                        work = buffer;
                        at = remaining;
                    }
                    phase = 1;
                    continue;
                }
                if ((remaining = remaining) <= position) {
                    String value = new String(buffer).intern();
                    int end = remaining;
                    switch (currentCase) {
                        case 0:
                            target[index] = value;
                            messages = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue outer;
                    }
                }
                phase = 0;
            }
        }
    }

    protected StreamWrapToken(
        int tokenType, 
        InputStream stream, 
        MessageProp prop, 
        int keyUsage, 
        boolean initiator, 
        EncryptionKey key, 
        byte[] header
    ) throws GSSException {
        // This super constructor leaves the inherited data buffer unset, so the token content
        // comes from the stream instead.
        super(tokenType, prop, keyUsage, initiator, key, header);
        // A null stream is reported as FAILURE here rather than surfacing later inside unwrap.
        if (stream != null) {
            this.stream = stream;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[0]);
        }
    }

    @Override
    DecodedToken unwrap() throws GSSException {
        
        // Only type 2, a received token, may be unwrapped. Any other type is reported with the
        // type number as the message argument.
        switch (tokenType) {
            case 2: break;
            default: I18NException.throwGSSException(GSSException.FAILURE, 
                     0,
                     messages[1], new Integer[]{new Integer(tokenType)});
        }

        // Reads the stream's bytes and parses them with WrapToken.decode, which splits them and
        // builds the type 3 token holding header, checksum and payload.
        return decode(readBytes(stream));

    }

}
