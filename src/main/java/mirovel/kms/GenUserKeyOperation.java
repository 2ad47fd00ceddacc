/*
 * Generates a user key on the device and returns it as a Base64 string wrapping a
 * SymmetricCiphertext. R.genUserkey creates the operation with itself and the caller's key info,
 * then calls invoke. onInvoke receives a KeySession and passes its keyHandle, along with the
 * shared CardState session handle, to R's sdf field. The metadata fields are copied from
 * kmsKeyInfo, or all set to null when it is null.
 */
package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdf.KMSKeyInfo;
import com.sec.xincipher.simkey.sdf.MyLong;

import tech.mirovel.dove.num.ByteUtil;

/**
 * The operation of {@link R#genUserkey}. The device generates a user key, which is wrapped in a
 * SymmetricCiphertext carrying the caller's key metadata.
 */
final class GenUserKeyOperation extends KeyOperation<String> {
    /**
     * Null is allowed here; it leaves keyId, keyVersion, protectionLevel and encryptCardIndex null
     * in the result.
     */
    private KMSKeyInfo kmsKeyInfo;
    private R kms;

    GenUserKeyOperation(R kms, KMSKeyInfo kmsKeyInfo) {
        this.kms = kms;
        this.kmsKeyInfo = kmsKeyInfo;
    }

                @Override
                public String onInvoke(KeySession session) throws KMSException {
                    // The buffer starts at 32 bytes and the device writes the real length into
                    // rawUserKeyLen. If the device reports 16, the trim below keeps only the first
                    // 16 bytes.
                    byte[] rawUserKey = new byte[32];
                    MyLong rawUserKeyLen = new MyLong(32);
                    int rv;
                    // Any nonzero return code becomes a KMSException that names AISEC_Gen_Userkey.
                    if ((rv=kms.sdf.AISEC_Gen_Userkey(CardState.getInstance().sessionHandle, session.keyHandle,rawUserKey,rawUserKeyLen))!=0) {
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv, "AISEC_Gen_Userkey"));
                    }
                    rawUserKey = ByteUtil.subBytes(rawUserKey, 0, (int) rawUserKeyLen.value);

                    final String keyId;
                    final  String keyVersion;
                    final String protectionLevel;
                    final String encryptCardIndex;
                    if (kmsKeyInfo == null){
                        keyId = null;
                        keyVersion = null;
                        protectionLevel = null;
                        encryptCardIndex = null;
                    }else {
                        keyId = kmsKeyInfo.keyId;
                        keyVersion = kmsKeyInfo.keyVersion;
                        protectionLevel = kmsKeyInfo.protectionLevel;
                        encryptCardIndex = kmsKeyInfo.encryptCardIndex;
                    }

                    SymmetricCiphertext symmetricCiphertext = new SymmetricCiphertext(
                            1 ,
                            1025,
                            false,
                            rawUserKey ,
                            null,
                            keyId,
                            keyVersion,
                            protectionLevel,
                            encryptCardIndex

                    );

                    // R.exchangeUserkey decodes this Base64 string back into a SymmetricCiphertext
                    // and reads getCiphertext from it.
                    return  SymmetricCiphertextUtil.toBase64(symmetricCiphertext);
                }
}
