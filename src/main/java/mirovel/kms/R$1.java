package mirovel.kms;

import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.ECCCipher;
import com.sec.xincipher.simkey.sdf.SDFEntitySetterUtil;

import tech.mirovel.dove.encoding.Base64NoCR;

/**
 * Body of genBizKey, run under R's lock. The device derives a key from isk and factor and returns
 * an ECC cipher blob, which is Base64-encoded without line breaks.
 */
final class R$1 extends KeyOperation {private int isk;private byte[] factor;private R outer;R$1(R r, int isk, byte[] factor){this.outer = r;this. isk = isk;this. factor = factor;}

                        @Override
                        public String onInvoke(KeySession session) throws KMSException {
                            ECCCipher eccCipher = new ECCCipher();
                            int rv;
                            if ((rv = outer.sdf.AISEC_KDF(CardState.getInstance().sessionHandle, session.keyHandle, isk, factor, eccCipher)) != 0) {
                                // isk goes into the message so a failure names the index used.
                                throw new KMSException(ErrorCodes.convertSdfRvError(rv, "AISEC_KDF, isk:" + isk));
                            }
                            return  Base64NoCR.encodeToStr(SDFEntitySetterUtil.getEccCipherBlob2Bytes(eccCipher));
                        }
}
