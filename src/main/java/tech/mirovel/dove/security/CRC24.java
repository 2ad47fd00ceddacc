/*
 * Computes a 24-bit CRC one bit at a time over a byte array. It returns either an int, or a hex
 * string built from hex input through HexStringConvert and Ints.
 */
package tech.mirovel.dove.security;

import tech.mirovel.dove.num.Ints;

public class CRC24 {
	// 多项式
	private static final int CRC24_POLY = 0x1864CFB;

	// 初始CRC值
	private static final int CRC24_INIT = 0xB704CE;

	private int crc;

	public CRC24() {
		crc = CRC24_INIT;
	}

	/**
	 * 根据字节数组计算CRC
	 * 
	 * @param data
	 *            字节数组
	 * @return CRC
	 */
	public static int crc24(final byte[] data) {
		int crc = CRC24_INIT;

		for (byte b : data) {
			crc ^= (b << 16);
			for (int i = 0; i < 8; i++) {
				crc <<= 1;

				// Bit 24 is the bit just shifted out of the 24-bit register. The polynomial also
				// has bit 24 set, so XORing it in clears that bit while reducing.
				if ((crc & 0x01000000) != 0) {
					crc ^= CRC24_POLY;
				}
			}
		}

		return crc;
	}
	
	/**
	 * 根据字节数组计算CRC的16进制字符串
	 * 
	 * @param data
	 *            字节数组的16进制字符串
	 * @return CRC16进制字符串
	 */
	public static String crc24(String data) {
		int crc = crc24( HexStringConvert.parseHexStr2Byte(data));
		byte[] bytes = Ints.toByteArrays(crc);
		String hexCRC = HexStringConvert.parseByte2HexStr(bytes);
		
		// The CRC is written as four big-endian bytes. Dropping the first two hex characters
		// removes the top byte.
		return hexCRC.substring(2);
	}

	public static void main(String[] agrs) {
		System.out.println(crc24("12345678901234567890"));
		
	}

}
