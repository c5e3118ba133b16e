package com.ralravia.automate.workflow.core.utils.digestlist;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * An MD5 digest as its 16 bytes, compared by content. The byte array is kept, not copied, so a
 * hash built over a read buffer follows that buffer's content.
 */
public class MD5Hash {
	private final byte[] byteArray;

	public MD5Hash(byte[] byteArray) {
		this.byteArray = byteArray;
	}

	/**
	 * @param md5Hex the digest as 32 hexadecimal digits, in either case
	 */
	public MD5Hash(String md5Hex) {
		this.byteArray = HexFormat.of().parseHex(md5Hex);
	}

	public byte[] getByteArray() {
		return byteArray;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hashCode compare the bytes in order, so two hashes built from different
		// arrays with the same 16 bytes are equal and hash alike.
		return o instanceof MD5Hash && Arrays.equals(byteArray, ((MD5Hash) o).byteArray);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(byteArray);
	}
}
