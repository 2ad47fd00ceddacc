/*
 * Converts between int values, big- or little-endian byte arrays, radix strings and fixed
 * 32-character binary strings, and rotates 32-bit words; the string and byte parsers return 0
 * instead of throwing.
 */
package tech.mirovel.dove.num;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Ints {
	/**
	 * 将整型转为4字节数组（高字节在前）
	 */
	public static byte[] toByteArrays(int i) {
		return ByteBuffer.allocate(4).putInt(i).array();
	}

	public static int converToInt(Integer integer, int defaultVal) {
		if (integer == null) {
			return defaultVal;
		} else {
			return integer;
		}
	}

	public static int toInt(String s, int radix) {
		try {
			// Any parse failure, including a null string, falls back to 0, so a real "0" input
			// cannot be told apart from an error.
			Integer integer = Integer.parseInt(s, radix);
			return converToInt(integer, 0);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 将单字节数组转为整型 字节数组构成的整型数字，高字节在左侧，地字节在右侧
	 * 
	 */
	public static int toInt(byte[] bytes) {
		return toInt(bytes, false);
	}

	/**
	 * 
	 * @param bytes
	 * @param littleEndian
	 *            是否为小端
	 * @return
	 */
	public static int toInt(byte[] bytes, boolean littleEndian) {
		try {
			if (bytes.length < 4) {
				// Arrays shorter than 4 bytes are widened first. Little-endian input is
				// zero-padded at the end by Arrays.copyOf, so {0x01} reads as 1. For longer
				// arrays, getInt reads only the first four bytes.
				bytes = littleEndian ? Arrays.copyOf(bytes, 4) : ByteUtil.copyFixedLength(bytes, new byte[4]);
			}
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			if (littleEndian) {
				buffer.order(ByteOrder.LITTLE_ENDIAN);
			}
			return buffer.getInt();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 转换成32个二进制bit位的字符串形式，高位补0
	 * 
	 */
	public static String toBinaryString32(int i) {
		String binStr = Integer.toBinaryString(i);
		if (binStr.length() == 32) {
			return binStr;
		}
		StringBuilder sb = new StringBuilder();
		// Example: 5 gives "101", so 29 zeros are prepended.
		int fill = 32 - binStr.length();
		for (int j = 0; j < fill; j++) {
			sb.append("0");
		}
		sb.append(binStr);
		return sb.toString();
	}

	/**
	 * 循环左移
	 * 
	 * @param x
	 *            原始int数据
	 * @param k
	 *            循环左移次数 [0~31]
	 * @return 循环左移后的int数据 
	 */
	public static int leftCycleShift(int x, int k) {
		// Example with k=3: 0x80000001 becomes 0x0000000C. Java masks shift counts to five bits,
		// so k=0 shifts right by 0 and returns x unchanged.
		return (x << k) | (x >>> (32 - k));
	}
}
