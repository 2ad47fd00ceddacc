package mirovel.kms;

import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.SDF;

/**
 * The process's card state: device and session handles, and the master key (SM2-encrypted to
 * internal key {@link #masterKeyIsk()}) once start-up has loaded it.
 */
public final class CardState {
    private static final CardState INSTANCE = new CardState();

    /** device handle */
    public long deviceHandle;
    /** session handle */
    public long sessionHandle;
    private String encMasterKey;

    private CardState() {
    }

    public static CardState getInstance() {
        return INSTANCE;
    }

    /**
     * The internal key index that protects the master key.
     */
    public static int masterKeyIsk() {
        return 1;
    }

    /**
     * Keeps the master key after checking that the card imports it under internal key isk.
     */
    public void loadMasterKey(SDF sdf, int isk, String encMasterKey) throws KMSException {
        new KeyOperation<Object>() {
            @Override
            public Object onInvoke(KeySession session) {
                return null;
            }
        }.invoke(sdf, isk, encMasterKey);
        this.encMasterKey = encMasterKey;
    }

    public String getEncMasterKey() throws KMSException {
        if (encMasterKey == null) {
            throw new KMSException(ErrorCodes.MASTER_KEY_NOT_INIT);
        }
        return encMasterKey;
    }

    public void clear() {
        encMasterKey = null;
    }
}
