package com.sec.xincipher.simkey.kms.kmssdf;

import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.exception.CustomError;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.MyLong;
import com.sec.xincipher.simkey.sdf.SDF;

import java.util.List;

import mirovel.kms.CardState;
import mirovel.kms.KeySession;
import mirovel.kms.KeyOperation;
import mirovel.kms.SymmetricCiphertextUtil;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;

import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.padding.PKCS5Padding;
import tech.mirovel.fpe.facade.MirovelFPEff1Sm4;

/**
 * Card operations under a key handle (in the session {@code CardState.getInstance().sessionHandle}):
 * SM4 ECB/CBC to and from a SymmetricCiphertext, HMAC-SM3, FPE (FF1 over the card's SM4) and SM4-GCM.
 */
public final class CardCrypto {
    private static final int SGD_SM4_ECB = 1025;
    private static final int SGD_SM4_CBC = 1026;
    private static final int SM3_HMAC_LEN = 32;
    private static final int GCM_TAG_LEN = 16;

    /**
     * HMAC-SM3 of data under the key SM2-encrypted to internal key isk.
     */
    public static byte[] sm3Hmac(final SDF sdf, int isk, String bizHmacKeyEncBySM2, final byte[] data) throws KMSException {
        return new KeyOperation<byte[]>() {
            @Override
            public byte[] onInvoke(KeySession session) throws KMSException {
                byte[] hmac = new byte[SM3_HMAC_LEN];
                MyLong hmacLen = new MyLong(hmac.length);
                int rv;
                if ((rv = sdf.AISEC_SM3_HMAC(CardState.getInstance().sessionHandle, session.keyHandle, data, data.length, hmac, hmacLen)) != 0) {
                    throw new KMSException(ErrorCodes.convertSdfRvError(rv, "AISEC_SM3_HMAC"));
                }
                return ByteUtil.subBytes(hmac, 0, (int) hmacLen.value);
            }
        }.invoke(sdf, isk, bizHmacKeyEncBySM2);
    }

    /**
     * SM4-CBC with PKCS#7 padding; the result carries iv and the key's metadata.
     */
    public static SymmetricCiphertext encryptCbc(SDF sdf, long keyHandle, byte[] data, byte[] iv, KMSKeyInfo kmsKeyInfo) throws KMSException {
        byte[] ciphertext = crypt(sdf, keyHandle, true, SGD_SM4_CBC, iv, PKCS5Padding.padding(data));
        KMSKeyInfo info = kmsKeyInfo == null ? new KMSKeyInfo() : kmsKeyInfo;
        int version = SymmetricCiphertextUtil.resolveVersion(info.keyId);
        return new SymmetricCiphertext(version, SGD_SM4_CBC, true, ciphertext, iv,
                info.keyId, info.keyVersion, info.protectionLevel, info.encryptCardIndex);
    }

    /**
     * Decrypts a SymmetricCiphertext made with SM4-ECB (1025) or SM4-CBC (1026).
     */
    public static byte[] decrypt(SDF sdf, long keyHandle, SymmetricCiphertext sc) throws KMSException {
        int sgdId = sc.getSgdId();
        if (sgdId != SGD_SM4_ECB && sgdId != SGD_SM4_CBC) {
            throw new KMSException(new CustomError(ErrorCodes.PARAM_ERROR.getCode(), "不支持的算法:" + sgdId));
        }
        byte[] plain = crypt(sdf, keyHandle, false, sgdId, sc.getIv(), sc.getCiphertext());
        if (sc.isPadding()) {
            try {
                plain = PKCS5Padding.unpadding(plain);
            } catch (IllegalArgumentException e) {
                throw new KMSException(ErrorCodes.PARAM_ERROR.getCode(), e);
            }
        }
        return plain;
    }

    /**
     * FPE encryption: FF1 over the card's SM4, the same as MirovelFPEff1Sm4 with the key itself.
     */
    public static String fpeEncrypt(SDF sdf, long keyHandle, List<String> alphabets, byte[] tweak, String plain) throws KMSException {
        return MirovelFPEff1Sm4.crypt(new CardSm4(sdf, keyHandle), null, true, alphabets, tweak, plain);
    }

