package mirovel.kms;

import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdf.CardCrypto;

import java.util.List;

/**
 * Body of fpeEncrypt. Alphabets, tweak and plain reach CardCrypto.fpeEncrypt as given; R checks none of them before
 * this runs.
 */
final class R$10 extends KeyOperation {
    private List mirovelFpeAlphabets; private byte[] tweak; private String plain; private R outer;

    R$10(R r, List mirovelFpeAlphabets, byte[] tweak, String plain){this.outer = r;this. mirovelFpeAlphabets = mirovelFpeAlphabets;this. tweak = tweak;this.plain =plain;}

                @Override
                public String onInvoke(KeySession session) throws KMSException {
                    return CardCrypto.fpeEncrypt(outer.sdf, session.keyHandle, mirovelFpeAlphabets, tweak, plain);
                }
}
