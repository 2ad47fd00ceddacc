/*
 * Maps a signature-algorithm OID string to its Java signature name for the three RSA digests
 * checked below; any other string, null included, returns null.
 */
package tech.mirovel.dove.security;

public class AlgorithmId {
    public static String getName(String signAlgId) {
        //MD5withRSA 算法的OID
        if ("1.2.840.113549.1.1.4".equals(signAlgId)) {
            return "MD5withRSA";
        }
        //SHA1withRSA 算法的OID
        if ("1.2.840.113549.1.1.5".equals(signAlgId)) {
            return "SHA1withRSA";
        }
        //SHA256withRSA 算法OID
        if ("1.2.840.113549.1.1.11".equals(signAlgId)) {
            return "SHA256withRSA";
        }
        return null;
    }
}
