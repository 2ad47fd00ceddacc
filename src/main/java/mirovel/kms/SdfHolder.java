package mirovel.kms;

import com.sec.xincipher.simkey.sdf.SDF;

/**
 * The one SDF driver of the process.
 */
public final class SdfHolder {
    private static SDF sdf;

    public static synchronized SDF getSdf() {
        if (sdf == null) {
            sdf = new SDF();
        }
        return sdf;
    }
}
