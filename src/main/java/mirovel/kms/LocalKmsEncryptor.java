/*
 * Performs SM4 encryption and decryption, format-preserving encryption and HMAC-SM3 locally, with
 * keys fetched from the KMS once at construction. The constructor passes this object to
 * UserKeyHolder, which obtains and unwraps the user's keys, then copies both keys and their ids
 * into fields that later calls read. CBC and HMAC results are wrapped in SymmetricCiphertext
 * records carrying an algorithm number, the key id and a version from
 * SymmetricCiphertextUtil.resolveVersion. Decryption dispatches on that algorithm number, while
 * the GCM methods return or accept Base64 text instead of a record.
 */
package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.exception.CustomError;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdk.ClientLocalEncryption;
import com.sec.xincipher.simkey.kms.kmssdk.constant.ProtectLevel;
import com.sec.xincipher.simkey.kms.kmssdk.constant.SimkeyFpeAlphabet;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import tech.mirovel.dove.encoding.Base64NoCR;
import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.security.hmac.HMac;
import tech.mirovel.dove.security.sm4.SM4GCM;
import tech.mirovel.dove.security.sm4.SM4Util;
import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.util.ParamsEmptyChecker;
import tech.mirovel.fpe.facade.MirovelFPEff1Sm4;

public final class LocalKmsEncryptor extends AbstractLocalEncryption implements ClientLocalEncryption {

    private final KmsClient client;

    /**
     * SecureRandom source for CBC IVs when the caller supplies none.
     */
    private final Random random = new SecureRandom();
    private byte[] encKey;
    private byte[] hmacKey;
    private String encKeyId;
    private String hmacKeyId;

    /**
     * The superclass gets userId and secret first. If the KMS returns no encryption or HMAC key,
     * that key and its id stay null here, and the methods that need it throw the matching *_EMPTY
     * error.
     */
    public LocalKmsEncryptor(KmsClient client, String encKeyId, String userId, String hmacKeyId, String secret) throws KMSException {
        super(userId, secret);
        this.client = client;
        UserKeyHolder userKeyHolder = new UserKeyHolder(client, encKeyId, userId, hmacKeyId, secret, this);
        this.encKey = userKeyHolder.getEncKey();
        this.hmacKey = userKeyHolder.getHmacKey();
        this.encKeyId = userKeyHolder.getEncKeyId();
        this.hmacKeyId = userKeyHolder.getHmacKeyId();
    }

    @Override
    protected final SymmetricCiphertext computeMac(byte[] msg) throws KMSException {
        // A null or empty HMAC key fails before any hashing.
        if (ParamsEmptyChecker.isEmpty(hmacKey)) {
            throw new KMSException(ErrorCodes.USER_HMACKEY_EMPTY);
        }
        // HMAC-SM3 over the whole message with the raw key bytes; the MAC goes into the record's
        // ciphertext slot.
        byte[] hmacResult = HMac.hmacSm3(hmacKey, msg);
        int version = SymmetricCiphertextUtil.resolveVersion(hmacKeyId);
        // Record is marked unpadded, software protection level and algorithm 769, a number that
        // decryptCiphertext rejects.
        return new SymmetricCiphertext.Builder().version(version).sgdId(769).padding(false).ciphertext(hmacResult).keyId(hmacKeyId).protectionLevel(ProtectLevel.SOFTWARE.getLevel()).build();

    }

    @Override
    protected final SymmetricCiphertext encryptCbc(byte[] data, byte[] iv) throws KMSException {
        if (ParamsEmptyChecker.isEmpty(encKey)) {
            throw new KMSException(ErrorCodes.USER_ENCKEY_EMPTY);
        }
        // A null IV is replaced by 16 random bytes, one SM4 block. The IV is stored in the
        // returned record so decryption can reuse it, and a caller-supplied IV is used as given.
        if (iv == null) {
            iv = new byte[16];
            random.nextBytes(iv);
        }
        byte[] result = SM4Util.encryptData_CBC(data, HexStringConvert.parseByte2HexStr(encKey), true, iv, true);
        int version = SymmetricCiphertextUtil.resolveVersion(encKeyId);
        // Algorithm 1026 with padding true is what decryptCiphertext maps back to padded CBC with
        // this stored IV.
        return new SymmetricCiphertext(version, 1026, true, result, iv, this.encKeyId, null, ProtectLevel.SOFTWARE.getLevel(), null);

    }

    @Override
    protected final byte[] decryptCiphertext(SymmetricCiphertext sc) throws KMSException {
        if (ParamsEmptyChecker.isEmpty(encKey)) {
            throw new KMSException(ErrorCodes.USER_ENCKEY_EMPTY);
        }
        // All decryption parameters come from the record itself, so a record from encryptCbc
        // round-trips without extra input.
        byte[] iv = sc.getIv();
        boolean padding = sc.isPadding();
        byte[] ciphertext = sc.getCiphertext();
        int scgId = sc.getSgdId();
        byte[] result = null;

        // 1026 selects CBC with the record's IV and 1025 selects ECB, which takes no IV. Any other
        // number, including the 769 on MAC records, throws PARAM_ERROR naming it.
        if (scgId == 1026) {
            result = SM4Util.decryptData_CBC(ciphertext, HexStringConvert.parseByte2HexStr(encKey), padding, iv);
        } else if (scgId == 1025) {
            result = SM4Util.decryptData_ECB(ciphertext, HexStringConvert.parseByte2HexStr(encKey), padding);
        } else {
            throw new KMSException(new CustomError(ErrorCodes.PARAM_ERROR.getCode(), "不支持的算法:" + scgId));
        }
        return result;
    }

    @Override
    public final String fpeEncrypt(List<SimkeyFpeAlphabet> alphabets, byte[] tweak, String srcText) throws KMSException {
        List<String> alphabetsNames = FpeAlphabetUtil.toAlphabetNames(alphabets);
        return MirovelFPEff1Sm4.encrypt(encKey, alphabetsNames, tweak, srcText);
    }

    @Override
    public final String fpeDecrypt(List<SimkeyFpeAlphabet> alphabets, byte[] tweak, String encText) throws KMSException {
        List<String> alphabetsNames = FpeAlphabetUtil.toAlphabetNames(alphabets);
        return MirovelFPEff1Sm4.decrypt(encKey, alphabetsNames, tweak, encText);
    }

    @Override
    public final String sm4GcmEncrypt(byte[] data, byte[] iv, byte[] aad) throws KMSException {
        try {
            // Output is Base64 without line breaks, and any failure, including from the cipher,
            // becomes SM4_GCM_ERROR with the cause attached.
            byte[] result = SM4GCM.encrypt(this.encKey, iv, aad, data);
            return Base64NoCR.encodeToStr(result);

        } catch (Exception e) {
            throw new KMSException(ErrorCodes.SM4_GCM_ERROR.getCode(), e);
        }
    }

    @Override
    public final byte[] sm4GcmDecrypt(String base64CipherText, byte[] iv, byte[] aad) throws KMSException {
        try {
            byte[] data = Base64NoCR.decode(base64CipherText);
            // The BASE64_ENCODE_ERROR thrown here is caught by the handler below, so callers
            // receive SM4_GCM_ERROR for empty input as well.
            if (ParamsEmptyChecker.isEmpty(data)) {
                throw new KMSException(ErrorCodes.BASE64_ENCODE_ERROR);
            }
            return SM4GCM.decrypt(this.encKey, iv, aad, data);

        } catch (Exception e) {
            throw new KMSException(ErrorCodes.SM4_GCM_ERROR.getCode(), e);
        }
    }
}
