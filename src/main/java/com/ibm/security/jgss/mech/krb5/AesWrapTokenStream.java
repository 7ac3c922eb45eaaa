/*
 * Reads a wrap token from an input stream for the sign algorithms that WrapToken2.create sends
 * here (6, 8 and 9). The constructor hands the token settings to Krb5WrapToken and keeps the
 * stream. unwrap then reads one framed token from that stream and passes its inner bytes to
 * decodeToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class AesWrapTokenStream extends Krb5WrapToken {

	private InputStream input = null;
	private static final String[] messages = { decode(""), decode("") };

	/**
	 Reverses the XOR obfuscation applied to the message strings.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 26;
				break;
			case 1:
				key = 17;
				break;
			case 2:
				key = 3;
				break;
			case 3:
				key = 19;
				break;
			default:
				key = 57;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	protected AesWrapTokenStream(int tokenType, InputStream input, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey encryptionKey, Krb5Context wrapSpec) throws GSSException {

		super(tokenType, messageProp, sequenceNumber, initiator, encryptionKey, wrapSpec);

		// A null stream is refused here, so unwrap never reads from a missing stream.
		if (input != null)
			this.input = input;
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
	}

	@Override
	DecodedToken unwrap() throws GSSException {
		// Only token type 2 can be unwrapped; types 1 and 3 pass the base constructor but fail
		// here.
		if (tokenType != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[] { new Integer(tokenType) });

		// readToken takes exactly one framed token from the stream, so any bytes after it stay
		// unread.
		return decodeToken(readToken(input));
	}

}
