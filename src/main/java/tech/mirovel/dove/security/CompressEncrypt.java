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
			
			String base64Encode = Base64NoCR.encodeToStr(miwen);
			return base64Encode;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String uncompressDecrypt(String msg,String key) {
		try {
			byte[] base64Decoded = Base64NoCR.decode(msg);
			byte[] miwen = AES.getInstance().decrypt(base64Decoded, key);
			
			String data = CompressUtil.uncompressToStr(miwen);
			return data;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
