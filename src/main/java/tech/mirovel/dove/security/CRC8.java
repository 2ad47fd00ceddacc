/*
 * Computes an 8-bit CRC with polynomial 0x8C, processing bits least significant first from an
 * initial value of 0. The 256-entry lookup table is rebuilt on every call. A hex-string overload
 * converts its input and result through HexStringConvert.
 */
package tech.mirovel.dove.security;

public class CRC8 {
	// 多项式算子
	private static final short CRC_POLYNOM = 0x8C;
	// 初始CRC值
	private static final short CRC_INITIAL = 0x00;

	/**
	 * 根据字节数组计算CRC-8-Maxim/DOW
	 * 
	 * @param buffer
	 *            字节数组
	 * @return CRC
	 */
	public static byte crc8Maxim(final byte[] buffer) {
		int polynomial = CRC_POLYNOM; // x8+x5+x4+1

		short[] crcTable = new short[256]; // Lookup Table

		// create a lookup table for fast CRC calculation
		short value = CRC_INITIAL;
		short dividend = 0;
		short remainder = 0;

		// Each entry is the remainder of one byte value after eight right-shift steps. Example:
		// entry 1 goes 0x8C, 0x46, 0x23, 0x9D, 0xC2, 0x61, 0xBC and ends at 0x5E.
		for (dividend = 0; dividend < 256; dividend++) {
			remainder = dividend;

			for (byte bit = 0; bit < 8; ++bit) {
				if ((remainder & 1) != 0) {
					remainder = (short) ((remainder >>> 1) ^ polynomial);
				} else {
					remainder = (short) (remainder >>> 1);
				}
			}
			crcTable[dividend] = remainder;
		}
		int offset = 0;
		int len = buffer.length;
		// very fast CRC calculation
		for (int i = 0; i < len; ++i) {

			int data = buffer[offset + i] ^ value;
			// Because value << 8 has a zero low byte, each step leaves the low byte of value equal
			// to table[(b ^ value) & 0xff]. Only that low byte is returned.
			value = (short) (crcTable[data & 0xff] ^ (value << 8));
		}

		return (byte) (value & 0xff);
	}
	
	/**
	 * 根据字节数组的16进制字符串计算CRC的16进制字符串
	 * 
	 * @param hexData
	 *            字节数组的16进制字符串
	 * @return CRC
	 */
	public static String crc8Maxim(String hexData) {
		byte[] data = HexStringConvert.parseHexStr2Byte(hexData);
		byte crc = crc8Maxim(data);
		return HexStringConvert.parseByte2HexStr(crc);
	}

	/**
	 * Demo entry point that prints two sample checksums.
	 */
	public static void main(String[] args) {
		byte[] data = HexStringConvert.parseHexStr2Byte("123456789012345678901234567890");

		byte crc = crc8Maxim(data);

		System.out.println(HexStringConvert.parseByte2HexStr(crc));
		
		System.out.println(crc8Maxim("1234567890"));
	}


}
