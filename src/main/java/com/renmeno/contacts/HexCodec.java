package com.renmeno.contacts;

final public class HexCodec {

	/**
	 * Convert from a hex string to a byte array.
	 * @param hex A string containing an even number of hex digits
	 * @return Converted bytes
	 */
	public static byte[] hexToBytes(String hex) {
		// A trailing odd digit is ignored. For example, "0AFF" gives {10, -1}.
		int len = hex.length() / 2;
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16).byteValue();
		}
		return bytes;
	}

	private static final String HEX_DIGITS = "0123456789ABCDEF";

	/**
	 * Convert from a byte array to a hex string.
	 * @param key Bytes to convert
	 * @return A string containing an even number of hex digits
	 */
	public static String bytesToHex(byte[] key) {
		String hex = "";
		if (key != null) {
			StringBuffer str = new StringBuffer(key.length * 2);
			for (int i = 0; i < key.length; i++) {
				byte b = key[i];
				// The mask undoes sign extension: byte -1 >> 4 is -1, and & 0x0f turns it into 15,
				// giving "F".
				str.append(HEX_DIGITS.charAt((b >> 4) & 0x0f)).append(HEX_DIGITS.charAt(b & 0x0f));
			}
			hex = str.toString();
		}

		return hex;
	}
}
