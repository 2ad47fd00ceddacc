/*
 * Obtains a user's encryption and HMAC keys from the KMS, wrapped under a fresh SM2 key pair
 * generated for each instance. The public key goes to BaseClientEncryption.requestUserKey, and
 * each returned key is Base64-decoded and SM2-decrypted with the matching private key. Lombok's
 * @Getter exposes the four fields, which LocalKmsEncryptor copies.
 */
package mirovel.kms;

import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdk.entity.KMSUserKey;
import com.sec.xincipher.simkey.kms.kmssdk.impl.BaseClientEncryption;

import java.io.IOException;

import lombok.Getter;

import tech.mirovel.dove.encoding.Base64NoCR;
import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.security.sm2.SM2UtilsC132No04;
import tech.mirovel.dove.util.ParamsEmptyChecker;

@Getter
public final class UserKeyHolder {
    private byte[] encKey;
    private byte[] hmacKey;
    private String encKeyId;
    private String hmacKeyId;

    public UserKeyHolder(KmsClient client, String encKeyId, String userId, String hmacKeyId, String secret, BaseClientEncryption impl) throws KMSException {

        // 申请密钥
        SM2UtilsC132No04.SM2Keypair keypair = SM2UtilsC132No04.generateKeyPair();
        // Only the public key is sent, as bytes; the private key stays local to this constructor,
        // so unwrapping can only happen here.
        KMSUserKey rawKey = BaseClientEncryption.requestUserKey(client, HexStringConvert.parseHexStr2Byte(keypair.pubKey), userId, secret
        );

        try {
            byte[] privKeyBytes = HexStringConvert.parseHexStr2Byte(keypair.privKey);
            // A key missing from the response leaves that key and its id null instead of failing,
            // and a passed-in id is recorded only when its key arrives.
            if (!ParamsEmptyChecker.isEmpty(rawKey.getEncKey())) {
                this.encKey = SM2UtilsC132No04.decrypt(privKeyBytes, Base64NoCR.decode(rawKey.getEncKey()));
                this.encKeyId = encKeyId;
            }
            if (!ParamsEmptyChecker.isEmpty(rawKey.getHmacKey())) {
                this.hmacKey = SM2UtilsC132No04.decrypt(privKeyBytes, Base64NoCR.decode(rawKey.getHmacKey()));
                this.hmacKeyId = hmacKeyId;
            }
        } catch (IOException e) {
            throw new KMSException(ErrorCodes.USER_KEY_DEC_ERROR);
        }
    }
}
