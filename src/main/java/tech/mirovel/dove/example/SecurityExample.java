/*
 * A runnable demo of three round trips on the same text. SM4-CBC encrypts and decrypts with a
 * fresh hex key, then SM2 encrypts to and decrypts with a generated key pair, then SM2 signs and
 * verifies. The helpers exchange keys as hex strings, which are parsed to bytes before each SM2
 * call.
 */
package tech.mirovel.dove.example;

import java.nio.charset.StandardCharsets;

import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.security.sm2.SM2UtilsC132No04;
import tech.mirovel.dove.security.sm4.SM4Util;

/**
 * 示例: SM4 对称加解密与 SM2 公钥加解密、签名验签
 */
public class SecurityExample {

    public static void main(String[] args) throws Exception {
        String text = "Hello, 国密!";

        String sm4Key = SM4Util.genKey();
        String sm4Cipher = SM4Util.encryptData_CBC(text, sm4Key);
        System.out.println("SM4 key (hex):        " + sm4Key);
        System.out.println("SM4-CBC (Base64):     " + sm4Cipher);
        System.out.println("SM4 decrypted:        " + SM4Util.decryptData_CBC(sm4Cipher, sm4Key));

        SM2UtilsC132No04.SM2Keypair keypair = SM2UtilsC132No04.generateKeyPair();
        byte[] pub = HexStringConvert.parseHexStr2Byte(keypair.pubKey);
        byte[] priv = HexStringConvert.parseHexStr2Byte(keypair.privKey);
        // UTF-8 is used on both sides, so the decrypted bytes rebuild the same text, non-ASCII
        // characters included.
        byte[] sm2Cipher = SM2UtilsC132No04.encrypt(pub, text.getBytes(StandardCharsets.UTF_8));
        System.out.println("SM2 public key x||y:  " + keypair.pubKey);
        System.out.println("SM2 C1||C3||C2 (hex): " + HexStringConvert.parseByte2HexStr(sm2Cipher));
        System.out.println("SM2 decrypted:        " + new String(SM2UtilsC132No04.decrypt(priv, sm2Cipher), StandardCharsets.UTF_8));

        // sign and verifySign get the same ID bytes. SM2 binds the signer's ID into the signed
        // digest, so a different ID would fail verification.
        byte[] id = SM2UtilsC132No04.SM2_DEFUALT_USERID.getBytes(StandardCharsets.UTF_8);
        byte[] sign = SM2UtilsC132No04.sign(id, priv, text.getBytes(StandardCharsets.UTF_8));
        System.out.println("SM2 signature (r||s): " + HexStringConvert.parseByte2HexStr(sign));
        System.out.println("SM2 signature valid:  " + SM2UtilsC132No04.verifySign(id, pub, text.getBytes(StandardCharsets.UTF_8), sign));
    }
}
