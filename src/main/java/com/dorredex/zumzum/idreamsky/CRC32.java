package com.dorredex.zumzum.idreamsky;

/**
 * Check sums for the SMS texts.
 */
class CRC32
{
	/**
	 * The CRC-32 of the text's UTF-8 bytes as 8 lowercase hex digits, e.g. "414fa339" for
	 * "The quick brown fox jumps over the lazy dog".
	 */
	static String convert(String text)
	{
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		try {
			crc.update(text.getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
		}
		String s = Long.toHexString(crc.getValue());
		while (s.length() < 8)
			s = "0" + s;
		return s;
	}
}
