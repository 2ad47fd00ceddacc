/*
 * Maps SDK alphabet constants to their names, in input order, for the FPE facade, which takes
 * alphabets by name. An empty list gives an empty list.
 */
package mirovel.kms;

import com.sec.xincipher.simkey.kms.kmssdk.constant.SimkeyFpeAlphabet;

import java.util.ArrayList;
import java.util.List;

public final class FpeAlphabetUtil {
    public static List<String> toAlphabetNames(List<SimkeyFpeAlphabet> alphabets) {
        List<String> alphabetsNames = new ArrayList<>();
        for (SimkeyFpeAlphabet alphabet : alphabets) {
            alphabetsNames.add(alphabet.getName());
        }
        return alphabetsNames;
    }
}
