package tech.mirovel.dove.security;

public class CyclicShift {

	/**
	 * 将一个byte数据向左循环移动shiftLength位<br>
	 *
	 * @param value
	 *            byte原数据
	 * @param shiftLength
	 *            移动的位数
	 * @return 已移位的byte数据
	 */
	public static byte left(byte value, int shiftLength) {
		int maxLength = 8;
		int mShiftLength = shiftLength % maxLength;

		byte result = (byte) ((value << mShiftLength)
				| ((value & 0xff) >>> (maxLength - mShiftLength)) & 0xff);

		return result;
	}

	/**
	 * 将一个byte数据向右循环移动shiftLength位<br>
	 *
	 * @param value
	 *            byte原数据
	 * @param shiftLength
	 *            移动的位数
	 * @return 已移位的byte数据
	 */
	public static byte right(byte value, int shiftLength) {
		int maxLength = 8;
		int mShiftLength = shiftLength % maxLength;

		mShiftLength = (maxLength - mShiftLength);

		byte result = (byte) ((value << mShiftLength)
				| ((value & 0xff) >>> (maxLength - mShiftLength)) & 0xff);
		return result;
	}

	public static void main(String[] args) {

			

	}

}
