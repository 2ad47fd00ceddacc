package mirovel.kms;

import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.MyLong;

import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.padding.PKCS5Padding;

final class R$20 extends KeyOperation<byte[]> {private byte[] data; private boolean padding; private byte[] iv; private int sdfAlgId; private R outer;R$20(R r, byte[] data, boolean padding, byte[] iv, int sdfAlgId){this.outer = r;this. data = data;this. padding = padding;this. iv = iv;this. sdfAlgId = sdfAlgId;}

                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    // With padding off, data goes to the device unchanged; any length rule of
                    // sdfAlgId is left to the device.
                    byte[] paddedData = data;
                    if (padding) {
                        paddedData = PKCS5Padding.padding(data);
                    }
                    // A null iv is sent as an empty array.
                    byte[] cacheIV = iv;
                    if (cacheIV == null) {
                        cacheIV = new byte[0];
                    }
                    // The output buffer is input length plus 32, e.g. 48 bytes for 16 bytes of
                    // input. The device reports the used length, which is all that is kept.
                    byte[] ciphertext = new byte[paddedData.length + 32];
                    MyLong ciphertextLen = new MyLong(paddedData.length + 32);
                    int rv;
                    if ((rv = outer.sdf.SDF_Encrypt(CardState.getInstance().sessionHandle, session.keyHandle, sdfAlgId, cacheIV, paddedData, paddedData.length, ciphertext, ciphertextLen)) != 0) {
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv, "SDF_Encrypt"));
                    }
                    return ByteUtil.subBytes(ciphertext, 0, (int) ciphertextLen.value);
                }
}
