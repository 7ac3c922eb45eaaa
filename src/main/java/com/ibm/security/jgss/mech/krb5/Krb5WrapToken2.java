package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token that protects a message with a truncated keyed HMAC and,
 * when privacy is requested, encrypts the confounder and the payload.
 * <p>
 * NOTE: this class is NOT synchronized.
 *
 * @see DecodedToken
 * @see WrapToken2
 */
class Krb5WrapToken2 extends WrapToken2 {

    private static final byte WRAP_FLAG = 0x1; // trailing byte appended to the wrapped data

    private static final int CONFOUNDER_SIZE = 8;  // length of the random confounder

    private static final byte KEY_XOR_MASK = (byte)0xF0;  // mask applied to each key byte

    private static final int VERSION = 1;

    private static final byte[] TOKEN_HEADER;

    private byte[] payload;
    private int payloadOffset;
    private int payloadLength;

    // Copy of the payload of an unwrapped token, returned by getChecksum().
    private byte[] unwrappedData;

    private Krb5Debug debug = new Krb5Debug();

    private static final String[] MESSAGES;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
        MESSAGES = messages;
        TOKEN_HEADER = CryptoUtil.usageBytes(13);
    }

    // Reverses the XOR masking of the message keys.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 81;
                break;
            case 1:
                mask = 83;
                break;
            case 2:
                mask = 31;
                break;
            case 3:
                mask = 11;
                break;
            default:
                mask = 56;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Constructs a WrapToken2 object from the given portion of the
     * buffer.
     */
    protected Krb5WrapToken2(int tokenType, byte[] data, int offset, int length,
        MessageProp prop, int sequenceNumber, boolean initiator,
        EncryptionKey signKey, Krb5Context spec) throws GSSException {

        // The array passed in may be as large as the encoded message token. We
        // just reference to the required portion of the array.
        super(tokenType, prop, sequenceNumber, initiator, signKey, spec);

        if (data == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[7]);
        }

        // Only reference the portion of data that is required
        if (offset == 0 && (data.length - offset) == length) {

            payload = data;
            payloadOffset = offset;
            payloadLength = length;

        } else {
            if ((data.length - offset) < length) {

                // offset:n inconsistent with overall data length
                I18NException.throwGSSException(GSSException.FAILURE,
                                        0, MESSAGES[6],
                                        new Integer[] {
                                            new Integer(data.length),
                                            new Integer(offset),
                                            new Integer(length)
                                        });
            }

            byte[] payloadCopy = new byte[length];
            System.arraycopy(data, offset, payloadCopy, 0, length);
            payload = payloadCopy;
            payloadOffset = 0;
            payloadLength = length;
        }

        // Keep a copy of the payload for getChecksum()
        if (tokenType == 3) {
            unwrappedData = new byte[payloadLength];
            System.arraycopy(payload, payloadOffset, unwrappedData, 0,
                             payloadLength);
        }
    }

    /**
     * Constructs a WrapToken2 object without a payload.
     *
     * @param tokenType token type
     * @param prop      MessageProp of this token
     * @param sequenceNumber the sequence number
     * @param initiator whether this side initiated the context
     * @param signKey   key used to protect the token
     * @param spec      the context associated with this token
     *
     * @throws GSSException  The exception is thrown if bad message or
     *                       data is received.
     */

    protected Krb5WrapToken2(int tokenType, MessageProp prop, int sequenceNumber,
        boolean initiator, EncryptionKey signKey, Krb5Context spec)
        throws GSSException {

        super(tokenType, prop, sequenceNumber, initiator, signKey, spec);
    }

    /**
     * Returns the stored payload of an unwrapped token.
     */
    @Override
    byte[] getChecksum() throws GSSException {

        if (tokenType == 3) {
            return unwrappedData;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE,
                                     0, MESSAGES[15],
                                     new Integer[] {
                                        new Integer(tokenType) } );
            return null;
        }
    }
    /**
     * Constructs a wrapped token from the payload.
     *
     * @return		The encoded output WrapToken2 data.
     * @exception	GSSException
     */
    @Override
    byte[] wrap() throws GSSException {

        if (tokenType == 1) {
            try {
                if (debug.on(6)) {
                    debug.out(6, MESSAGES[9] +
                        payloadLength + MESSAGES[11] + payloadOffset + MESSAGES[13]);
                    debug.out(6, payload);
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // Construct the body first.
                byte[] tokenHeader = buildHeader();

                byte[] confounder = Confounder.generate(CONFOUNDER_SIZE);

                // tempBuffer includes "token header bytes+header+confounder+data+flag"
                byte[] tempBuffer =
                    new byte [TOKEN_HEADER.length +  tokenHeader.length +
                              CONFOUNDER_SIZE + payload.length + 1];

                // Add token header bytes for checksumming
                System.arraycopy(TOKEN_HEADER, 0, tempBuffer, 0,
                    TOKEN_HEADER.length);

                int offset = TOKEN_HEADER.length;

                // Add the tokenHeader to the temp array
                System.arraycopy(tokenHeader, 0, tempBuffer, offset,
                    tokenHeader.length);

                // Add the confounder
                offset += tokenHeader.length;
                System.arraycopy(confounder, 0, tempBuffer, offset,
                    CONFOUNDER_SIZE);

                // Add the payload
                offset += CONFOUNDER_SIZE;

                System.arraycopy(payload, payloadOffset, tempBuffer,
                                 offset, payloadLength);

                offset += payloadLength;

                // Set the trailing byte to flag as wrap token.
                tempBuffer[offset] = WRAP_FLAG;

                // Compute the HMAC checksum over the whole buffer
                byte[] resultCheckSum = computeHmac(encryptionKey, tempBuffer);

                // Encode the sequence number with the HMAC checksum
                KrbChecksum ctc = new KrbChecksum(initiator,
                    resultCheckSum, encryptionKey);
                byte[] tokenCheckSum = ctc.encodeSequenceNumber(sequenceNumber);

                byte tokenBody[] = null;

                if (!GSSUtil.is2478Behavior()) {
                    byte[] attr;
                    attr = new byte[4];
                    DecodedToken.writeInt(sequenceNumber, attr);
                    tokenBody =
                        cipherPayload(encryptionKey, attr, tempBuffer, messageProp.getPrivacy());
                   } else {
                    tokenBody =
                        cipherPayload(encryptionKey, tokenCheckSum, tempBuffer, messageProp.getPrivacy());
               }

                int expectedLength = CONFOUNDER_SIZE + payload.length + 1;
                if (tokenBody.length != expectedLength) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[10],
                                            new Integer[] {
                                                new Integer(tokenBody.length),
                                                new Integer(expectedLength)});

                }
                // create the encrypted token output stream.
                bos.write(tokenHeader);
                bos.write(tokenCheckSum);
                bos.write(resultCheckSum);
                bos.write(tokenBody);

                // rotate and return the token output stream
                return rotateToken(bos.toByteArray());

            } catch (GSSException err) {
                throw err;    // Rethrow exception.
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[8],
                    new String [] {
                        e.toString()
                    });
                return null;
            }

        } else {
           I18NException.throwGSSException(GSSException.FAILURE, 0,
                                     MESSAGES[12],
                                     new Integer[] {
                                        new Integer(tokenType)});
           return null;
        }
    }

    /**
     * Decodes and verifies the input token.
     *
     * @return		a DecodedToken object.
     * @exception	GSSException if there's any error.
     */
    @Override
    DecodedToken unwrap() throws GSSException {

        if (tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                     MESSAGES[16], new Integer[] {
                                        new Integer(tokenType)});
        }

        if (debug.on(10)) {
            debug.out(10, MESSAGES[17] + payloadLength + MESSAGES[19]
                + payloadOffset + MESSAGES[18]);
            debug.out(10, payload);
        }

        return parseToken2(unrotateToken(payload, payloadOffset,
            payloadLength));
    }

    /*
     * Starts the unwrapping of the token.
     *
     * @param rotatedToken  input token to be unwrapped, start from the TOK_ID
     *
     * @return the unwrapped token holding the message.
     */
     protected DecodedToken parseToken2(byte[] rotatedToken)
          throws GSSException {
          try {
               ParsedToken token = parseToken(rotatedToken);
               // decode the sequence number from the checksum
               KrbChecksum ctc = new KrbChecksum(initiator, token.getHmac(),
                                                 encryptionKey);

               int sequenceNumber = ctc.decodeSequenceNumber(token.getSequenceBytes());
               boolean privacy = true;
               byte[] body = null;
               int tokenID = token.getTokenId();

               if (tokenID == 7) {
                    privacy = true;
                    if (!GSSUtil.is2478Behavior()) {
                         byte[] usage;
                         usage = new byte[4];
                         DecodedToken.writeInt(sequenceNumber, usage);
                         body = decryptBlock(encryptionKey, usage, token.getBody());

                       } else {
                         body = decryptBlock(encryptionKey, token.getSequenceBytes(), token.getBody());
                    }
               } else if (tokenID == 9)  {
                    privacy = false;
                    body = token.getBody();
               } else {
                    I18NException.throwGSSException(GSSException.BAD_QOP, 0, MESSAGES[2],
                    new Integer[] { new Integer(tokenID)});
               }

               // Take the message out of the body, skipping the
               // confounder and the trailing flag byte
               byte[] message = new byte[body.length - CONFOUNDER_SIZE - 1];

               // copy the actual message to new array for the computation
               System.arraycopy(body, CONFOUNDER_SIZE, message, 0, message.length);

               // prepare the HMAC input text which should contain
               // token header bytes, header and the body
               byte[] header = token.getHeader();
               byte[] inText = new byte[TOKEN_HEADER.length + header.length + body.length];
               System.arraycopy(TOKEN_HEADER, 0, inText, 0, TOKEN_HEADER.length);
               int offset = TOKEN_HEADER.length;
               System.arraycopy(header, 0, inText, offset, header.length);
               offset += header.length;
               System.arraycopy(body, 0, inText, offset, body.length);

               // compute the HMAC and compare it with the token's one
               byte[] valid = computeHmac(encryptionKey, inText);

               if (!MessageDigest.isEqual(valid, token.getHmac())) {
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, MESSAGES[1]);
               }

               MessageProp prop = new MessageProp(false);
               prop.setPrivacy(privacy);
               return new Krb5WrapToken2(3, message, 0,
                                  message.length, prop, sequenceNumber, initiator, encryptionKey,
                                  selectSpec(tokenID, encryptionKey));

          } catch(GSSException gsse) {
               throw gsse;
          } catch(Exception e) {
               I18NException.throwGSSException(GSSException.FAILURE, 0,
                                       MESSAGES[0],
                                       new String[] {
                                           e.toString()});
          }
       return null;
     }

    /**
     * Internal method for ciphering the padded payload.
     * @return the payload part, encrypted when privacy is requested
     */
    private byte[] cipherPayload(EncryptionKey key,
                byte[] seqChk, byte[] oText, boolean privacy) throws Exception {

        // Skip the first 12 bytes of the input
        int prefixLength = 12;
        byte[] clearText = new byte[oText.length - prefixLength];

        System.arraycopy(oText, prefixLength, clearText, 0, clearText.length);

        if (!privacy) {
            return clearText;
        }

        return CryptoUtil.crypt(deriveSealingKey(key, seqChk), clearText, 0,
                    clearText.length, true/* for encryption */);
    }

    /**
     * Decrypts the token body and checks its minimum length.
     */
    private byte[] decryptBlock(EncryptionKey decKey, byte[] seqChk,
        byte[] iText) throws Exception {

        byte[] cleartext;

        cleartext = CryptoUtil.crypt(deriveSealingKey(decKey, seqChk),
        		iText, 0, iText.length, false
            /*for decryption */ );
        int minimumLength = CONFOUNDER_SIZE + 1;
        if (cleartext.length < minimumLength) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[14],
                new Integer[] {
                    new Integer(cleartext.length),
                    new Integer(minimumLength)});
        }
        return cleartext;
    }

    // Derives the sealing key from the masked base key and the given input.
    private byte[] deriveSealingKey(EncryptionKey key, byte[] seqChk)
        throws Exception {

        byte[] keyData = key.getBytes();

        // Xor each key byte with the mask
        // to get the keys for sealing the message
        EncryptionKey subkey;
        byte[] xorKeyBytes = new byte[keyData.length];
        for (int i = 0; i < keyData.length; i++) {
            xorKeyBytes[i] = (byte) ((keyData[i] ^ KEY_XOR_MASK) & 0xff);
        }
        subkey = new EncryptionKey(xorKeyBytes, key.getKeyType(), key.getKeyVersionNumber());

        return new KeyDerivation(subkey, seqChk, 0).deriveKey();
    }

    /**
     * Computes the keyed HMAC over the hash of the input, truncated
     * to 8 bytes.
     */
    private byte[] computeHmac(EncryptionKey key, byte[] input)
          throws Exception {
          // hash the message
          byte[] hash = MessageDigest.getInstance(MESSAGES[4]).digest(input);
          Mac hm = Mac.getInstance(MESSAGES[3]);

          // derive the HMAC key from the base key, then HMAC the hash
          byte[] derivedKey = CryptoUtil.hmac(hm, key.getBytes(), CryptoUtil.KEY_DERIVATION_INPUT);
          byte[] temp = CryptoUtil.hmac(hm, derivedKey, hash);
          byte[] trunc = null;

          // compute the truncated tag.
          if(temp.length > 8) {
             trunc = new byte[8];
             System.arraycopy(temp, 0, trunc, 0, 8);
          } else if(temp.length != 8) {
             I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[5],
             new Integer[] { new Integer(temp.length),
                             new Integer(8)});
          } else {
             trunc = temp;
          }

          return trunc;
     }

}
