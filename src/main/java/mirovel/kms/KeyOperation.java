package mirovel.kms;

import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.ECCCipher;
import com.sec.xincipher.simkey.sdf.MyLong;
import com.sec.xincipher.simkey.sdf.SDF;
import com.sec.xincipher.simkey.sdf.SDFEntitySetterUtil;

import tech.mirovel.dove.encoding.Base64NoCR;
import tech.mirovel.dove.util.ParamsEmptyChecker;

/**
 * One operation under a key: {@link #invoke} imports the key into the card's session, runs
 * {@link #onInvoke} with its handle and destroys the key again.
 */
public abstract class KeyOperation<T> {

    public abstract T onInvoke(KeySession session) throws KMSException;

    /**
     * @param isk         the internal key the key is SM2-encrypted to
     * @param keyEncBySM2 Base64 of the ECCCipher blob (x||y||M||C)
     */
    public T invoke(SDF sdf, int isk, String keyEncBySM2) throws KMSException {
        if (ParamsEmptyChecker.isEmpty(keyEncBySM2)) {
            throw new KMSException(ErrorCodes.PARAM_ERROR);
        }
        ECCCipher eccCipher = SDFEntitySetterUtil.getBytes2EccCipherBlob(Base64NoCR.decode(keyEncBySM2));
        MyLong keyHandle = new MyLong();
        int rv;
        if ((rv = sdf.SDF_ImportKeyWithISK_ECC(CardState.getInstance().sessionHandle, isk, eccCipher, keyHandle)) != 0) {
            throw new KMSException(ErrorCodes.convertSdfRvError(rv, "SDF_ImportKeyWithISK_ECC, isk:" + isk));
        }
        KeySession session = new KeySession();
        session.keyHandle = keyHandle.value;
        try {
            return onInvoke(session);
        } finally {
            sdf.SDF_DestroyKey(CardState.getInstance().sessionHandle, keyHandle.value);
        }
    }
}
