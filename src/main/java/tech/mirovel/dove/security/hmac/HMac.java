/*
 * Computes HMAC by hand over SHA-256 or SM3, using the inner and outer padded-key construction,
 * with HashUtil choosing the hash by name. The public methods fix the algorithm and a 64-byte
 * block, which is the block size of both hashes. hmac prepares the key, xorPad derives the inner
 * and outer keys, and hash produces each digest. main prints the hand-built SHA-256 result beside
 * the JCA result from getHmacSHA256, followed by the SM3 result.
 */
package tech.mirovel.dove.security.hmac;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.security.HashUtil;
import tech.mirovel.dove.security.HexStringConvert;

public class HMac {
    private static final String SM3 = "SM3";
    private static final String SHA256 = "SHA-256";
    private static final byte IPAD = 0x36;
    private static final byte OPAD = 0x5c;

    /**
     * @desc:  hmac算法
     * @param :key HMAC密钥
     * @param msg 待加密的数据
     * @param hashalgorithm SM3或者SHA-256哈希算法名称
     * @param blocksize hash数据分组大小(字节数) 64字节
     * @return: byte[]
     */
    private static byte[] hmac(byte[] key, byte[] msg,String hashalgorithm,int blocksize) {
        //step1
        if(key.length > blocksize) {
            // A key longer than the block is replaced by its digest: a 100-byte key becomes 32
            // bytes and is then zero-padded below.
            key = hash(key,hashalgorithm);//对密钥进行摘要
        }
        //step2
        byte[] keybytes = new byte[blocksize];
        if(key.length < blocksize) {
            // Shorter keys fill the front of a zeroed 64-byte array; a 16-byte key leaves 48
            // trailing zero bytes.
            System.arraycopy(key, 0, keybytes, 0, key.length);//长度不足
        }else {
            // At exactly the block size the caller's array itself is used. xorPad only reads it
            // and writes new arrays, so the key is not changed.
            keybytes = key;
        }
        //step3
        byte[] ipadkey = xorPad(keybytes, keybytes.length, IPAD);
        //step4
        byte[] contacted = ByteUtil.contact(ipadkey, msg);
        //step5
        byte[] hashoutput = hash(contacted,hashalgorithm);
        //step6
        byte[] opadkey = xorPad(keybytes, keybytes.length, OPAD);
        //step7
        byte[] contacted2 = ByteUtil.contact(opadkey, hashoutput);
        //step8  输出hash(opadkey||(hash(ipadkey||msg)))
        return hash(contacted2,hashalgorithm);
    }

    /**
     * @desc: 将key的每个字节与填充字节异或
     * @param key
     * @param len key长度
     * @param padByte
     * @return: byte[]
     */
    private static byte[] xorPad(byte[] key,int len,byte padByte) {
        byte[] pad = new byte[len];
        for (int i = 0; i < len; i++) {
            // Each byte is XORed with the pad byte, so a zero padding byte becomes 0x36 with IPAD
            // and 0x5c with OPAD.
            pad[i] = (byte) (key[i] ^ padByte);
        }
        return pad;
    }

    /**
     * @desc: 判断用那个算法计算摘要
     * @param msg
     * @param hashAlgname 算法别名
     * @return: byte[]
     */
    private static byte[] hash(byte[] msg,String hashAlgname) {
        if(SM3.equals(hashAlgname)) {
            return HashUtil.getDigestBytes(msg, SM3);
        }else if(SHA256.equals(hashAlgname)) {
            return HashUtil.getDigestBytes(msg, SHA256);
        }
        // An unknown name yields an empty digest rather than an error; only the two constants
        // above are ever passed in.
        return new byte[0];
    }


    /**
     * @desc:
     * @param key key是hmac的密钥（可随意，不同于非对称密钥），msg是实际待计算hmac-hash加密的明文
     * @param msg
     * @return: byte[]
     */
    public static byte[] hmacSha256(byte[] key,byte[] msg) {
        return hmac(key,msg,SHA256,64);
    }

    /**
     * @desc:
     * @param key
     * @param msg
     * @return: byte[]
     */
    public static byte[] hmacSm3(byte[] key,byte[] msg) {
        return hmac(key,msg,SM3,64);
    }





    public static void main(String[] args) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
        byte[] keybytes = HexStringConvert.parseHexStr2Byte("11223344556677881122334455667788");
        // These are the characters of the hex text from getBytes(), not decoded hex, so the
        // message is 128 bytes under an ASCII-compatible default charset.
        byte[] datadyte = "11223344556677881122334455667788112233445566778811223344556677881122334455667788112233445566778811223344556677881122334455667788".getBytes();
        byte[] b1 = hmacSha256(keybytes, datadyte);
        System.out.println(HexStringConvert.parseByte2HexStr(b1));

        byte[] b2 = getHmacSHA256(keybytes, datadyte);
        System.out.println(HexStringConvert.parseByte2HexStr(b2));


        System.out.println(HexStringConvert.parseByte2HexStr( hmacSm3(keybytes, datadyte)));
    }

    private static byte[] getHmacSHA256(byte[] key, byte[] bytes) throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        // The JCA Mac handles key padding and hashing itself; its output is the reference for the
        // manual hmacSha256 result printed above.
        SecretKeySpec secret_key = new SecretKeySpec(key, sha256_HMAC.getAlgorithm());
        sha256_HMAC.init(secret_key);
        return sha256_HMAC.doFinal(bytes);
    }








}
