package mirovel.kms;

import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.SDF;

/**
 * The process's card state: device and session handles, and the master key (SM2-encrypted to
 * internal key {@link #m()}) once start-up has loaded it.
 */
public final class M {
    private static final M INSTANCE = new M();

    /** device handle */
    public long ak;
    /** session handle */
    public long al;
    private String encMasterKey;

    private M() {
    }

    public static M k() {
        return INSTANCE;
    }

    /**
     * The internal key index that protects the master key.
     */
    public static int m() {
        return 1;
    }

    /**
     * Keeps the master key after checking that the card imports it under internal key isk.
     */
    public void a(SDF sdf, int isk, String encMasterKey) throws KMSException {
        new Q<Object>() {
            @Override
            public Object a(O session) {
                return null;
            }
        }.b(sdf, isk, encMasterKey);
        this.encMasterKey = encMasterKey;
    }

    public String l() throws KMSException {
        if (encMasterKey == null) {
            throw new KMSException(ErrorCodes.MASTER_KEY_NOT_INIT);
        }
        return encMasterKey;
    }

    public void clear() {
        encMasterKey = null;
    }
}
