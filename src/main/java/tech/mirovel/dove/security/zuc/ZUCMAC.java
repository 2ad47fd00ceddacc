package tech.mirovel.dove.security.zuc;

import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.num.Ints;

/**
 * 基于 ZUC 的完整性算法（EIA3），计算 32 位的 MAC。
 */
public class ZUCMAC {

    /**
     * Each mac call needs its own init first, because the keystream window only moves forward.
     */
    private final ZUC zuc;
    // 当前窗口内两个32位密钥字的二进制字符串
    private String kHigh32 = "";
    private String kLow32 = "";
    private int kStartIndex = 0;
    // kHigh32 与 kLow32 拼接成的64位二进制字符串
    private String k64 = "";

    /**
     * 构造函数
     */
    public ZUCMAC() {
        zuc = new ZUC();
    }

    /**
     * @param IK
     *            128 bit key
     * @param COUNT
     *            32 bit counter
     * @param BEADER
     *            bearer identity, the lowest 5 bits are used
     * @param DIRECTION
     *            transmission direction, 0 or 1
     */
    public void init(byte[] IK, int COUNT, byte BEADER, int DIRECTION) {
        if (IK.length != 16) {
            throw new IllegalArgumentException("CK长度为16位:" + IK.length);
        }
        byte[] zucKey = createZUCKEY(IK);
        byte[] zucIv = createZUCIV(COUNT, BEADER, DIRECTION);

        System.out.println("zucIv:" + HexStringConvert.parseByte2HexStr(zucIv));

        zuc.procInit(zucKey, zucIv);
        zuc.procWorkStep1();
        kStartIndex = 0;
        kHigh32 = Ints.toBinaryString32(zuc.procWorkStep2());
        kLow32 = Ints.toBinaryString32(zuc.procWorkStep2());
        // 64 = kHigh + kLow
        k64 = kHigh32 + kLow32;
    }

    /**
     * KEY = IK.
     *
     * @param IK
     *            128 bit
     * @return a copy of the first 16 bytes
     */
    private byte[] createZUCKEY(byte[] IK) {
        byte[] KEY = new byte[16];
        for (int i = 0; i < KEY.length; i++) {
            KEY[i] = IK[i];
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
        // This takes the lowest 5 bearer bits and shifts them left by 3, so BEARER 10 gives
        // 01010000 = 0x50.
        iv4Temp = Ints.toByteArrays(Integer.parseInt(beaderStr.substring(beaderStr.length() - 5) + "000", 2));
        IV[4] = iv4Temp[3];
        IV[5] = 0x00;
        IV[6] = 0x00;
        IV[7] = 0x00;
        // check DIRECTION
        boolean checkDirection = DIRECTION == 0 || DIRECTION == 1;
        if (!checkDirection) {
            throw new IllegalArgumentException("DIRECTION 取值范围0或者1:" + DIRECTION);
        }

        // DIRECTION 1 flips the top bit of byte 8 and makes byte 14 equal 0x80. DIRECTION 0 leaves
        // the second half a copy of the first.
        IV[8] = (byte) (IV[0] ^ (DIRECTION << 7));
        IV[9] = IV[1];
        IV[10] = IV[2];
        IV[11] = IV[3];
        IV[12] = IV[4];
        IV[13] = IV[5];
        IV[14] = (byte) (IV[6] ^ (DIRECTION << 7));
        IV[15] = IV[7];
        return IV;
    }

    /**
     * 以整个输入的位长度计算 MAC。
     *
     * @param input
     *            message M
     * @return 4 byte MAC
     */
    public byte[] mac(byte[] input) {
        return mac(input, input.length * 8);
    }

    /**
     * 计算 MAC：对消息中每个为 1 的位 i 异或密钥字 K_i，再异或 K_LENGTH 和 K_(32*(L-1))。
     *
     * @param input
     *            message M
     * @param inputLengthOfBits
     *            bit length of M
     * @return 4 byte MAC
     */
    public byte[] mac(byte[] input, int inputLengthOfBits) {
        int T = 0;
        // Bits are visited in rising position, which getK's window requires. A length beyond
        // input.length*8 simply stops at the end of the array.
        outer: for (int i = 0; i < input.length; i++) {
            String bits = ByteUtil.byteToBit(input[i]);
            for (int j = 0; j < 8; j++) {
                int lengthOfBits = i * 8 + j;
                // 超出消息位长度后结束
                if (lengthOfBits >= inputLengthOfBits) {
                    break outer;// 结束
                }
                char mi = bits.charAt(j);
                if ('1' == mi) {
                    int ki = getK(lengthOfBits);
                    T = T ^ ki;
                }
            }
        }
        T = T ^ getK(inputLengthOfBits);

        // L = ceil(bits/32) + 2. For 577 bits this gives 19 words and L = 21, so the last word is
        // read at bit 640, which is always past the length word.
        int L = inputLengthOfBits / 32;
        if (inputLengthOfBits % 32 > 0) {
            L = L + 1;
        }
        L = L + 2;
        T = T ^ getK(32 * (L - 1));
        return Ints.toByteArrays(T);
    }

    /**
     * 取从密钥流第 startIndexOfBits 位开始的32位密钥字，必要时向前生成密钥流。
     */
    private int getK(int startIndexOfBits) {
        // k64 spans bits kStartIndex..kStartIndex+63, so offsets up to kStartIndex+32 fit. For
        // offset 40 starting from 0, the window slides once and chars 8..39 are read. Offsets
        // below kStartIndex throw.
        while (startIndexOfBits > (kStartIndex + 32)) {
            // 前移动32位
            kHigh32 = kLow32;
            kLow32 = Ints.toBinaryString32(zuc.procWorkStep2());
            // 左移动，开始字符串 下标增加
            kStartIndex += 32;
            // 重新组装 64字符串
            k64 = kHigh32 + kLow32;
        }
        // 开始计算位
        int startIndex = startIndexOfBits - kStartIndex;
        String binK = k64.substring(startIndex, startIndex + 32);
        // This parses as long because a leading 1 overflows Integer.parseInt. The cast keeps the
        // 32-bit pattern.
        return (int) Long.parseLong(binK, 2);
    }
}
