/*
 * Encrypts or decrypts a string with FF1 over SM4, keeping its length and layout. alphabet() turns
 * the chosen names into one alphabet string. crypt maps each alphabet character of the text to its
 * index, runs FF1 only on those indices with the alphabet size as radix, and writes the results
 * back at the same positions. encrypt and decrypt build a new SM4Engine per call and differ only
 * in direction.
 */
package tech.mirovel.fpe.facade;

import com.sec.xincipher.simkey.kms.exception.CustomError;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;

import java.util.List;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Format-preserving encryption: FF1 (NIST SP 800-38G) over SM4. The alphabet is the union of the
 * named character sets, always in the order numeric, lower case, upper case; characters outside
 * it stay where they are, unchanged. FF1 needs radix^length &gt;= 10^6 of alphabet characters.
 */
public final class MirovelFPEff1Sm4 {
    /** 0-9 */
    public static final String NUMERIC = "numeric";
    /** a-z */
    public static final String LOWER_CASE = "lowercase";
    /** A-Z */
    public static final String UPPER_CASE = "uppercase";

    /**
     * The table order fixes each character's index, so the same set of names gives the same
     * alphabet in whatever order the caller lists them.
     */
    private static final String[][] ALPHABETS = {
            {NUMERIC, "0123456789"},
            {LOWER_CASE, "abcdefghijklmnopqrstuvwxyz"},
            {UPPER_CASE, "ABCDEFGHIJKLMNOPQRSTUVWXYZ"},
    };

    public static String encrypt(byte[] key, List<String> alphabetNames, byte[] tweak, String text) throws KMSException {
        return crypt(new SM4Engine(), new KeyParameter(key), true, alphabetNames, tweak, text);
    }

    public static String decrypt(byte[] key, List<String> alphabetNames, byte[] tweak, String text) throws KMSException {
        return crypt(new SM4Engine(), new KeyParameter(key), false, alphabetNames, tweak, text);
    }

    /**
     * FF1 with the given 128-bit block cipher, which FF1 inits with key (null when the cipher
     * already holds its key, as the card's does).
     */
    public static String crypt(BlockCipher sm4, KeyParameter key, boolean forEncryption,
                               List<String> alphabetNames, byte[] tweak, String text) throws KMSException {
        String alphabet = alphabet(alphabetNames);
        // Chosen before the try so the wrapped error names the direction.
        CustomError error = forEncryption ? ErrorCodes.FPE_ENCRYPT_ERROR : ErrorCodes.FPE_DECRYPT_ERROR;
        try {
            char[] chars = text.toCharArray();
            byte[] digits = new byte[chars.length];
            int n = 0;
            for (char ch : chars) {
                int index = alphabet.indexOf(ch);
                if (index >= 0) {
                    // Indices fit a byte, since there are at most 62 characters; for example, with
                    // numeric and uppercase, '7' gives 7 and 'B' gives 11.
                    digits[n++] = (byte) index;
                }
            }
            FPEFF1Engine engine = new FPEFF1Engine(sm4);
            engine.init(forEncryption, new FPEParameters(key, alphabet.length(), tweak == null ? new byte[0] : tweak));
            byte[] out = new byte[n];
            // Only the n collected indices are processed; for example, "138-0013" with numeric
            // gives 7 digits and the dash is kept.
            engine.processBlock(digits, 0, n, out, 0);
            n = 0;
            // The same characters are met in the same order as in the first pass, so out[n++]
            // lines up with them.
            for (int i = 0; i < chars.length; i++) {
                if (alphabet.indexOf(chars[i]) >= 0) {
                    chars[i] = alphabet.charAt(out[n++]);
                }
            }
            return new String(chars);
        } catch (RuntimeException e) {
            throw new KMSException(error.getCode(), e);
        }
    }

    private static String alphabet(List<String> alphabetNames) throws KMSException {
        StringBuilder alphabet = new StringBuilder();
        if (alphabetNames != null) {
            for (String[] named : ALPHABETS) {
                // Names match exactly and case-sensitively, so "Numeric" counts as unknown.
                if (alphabetNames.contains(named[0])) {
                    alphabet.append(named[1]);
                }
            }
            // Any unknown name fails the whole call, even when the others are valid.
            for (String name : alphabetNames) {
                if (!contains(name)) {
                    throw new KMSException(new CustomError(ErrorCodes.PARAM_ERROR.getCode(), "unknown alphabet: " + name));
                }
            }
        }
        // Reached with a null or empty list.
        if (alphabet.length() == 0) {
            throw new KMSException(new CustomError(ErrorCodes.PARAM_ERROR.getCode(), "no alphabet"));
        }
        return alphabet.toString();
    }

    private static boolean contains(String name) {
        for (String[] named : ALPHABETS) {
            if (named[0].equals(name)) {
                return true;
            }
        }
        return false;
    }
}
