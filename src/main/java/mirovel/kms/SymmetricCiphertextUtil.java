/*
 * Converts SymmetricCiphertext records to and from DER and Base64, mapping failures to
 * KMSException codes, and derives a record version from a key id. toBase64 builds on toDer, and
 * LocalKmsEncryptor calls resolveVersion for each record it creates.
 */
package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;

import java.io.IOException;

import tech.mirovel.dove.encoding.Base64NoCR;
import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.util.ParamsEmptyChecker;

public final class SymmetricCiphertextUtil {
    public static byte[] toDer(SymmetricCiphertext sc) throws KMSException {
        try {
            // An IOException from DER encoding becomes ASN1_ENCODE_ERROR with the cause.
            return sc.toASN1Primitive().getEncoded();
        } catch (IOException e) {
            throw new KMSException(ErrorCodes.ASN1_ENCODE_ERROR.getCode(), e);
        }
    }

    public static SymmetricCiphertext fromDer(byte[] der) throws KMSException {

        // A null parse result becomes SYMMETRICS_CIPHER_ASN1_ERROR, while unchecked exceptions
        // from getInstance propagate unchanged.
        SymmetricCiphertext symmetricCiphertext = SymmetricCiphertext.getInstance(der);
        if (symmetricCiphertext == null) {
            throw new KMSException(ErrorCodes.SYMMETRICS_CIPHER_ASN1_ERROR);
        } else {
            return symmetricCiphertext;
        }

    }

    public static String toBase64(SymmetricCiphertext sc) throws KMSException {
        try {
            byte[] der = toDer(sc);
            return Base64NoCR.encodeToStr(der);
        } catch (KMSException e) {
            throw e;
        } catch (Exception e) {
            throw new KMSException(ErrorCodes.BASE64_ENCODE_ERROR.getCode(), e);
        }
    }

    /**
     * 根据密钥id确定密文版本
     *
     * @param keyId 密钥id
     * @return 密钥id可解析为非空十六进制时为2，否则为1
     */
    public static int resolveVersion(String keyId) {
        // Never throws: any exception while parsing yields 1, so version 2 requires the parse to
        // succeed and give at least one byte.
        try {
            byte[] wrappingKeyDeriById = HexStringConvert.parseHexStr2Byte(keyId);
            if (ParamsEmptyChecker.isEmpty(wrappingKeyDeriById)) {
                return 1;
            } else {
                return 2;
            }
        } catch (Exception e) {
            return 1;
        }
    }
}
