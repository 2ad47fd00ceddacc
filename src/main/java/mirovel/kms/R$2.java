package mirovel.kms;

import tech.mirovel.pkcs.gmt0009.SM2Signature;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.ECCSignature;
import com.sec.xincipher.simkey.sdf.SDFEntitySetterUtil;

/**
 * Body of sm2Sign. The digest goes to the device as given, with the encrypted private key; nothing
 * here hashes it.
 */
final class R$2 extends KeyOperation {private byte[] encryptedPrivKey; private byte[] digest; private R outer;R$2(R r, byte[] encryptedPrivKey, byte[] digest){this.outer = r;this. encryptedPrivKey = encryptedPrivKey;this. digest = digest;}

                @Override
                public SM2Signature onInvoke(KeySession session) throws KMSException {
                    ECCSignature eccSignature = new ECCSignature();
                    int rv;
                    if ((rv = outer.sdf.AISEC_SM2_Sign(CardState.getInstance().sessionHandle, session.keyHandle,encryptedPrivKey,digest, eccSignature))!=0){
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv,"AISEC_SM2_Sign"));
                    }
                    // sm2Verify reads this value back through getRSPlain, so both sides use the
                    // same byte form.
                    byte[] signature00 = SDFEntitySetterUtil.getECCSignature2BytesNo04(eccSignature);
                    return new SM2Signature(signature00);
                }
}
