/*
 * Encrypts and decrypts byte arrays with SM4 in GCM mode through the JCA, using the provider from
 * BCProviderUtil. Both directions set up the cipher with key, iv, associated data and a 128-bit
 * tag. They size the output with getOutputSize, stream the input through updateCipher, then call
 * doFinal at the offset it returns. Decryption needs the same iv and associated data used to
 * encrypt.
 */
package tech.mirovel.dove.security.sm4;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.jcajce.spec.AEADParameterSpec;

import tech.mirovel.dove.bc.BCProviderUtil;

/**
 * 国密sm4gcm加解密
 */
public class SM4GCM {

    /**
     * Tag length in bytes; AEADParameterSpec wants bits, hence the multiplication by 8 (16 gives
     * 128).
     */
    private static final int GCM_MAC_SIZE_BYTE = 16;

    /**
     * Chunk size for updateCipher: 8*1024*4 = 32768 bytes.
     */
    private static final int BUF_SIZE = 8 * 1024 * 4;

    public static byte[] encrypt(byte[] key, byte[] iv, byte[] associatedData, byte[] jwsPayload) throws InvalidCipherTextException, GeneralSecurityException, IOException {

        Cipher cipher = Cipher.getInstance("SM4/GCM/NoPadding", BCProviderUtil.getBCProvider());
        cipher.init(
                Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, key.length, "SM4"),
                new AEADParameterSpec(iv, GCM_MAC_SIZE_BYTE * 8, associatedData), null);

        // Sized by the cipher, not the payload, because encryption output also carries the 16-byte
        // tag.
        byte[] ciphertext = new byte[cipher.getOutputSize(jwsPayload.length)];

        int partialCiphertext = updateCipher(cipher, jwsPayload, 0, jwsPayload.length, ciphertext, 0);
        cipher.doFinal(ciphertext, partialCiphertext);
        return ciphertext;
    }

    private static int updateCipher(final Cipher cipher,
                                    final byte[] content, final int offset, final int contentLen, byte[] cipherContent, int cipherContentOffset) throws GeneralSecurityException {
        int partialCiphertextLen = 0;

        // Feeds the input in BUF_SIZE pieces; 70000 bytes go as 32768, 32768 and 4464.
        for (int i = 0; i < contentLen; i += BUF_SIZE) {
            final int chunkLen = Math.min(BUF_SIZE, contentLen - i);
            // The write offset advances by what update actually returned, since the cipher may
            // hold bytes back until doFinal.
            partialCiphertextLen += cipher.update(
                    content, offset + i, chunkLen,
                    cipherContent, cipherContentOffset + partialCiphertextLen);
        }
        return partialCiphertextLen;
    }

    public static byte[] decrypt(byte[] key, byte[] iv, byte[] associatedData, byte[] ciphertext) throws GeneralSecurityException, IOException {

        Cipher cipher = Cipher.getInstance("SM4/GCM/NoPadding", BCProviderUtil.getBCProvider());
        cipher.init(
                Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, key.length, "SM4"),
                new AEADParameterSpec(iv, GCM_MAC_SIZE_BYTE * 8, associatedData), null);
        byte[] plaintext = new byte[cipher.getOutputSize(ciphertext.length)];

        int partialPlaintext = updateCipher(cipher, ciphertext, 0, ciphertext.length, plaintext, 0);
        // In GCM, doFinal checks the tag against ciphertext and associated data and throws on
        // mismatch.
        cipher.doFinal(plaintext, partialPlaintext);
        return plaintext;
    }
}
