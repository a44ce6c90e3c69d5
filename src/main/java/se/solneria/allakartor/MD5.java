package se.solneria.allakartor;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of strings, given as lower-case hex. The service takes passwords in this form.
 */
public class MD5 {
	private MessageDigest digest;

	public MD5() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds the string's bytes in the given charset, or the platform's default when null. */
	public void Update(String s, String charsetName) throws UnsupportedEncodingException {
		digest.update(charsetName == null ? s.getBytes() : s.getBytes(charsetName));
	}

	public String asHex() {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest())
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
