/*
 * Transforms bytes by rotating each one left by its index modulo 8 through CyclicShift, and undoes
 * it by rotating right by the same amount; the Base64 variants encode before rotating and rotate
 * back before decoding.
 */
package tech.mirovel.dove.security;

import tech.mirovel.dove.encoding.Base64NoCR;

public class ShiftCryptogram {

    public static byte[] encrypt(byte[] datas) {
        if (null == datas) {
            return  null;
        }
        byte[] eDatas = new byte[datas.length];

        for (int i = 0; i < eDatas.length; i++) {
            // E.g. 0x81 at index 3 rotates to 0x0C, and right rotation by 3 restores 0x81; bytes
            // at indexes 0, 8, 16 stay unchanged.
            eDatas[i] = CyclicShift.left(datas[i], i);
        }
        return eDatas;
    }

    public static byte[] decrypt(byte[] datas) {
        if (null == datas) {
            return  null;
        }
        byte[] dDatas = new byte[datas.length];

        for (int i = 0; i < dDatas.length; i++) {
            dDatas[i] = CyclicShift.right(datas[i], i);
        }
        return dDatas;
    }

    public static byte[] encryptWithBase64(byte[] data) {
        try {
            return encrypt(Base64NoCR.encode(data));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] decryptWithBase64(byte[] data) {
        try {
            byte[] dd = decrypt(data);
            return Base64NoCR.decode(dd);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void main(String[] args) {
    }

}
