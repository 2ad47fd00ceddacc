package tech.mirovel.crypto;

import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.MyLong;
import com.sec.xincipher.simkey.sdf.SDF;

import javax.crypto.SecretKey;

import tech.mirovel.dove.num.ByteUtil;

/**
 * A secret key that stays on the SDF card: a key handle in a session. It cannot be exported
 * ({@link #getEncoded()} is null); {@link #encrypt} uses it on the card.
 */
public class SDFSecretKey implements SecretKey {
    private static final long serialVersionUID = 1L;

    private final String algorithm;
    private final transient SDF sdf;
    private final long session;
    private final long keyHandle;

    public SDFSecretKey(String algorithm, SDF sdf, long session, long keyHandle) {
        this.algorithm = algorithm;
        this.sdf = sdf;
        this.session = session;
        this.keyHandle = keyHandle;
    }

    /**
     * Encrypts on the card with this key (no padding: data a whole number of blocks).
     *
     * @param sgdAlgId e.g. 1025 SM4-ECB, 1026 SM4-CBC
     * @param iv       for CBC (a copy goes to the card); null for ECB
     */
    public byte[] encrypt(int sgdAlgId, byte[] iv, byte[] data) throws KMSException {
        byte[] out = new byte[data.length];
        MyLong outLen = new MyLong(out.length);
        int rv;
        if ((rv = sdf.SDF_Encrypt(session, keyHandle, sgdAlgId, iv == null ? null : iv.clone(), data, data.length, out, outLen)) != 0) {
            throw new KMSException(ErrorCodes.convertSdfRvError(rv, "SDF_Encrypt"));
        }
        return ByteUtil.subBytes(out, 0, (int) outLen.value);
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
