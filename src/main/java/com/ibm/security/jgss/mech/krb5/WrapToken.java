/*
 * Builds and checks wrap tokens whose integrity is protected by a checksum from encrypt, and whose
 * privacy flag is set to false. The token type selects the role. Type 1 holds outgoing data, and
 * wrap emits the header followed by the checksum. Type 2 holds received token bytes, and unwrap
 * passes them to decode. Type 3 is what decode returns: it carries the split-out header, checksum
 * and payload, and it serves verifyMic and getPayload. Each operation first checks the type and
 * reports a GSSException for the wrong one, while setBuffer normalizes any supplied buffer so
 * later steps read it from offset 0.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken extends KrbToken {

    /**
     * The data to be wrapped or unwrapped.
     */
    private byte[] data;

    /**
     * The offset in the data where the payload starts.
     */
    private int offset;

    /**
     * The length of the payload.
     */
    private int length;

    /**
     * The unwrapped data.
     */
    private byte[] payload;

    /**
     * Message texts looked up by index for failure reports and debug output. The static block
     * below fills all twenty entries.
     */
    private final static String[] messages;

    static {
        // Fills messages the same way as in StreamWrapToken, but with twenty entries and its own
        // five XOR key values. The default case runs first and stores index 0. After that, case n
        // stores index n+1, so case 18 stores index 19 and assigns the array to messages.
        String[] decoded = new String[20];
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
                                mask = 7;
                                break;
                            case 1:
                                mask = 92;
                                break;
                            case 2:
                                mask = 120;
                                break;
                            case 3:
                                mask = 80;
                                break;
                            default:
                                mask = 66;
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
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextCase = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextCase = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextCase = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            nextCase = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            nextCase = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            nextCase = 6;
                            continue outer;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            nextCase = 7;
                            continue outer;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            nextCase = 8;
                            continue outer;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            nextCase = 9;
                            continue outer;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            nextCase = 10;
                            continue outer;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            nextCase = 11;
                            continue outer;
                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            nextCase = 12;
                            continue outer;
                        case 12:
                            target[index] = value;
                            target = decoded;
                            index = 14;
                            encoded = "";
                            nextCase = 13;
                            continue outer;
                        case 13:
                            target[index] = value;
                            target = decoded;
                            index = 15;
                            encoded = "";
                            nextCase = 14;
                            continue outer;
                        case 14:
                            target[index] = value;
                            target = decoded;
                            index = 16;
                            encoded = "";
                            nextCase = 15;
                            continue outer;
                        case 15:
                            target[index] = value;
                            target = decoded;
                            index = 17;
                            encoded = "";
                            nextCase = 16;
                            continue outer;
                        case 16:
                            target[index] = value;
                            target = decoded;
                            index = 18;
                            encoded = "";
                            nextCase = 17;
                            continue outer;
                        case 17:
                            target[index] = value;
                            target = decoded;
                            index = 19;
                            encoded = "";
                            nextCase = 18;
                            continue outer;
                        case 18:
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

    /**
     * Constructor for a token over a byte range. setBuffer checks and normalizes the range, and
     * replaces header when a non-null one is given.
     */
    protected WrapToken(
        int tokenType, 
        byte[] data, 
        int offset, 
        int length, 
        MessageProp prop, 
        int keyUsage, 
        boolean initiator, 
        EncryptionKey key, 
        byte[] header
    ) throws GSSException {
        super(tokenType, prop, keyUsage, initiator, key, header);
        setBuffer(data, offset, length, header);
    }
    
    /**
     * Constructor that sets no buffer, so data, offset, length and payload keep their defaults.
     * StreamWrapToken uses it and supplies the bytes from its stream instead.
     */
    protected WrapToken(
        int tokenType, 
        MessageProp prop, 
        int keyUsage, 
        boolean initiator, 
        EncryptionKey key, 
        byte[] header
    ) throws GSSException {
        super(tokenType, prop, keyUsage, initiator, key, header);
    }

    /**
     * Used by decode to build the type 3 result. The parsed token header and checksum go to
     * KrbToken, so verifyMic can compare against them later.
     */
    private WrapToken(
        int tokenType,
        byte[] data, 
        int offset, 
        int length, 
        MessageProp prop, 
        int keyUsage, 
        boolean initiator, 
        EncryptionKey key, 
        byte[] tokenHeader,
        byte[] checksum, 
        byte[] header
    ) throws GSSException {
        super(tokenType, prop, keyUsage, initiator, key, tokenHeader, checksum, header);
        setBuffer(data, offset, length, header);
    }

    private void setBuffer(
        byte[] data, 
        int offset, 
        int length, 
        byte[] header
    ) throws GSSException {
        // A null buffer is reported before any field is assigned.
        if (data == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[7]);
        }

        this.data = data;
        this.offset = offset;
        this.length = length;

        // Copies only when the caller passed a real slice; with offset 0 and length equal to
        // data.length, the caller's array is kept by reference. Example: data.length 10, offset 2,
        // length 5 gives 8 != 5, so the five bytes starting at index 2 are copied and offset
        // becomes 0.
        if (offset != 0 || (data.length - offset) != length) {
            // Rejects a range that runs past the end. For example, with data.length 10, offset 2
            // and length 9, only 8 bytes remain, so this reports FAILURE with all three numbers.
            if ((data.length - offset) < length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, 
                    messages[6], new Integer[]{new Integer(data.length), new Integer(offset), new Integer(length)});
            }
        
            byte[] newData = new byte[length];
            System.arraycopy(data, offset, newData, 0, length);
            this.data = newData;
            this.offset = 0;
        }
        
        // A null header keeps whatever header the super constructor set.
        if (header != null) {
            this.header = header;
        }
        // keep a copy of the payload for getPayload()
        if (tokenType == 3) {
            // Makes a separate copy, so that later changes to data or to the caller's array do not
            // alter what getPayload returns.
            payload = new byte[this.length];
            System.arraycopy(this.data, this.offset, payload, 0, this.length);
        }

    }

    @Override
    byte[] wrap() throws GSSException {
        // Only type 1, outgoing data, can be wrapped. Other types are reported as UNAVAILABLE.
        switch (tokenType) {
            case 1: break;
            default: I18NException.throwGSSException(GSSException.UNAVAILABLE, 
                     0,
                     messages[2], new Integer[]{new Integer(tokenType)});
        }

        try {
            // At debug level 6, the length, the offset and the raw data are logged before the
            // token is built.
            if(debug.on(6)) {
                debug.out(6, 
                    messages[5]
                    + length + messages[1] + offset + messages[3]);
                debug.out(6, data);
            }

            ByteArrayOutputStream token =
                new ByteArrayOutputStream();
            // The token is the header followed by what encrypt returns for header plus data. The
            // header is built first because it is also an input to the checksum.
            byte[] header = buildHeader();
            token.write(header);
            // Uses key usage 25 when this side initiated and 23 otherwise. verifyMic on the peer
            // derives the same number from its opposite initiator flag, so both ends compute the
            // checksum with one usage.
            int keyUsage = initiator ? 25 : 23;
            byte[] checksum = encrypt(header, data, key, 
                keyUsage, true);
            
            token.write(checksum);
            return token.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                     0,
                     messages[4], new String[]{e.toString()});
            return null;
        }
    }

    @Override
    DecodedToken unwrap() throws GSSException {
        
        // Only type 2, a received token, may be unwrapped.
        switch (tokenType) {
            case 2: break;
            default: I18NException.throwGSSException(GSSException.FAILURE, 
                     0,
                     messages[18], new Integer[]{new Integer(tokenType)});
        }

        // At debug level 10, the received token bytes are logged before parsing.
        if(debug.on(10)) {
            debug.out(10, messages[19]);
            debug.out(10, data);
        }

        // Parses the token bytes stored at construction; see decode.
        return decode(data);
    }

    /**
     * Splits the token with splitToken, then computes a size from its cipher part with Krb5Crypto.
     * It returns a new type 3 token over the whole input, with QOP 0 and no privacy. The parsed
     * header and signature become the new token's tokenHeader and checksum. The trailer is passed
     * as the header argument, so it replaces header only when it is non-null. Because offset is 0
     * and length is data.length, setBuffer keeps data by reference and payload becomes a copy of
     * the whole input.
     */
    protected DecodedToken decode(byte[] data) throws GSSException {
        try {
            TokenParts tp = splitToken(data);
            int size = new Krb5Crypto().computeSize(tp.getCipher(), initiator, key);
            MessageProp prop = new MessageProp(false); // qop set to zero, privacy == false
            return new WrapToken(3, data, 0, data.length, prop, size, initiator, key, tp.getHeader(), tp.getSignature(), tp.getTrailer());
        } catch (GSSException e) {
        	throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                     0,
                     messages[8], new String[]{e.toString()});
        }
        return null;
    }

    @Override
    void verifyMic(byte[] content, int offset, int length) throws GSSException{
        // Only a type 3 token made by decode holds the checksum that can be verified.
        switch (tokenType) {
            case 3: break;
            default: I18NException.throwGSSException(GSSException.UNAVAILABLE, 
                     0,
                     messages[15], new Integer[]{new Integer(tokenType)});
        }

        // Copies the given range of content so the checksum is computed over exactly those length
        // bytes.
        byte[] data = new byte[length];

        System.arraycopy(content, offset, data, 0, length);
        
        // This is the inverse of wrap's choice: the acceptor verifies with 25, the usage an
        // initiator wraps with, and the initiator verifies with 23.
        int keyUsage = initiator ? 23 : 25;

        // Recomputes the checksum over the stored token header and the content, the same kind of
        // inputs wrap passes to encrypt.
        byte[] computedChecksum = encrypt(tokenHeader, data, key, keyUsage, true);

        // At debug level 10, this logs the thread name, the computed checksum, the content and the
        // key usage.
        if(debug.on(10)) {
            debug.out(10, messages[16] + Thread.currentThread().getName()
                      + messages[11]);
            debug.out(10, messages[17]);
            debug.out(10, computedChecksum);

            debug.out(10, messages[12]);
            debug.out(10, data);

            debug.out(10, messages[9] + keyUsage);
        }
        
        // Compares the arrays byte for byte against the checksum split from the token. Any
        // difference, including a length difference, is logged with both values at level 10 and
        // reported as BAD_MIC.
        if (! Arrays.equals(computedChecksum, checksum)) {
            if(debug.on(10)) {
                debug.out(10, messages[13]);
                debug.out(10, checksum);
                debug.out(10, computedChecksum);
            }
            I18NException.throwGSSException(GSSException.BAD_MIC,
                     0,
                     messages[14]);
        }

    }
    
    @Override
    byte[] getPayload() throws GSSException {
        // The payload exists only on type 3 tokens made by decode. Any other type is reported as
        // UNAVAILABLE with the type number.
        if (tokenType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                    0, messages[0], new Integer[]{new Integer(tokenType)});
            return null;
        }
        // Returns the internal array itself rather than a copy, so callers share it with this
        // token.
        return payload;
    }

}
