package mirovel.kms;

import tech.mirovel.pkcs.gmt0009.SM2Signature;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.ECCSignature;
import com.sec.xincipher.simkey.sdf.ECCrefPublicKey;
import com.sec.xincipher.simkey.sdf.SDFEntitySetterUtil;

import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.security.HexStringConvert;

/**
 * Body of sm2Verify. The raw device code is returned, not thrown. 0 means success, as with every
 * other SDF call here.
 */
final class R$3 extends KeyOperation {private byte[] publicKeyXY; private boolean with04; private SM2Signature signature; private byte[] digest; private R outer;R$3(R r, byte[] publicKeyXY, boolean with04, SM2Signature signature, byte[] digest){this.outer = r;this. publicKeyXY = publicKeyXY;this. with04 = with04;this. signature = signature;this. digest = digest;}
                @Override
                public Integer onInvoke(KeySession session) throws KMSException {
                    ECCrefPublicKey eCCrefPublicKey = new ECCrefPublicKey();
                    byte[] tempPublicKey = publicKeyXY;
                    // With with04 the leading byte is dropped, e.g. a 65-byte key becomes 64 bytes
                    // of X and Y.
                    if (with04) {
                        tempPublicKey = ByteUtil.subBytes(publicKeyXY, 1, publicKeyXY.length - 1);
                    }
                    String strPublicKeyFAll = HexStringConvert.parseByte2HexStr(tempPublicKey);
                    SDFEntitySetterUtil.setEccPublicKeyBlob(eCCrefPublicKey, strPublicKeyFAll);
                    // The signature goes to the device structure as the plain bytes from
                    // getRSPlain, matching what sm2Sign produces.
                    byte[] sign = signature.getRSPlain();
                    ECCSignature eCCSignature = new ECCSignature();
                    SDFEntitySetterUtil.setECCSignature(eCCSignature, sign);
                    // the device return code is the verification result
                    int rv = outer.sdf.SDF_ExternalVerify_ECC(CardState.getInstance().sessionHandle, 131584L, eCCrefPublicKey, digest, digest.length, eCCSignature);
                    return rv;
                }
}