    public static String fpeDecrypt(SDF sdf, long keyHandle, List<String> alphabets, byte[] tweak, String cipher) throws KMSException {
        return MirovelFPEff1Sm4.crypt(new CardSm4(sdf, keyHandle), null, false, alphabets, tweak, cipher);
    }

    /**
     * SM4-GCM encryption: ciphertext || 16-byte tag.
     */
    public static byte[] sm4GcmEncrypt(SDF sdf, long keyHandle, byte[] iv, byte[] aad, byte[] data) throws KMSException {
        byte[] out = new byte[data.length + GCM_TAG_LEN];
        MyLong outLen = new MyLong(out.length);
        int rv;
        if ((rv = sdf.AISEC_SM4_GCM_Encrypt(CardState.getInstance().sessionHandle, keyHandle, iv, aad, data, data.length, out, outLen)) != 0) {
            throw new KMSException(ErrorCodes.convertSdfRvError(rv, "AISEC_SM4_GCM_Encrypt"));
        }
        return ByteUtil.subBytes(out, 0, (int) outLen.value);
    }

    /**
     * SM4-GCM decryption of ciphertext || tag; a wrong tag fails.
     */
    public static byte[] sm4GcmDecrypt(SDF sdf, long keyHandle, byte[] iv, byte[] aad, byte[] cipher) throws KMSException {
        byte[] out = new byte[cipher.length];
        MyLong outLen = new MyLong(out.length);
        int rv;
        if ((rv = sdf.AISEC_SM4_GCM_Decrypt(CardState.getInstance().sessionHandle, keyHandle, iv, aad, cipher, cipher.length, out, outLen)) != 0) {
            throw new KMSException(ErrorCodes.convertSdfRvError(rv, "AISEC_SM4_GCM_Decrypt"));
        }
        return ByteUtil.subBytes(out, 0, (int) outLen.value);
    }

    private static byte[] crypt(SDF sdf, long keyHandle, boolean encrypt, int sgdId, byte[] iv, byte[] in) throws KMSException {
        // the card may write the chaining value back into the iv: hand it a copy
        byte[] ivCopy = iv == null ? new byte[16] : iv.clone();
        byte[] out = new byte[in.length];
        MyLong outLen = new MyLong(out.length);
        int rv = encrypt
                ? sdf.SDF_Encrypt(CardState.getInstance().sessionHandle, keyHandle, sgdId, ivCopy, in, in.length, out, outLen)
                : sdf.SDF_Decrypt(CardState.getInstance().sessionHandle, keyHandle, sgdId, ivCopy, in, in.length, out, outLen);
        if (rv != 0) {
            throw new KMSException(ErrorCodes.convertSdfRvError(rv, encrypt ? "SDF_Encrypt" : "SDF_Decrypt"));
        }
        return ByteUtil.subBytes(out, 0, (int) outLen.value);
    }

    /**
     * SM4 block encryption done by the card under a key handle (FF1 only encrypts blocks).
     */
    private static final class CardSm4 implements BlockCipher {
        private final SDF sdf;
        private final long keyHandle;

        CardSm4(SDF sdf, long keyHandle) {
            this.sdf = sdf;
            this.keyHandle = keyHandle;
        }

        @Override
        public void init(boolean forEncryption, CipherParameters params) {
        }

        @Override
        public String getAlgorithmName() {
            return "SM4";
        }

        @Override
        public int getBlockSize() {
            return 16;
        }

        @Override
        public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
            byte[] block = ByteUtil.subBytes(in, inOff, 16);
            try {
                byte[] enc = crypt(sdf, keyHandle, true, SGD_SM4_ECB, null, block);
                System.arraycopy(enc, 0, out, outOff, 16);
            } catch (KMSException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            return 16;
        }

        @Override
        public void reset() {
        }
    }
}
