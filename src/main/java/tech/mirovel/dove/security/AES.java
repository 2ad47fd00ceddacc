/*
 * Encrypts and decrypts with AES-GCM under a text key, through one shared instance; encrypt writes
 * the IV followed by the GCM output, and decrypt reads that layout back.
 */
package tech.mirovel.dove.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.util.SecureRandomSingleton;

/**
 * AES-128-GCM 加解密
 * 
 * 密钥取字符串 key (UTF-8) 的 SHA-256 前 16 字节; 密文 = 12 字节随机 IV + 密文 + 16 字节认证标签.
 * 密钥不对或密文被改动时解密抛出异常.
 */
public class AES {
	private static final AES INSTANCE = new AES();

	private static final int IV_LEN = 12;

	private static final int TAG_BITS = 128;

	public static AES getInstance() {
		return INSTANCE;
	}

	public byte[] encrypt(byte[] data, String key) throws Exception {
		byte[] iv = new byte[IV_LEN];
		// A fresh random IV on each call makes the same data and key give different output each
		// time.
		SecureRandomSingleton.getInstance().nextBytes(iv);
		// A new Cipher per call means the shared instance keeps no mutable state between calls.
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new GCMParameterSpec(TAG_BITS, iv));
		// For example, 5 bytes of data give 12 + 5 + 16 = 33 bytes.
		return ByteUtil.contact(iv, cipher.doFinal(data));
	}

	public byte[] decrypt(byte[] data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The IV is read from the first 12 bytes of data.
		cipher.init(Cipher.DECRYPT_MODE, toKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LEN));
		// The rest holds the ciphertext and the tag; doFinal checks the tag before returning.
		return cipher.doFinal(data, IV_LEN, data.length - IV_LEN);
	}

	private static SecretKeySpec toKey(String key) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		// Only the first 16 of the 32 digest bytes are used, giving an AES-128 key.
		return new SecretKeySpec(hash, 0, 16, "AES");
	}
}
