package mirovel.kms;

import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdf.c;

import java.util.List;

/**
 * Body of fpeEncrypt. Alphabets, tweak and plain reach c.a as given; R checks none of them before
 * this runs.
 */
final class R$10 extends Q {
    private List mirovelFpeAlphabets; private byte[] tweak; private String plain; private R outer;

    R$10(R r, List mirovelFpeAlphabets, byte[] tweak, String plain){this.outer = r;this. mirovelFpeAlphabets = mirovelFpeAlphabets;this. tweak = tweak;this.plain =plain;}

                @Override
                public String a(O session) throws KMSException {
                    return c.a(outer.sdf, session.aq, mirovelFpeAlphabets, tweak, plain);
                }
}
