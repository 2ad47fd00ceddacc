package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdf.KMSKeyInfo;
import com.sec.xincipher.simkey.sdf.MyLong;

import tech.mirovel.dove.encoding.Base64NoCR;
import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.util.ParamsEmptyChecker;

/**
 * The operation of {@link R#refreshUserkey}, entered with the old key's session. R passes the new
 * key's isk and bizKeyEncBySM2 here, for the inner session.
 */
final class RefreshUserKeyOperation extends KeyOperation<String> {
    final String encUserKey;
    final KMSKeyInfo kmsKeyInfoNew;
    private int isk;
    private String bizKeyEncBySM2;
    final R kms;

    RefreshUserKeyOperation(R kms, String encUserKey, KMSKeyInfo kmsKeyInfoNew, int isk, String bizKeyEncBySM2) {
        this.kms = kms;
        this.encUserKey = encUserKey;
        this.kmsKeyInfoNew = kmsKeyInfoNew;
        this.isk = isk;
        this.bizKeyEncBySM2 = bizKeyEncBySM2;
    }

                @Override
                public String onInvoke(KeySession sessionOld) throws KMSException {
                    // open the new key's session while the old one is still held
                    return new KeyOperation<String>() {
                        // Inner step: it runs in the new key's session while sessionOld is still
                        // held, so one device call can use both.
                        @Override
                        public String onInvoke(KeySession session) throws KMSException {
                            // encUserKey is Base64 of a SymmetricCiphertext; only its ciphertext bytes go
                            // to the device.
                            SymmetricCiphertext userKeyDecoder = SymmetricCiphertext.getInstance(Base64NoCR.decode(encUserKey));
                            byte[] userKeyByte = userKeyDecoder.getCiphertext();
                            //解析完成...
                            if (ParamsEmptyChecker.isEmpty(userKeyByte)) {
                                throw new KMSException(ErrorCodes.PARAM_ERROR);
                            }

                            byte[] rawUserKey = new byte[32];
                            MyLong rawUserKeyLen = new MyLong(32);
                            int rv;
                            // Argument order carries the direction: sessionOld.keyHandle first, then session.keyHandle.
                            if ((rv = kms.sdf.AISEC_Reprotect_Userkey(CardState.getInstance().sessionHandle, sessionOld.keyHandle, userKeyByte, session.keyHandle, rawUserKey, rawUserKeyLen)) != 0) {
                                throw new KMSException(ErrorCodes.convertSdfRvError(rv, "AISEC_Reprotect_Userkey"));
                            }


                            // The buffer offered 32 bytes; keep only the length the device reported.
                            rawUserKey = ByteUtil.subBytes(rawUserKey, 0, (int) rawUserKeyLen.value);

                            final String keyId;
                            final String keyVersion;
                            final String protectionLevel;
                            final String encryptCardIndex;
                            // Metadata comes only from kmsKeyInfoNew. A null one leaves all four fields
                            // null, and nothing from the old key's metadata carries over.
                            if (kmsKeyInfoNew == null) {
                                keyId = null;
                                keyVersion = null;
                                protectionLevel = null;
                                encryptCardIndex = null;
                            } else {
                                keyId = kmsKeyInfoNew.keyId;
                                keyVersion = kmsKeyInfoNew.keyVersion;
                                protectionLevel = kmsKeyInfoNew.protectionLevel;
                                encryptCardIndex = kmsKeyInfoNew.encryptCardIndex;
                            }

                            SymmetricCiphertext symmetricCiphertext = new SymmetricCiphertext(
                                    1,
                                    1025,
                                    false,
                                    rawUserKey,
                                    null,
                                    keyId,
                                    keyVersion,
                                    protectionLevel,
                                    encryptCardIndex

                            );
                            return SymmetricCiphertextUtil.toBase64(symmetricCiphertext);
                        }
                    }.invoke(kms.sdf,isk,bizKeyEncBySM2);
                }
}
