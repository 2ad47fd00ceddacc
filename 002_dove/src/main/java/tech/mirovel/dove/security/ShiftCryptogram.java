package tech.mirovel.dove.security;

import tech.mirovel.dove.encoding.base64.Base64NoCR;

public class ShiftCryptogram {

	/**
	 * 加密 每个字节按其序号循环左移
	 * 
	 * @param datas
	 * @return
	 */
	public static byte[] encrypt(byte[] datas) {
		if (datas == null) {
			return null;
		}

		byte[] bytes = new byte[datas.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = CyclicShift.left(datas[i], i);
		}

		return bytes;
	}

	/**
	 * 解密 每个字节按其序号循环右移
	 * 
	 * @param datas
	 * @return
	 */
	public static byte[] decrypt(byte[] datas) {
		if (datas == null) {
			return null;
		}

		byte[] bytes = new byte[datas.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = CyclicShift.right(datas[i], i);
		}

		return bytes;
	}
	
	
	/**
	 * 加密 1.先base64后移位
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] encryptWithBase64(byte[] data) {
		try {
			byte[] base64Data = Base64NoCR.encode(data);

			return encrypt(base64Data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 解密 1.先移位后base64解码
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] decryptWithBase64(byte[] data) {
		try {
			byte[] base64Data = decrypt(data);
			
			return Base64NoCR.decode(base64Data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void main(String[] args) {

	}

}
