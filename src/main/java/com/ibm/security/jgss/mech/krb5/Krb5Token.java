package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

class Krb5Token extends DecodedToken {

	/*
	 * Checksum type of the checksum included in the authenticator
	 */
	public static final int CKSUM_TYPE = 0x8003;

	/*
	 * Define constants used in token construction/decomposition
	 */
	public static final int HEADER_LENGTH = 24;
	public static final int CONFOUNDER_LENGTH = 16;
	static final byte PAD = 0x00;
	public static final byte[] TOK_ID_REQ = { 0x01, 0x00 };
	public static final byte[] TOK_ID_REP = { 0x02, 0x00 };
	public static final byte[] TOK_ID_ERR = { 0x03, 0x00 };
	public static final int TOK_ID_LENGTH = 2;

	/* Which one of Token's APReq, APRep, KRBError? */
	static final int STATE_NONE = 0;
	static final int STATE_REQ = 1;
	static final int STATE_REP = 2;
	static final int STATE_ERR = 3;

	/* Token types */
	private static final int INITIATOR = 1;
	private static final int ACCEPTOR = 2;
	private static final int INTERNAL = 3;

	private APRep rep = null;
	private APReq req = null;
	private KRBError error = null;
	private byte[] inputBytes = null;
	private int state = STATE_NONE;

	/*
	 * When sending a request to the Server, an APReq will be constructed. The sequence number will be
	 * included in the authenticator within the APReq. The channel binding, flags and delegated
	 * credentials go into the authenticator checksum.
	 */

	private APOptions options = null;
	private int seqNumber = 0;
	private ChannelBinding channelBinding = null;
	private byte[] checksum = null;
	private int flags = 0;
	private KRBCred krbCred = null;

	/*
	 * The authenticator created for the request token.
	 */
	private Authenticator authenticator = null;

	/*
	 * When sending a request to the server, the credentials will be used to create the APReq and
	 * authenticator included in the APReq.
	 */
	private Credentials credentials = null;

	/*
	 * Used when the Object was created from raw bytes on the input.
	 */
	private byte[] rawToken = null;
	private EncryptionKey subKey = null;

	private int tokenType; // initiator (1), acceptor(2) or internal (3)
	private static final String[] MESSAGES = new String[31];

	static {
		// Message strings are stored scrambled and unscrambled once when the class loads
		for (int index = 0; index < MESSAGES.length; index++) {
			MESSAGES[index] = decodeMessage("");
		}
	}

