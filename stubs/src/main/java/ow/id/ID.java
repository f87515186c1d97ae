/*
 * Stand-in for Overlay Weaver's ow.id.ID (Overlay Weaver is served by no registry):
 * a key of the DHT, the first bytes of a SHA-1 digest, compared by value.
 */
package ow.id;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class ID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] value;

	private ID(byte[] value) {
		this.value = value;
	}

	/**
	 * @return the first sizeInByte bytes of the SHA-1 digest of bytes
	 */
	public static ID getSHA1BasedID(byte[] bytes, int sizeInByte) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
			return new ID(Arrays.copyOf(digest, sizeInByte));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ID && Arrays.equals(value, ((ID) obj).value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}
}
