package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.Krb5Debug;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class handles the wrap token used in the krb5 mech implementation.
 */
class Krb5WrapToken extends Krb5BaseToken {

    private byte[] tokenData;
    private int dataOffset;
    private int dataLength;
    private byte[] payload;
    private Krb5Debug debug = new Krb5Debug();
    private static final String[] messages = decode(new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""});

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
                        mask = 89;
                        break;
                    case 1:
                        mask = 50;
                        break;
                    case 2:
                        mask = 106;
                        break;
                    case 3:
                        mask = 91;
                        break;
                    default:
                        mask = 108;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            encoded[n] = new String(chars).intern();
        }
        return encoded;
    }

    /**
     * Creates a <tt>Krb5WrapToken</tt> object holding the given
     * token data.
     *
     * @param tokenId token type.
     * @param data buffer holding the token data.
     * @param pos offset of the token data in the buffer.
     * @param len length of the token data.
     * @param msgProp message properties.
     * @param sequenceNumber sequence number.
     * @param ctxInitiator whether this side initiated the context.
     * @param ctxKey session key.
     * @param context associated context.
     */
    protected Krb5WrapToken(int tokenId,
                            byte[] data,
                            int pos,
                            int len,
                            MessageProp msgProp,
                            int sequenceNumber,
                            boolean ctxInitiator,
                            EncryptionKey ctxKey,
                            Krb5Context context)
        throws GSSException {

        super(tokenId,
              msgProp,
              sequenceNumber,
              ctxInitiator,
              ctxKey,
              context);
        initData(data, pos, len);

    }

    /**
     * Creates a <tt>Krb5WrapToken</tt> object without token data.
     *
     * @param tokenId token type.
     * @param msgProp message properties.
     * @param sequenceNumber sequence number.
     * @param ctxInitiator whether this side initiated the context.
     * @param ctxKey session key.
     * @param context associated context.
     */
    protected Krb5WrapToken(int tokenId,
                            MessageProp msgProp,
                            int sequenceNumber,
                            boolean ctxInitiator,
                            EncryptionKey ctxKey,
                            Krb5Context context)
        throws GSSException {

        super(tokenId,
              msgProp,
              sequenceNumber,
              ctxInitiator,
              ctxKey,
              context);

    }

    /**
     * Creates a <tt>Krb5WrapToken</tt> object from the data
     * given together with the checksum and header of a decoded token.
     *
     * @param tokenId token type.
     * @param data buffer holding the token data.
     * @param pos offset of the token data in the buffer.
     * @param len length of the token data.
     * @param msgProp message properties.
     * @param sequenceNumber sequence number.
     * @param ctxInitiator whether this side initiated the context.
     * @param ctxKey session key.
     * @param tokenChecksum checksum of the decoded token.
     * @param tokenHeader header of the decoded token.
     * @param context associated context.
     */
    private Krb5WrapToken(int tokenId,
                          byte[] data,
                          int pos,
                          int len,
                          MessageProp msgProp,
                          int sequenceNumber,
                          boolean ctxInitiator,
                          EncryptionKey ctxKey,
                          byte[] tokenChecksum,
                          byte[] tokenHeader,
                          Krb5Context context)
        throws GSSException {

        super(tokenId,
              msgProp,
              sequenceNumber,
              ctxInitiator,
              ctxKey,
              tokenChecksum,
              tokenHeader,
              context);
        initData(data, pos, len);

    }

    private void initData(byte[] data, int pos, int len) throws GSSException {

        if (data == null) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[14]);
        } //if

        if (pos == 0 && (data.length - pos) == len) {

            tokenData = data;
            dataOffset = pos;
            dataLength = len;

        } else if ((data.length - pos) >= len) {

            byte[] tmp = new byte[len];
            System.arraycopy(data, pos, tmp, 0, len);
            tokenData = tmp;
            dataOffset = 0;
            dataLength = len;

        } else {

            I18NException.throwGSSException(GSSException.FAILURE,
                                           0,
                                           messages[15],
                                           new Integer[] {
                                               new Integer(data.length),
                                               new Integer(pos),
                                               new Integer(len)});

        } //if

        if (tokenType == 3) {
            payload = new byte[dataLength];
            System.arraycopy(tokenData,
                             dataOffset,
                             payload,
                             0,
                             dataLength);
        } //if

    }

    /**
     * This method builds the token from the header, the encrypted
     * sequence number and the checksum over the data.
     *
     * @return the encoded token
     */
    @Override
    byte[] wrap() throws GSSException {

        if (tokenType != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[9],
                                            new Integer[]{new Integer(tokenType)});
        } //if

        try {

            if (debug.on(6)) {
                debug.out(6, messages[6]
                        + dataLength
                        + messages[8]
                        + dataOffset
                        + messages[7]);
                debug.out(6, tokenData);
            }

            ByteArrayOutputStream out =
                new ByteArrayOutputStream();

            byte[] bytes = buildHeader();
            out.write(bytes);

            Krb5Checksum cksum = new Krb5Checksum(bytes,
                                                  tokenData,
                                                  encryptionKey,
                                                  Krb5BaseToken.getChecksumType(),
                                                  true);

            bytes = cksum.getBytes();
            out.write(new Krb5Crypto().encryptSequenceNumber(sequenceNumber,
                                                             initiator,
                                                             bytes,
                                                             encryptionKey));
            out.write(bytes);

            return rotateToken(out.toByteArray());

        } catch (GSSException gssex) {
            throw gssex;
        } catch (Exception ex) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[10],
                                            new String[]{ex.toString()});
        } //try

        return null;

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
                                            messages[0],
                                            new Integer[]{new Integer(tokenType)});
        } //if

        if (debug.on(10)) {
            debug.out(10, messages[1]
                      + dataLength
                      + messages[2]
                      + dataOffset
                      + messages[3]);
            debug.out(10, tokenData);
        }

        byte[] bytes = unrotateToken(tokenData,
                                      dataOffset,
                                      dataLength);

        return decodeToken(bytes);

    }

    protected DecodedToken decodeToken(byte[] bytes) throws GSSException {

        try {

            Krb5TokenFields fields = parse(bytes);
            int tokenId = fields.getTokenId();

            // only token ids 2 and 5 can be decoded here
            if (tokenId != 2 && tokenId != 5) {
                I18NException.throwGSSException(GSSException.BAD_QOP,
                                                0,
                                                messages[12],
                                                new Integer[]{new Integer(tokenId)});
            } //if

            int seqNum = new Krb5Crypto().decryptSequenceNumber(fields.getEncryptedSequenceNumber(),
                                                                initiator,
                                                                fields.getChecksum(),
                                                                encryptionKey);

            MessageProp msgProp = new MessageProp(false);

            return new Krb5WrapToken(3,
                                     bytes,
                                     0,
                                     bytes.length,
                                     msgProp,
                                     seqNum,
                                     initiator,
                                     encryptionKey,
                                     fields.getChecksum(),
                                     fields.getHeader(),
                                     getContext(tokenId,
                                             encryptionKey));

        } catch (GSSException gssex) {
            throw gssex;
        } catch (Exception ex) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[13],
                                            new String[]{ex.toString()});
        } //try

        return null;

    }

    @Override
    void verifyMic(byte[] mic, int pos, int len)
        throws GSSException {

        if (tokenType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[5],
                                            new Integer[]{new Integer(tokenType)});
        } //if

        byte[] data = new byte[len];
        System.arraycopy(mic, pos, data, 0, len);

        Krb5Checksum cksum = new Krb5Checksum(header,
                                              data,
                                              encryptionKey,
                                              Krb5BaseToken.getChecksumType(),
                                              true).compute();

        if (!cksum.matches(checksum))
            I18NException.throwGSSException(GSSException.BAD_MIC,
                                            0,
                                            messages[4]);

    }

    @Override
    byte[] getPayload() throws GSSException {

        if (tokenType == 3) {
            return payload;
        } //if

        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                        0,
                                        messages[11],
                                        new Integer[]{new Integer(tokenType)});

        return null;

    }

}
