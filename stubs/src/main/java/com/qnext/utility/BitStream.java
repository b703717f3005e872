// Stand-in for the host client's byte helpers: big-endian int/long to and from bytes, hex encoding.
package com.qnext.utility;

public class BitStream
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static byte[] intToBytes(int value)
	{
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static int bytesToInt(byte[] bytes)
	{
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}

	public static byte[] longToBytes(long value)
	{
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--)
		{
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	public static long bytesToLong(byte[] bytes)
	{
		long value = 0;
		for (int i = 0; i < 8; i++)
			value = (value << 8) | (bytes[i] & 0xff);
		return value;
	}

	public static String encodeHexString(byte[] bytes)
	{
		StringBuilder text = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			text.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		return text.toString();
	}

	public static byte[] decodeHexString(String text)
	{
		if (text.length() % 2 != 0)
			throw new IllegalArgumentException("Odd length hex string");
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			int high = Character.digit(text.charAt(2 * i), 16);
			int low = Character.digit(text.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
				throw new IllegalArgumentException("Not a hex string: " + text);
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
