/*
 * Builds and parses the shared framing of Kerberos wrap tokens. The create factories turn the QOP
 * in a MessageProp, together with the key's encryption type, into a Krb5Context through
 * selectSpec. They then pick a byte-array or stream subclass by that context's sign algorithm.
 * buildHeader writes the 8-byte header from the shared wrapSpec and messageProp fields. parseToken
 * splits a received inner token into header, sequence number, checksum and payload. rotateToken
 * adds the outer 0x60, DER length and mechanism OID framing, and readToken checks that framing and
 * removes it.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.Krb5Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 The abstract base class for the wrap tokens of this package; it builds and
 parses the common token header.
 */
abstract class WrapToken2
extends DecodedToken {

	/**
	 * The first two header bytes; parseToken rejects any token that does not start with them.
	 */
	protected static final byte[] TOKEN_ID = { (byte) 0x02, (byte) 0x01 };
	protected static final byte[] FILLER = { (byte) 0xFF, (byte) 0xFF };
	/**
	 * Written into the seal slot of the header when the MessageProp does not ask for privacy.
	 */
	protected static final byte[] EMPTY_SEAL = { (byte) 0xFF, (byte) 0xFF };
	protected int sequenceNumber = 0;
	protected Krb5Context wrapSpec = null;
	protected MessageProp messageProp = null;
	protected boolean initiator = true;
	protected EncryptionKey encryptionKey = null;
	protected byte[] checksum = null;
	protected int tokenType;
	/** DER of the Kerberos 5 mechanism OID, 1.2.840.113554.1.2.2 */
	private static final byte[] MECH_OID = { 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x12, 0x01, 0x02, 0x02 };

	private static Krb5Debug debug = new Krb5Debug();

	private static final String[] messages = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 Reverses the XOR obfuscation applied to the message strings.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 125;
				break;
			case 1:
				key = 91;
				break;
			case 2:
				key = 124;
				break;
			case 3:
				key = 66;
				break;
			default:
				key = 36;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Accepts only token types 1, 2 and 3. A null messageProp or wrapSpec is reported as BAD_QOP,
	 * and a null key as FAILURE.
	 */
	protected WrapToken2(int tokenType, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey encryptionKey, Krb5Context wrapSpec) throws GSSException {

		if (tokenType == 1 || tokenType == 2 || tokenType == 3)
			this.tokenType = tokenType;
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15], new Integer[] { new Integer(tokenType) });
		if (messageProp == null)
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[17]);
		if (wrapSpec == null)
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[18]);
		if (encryptionKey == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16]);

		this.messageProp = messageProp;
		this.wrapSpec = wrapSpec;
		this.sequenceNumber = sequenceNumber;
		this.initiator = initiator;
		this.encryptionKey = encryptionKey;
	}

	/**
	 * Leaves every field at its default, including tokenType 0 and a null wrapSpec, which
	 * buildHeader and parseToken then depend on.
	 */
	protected WrapToken2() {
	}

	static WrapToken2 create(int tokenType, byte[] data, int start, int len, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey encryptionKey) throws GSSException {

		// For example, QOP 0 with an RC4-HMAC key gives Krb5Context(4, 7), so sign algorithm 7
		// selects Krb5WrapToken2.
		Krb5Context wrapSpec = selectSpec(messageProp, encryptionKey);

		switch (wrapSpec.getSignAlg()) {
		case 7:
			return new Krb5WrapToken2(tokenType, data, start, len, messageProp, sequenceNumber, initiator, encryptionKey, wrapSpec);
		case 6:
		case 8:
		case 9:
			return new Krb5WrapToken(tokenType, data, start, len, messageProp, sequenceNumber, initiator, encryptionKey, wrapSpec);
		default:
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[19], new Integer[] { new Integer(wrapSpec.getSignAlg()) });
		}

		return null;
	}

	static WrapToken2 create(int tokenType, InputStream data, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey encryptionKey) throws GSSException {

		// Same dispatch as the byte-array factory: sign algorithm 7 goes to Rc4StreamWrapToken,
		// and 6, 8 and 9 go to AesWrapTokenStream.
		Krb5Context wrapSpec = selectSpec(messageProp, encryptionKey);

		switch (wrapSpec.getSignAlg()) {
		case 7:
			return new Rc4StreamWrapToken(tokenType, data, messageProp, sequenceNumber, initiator, encryptionKey, wrapSpec);
		case 6:
		case 8:
		case 9:
			return new AesWrapTokenStream(tokenType, data, messageProp, sequenceNumber, initiator, encryptionKey, wrapSpec);
		default:
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[8], new Integer[] { new Integer(wrapSpec.getSignAlg()) });
		}
		return null;
	}

	/**
	 * Krb5Context takes the seal algorithm first and the sign algorithm second. QOP 0 derives both
	 * from the key: a DES3 key gives (5, 8), RC4-HMAC gives (4, 7), and any other key gives (2,
	 * 6). A nonzero QOP is itself the sign algorithm, with a matching seal; for example, QOP 6
	 * gives (2, 6). Any QOP other than 0, 6, 7, 8 or 9 is BAD_QOP.
	 */
	static Krb5Context selectSpec(int algNum, EncryptionKey encryptionKey) throws GSSException {
		Krb5Context wrapSpec = null;
		int sealAlg = 0;

		// Only this branch checks encryptionKey for null; the QOP 9 branch reads the key without a
		// check.
		if (algNum == 0) {
			if (encryptionKey == null)
				I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11]);

			int eType = encryptionKey.getEType();
			if (eType == Krb5Crypto.DES3_ETYPE)
				wrapSpec = new Krb5Context(5, 8);
			else if (EncryptedData.isRc4HMacEncType(eType))
				wrapSpec = new Krb5Context(4, 7);
			else
				wrapSpec = new Krb5Context(2, 6);

			debug.out(6, messages[9] + wrapSpec + messages[12] + eType);
		} else {
			if (algNum == 8)
				sealAlg = 5;
			else if (algNum == 6)
				sealAlg = 2;
			else if (algNum == 7)
				sealAlg = 4;
			else if (algNum == 9) {
				// the seal algorithm follows the key's encryption type
				int eType = encryptionKey.getEType();
				if (eType == Krb5Crypto.DES3_ETYPE)
					sealAlg = 5;
				else if (EncryptedData.isRc4HMacEncType(eType))
					sealAlg = 4;
				else
					sealAlg = 2;
			} else {
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[13], new Integer[] { new Integer(algNum) });
			}

			wrapSpec = new Krb5Context(sealAlg, algNum);
			debug.out(6, messages[10] + wrapSpec);
		}
		return wrapSpec;
	}

	/**
	 * A null MessageProp is reported as BAD_QOP before its QOP is read.
	 */
	private static Krb5Context selectSpec(MessageProp messageProp, EncryptionKey encryptionKey) throws GSSException {

		if (messageProp == null) {
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[21]);
		}
		return selectSpec(messageProp.getQOP(), encryptionKey);

	}

	protected byte[] buildHeader() throws GSSException {
		// 2 id bytes + 2 alg bytes + 2 seal bytes + 2 filler bytes = 8. The check below catches a
		// change to either constant that breaks this fixed size.
		byte[] header = new byte[TOKEN_ID.length + 2 + 2 + FILLER.length];
		int index = 0;

		if (header.length != 8)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[14], new Integer[] { new Integer(header.length), new Integer(8) });
		System.arraycopy(TOKEN_ID, 0, header, index, TOKEN_ID.length);
		index += TOKEN_ID.length;
		// The alg bytes are copied to offsets 2–3 and the seal bytes to offsets 4–5. The fixed
		// 8-byte size leaves room for exactly two bytes each.
		byte[] alg = wrapSpec.getAlgBytes();
		System.arraycopy(alg, 0, header, index, alg.length);
		index += alg.length;
		byte[] seal = messageProp.getPrivacy() ? wrapSpec.getSealBytes() : EMPTY_SEAL;
		System.arraycopy(seal, 0, header, index, seal.length);
		index += seal.length;
		System.arraycopy(FILLER, 0, header, index, FILLER.length);

		return header;
	}

	protected void writeHeader(ByteArrayOutputStream out) throws GSSException {
		// A null stream raises IllegalArgumentException rather than a GSSException.
		if (out == null)
			I18NException.throwIllegalArgumentException(messages[20]);

		byte[] header = buildHeader();
		out.write(header, 0, header.length);
	}

	/**
	 * The minimum of 16 bytes covers the 8-byte header plus the 8-byte sequence number. For
	 * example, a 50-byte token with sign algorithm 8 has its 20-byte checksum at offsets 16–35 and
	 * 14 payload bytes after it.
	 */
	protected ParsedToken parseToken(byte[] data) throws Exception {

		if (data == null || data.length < 16)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[2]);

		int cursor = 0;
		byte[] header = new byte[8];
		System.arraycopy(data, 0, header, 0, 8);

		byte[] tokenID = new byte[TOKEN_ID.length];
		System.arraycopy(data, cursor, tokenID, 0, TOKEN_ID.length);
		debug.out(10, messages[5]);
		debug.out(10, tokenID);
		if (!Arrays.equals(tokenID, TOKEN_ID))
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[1], new String[] { Byte.toString(tokenID[0]) + Byte.toString(tokenID[1]) });
		cursor += TOKEN_ID.length;

		byte[] sealAlg = new byte[2];
		System.arraycopy(data, cursor, sealAlg, 0, 2);
		int seal = Krb5Context.parseSealAlg(sealAlg);
		debug.out(10, messages[6] + seal);
		cursor += 2;

		byte[] signAlg = new byte[2];
		System.arraycopy(data, cursor, signAlg, 0, 2);
		int sign = Krb5Context.parseSignAlg(signAlg);
		debug.out(10, messages[7] + sign);
		cursor += 2;

		// The filler bytes are skipped without checking their value.
		cursor += FILLER.length;

		byte[] seqNum = new byte[8];
		System.arraycopy(data, cursor, seqNum, 0, 8);
		debug.out(10, messages[0]);
		debug.out(10, seqNum);
		cursor += 8;

		int checksumLen = 0;
		switch (sign) {
		case 8:
			checksumLen = 20;
			break;
		case 9:
			// For sign algorithm 9, the checksum length depends on this object's wrapSpec, not on
			// the token. wrapSpec must therefore be set before parsing such a token.
			if (wrapSpec.getSignAlg() == 8)
				checksumLen = 20;
			else
				checksumLen = 8;
			break;
		default:
			checksumLen = 8;
			break;
		}

		// Checks that the checksum fits in the bytes left; the payload may then be empty.
		if (data.length < cursor + checksumLen)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[2]);
		byte[] checksum = new byte[checksumLen];
		System.arraycopy(data, cursor, checksum, 0, checksumLen);
		debug.out(10, messages[4]);
		debug.out(10, checksum);
		cursor += checksumLen;

		int payloadLen = data.length - cursor;
		byte[] payload = new byte[payloadLen];
		System.arraycopy(data, cursor, payload, 0, payloadLen);
		debug.out(10, messages[3]);
		debug.out(10, payload);

		return new ParsedToken(seal, sign, header, seqNum, checksum, payload);
	}

	/**
	 Frames a finished token (RFC 2743 3.1): 0x60, the DER length, the
	 Kerberos 5 mechanism OID and the inner token.
	 */
	protected static byte[] rotateToken(byte[] token) {
		// The length counts the OID and the inner token. Below 0x80 it is one byte; otherwise a
		// 0x80|count byte is followed by count big-endian bytes. For example, a 200-byte token
		// gives length 211 (0xD3), count (39−24)/8 = 1, and the bytes 0x81 0xD3. A length of 300
		// gives count 2 and the bytes 0x82 0x01 0x2C.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int length = MECH_OID.length + token.length;
		out.write(0x60);
		if (length < 0x80) {
			out.write(length);
		} else {
			int count = (39 - Integer.numberOfLeadingZeros(length)) / 8;
			out.write(0x80 | count);
			for (int i = count - 1; i >= 0; i--)
				out.write(length >>> (8 * i));
		}
		out.writeBytes(MECH_OID);
		out.writeBytes(token);
		return out.toByteArray();
	}

	/**
	 Checks the framing of a token and answers the inner token.
	 */
	protected static byte[] unrotateToken(byte[] data, int offset, int length) throws GSSException {
		// Only the slice from offset to offset+length is read, and any bytes after the framed
		// token inside it are ignored.
		return readToken(new ByteArrayInputStream(data, offset, length));
	}

	/**
	 Reads one framed token off the stream and answers the inner token.
	 */
	protected static byte[] readToken(InputStream in) throws GSSException {
		try {
			// End of stream (-1) also fails here.
			if (in.read() != 0x60)
				throw new GSSException(GSSException.DEFECTIVE_TOKEN);
			int length = readByte(in);
			if (length >= 0x80) {
				int count = length & 0x7F;
				// At most four length bytes are allowed. A 0x80 byte with no length bytes gives
				// length 0, and a four-byte value that wraps to a negative int is also rejected by
				// the minimum-length check below.
				if (count > 4)
					throw new GSSException(GSSException.DEFECTIVE_TOKEN);
				length = 0;
				for (int i = 0; i < count; i++)
					length = (length << 8) | readByte(in);
			}
			if (length < MECH_OID.length)
				throw new GSSException(GSSException.DEFECTIVE_TOKEN);
			byte[] body = in.readNBytes(length);
			// readNBytes returns fewer bytes at end of stream, so a short body is rejected as
			// defective, as is a body that does not start with the mechanism OID.
			if (body.length != length || !Arrays.equals(Arrays.copyOf(body, MECH_OID.length), MECH_OID))
				throw new GSSException(GSSException.DEFECTIVE_TOKEN);
			return Arrays.copyOfRange(body, MECH_OID.length, length);
		} catch (IOException e) {
			// Read failures become DEFECTIVE_TOKEN with the exception text as the minor message.
			throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
		}
	}

	/**
	 * Turns end of stream into DEFECTIVE_TOKEN, so length parsing never treats -1 as a byte.
	 */
	private static int readByte(InputStream in) throws IOException, GSSException {
		int b = in.read();
		if (b < 0)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		return b;
	}

	int getSequenceNumber() {
		return sequenceNumber;
	}

	abstract byte[] getChecksum() throws GSSException;

}
