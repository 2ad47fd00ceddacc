/*
 * Turns a string into compressed, AES-encrypted, Base64 text and back again. The reverse path
 * undoes the three steps in the opposite order with the same key. Any failure is rethrown as a
 * RuntimeException wrapping the cause.
 */
package tech.mirovel.dove.security;

import tech.mirovel.dove.encoding.Base64NoCR;

/**
 * 压缩加密
 * 
 *
 */
public class CompressEncrypt {
	
	public static String compressEncrypt(String msg,String key) {
		try {
			byte[] compressedData = CompressUtil.compress(msg);
			byte[] miwen = AES.getInstance().encrypt(compressedData, key);
			
			return Base64NoCR.encodeToStr(miwen);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String uncompressDecrypt(String msg,String key) {
		try {
			byte[] base64Decoded = Base64NoCR.decode(msg);
			byte[] compressedData = AES.getInstance().decrypt(base64Decoded, key);
			
			return CompressUtil.uncompressToStr(compressedData);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