	private static String decodeMessage(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 98;
				break;
			case 1:
				mask = 104;
				break;
			case 2:
				mask = 126;
				break;
			case 3:
				mask = 15;
				break;
			default:
				mask = 85;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	/*
	 * We got the parameters to construct the APReq. This way we can create an APReq when we actually
	 * need it and not just create one here.
	 * <p>
	 * The Token can then ASN1 encode the APReq when the encode() method is invoked.
	 */
	Krb5Token(int type, APOptions apOptions, Credentials asCreds, int seqNumber, ChannelBinding channelBinding, int flags, KRBCred krbCred, EncryptionKey subKey) throws GSSException {
		if (type != INITIATOR && type != ACCEPTOR && type != INTERNAL) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[1], new Integer[] {  new Integer(type) });
		}
		else {
			this.tokenType = type;
		}
		this.state = STATE_REQ;
		options = apOptions;
		credentials = asCreds;
		this.seqNumber = seqNumber;
		this.channelBinding = channelBinding;
		this.flags = flags;
		this.krbCred = krbCred;
		this.subKey = subKey;
	}

	/*
	 * We actually got an APReq from the wire and so are constructing the Token Object
	 */
	Krb5Token(int type, APReq apRequest) throws GSSException {
		if (type != INITIATOR && type != ACCEPTOR && type != INTERNAL) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[13], new Integer[] {  new Integer(type) });
		}
		else {
			this.tokenType = type;
		}
		req = apRequest;
		state = STATE_REQ;
	}

	/*
	 * We received an APRep and are constructing a Token to wrap it.
	 */
	Krb5Token(int type, APRep apReply) throws GSSException {
		if (type != INITIATOR && type != ACCEPTOR && type != INTERNAL) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[11], new Integer[] {  new Integer(type) });
		}
		else {
			this.tokenType = type;
		}
		rep = apReply;
		state = STATE_REP;
	}

	/*
	 * We received an KRBError and are constructing a Token to wrap it.
	 */
	Krb5Token(int type, KRBError krbError) throws GSSException {
		if (type != INITIATOR && type != ACCEPTOR && type != INTERNAL) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[22], new Integer[] {  new Integer(type) });
		}
		else {
			this.tokenType = type;
		}
		error = krbError;
		state = STATE_ERR;
	}

	/*
	 * We read the raw token bytes from the wire. They are copied here and decoded later
	 * by decode().
	 */
	Krb5Token(int type, byte[] inputBuffer, int offset, int len) throws GSSException {
		if (type != INITIATOR && type != ACCEPTOR && type != INTERNAL) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[10], new Integer[] {  new Integer(type) });
		}
		else {
			this.tokenType = type;
		}
		inputBytes = inputBuffer;
		rawToken = new byte[len];
		System.arraycopy(inputBytes, offset, rawToken, 0, len);
	}

	/*
	 * ASN1 encodes the APReq, APRep, or KRBErr, determines the proper header,
	 * and then concatenates all the pieces together.
	 */
	@Override
	byte[] encode() throws GSSException {
		/*
		 * Only an initiator's Token can be encoded.
		 */
		if (tokenType != INITIATOR) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[2], new Integer[] {  new Integer(tokenType) });
		}
		try {
			byte[] header = null;
			byte[] data = null;
			if (state == STATE_REQ) {
				header = TOK_ID_REQ;
				if (req != null) {
					data = req.asn1Encode();
				}
				else {
					byte[] authenticatorChecksum = createChecksum();
					KerberosTime cTime = KerberosTime.now();
					int cuSec = cTime.getMicroSeconds();
					Realm realm = credentials.getClient().getRealm();
					if (realm == null) {
						try {
							String defaultRealm = Config.getInstance().getDefaultRealm();
							realm = new Realm(defaultRealm);
						}
						catch (RealmException re) {
						}
						catch (KrbException e) {
						}
						if (realm == null) {
							realm = credentials.getServer().getRealm();
						}
					}
					/*
					 * Create the Authenticator, then encrypt the ASN1 encoded authenticator and
					 * use that to create the APReq.
					 */
					authenticator = new Authenticator(credentials.getClient(), new Checksum(authenticatorChecksum, CKSUM_TYPE), cuSec, cTime, subKey, new Integer(seqNumber), null);
					EncryptedData apReqData = null;
					EncryptionKey sessionKey = credentials.getSessionKey();
					if (EncryptedData.isDesEncType(sessionKey.getEType())) {
						apReqData = new EncryptedData(sessionKey, authenticator.asn1Encode(), 11);
					}
					else {
						apReqData = new EncryptedData(sessionKey, authenticator.asn1Encode(), 11);
					}
					req = new APReq(options, credentials.getTicket(), apReqData);
					data = req.asn1Encode();
				}
			}
			else if (state == STATE_REP && rep != null) {
				header = TOK_ID_REP;
				data = rep.asn1Encode();
			}
			else if (state == STATE_ERR && error != null) {
				header = TOK_ID_ERR;
				data = error.asn1Encode();
			}
			else {
				I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[3], new Integer[] {  new Integer(state) });
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			bo.write(header, 0, TOK_ID_LENGTH);
			bo.write(data, 0, data.length);
			return bo.toByteArray();
		}
		catch (GSSException e) {
			throw e;
		}
		catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), MESSAGES[4], new String[] {  e.toString() });
		}
		catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[5], new String[] {  e.toString() });
		}
		return null;
	}

	/*
	 * Based on the token id, construct and return the proper
	 * internal token object.
	 */
	@Override
	DecodedToken decode() throws GSSException {
		/*
		 * Only an acceptor's Token can be decoded.
		 */
		if (tokenType != ACCEPTOR) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[6], new Integer[] {  new Integer(tokenType) });
		}
		try {
			byte[] b = new byte[TOK_ID_LENGTH];
			System.arraycopy(rawToken, 0, b, 0, TOK_ID_LENGTH);
			int len = rawToken.length - TOK_ID_LENGTH;
			byte[] data = new byte[len];
			System.arraycopy(rawToken, TOK_ID_LENGTH, data, 0, len);
			if (Arrays.equals(b, TOK_ID_REQ)) {
				return new Krb5Token(INTERNAL, new APReq(data));
			}
			else if (Arrays.equals(b, TOK_ID_REP)) {
				return new Krb5Token(INTERNAL, new APRep(data));
			}
			else if (Arrays.equals(b, TOK_ID_ERR)) {
				return new Krb5Token(INTERNAL, new KRBError(data));
			}
			else {
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, MESSAGES[7], new String[] {  Byte.toString(b[0]) + Byte.toString(b[1]) });
			}
		}
		catch (GSSException e) {
			throw e;
		}
		catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), MESSAGES[9], new String[] {  e.toString() });
		}
		catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[8], new String[] {  e.toString() });
		}
		return null;
	}

	int getState() {
		return state;
	}

	/*
	 * Access the APRep object.
	 */
	APRep getApRep() throws GSSException {
		if (state == STATE_REP) {
			return rep;
		}
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[30], new Integer[] {  new Integer(state) });
		return null;
	}

	/*
	 * Access the APReq object.
	 */
	APReq getApReq() throws GSSException {
		if (state == STATE_REQ) {
			return req;
		}
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[14], new Integer[] {  new Integer(state) });
		return null;
	}

	/*
	 * Access the KRBError object.
	 */
	KRBError getKrbError() throws GSSException {
		if (state == STATE_ERR) {
			return error;
		}
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[21], new Integer[] {  new Integer(state) });
		return null;
	}

	byte[] getTokenBytes() throws GSSException {
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[20], new String[] {  MESSAGES[19] });
		return null;
	}

	/*
	 * Produce the authenticator checksum bytes:
	 * <p>
	 * 4-byte length (16) + channel binding bytes + 4-byte flags + optional delegation field
	 * <p>
	 * The delegation field is a 2-byte option (1), a 2-byte length and the encoded KRBCred.
	 */
	private byte[] createChecksum() throws GSSException {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] lengthBytes = intToBytes(CONFOUNDER_LENGTH);
			bo.write(lengthBytes, 0, lengthBytes.length);
			byte[] channelBindingBytes = null;
			if (channelBinding == null) {
				channelBindingBytes = ChannelBinding.getDefaultBytes();
			}
			else {
				channelBinding.prepare();
				channelBindingBytes = channelBinding.getBytes();
			}
			bo.write(channelBindingBytes, 0, channelBindingBytes.length);
			byte[] flagsBuff = intToBytes(flags);
			bo.write(flagsBuff, 0, flagsBuff.length);
			if (krbCred != null) {
				byte[] delegationByte = intToBytesOfLength(1, 2);
				bo.write(delegationByte, 0, delegationByte.length);
				byte[] krbCredBytes = krbCred.asn1Encode();
				// write the credential length as 2 bytes
				bo.write(intToBytesOfLength(krbCredBytes.length, 2), 0, 2);
				bo.write(krbCredBytes, 0, krbCredBytes.length);
			} // END delegation token
			return bo.toByteArray();
		}
		catch (GSSException e) {
			throw e;
		}
		catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), MESSAGES[17], new String[] {  e.toString() });
		}
		catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[18], new String[] {  e.toString() });
		}
		return null;
	}

	/*
	 * Retrieve the optional GSS token structure from the wire
	 *
	 */
	void parseChecksum(byte[] gssTokenBytes) throws GSSException {
		/*
		 * Throw exception if the token is smaller than the minimum GSS Headers required:
		 */
		if (gssTokenBytes.length < HEADER_LENGTH) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, MESSAGES[23], new Integer[] {  new Integer(gssTokenBytes.length), new Integer(HEADER_LENGTH) });
		}
		try {
			int pos = 0;
			// Read the checksum length field
			int cksumLength = bytesToInt(gssTokenBytes);
			/*
			 * Throw an exception if the Checksum length is not valid.
			 */
			if (cksumLength != CONFOUNDER_LENGTH) {
				throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, MESSAGES[28] + cksumLength + MESSAGES[25] + CONFOUNDER_LENGTH);
			}
			pos += 4;
			// Read the checksum bytes
			checksum = new byte[cksumLength];
			System.arraycopy(gssTokenBytes, pos, checksum, 0, cksumLength);
			pos += cksumLength;
			// Read the 4 bytes of flag bits
			byte[] flagsBytes = new byte[4];
			System.arraycopy(gssTokenBytes, pos, flagsBytes, 0, flagsBytes.length);
			flags = bytesToInt(flagsBytes);
			pos += 4;
			// if no KRBCred exists then this byte field is optional
			if (gssTokenBytes.length == HEADER_LENGTH) {
				return;
			}
			/*
			 * Throw exception if the token is smaller than allowed for a KRBCred. The delegation option is
			 * 2 bytes and next is the 2 byte cred length.
			 */
			if (gssTokenBytes.length < HEADER_LENGTH + 4) {
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, MESSAGES[27], new Integer[] {  new Integer(gssTokenBytes.length), new Integer(HEADER_LENGTH + 4) });
			}
			// Skip the 2 byte delegation option and read the 2 byte credential length
			byte[] credByte = new byte[2];
			pos += 2;
			System.arraycopy(gssTokenBytes, pos, credByte, 0, credByte.length);
			int credLength = bytesToIntOfLength(credByte, 2);
			pos += 2;
			/*
			 * Throw exception if the credential length does not match the remaining bytes of the token.
			 */
			if (credLength != (gssTokenBytes.length - HEADER_LENGTH - 4)) {
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, MESSAGES[26], new Integer[] {  new Integer(credLength), new Integer(gssTokenBytes.length - HEADER_LENGTH - 4) });
			}
			byte[] tempCredByte = new byte[credLength];
			System.arraycopy(gssTokenBytes, pos, tempCredByte, 0, tempCredByte.length);
			krbCred = new KRBCred(tempCredByte);
		}
		catch (GSSException e) {
			throw e;
		}
		catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), MESSAGES[24], new String[] {  e.toString() });
		}
		catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[29], new String[] {  e.toString() });
		}
	}

	Authenticator getAuthenticator() throws GSSException {
		/*
		 * Only request tokens have an authenticator object
		 */
		if (state != STATE_REQ) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[0], new Integer[] {  new Integer(state) });
		}
		return authenticator;
	}

	/*
	 * Returns the flags received from the initiator.
	 */
	int getFlags() throws GSSException {
		if (state != STATE_REQ || tokenType != INTERNAL) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[16], new Integer[] {  new Integer(state), new Integer(tokenType) });
		}
		return flags;
	}

	/*
	 * Returns the delegated credentials received from the initiator.
	 */
	KRBCred getKrbCred() throws GSSException {
		if (state != STATE_REQ || tokenType != INTERNAL) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[12], new Integer[] {  new Integer(state), new Integer(tokenType) });
		}
		return krbCred;
	}

	/*
	 * Returns the checksum bytes.
	 */
	byte[] getChecksum() throws GSSException {
		if (state != STATE_REQ || tokenType != INTERNAL) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[15], new Integer[] {  new Integer(state), new Integer(tokenType) });
		}
		return checksum;
	}
}
