/*
 * Builds and processes GSS Kerberos WRAP tokens, with tokenType choosing the role: 1 is a token to
 * create, 2 is a received token to unwrap, and 3 is the unwrapped result. Constructors pass
 * message bytes through initData, which turns a slice into a zero-offset array and, for type 3,
 * copies them into payload. wrap writes the built header followed by the ciphertext of data.
 * unwrap sends data to parseToken, which splits it and builds a type-3 token, and verifyMic then
 * checks that token against its stored checksum.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbWrapToken extends KrbToken {
  private byte[] data;

  private int offset;

  private int length;

  // Filled only for tokens of type 3 (unwrapped tokens).
  private byte[] payload;

  /**
   * Error texts are indexed at each throw site; entry n is the unmasked, interned form of encoded
   * entry n.
   */
  private static final String[] strs;

  // Message strings are stored XOR-masked with a five-value cycle.
  static {
    String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", ""};
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 5) {
          case 0:
            mask = 20;
            break;
          case 1:
            mask = 81;
            break;
          case 2:
            mask = 30;
            break;
          case 3:
            mask = 17;
            break;
          default:
            mask = 11;
            break;
        }
        // Position 5 of a string reuses the mask of position 0, position 6 that of position 1, and
        // so on.
        chars[i] = (char) (chars[i] ^ mask);
      }
      decoded[n] = new String(chars).intern();
    }
    strs = decoded;
  }

  protected KrbWrapToken(int tokenType, byte[] data, int offset, int length,
      MessageProp msgProp, int keyUsage, boolean initiator, EncryptionKey key,
      byte[] header) throws GSSException {
    super(tokenType, msgProp, keyUsage, initiator, key, header);
    initData(data, offset, length, header);
  }

  protected KrbWrapToken(int tokenType, MessageProp msgProp, int keyUsage,
      boolean initiator, EncryptionKey key, byte[] header)
      throws GSSException {
    super(tokenType, msgProp, keyUsage, initiator, key, header);
  }

  private KrbWrapToken(int tokenType, byte[] data, int offset, int length,
      MessageProp prop, int keyUsage, boolean initiator, EncryptionKey key,
      byte[] tokenHeader, byte[] checksum, byte[] header) throws GSSException {
    super(tokenType, prop, keyUsage, initiator, key, tokenHeader, checksum,
        header);
    initData(data, offset, length, header);
  }

  private void initData(byte[] data, int offset, int length, byte[] header)
      throws GSSException {
    if (data == null) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strs[5]);
    }
    // An array whose offset is 0 and whose length equals the array length is kept without copying.
    // Any other slice is checked and copied.
    if (offset != 0 || data.length - offset != length) {
      // For example, an array of 10 bytes with offset 2 allows at most 8 bytes, so a length of 9
      // fails here.
      if (data.length - offset < length) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, strs[6],
            new Integer[] {
                new Integer(data.length),
                new Integer(offset),
                new Integer(length)});
      }
      // With offset 2 and length 5, bytes 2 to 6 are copied, and offset becomes 0 because the copy
      // starts at index 0.
      byte[] newData = new byte[length];
      System.arraycopy(data, offset, newData, 0, length);
      this.data = newData;
      this.offset = 0;
    }
    else {
      this.data = data;
      this.offset = offset;
    }
    this.length = length;

    // A null header leaves the value that the superclass constructor set.
    if (header != null) {
      this.header = header;
    }
    // Only an unwrapped token exposes its bytes through getPayload, so only type 3 keeps a
    // separate copy.
    if (tokenType == 3) {
      this.payload = new byte[this.length];
      System.arraycopy(this.data, this.offset, this.payload, 0, this.length);
    }
  }

  //-------------------
  // Token Creation
  //-------------------

  // Create a WRAP token.
  @Override
  byte[] wrap() throws GSSException {
    
    // Only a token created for sending (type 1) may be wrapped.
    if (tokenType != 1) {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strs[0], new Integer[] {
          new Integer(tokenType)});
    }

    try {
      if (debug.on(6)) {
        debug.out(6, strs[1] + length
            + strs[2] + offset + strs[3]);
        debug.out(6, data);
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();

      // Create header.
      byte[] hdr = buildHeader();
      // The same header bytes are also passed to encrypt below, so the written header matches the
      // encrypted one.
      out.write(hdr);

      // Encrypt.
      int keyUsageVal = initiator ? 25 : 23;
      // An initiator encrypts with 25 and an acceptor with 23; verifyMic uses the reverse choice,
      // so each side checks what the other produced.
      byte[] ciphertxt = encrypt(hdr, data, key, keyUsageVal, true);
      out.write(ciphertxt);

      return out.toByteArray();
    } catch (GSSException e) {
      // Rethrown as is, so only other exceptions are turned into a FAILURE that carries their
      // text.
      throw e;
    } catch (Exception e) {
      I18NException
          .throwGSSException(GSSException.FAILURE, 0, strs[4], new String[] {e.toString()});
      return null;
    }
  }

  //-------------------
  // Token Processing
  //-------------------

  // Get payload from context and unwrap if necessary.
  @Override
  DecodedToken unwrap() throws GSSException {
    if (tokenType != 2) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strs[7], new Integer[] {
          new Integer(tokenType)});
    }

    if (debug.on(10)) {
      debug.out(10, strs[8]);
      debug.out(10, data);
    }

    return parseToken(data);
  }

  protected DecodedToken parseToken(byte[] netToken) throws GSSException {
    try {
      TokenParts tparts = splitToken(netToken);
      // The size computed from the cipher part goes into the key-usage position of the new token,
      // which verifyMic later passes first to decrypt.
      int size = new Krb5Crypto().computeSize(tparts.getCipher(),
          initiator, key);

      MessageProp msgProp = new MessageProp(false);
      // The split header and signature become the token header and checksum; the trailer goes in
      // as the header argument, which initData stores when it is not null.
      return new KrbWrapToken(3, netToken,
        0, netToken.length, msgProp, size, initiator, key, tparts.getHeader(),
        tparts.getSignature(), tparts.getTrailer());
    } catch (GSSException e) {
      throw e;
    } catch (Exception e) {
      I18NException
          .throwGSSException(GSSException.FAILURE, 0, strs[18], new String[] {e.toString()});
      return null;
    }
  }

  @Override
  void verifyMic(byte[] header, int hdroffset, int hdrlen) throws GSSException {
    if (tokenType != 3) {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strs[16], new Integer[] {
          new Integer(tokenType)});
    }

    // Copies the header range into a new array so that decrypt gets exactly hdrlen bytes.
    byte[] hdr = new byte[hdrlen];
    System.arraycopy(header, hdroffset, hdr, 0, hdrlen);

    // For example, a token wrapped by an initiator used 25, and the receiving acceptor (initiator
    // false) also picks 25 here.
    int keyUsageVal = initiator ? 23 : 25;
    byte[] c = decrypt(keyUsage, hdr, key, keyUsageVal, true);

    if (debug.on(10)) {
      // include thread name in the debug message
      debug.out(10, strs[13]
          + Thread.currentThread().getName() + strs[12]);
      debug.out(10, strs[15]);
      debug.out(10, c);
      debug.out(10, strs[11]);
      debug.out(10, hdr);
      debug.out(10, strs[14]);
      debug.out(10, strs[9]
          + keyUsageVal);
    }

    // Any difference between the decrypted bytes and the checksum from parseToken fails as
    // BAD_MIC.
    if (!Arrays.equals(c, checksum)) {
      I18NException.throwGSSException(GSSException.BAD_MIC, 0, strs[10]);
    }
  }

  /**
   * @see com.ibm.security.jgss.mech.krb5.KrbToken#getPayload()
   */
  @Override
  byte[] getPayload() throws GSSException {
    // payload is filled by initData only for type 3; every other type gets UNAVAILABLE.
    if (tokenType == 3) {
      return payload;
    }
    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strs[17], new Integer[] {
        new Integer(tokenType)});
    return null;
  }
}
