package com.sec.xincipher.simkey.kms.kmssdf;

import com.sec.xincipher.simkey.kms.asn1.EnvelopedSM2Key;
import com.sec.xincipher.simkey.kms.asn1.gmt0009.SM2Cipher;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.DeviceInfo;

import java.io.Closeable;
import java.util.LinkedHashMap;
import java.util.List;

import tech.mirovel.pkcs.gmt0009.SM2Signature;

/**
 * KMS operations on an SDF cipher card. Keys travel SM2-encrypted to an internal key of the card
 * (Base64); the master key is protected by internal key 1, business keys by an index of 2 or more.
 */
public interface KMSSDF extends Closeable {

    /**
     * What deployment gives back and start-up takes.
     */
    class InitDeployedResult {
        public String encAdminPwd;
        public String encprivUsagePwd;
        public String encMasterKey;
    }

    InitDeployedResult initWhenDeployed(String masterKeyHex, String mgrPwd, String sdfKeyPwd) throws KMSException;

    void initWhenStartup(InitDeployedResult result) throws KMSException;

    DeviceInfo getDeviceInfo() throws KMSException;

    String encBizKey(int isk, byte[] bizKey) throws KMSException;

    String genBizKey(int isk, byte[] factor) throws KMSException;

    String genUserkey(int isk, String bizKeyEncBySM2, KMSKeyInfo kmsKeyInfo) throws KMSException;

    String exchangeUserkey(int isk, String bizKeyEncBySM2, byte[] publickeyN004, String encUserKey) throws KMSException;

    String refreshUserkey(int iskOld, String bizKeyEncBySM2Old, String encUserKey,
                          int iskNew, String bizKeyEncBySM2New,
                          KMSKeyInfo kmsKeyInfoNew) throws KMSException;

    String sm3HMAC(int isk, String bizHmacKeyEncBySM2, byte[] data) throws KMSException;

    byte[] encryptBytesOrig(int isk, String bizKeyEncBySM2, byte[] data, byte[] iv, boolean padding, int sdfAlgId) throws KMSException;

    byte[] decryptBytesOrig(int isk, String bizKeyEncBySM2, byte[] ciphertext, byte[] iv, boolean padding, int sdfAlgId) throws KMSException;

    byte[] encryptBytes(int isk, String bizKeyEncBySM2, byte[] data, byte[] iv, KMSKeyInfo kmsKeyInfo) throws KMSException;

    byte[] decryptBytes(int isk, String bizKeyEncBySM2, byte[] ciphertext) throws KMSException;

    LinkedHashMap<String, String> encryptMap(int isk, String bizKeyEncBySM2,
                                             LinkedHashMap<String, String> dbLineEntities,
                                             byte[] iv,
                                             KMSKeyInfo kmsKeyInfo) throws KMSException;

    LinkedHashMap<String, String> decryptMap(int isk, String bizKeyEncBySM2,
                                             LinkedHashMap<String, String> dbLineEntities) throws KMSException;

    LinkedHashMap<String, String> encryptMapWithSm3hmac(int isk, String bizKeyEncBySM2,
                                                        int iskHmac, String bizHmacKeyEncBySM2,
                                                        LinkedHashMap<String, String> dbLineEntities,
                                                        byte[] iv,
                                                        KMSKeyInfo kmsKeyInfo) throws KMSException;

    LinkedHashMap<String, String> decryptMapAndVerifySm3hmac(int isk, String bizKeyEncBySM2,
                                                             int iskHmac, String bizHmacKeyEncBySM2,
                                                             LinkedHashMap<String, String> dbLineEntities) throws KMSException;

    byte[] genRandom(int length) throws KMSException;

    EnvelopedSM2Key genSM2Keypair() throws KMSException;

    SM2Signature sm2Sign(byte[] encryptedPrivKey, byte[] hash) throws KMSException;

    int sm2Verify(byte[] publicKeyXY, boolean hasPrefix04, byte[] hash, SM2Signature sm2Signature) throws KMSException;

    SM2Cipher sm2Encrypt(byte[] publicKeyXY, boolean hasPrefix04, byte[] plainData) throws KMSException;

    byte[] sm2Decrypt(byte[] encryptedPrivKey, SM2Cipher sm2Cipher) throws KMSException;

    byte[] p7EncryptBytes(byte[] plainData, byte[] encCert) throws KMSException;

    byte[] p7DecryptBytes(byte[] encryptedPrivKey, byte[] p7Envelope) throws KMSException;

    byte[] p7Sign(byte[] encryptedPrivKey, byte[] plain, byte[] signCert) throws KMSException;

    int p7Verify(byte[] p7SignResult) throws KMSException;

    String fpeEncrypt(int isk, String bizKeyEncBySM2, List<String> mirovelFpeAlphabets, byte[] tweak, String plain) throws KMSException;

    String fpeDecrypt(int isk, String bizKeyEncBySM2, List<String> mirovelFpeAlphabets, byte[] tweak, String cipher) throws KMSException;

    byte[] getKsForOTP(int isk, String bizKeyEncBySM2, byte[] factor) throws KMSException;

    String getOTP(int isk, String bizKeyEncBySM2, byte[] factor, byte[] time, byte[] counter, String otpData, int otpDigits) throws KMSException;

    boolean checkOTPCode(int isk, String bizKeyEncBySM2, byte[] factor, String otpCode, long nowTime, int otpTimeInterval, int windowSize, String otpData, int otpDigits) throws KMSException;

    byte[] sm4GcmEncryptBytesOrig(int isk, String bizKeyEncBySM2, byte[] iv, byte[] aad, byte[] data) throws KMSException;

    byte[] sm4GcmDecryptBytesOrig(int isk, String bizKeyEncBySM2, byte[] iv, byte[] aad, byte[] encdata) throws KMSException;
}
