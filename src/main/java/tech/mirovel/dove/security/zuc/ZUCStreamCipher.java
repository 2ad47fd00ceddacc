package tech.mirovel.dove.security.zuc;

import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.num.Ints;

/**
 * 基于 ZUC 的机密性算法（EEA3），输入与密钥流逐字节异或。
 */
public class ZUCStreamCipher {

    /**
     * The keystream position carries over between op calls. Decrypting the same data needs a fresh
     * instance initialized with identical parameters.
     */
    private final ZUC zuc;

    /**
     * 构造函数
     */
    public ZUCStreamCipher() {
        zuc = new ZUC();
    }

    /**
     * @param CK
     *            128 bit key
     * @param COUNT
     *            32 bit counter
     * @param BEADER
     *            bearer identity, the lowest 5 bits are used
     * @param DIRECTION
     *            transmission direction, 0 or 1
     */
    public void init(byte[] CK, int COUNT, byte BEADER, int DIRECTION) {
        if (CK.length != 16) {
            throw new IllegalArgumentException("CK长度为16位:" + CK.length);
        }
        byte[] zucKey = createZUCKEY(CK);
        byte[] zucIv = createZUCIV(COUNT, BEADER, DIRECTION);

        System.out.println("zucIv:" + HexStringConvert.parseByte2HexStr(zucIv));

        zuc.procInit(zucKey, zucIv);
        zuc.procWorkStep1();
    }

    /**
     * KEY = CK.
     *
     * @param CK
     *            128 bit
     * @return a copy of the first 16 bytes
     */
    private byte[] createZUCKEY(byte[] CK) {
        byte[] KEY = new byte[16];
        for (int i = 0; i < KEY.length; i++) {
            KEY[i] = CK[i];
        }
        return KEY;
    }

    /**
     * 生成IV
     *
     * @param COUNT
     * @param BEADER
     * @param DIRECTION
     * @return 16 byte IV
     */
    public static byte[] createZUCIV(int COUNT, byte BEADER, int DIRECTION) {
        byte[] IV = new byte[16];

        byte[] iv4Temp = Ints.toByteArrays(COUNT);
        IV[0] = iv4Temp[0];
        IV[1] = iv4Temp[1];
        IV[2] = iv4Temp[2];
        IV[3] = iv4Temp[3];

        String beaderStr = ByteUtil.byteToBit(BEADER);
        // check DIRECTION
        String directionStr = "";
        if (DIRECTION == 0) {
            directionStr = "0";
        } else if (DIRECTION == 1) {
            directionStr = "1";
        } else {
            throw new IllegalArgumentException("DIRECTION 取值范围0或者1:" + DIRECTION);
        }

        // Byte 4 holds 5 bearer bits, the direction bit and two zero bits. BEARER 15 with
        // DIRECTION 0 gives 01111000 = 0x78, and BEARER 24 with DIRECTION 1 gives 11000100 = 0xC4.
        iv4Temp = Ints.toByteArrays(Integer.parseInt(beaderStr.substring(beaderStr.length() - 5) + directionStr + "00", 2));
        IV[4] = iv4Temp[3];
        IV[5] = 0x00;
        IV[6] = 0x00;
        IV[7] = 0x00;
        // 后8字节与前8字节相同
        IV[8] = IV[0];
        IV[9] = IV[1];
        IV[10] = IV[2];
        IV[11] = IV[3];
        IV[12] = IV[4];
        IV[13] = IV[5];
        IV[14] = IV[6];
        IV[15] = IV[7];
        return IV;
    }

    /**
     * 将in 与keystream进行运算并输出。
     *
     * <p>encrypt[i] = src[i] ^ keystream[i]. encrypt[i+1] = src[i+1] ^ keystream[i+1] <br>
     * decrypt[i] = encrypt[i] ^ keystream[i]. decrypt[i+1] = encrypt[i+1] ^ keystream[i+1]
     *
     * @param input
     * @return input 与zuc数组进行运算
     */
    public byte[] op(byte[] input) {
        byte[] output = new byte[input.length];
        byte[] zuck = null;
        for (int i = 0; i < input.length; i++) {
            // A new keystream word is drawn at every index divisible by 4, so zuck is set at i = 0
            // before its first use. Unused bytes of the last word are dropped, and the next op
            // call starts on a fresh word. Empty input draws no keystream.
            int iMod4 = i % 4;
            if (iMod4 == 0) {
                int z = zuc.procWorkStep2();
                zuck = Ints.toByteArrays(z);
            }
            // zuck 用完4个字节 就重新获取。
            output[i] = (byte) (input[i] ^ zuck[iMod4]);
        }
        return output;
    }
}
