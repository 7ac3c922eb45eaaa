/*
 * Lets a received WRAP token be read from an InputStream instead of a byte array. The constructor
 * keeps the stream and rejects null. unwrap, which is valid only for type 2, reads the stream
 * fully with readBytes and passes the bytes to the inherited parseToken, which returns the type-3
 * decoded token. The static block unmasks the message strings that its errors use.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

// Applies only to WRAP tokens.
class KrbStreamWrapToken extends KrbWrapToken {
  /**
   * Set only through the constructor; the inherited data, offset and length fields stay unset for
   * this subclass, so unwrap reads from here instead.
   */
  private InputStream stream;

  private static final String[] strs;

  // Message strings are stored XOR-masked with a five-value cycle.
  static {
    String[] encoded = {"", ""};
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 5) {
          case 0:
            mask = 118;
            break;
          case 1:
            mask = 99;
            break;
          case 2:
            mask = 98;
            break;
          case 3:
            mask = 84;
            break;
          default:
            mask = 13;
            break;
        }
        // The mask depends on the position modulo 5, so position 5 reuses the mask of position 0.
        chars[i] = (char) (chars[i] ^ mask);
      }
      decoded[n] = new String(chars).intern();
    }
    strs = decoded;
  }

  protected KrbStreamWrapToken(int tokenType, InputStream instream,
      MessageProp msgProp, int keyUsage, boolean initiator, EncryptionKey key,
      byte[] header) throws GSSException {
    super(tokenType, msgProp, keyUsage, initiator, key, header);
    if (instream != null) {
      stream = instream;
    } else {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strs[1]);
    }
  }

  // Get payload from context and unwrap if necessary.
  @Override
  DecodedToken unwrap() throws GSSException {
    // Only a received token (type 2) can be unwrapped; strs[0] reports the wrong type code.
    if (tokenType != 2) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strs[0], new Integer[] {
          new Integer(tokenType)});
    }

    // Reads the whole stream before parsing, since parseToken needs the complete token bytes.
    byte[] buffer = readBytes(stream);
    return parseToken(buffer);
  }
}
