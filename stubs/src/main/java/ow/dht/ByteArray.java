/*
 * Stand-in for Overlay Weaver's ow.dht.ByteArray (Overlay Weaver is served by no
 * registry): bytes compared by value, here the secret that guards a removal.
 */
package ow.dht;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class ByteArray implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] bytes;

	private ByteArray(byte[] bytes) {
		this.bytes = bytes;
	}

	public static ByteArray valueOf(String s, String encoding) throws UnsupportedEncodingException {
		return new ByteArray(s.getBytes(encoding));
	}

	/**
	 * @return the SHA-1 digest of these bytes
	 */
	public ByteArray hashWithSHA1() {
		try {
			return new ByteArray(MessageDigest.getInstance("SHA-1").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) obj).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
