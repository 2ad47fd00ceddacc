/*
 * Encrypts and decrypts byte arrays with Triple DES through the JCE, using the transformation
 * string given to the constructor. The constructor decides from that string whether an IV is
 * needed. setIV or des3DecodeCBC store the IV on the instance, and initCipher reads it on every
 * later call, so one instance carries its IV between encryptions and decryptions. Each encrypt or
 * decrypt call builds the key through keyGenerator and creates a fresh Cipher, so no Cipher is
 * kept between calls.
 */
package tech.mirovel.dove.security;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * @desc 3DES加解密算法的
 */
public class ThreeDES {
	
	// 日志标记
	private static final String TAG = ThreeDES.class.getSimpleName();
	// javax支持的对称算法有: DES, DESede(3DES),Blowfish,  AES, RC2, RC4（ARCFOUR）
	public static final String TDES_CBC_NOPADDING = "desede/CBC/NoPadding";
	public static final String TDES_ECB_NOPADDING = "desede/ECB/NoPadding";
	public static final String TDES_CBC_P5PADDING = "desede/CBC/PKCS5Padding";
	
	public static final String KEY_ALGORITHM = "desede"; 

	private final String cipherAlgorithm;
	
	static {
		// Registers Bouncy Castle when the class loads; Security.addProvider returns -1 and
		// changes nothing if that provider is already installed, so the repeated calls in the
		// encrypt methods have no effect.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * @desc 构造函数
	 * 
	 * @param cipherAlgorithm
	 *            加密算法格式 "desede/CBC/PKCS5Padding" or
	 *            "desede/CBC/NoPadding" or "desede/ECB/NoPadding"
	 */

	public ThreeDES(String cipherAlgorithm) {
		//加密模式不同，Cipher初始化的方式也不同
		this.cipherAlgorithm = cipherAlgorithm;
		// Any transformation containing ECB, in either case, skips the IV: "desede/ECB/NoPadding"
		// gives false and the CBC strings give true. This assignment wins over the field
		// initializer of needIV, because initializers run before the constructor body.
		if(cipherAlgorithm.toUpperCase().contains("ECB")){
			needIV = false;
		}else{
			needIV = true;
		}
	}

	/**
	 * CBC/PKCS5Padding模板和特征向量，ECB不需要初始化向量IV
	 */
	private byte[] keyiv;

	private boolean needIV = false;

	public void setIV(byte[] iv) {
		keyiv = iv;
	}

	/**
	 * 初始化Cipher对象（加密或解密）
	 * 
	 * @param deskey
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 */
	private void initCipher(Key deskey,Cipher cipher,int Mode) throws InvalidKeyException, InvalidAlgorithmParameterException{
		//CBC模式需要用setIV设置的IV初始化，ECB模式不需要
		if(needIV){
			// In CBC mode keyiv must already be set, because new IvParameterSpec(null) throws
			// NullPointerException. Cipher.init rejects an IV whose length is not the 8-byte DES
			// block.
			cipher.init(Mode, deskey,new  IvParameterSpec(keyiv));
		}else{
			cipher.init(Mode, deskey);
		}
	}
	/**
	 * Follows the same steps as des3Encode; the mode comes from the constructor, not from this
	 * method's name.
	 */
	public byte[] des3EncodeCBC(byte[] key, byte[] data)
			throws Exception {

		Key deskey = null;
		Security.addProvider(new BouncyCastleProvider());
		deskey = keyGenerator(key);
		// 指定加密方式
		Cipher cipher;
		  cipher = Cipher.getInstance(cipherAlgorithm);
		  //用密钥初始化此Cipher对象
		  
		  initCipher(deskey,cipher,Cipher.ENCRYPT_MODE);
		  // With NoPadding the data length must be a multiple of 8 bytes, or doFinal throws
		  // IllegalBlockSizeException. With PKCS5Padding, 16 bytes of input encrypt to 24.
		  return cipher.doFinal(data);
		 
	}

	/**
	 * 加密接口函数 使用构造时指定的加密模式
	 * 
	 * @param key
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public byte[] des3Encode(byte[] key, byte[] data) throws Exception {

		Key deskey = null;
		Security.addProvider(new BouncyCastleProvider());
		deskey = keyGenerator(key);
		// 指定加密方式
		Cipher cipher = Cipher.getInstance(cipherAlgorithm);
		
		
		  //用密钥初始化此Cipher对象
		  initCipher(deskey,cipher,Cipher.ENCRYPT_MODE);
		  return cipher.doFinal(data);
	}

	/**
	 * 24字节密钥key
	 * 
	 * @param keyBytes
	 * @return
	 * @throws Exception
	 */
	private Key keyGenerator(byte[] keyBytes) throws Exception {
		// DESedeKeySpec uses the first 24 bytes and throws InvalidKeyException if fewer are given.
		DESedeKeySpec spec = new DESedeKeySpec(keyBytes);
		 
		SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
		return secretKeyFactory.generateSecret(spec);
	}

	/**
	 * 将16进制字符转换成对应的数值
	 * 
	 * @param c
	 * @return
	 */
	private int parse(char c) {
		// Handles both letter cases: 'f' gives 15, 'B' gives 11 and '7' gives 7. The 0x0f mask
		// keeps any other char in the range 0..15 instead of failing.
		if (c >= 'a')
			return (c - 'a' + 10) & 0x0f;
		if (c >= 'A')
			return (c - 'A' + 10) & 0x0f;
		return (c - '0') & 0x0f;
	}

	/**
	 * @desc 将16进制的字符串转化为byte数组形式
	 * 
	 * @param hexstr
	 *            hex字符串
	 * @return byte[] 转换后的byte数组
	 */
	public byte[] HexString2Bytes(String hexstr) {
		// Two chars make one byte, so "0A1f" becomes {0x0A, 0x1F}; an odd trailing char is
		// ignored.
		byte[] b = new byte[hexstr.length() / 2];
		int j = 0;
		for (int i = 0; i < b.length; i++) {
			char c0 = hexstr.charAt(j++);
			char c1 = hexstr.charAt(j++);
			b[i] = (byte) ((parse(c0) << 4) | parse(c1));
		}
		return b;
	}

	/**
	 * des3解密
	 * 
	 * @desc 3des解密，返回byte数组形式；IV取传入的keyiv，为null时取setIV设置的值
	 * @param key
	 * @param keyiv
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public byte[] des3DecodeCBC(byte[] key,byte[] keyiv, byte[] data)
			throws Exception {
		 
		
		if (keyiv != null) {
			// A non-null IV replaces the stored one and stays in place for later calls on this
			// instance; null keeps the previous IV.
			setIV(keyiv);
		}
		Key deskey = null;
		deskey = keyGenerator(key);
		// 指定解密方式
		Cipher cipher = Cipher.getInstance(cipherAlgorithm);
		
		
		initCipher(deskey,cipher,Cipher.DECRYPT_MODE);
		return cipher.doFinal(data);
	}

	/**
	 * @desc 生成十六进制的秘钥
	 * @return
	 * @throws Exception
	 */
	public final String generatorHexKey() throws Exception {
		// 实例化支持 DES 算法的密钥生成器(算法名称命名需按规定，否则抛出异常)
		KeyGenerator keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM);// 3DES算法
		// 生成密钥
		SecretKey secretKey = keyGenerator.generateKey();

		byte[] keybyte = secretKey.getEncoded();

		// The generated key's encoded bytes go back through DESedeKeySpec and the factory before
		// they are hex encoded.
		DESedeKeySpec spec = new DESedeKeySpec(keybyte);
		// 将DESedeKeySpec对象转换成SecretKey对象
		SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);// 3DES算法
		SecretKey key = secretKeyFactory.generateSecret(spec);

		// 返回密匙，生成字节数组
		return HexStringConvert.parseByte2HexStr(key.getEncoded());
	}

 

	/**
	 * @param args
	 * @throws Exception
	 */
	public void main(String[] args) throws Exception {
	}

}
