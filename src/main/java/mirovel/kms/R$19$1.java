package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.MyLong;

import tech.mirovel.dove.encoding.Base64NoCR;
import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.util.ParamsEmptyChecker;

/**
 * Inner step of refreshUserkey. It runs in the new key's session while sessionOld, opened by R$19,
 * is still held, so one device call can use both.
 */
final class R$19$1 extends KeyOperation {private KeySession sessionOld;private R$19 parent;R$19$1(R$19 ref, KeySession sessionOld) {this.parent = ref;this.sessionOld = sessionOld;}

                @Override
                public String onInvoke(KeySession session) throws KMSException {
                    // encUserKey is Base64 of a SymmetricCiphertext; only its ciphertext bytes go
                    // to the device.
                    SymmetricCiphertext userKeyDecoder = SymmetricCiphertext.getInstance(Base64NoCR.decode(parent.encUserKey));
                    byte[] userKeyByte = userKeyDecoder.getCiphertext();
                    //解析完成...
                    if (ParamsEmptyChecker.isEmpty(userKeyByte)) {
                        throw new KMSException(ErrorCodes.PARAM_ERROR);
                    }

                    byte[] rawUserKey = new byte[32];
                    MyLong rawUserKeyLen = new MyLong(32);
                    int rv;
                    // Argument order carries the direction: sessionOld.keyHandle first, then session.keyHandle.
                    if ((rv = parent.outer.sdf.AISEC_Reprotect_Userkey(CardState.getInstance().sessionHandle, sessionOld.keyHandle, userKeyByte, session.keyHandle, rawUserKey, rawUserKeyLen)) != 0) {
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
                    if (parent.kmsKeyInfoNew == null) {
                        keyId = null;
                        keyVersion = null;
                        protectionLevel = null;
                        encryptCardIndex = null;
                    } else {
                        keyId = parent.kmsKeyInfoNew.keyId;
                        keyVersion = parent.kmsKeyInfoNew.keyVersion;
                        protectionLevel = parent.kmsKeyInfoNew.protectionLevel;
                        encryptCardIndex = parent.kmsKeyInfoNew.encryptCardIndex;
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
}
