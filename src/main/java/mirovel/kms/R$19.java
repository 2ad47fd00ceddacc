package mirovel.kms;

import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdf.KMSKeyInfo;

/**
 * Outer step of refreshUserkey, entered with the old key's session. R passes the new key's isk and
 * bizKeyEncBySM2 here, for the inner session.
 */
final class R$19 extends KeyOperation {final String encUserKey; final KMSKeyInfo kmsKeyInfoNew; private int isk; private String bizKeyEncBySM2; final R outer;R$19(R r, String encUserKey, KMSKeyInfo kmsKeyInfoNew, int isk, String bizKeyEncBySM2){this.outer = r;this.encUserKey = encUserKey;this.kmsKeyInfoNew = kmsKeyInfoNew;this. isk = isk;this. bizKeyEncBySM2 = bizKeyEncBySM2;}

                @Override
                public String onInvoke(KeySession sessionOld) throws KMSException {
                    // open the new key's session while the old one is still held
                    return (String) new R$19$1(this, sessionOld).invoke(outer.sdf,isk,bizKeyEncBySM2);
                }
}
