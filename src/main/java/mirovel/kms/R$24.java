package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.EnvelopedSM2Key;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.ECCrefPublicKey;
import com.sec.xincipher.simkey.sdf.MyLong;

import tech.mirovel.dove.num.ByteUtil;

/**
 * Body of genSM2Keypair. The private key is returned only in the encrypted form the device gives,
 * paired with the public key.
 */
final class R$24 extends KeyOperation {private R outer;R$24(R r){this.outer = r;}
                public EnvelopedSM2Key onInvoke(KeySession session) throws KMSException {
                    ECCrefPublicKey originPublicKey = new ECCrefPublicKey();
                    // 生成ECC密钥对
                    int rv;
                    // 256 bytes is the capacity offered to the device; the array is then cut to
                    // the length it reports.
                    byte[] encPrivKeyN028 = new byte[256];
                    MyLong encPrivKeyN028Len = new MyLong(256);
                    if ((rv=outer.sdf.AISEC_Gen_SM2_Keypair(CardState.getInstance().sessionHandle, session.keyHandle,originPublicKey,encPrivKeyN028,encPrivKeyN028Len))!=0){
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv,"AISEC_Gen_SM2_Keypair"));
                    }

                    encPrivKeyN028 = ByteUtil.subBytes(encPrivKeyN028,0 ,(int)encPrivKeyN028Len.value);
                    return new EnvelopedSM2Key(originPublicKey,encPrivKeyN028);
                }
}
