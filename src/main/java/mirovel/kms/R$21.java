package mirovel.kms;

import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.MyLong;

import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.padding.PKCS5Padding;

final class R$21 extends KeyOperation<byte[]> {private byte[] iv; private byte[] cipher; private int sdfAlgId; private boolean padding; private R outer;R$21(R r, byte[] iv, byte[] cipher, int sdfAlgId, boolean padding){this.outer = r;this. iv = iv;this. cipher = cipher;this. sdfAlgId = sdfAlgId;this. padding = padding;}

                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    // A null iv is sent as an empty array, as in R$20.
                    byte[] cacheIV = iv;
                    if (cacheIV == null) {
                        cacheIV = new byte[0];
                    }
                    // The plaintext buffer is ciphertext length plus 32; the device writes the
                    // used length into plainLen.
                    byte[] plain = new byte[cipher.length + 32];
                    MyLong plainLen = new MyLong(cipher.length + 32);
                    int rv;
                    if ((rv = outer.sdf.SDF_Decrypt(CardState.getInstance().sessionHandle, session.keyHandle, sdfAlgId, cacheIV, cipher, cipher.length, plain, plainLen)) != 0) {
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv, "SDF_Decrypt"));
                    }
                    plain = ByteUtil.subBytes(plain, 0, (int) plainLen.value);
                    // Unpadding runs only after trimming to plainLen, so spare buffer bytes never
                    // reach it. The flag must match the one used to encrypt.
                    if (padding) {
                        plain = PKCS5Padding.unpadding(plain);
                    }
                    return plain;
                }
}
