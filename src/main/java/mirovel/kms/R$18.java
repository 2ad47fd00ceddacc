package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.ECCCipher;
import com.sec.xincipher.simkey.sdf.ECCrefPublicKey;
import com.sec.xincipher.simkey.sdf.SDFEntitySetterUtil;

import tech.mirovel.dove.encoding.Base64NoCR;
import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.util.ParamsEmptyChecker;

/**
 * Body of exchangeUserkey. Passes the stored user key and the given public key to
 * AISEC_Exchange_Userkey and returns the resulting ECC cipher blob in Base64.
 */
final class R$18 extends KeyOperation {private String encUserKey; private byte[] publickeyN004; private R outer;R$18(R r, String encUserKey, byte[] publickeyN004){this.outer = r;this. encUserKey = encUserKey;this. publickeyN004 = publickeyN004;}

                @Override
                public String onInvoke(KeySession session) throws KMSException {
                    SymmetricCiphertext userKeyDecoder = SymmetricCiphertext.getInstance(Base64NoCR.decode(encUserKey));
                    byte[] userKeyByte = userKeyDecoder.getCiphertext();
                    // A SymmetricCiphertext without ciphertext bytes is rejected as a bad
                    // parameter before any device call.
                    if (ParamsEmptyChecker.isEmpty(userKeyByte)){
                        throw new KMSException(ErrorCodes.PARAM_ERROR);
                    }
                    // setEccPublicKeyBlob takes hex. The key bytes are passed as given; unlike
                    // sm2Verify, no leading byte is removed.
                    String strPublicKeyFAll = HexStringConvert.parseByte2HexStr(publickeyN004);
                    ECCrefPublicKey publicKeyB = new ECCrefPublicKey();
                    SDFEntitySetterUtil.setEccPublicKeyBlob(publicKeyB , strPublicKeyFAll);
                    ECCCipher eccCipher = new ECCCipher();
                    int rv;
                    if ((rv = outer.sdf.AISEC_Exchange_Userkey(CardState.getInstance().sessionHandle,session.keyHandle,publicKeyB,userKeyByte,eccCipher))!=0){
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv,"AISEC_KDF"));
                    }
                    return Base64NoCR.encodeToStr(SDFEntitySetterUtil.getEccCipherBlob2Bytes(eccCipher));
                }
}
