/*
 * Runs hand-written checks of the ZUC keystream generator, the EEA3 stream cipher and the EIA3
 * MAC, and prints hex results to standard output instead of asserting them. Each test builds its
 * inputs from hex strings, turns them into bytes with HexStringConvert, initialises a fresh engine
 * and prints what it produces. The raw ZUC tests call procInit, procWorkStep1 and then
 * procWorkStep2 in that order, which is the same sequence the cipher and MAC classes follow
 * internally. main calls only test0003_1_2.
 */
package tech.mirovel.dove.security.zuc;

import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.num.Ints;

/**
 * ZUC、EEA3、EIA3 测试用例。
 */
public class ZUCTest {

    public static void main(String[] args) {

        test0003_1_2();
    }

    /**
     * 全0密钥和IV，输出前两个密钥字。
     */
    private static void test0001_1_C1() {
        String key = "00000000000000000000000000000000";
        String iv = "00000000000000000000000000000000";
        ZUC zuc = new ZUC();
        zuc.procInit(HexStringConvert.parseHexStr2Byte(key), HexStringConvert.parseHexStr2Byte(iv));
        // The 32-digit key and IV strings become the 16-byte arrays that procInit receives, and
        // procWorkStep1 runs once before any keystream word is read.
        zuc.procWorkStep1();
        // Each procWorkStep2 call yields the next 32-bit keystream word, so z1 and z2 are the
        // first two words.
        int z1 = zuc.procWorkStep2();
        int z2 = zuc.procWorkStep2();

        System.out.println("z1:" + HexStringConvert.parseByte2HexStr(Ints.toByteArrays(z1)));
        System.out.println("z2:" + HexStringConvert.parseByte2HexStr(Ints.toByteArrays(z2)));
    }

    /**
     * 全1密钥和IV，输出前两个密钥字。
     */
    private static void test0001_1_C2() {
        String key = "ffffffffffffffffffffffffffffffff";
        String iv = "ffffffffffffffffffffffffffffffff";
        ZUC zuc = new ZUC();
        zuc.procInit(HexStringConvert.parseHexStr2Byte(key), HexStringConvert.parseHexStr2Byte(iv));
        zuc.procWorkStep1();
        int z1 = zuc.procWorkStep2();
        int z2 = zuc.procWorkStep2();

        System.out.println("z1:" + HexStringConvert.parseByte2HexStr(Ints.toByteArrays(z1)));
        System.out.println("z2:" + HexStringConvert.parseByte2HexStr(Ints.toByteArrays(z2)));
    }

    /**
     * 随机密钥和IV，输出前两个密钥字。
     */
    private static void test0001_1_C3() {
        String key = "3d4c4be96a82fdaeb58f641db17b455b";
        String iv = "84319aa8de6915ca1f6bda6bfbd8c766";
        ZUC zuc = new ZUC();
        zuc.procInit(HexStringConvert.parseHexStr2Byte(key), HexStringConvert.parseHexStr2Byte(iv));
        zuc.procWorkStep1();
        int z1 = zuc.procWorkStep2();
        int z2 = zuc.procWorkStep2();

        System.out.println("z1:" + HexStringConvert.parseByte2HexStr(Ints.toByteArrays(z1)));
        System.out.println("z2:" + HexStringConvert.parseByte2HexStr(Ints.toByteArrays(z2)));
    }

    /**
     * EEA3 加密后再解密。
     */
    private static void test0001_2_1() {
        // Spaces only group the hex for reading and are stripped before parsing.
        String CK = "17 3d 14 ba 50 03 73 1d 7a 60 04 94 70 f0 0a 29".replace(" ", "");
        int count = 1711494290;
        // createZUCIV keeps only the low five bits of this byte, and 15 fits in them unchanged.
        byte BREADER = 15;
        int direction = 0;
        String ibs = "6cf65340 7355" + "52ab 0c97 52fa 6f90 25fe 0bd6" + "75d9 0058 75b2 0000 0000";
        ibs = ibs.replace(" ", "");
        ZUCStreamCipher cipher = new ZUCStreamCipher();
        cipher.init(HexStringConvert.parseHexStr2Byte(CK), count, BREADER, direction);
        // op uses one keystream word for every four bytes, so this instance's keystream has moved
        // on and cannot be reused to decrypt.
        byte[] obs = cipher.op(HexStringConvert.parseHexStr2Byte(ibs));
        System.out.println("加密:" + HexStringConvert.parseByte2HexStr(obs));

        // 解密
        cipher = new ZUCStreamCipher();
        // A new instance initialised with the same key, count, bearer and direction regenerates
        // the same keystream, and XOR-ing with it again restores the input.
        cipher.init(HexStringConvert.parseHexStr2Byte(CK), count, BREADER, direction);
        byte[] reibs = cipher.op(obs);
        System.out.println("解密:" + HexStringConvert.parseByte2HexStr(reibs));
    }

    /**
     * EEA3 加密后再解密，并与原文比较。
     */
    private static void test0001_2_2() {
        String CK = "E5 BD 3E A0 EB 55 AD E8 66 c6 AC 58 BD 54 30 2A".replace(" ", "");
        int count = 354339;
        // 24 is 11000 in binary, exactly five bits, so the IV builder drops none of its set bits.
        byte BREADER = 24;
        int direction = 1;
        String ibs = "14a8ef69 3d678507" + "bbe7270a 7f67ff50" + "06c3525b 9807e467" + "c4e56000 ba338f5d" + "42955903 67518222"
                + " 46c80d3b" + " 38f07f4b e2d8ff58" + " 05f51322 29bde93b" + "bbdcaf38 2bf1ee97" + "2fbf9977 bada8945"
                + " 847a2a6c 9ad34a66" + "7554e04d 1f7fa2c3" + "3241bd8f 01ba220d";
        ibs = ibs.replace(" ", "");
        ZUCStreamCipher cipher = new ZUCStreamCipher();
        cipher.init(HexStringConvert.parseHexStr2Byte(CK), count, BREADER, direction);
        byte[] obs = cipher.op(HexStringConvert.parseHexStr2Byte(ibs));
        System.out.println("加密:" + HexStringConvert.parseByte2HexStr(obs));

        cipher = new ZUCStreamCipher();
        cipher.init(HexStringConvert.parseHexStr2Byte(CK), count, BREADER, direction);
        byte[] reibs = cipher.op(obs);
        String deCipher = HexStringConvert.parseByte2HexStr(reibs);
        System.out.println("解密:" + deCipher);
        // equalsIgnoreCase makes the check independent of the letter case of both hex strings.
        System.out.println("是否与原文相等?" + ibs.equalsIgnoreCase(deCipher));
    }

    private static void test0003_1_1() {
        String IK = "00000000000000000000000000000000";
        int count = 0;
        byte BREADER = 0;
        int direction = 0;
        byte[] M = HexStringConvert.parseHexStr2Byte("00000000");
        ZUCMAC zucmac = new ZUCMAC();
        zucmac.init(HexStringConvert.parseHexStr2Byte(IK), count, BREADER, direction);
        // With a bit length of 1, only the first message bit is read, and L becomes 0 + 1 + 2 = 3,
        // so the last key word XORed in starts at bit 32 × 2 = 64.
        byte[] mac = zucmac.mac(M, 1);
        System.out.println(HexStringConvert.parseByte2HexStr(mac));
    }

    private static void test0003_1_1_bc() {
        String IK = "00000000000000000000000000000000";
        int count = 0;
        byte BREADER = 0;
        int direction = 0;
        byte[] M = HexStringConvert.parseHexStr2Byte("00000000");
        ZUCMAC zucmac = new ZUCMAC();
        zucmac.init(HexStringConvert.parseHexStr2Byte(IK), count, BREADER, direction);
        // M.length is 4, so mac treats the message as 4 bits long, not 32.
        byte[] mac = zucmac.mac(M, M.length);
        System.out.println(HexStringConvert.parseByte2HexStr(mac));
    }

    private static void test0003_1_2() {
        String IK = "c9 e6 ce c4 60 7c 72 db 00 0a ef a8 83 85 ab 0a".replace(" ", "");
        // Only the 32 bits of this int reach the IV, and a negative value just means its top bit
        // is set.
        int count = -1455400486;
        byte BREADER = 10;
        int direction = 1;

        // The pieces join into 152 hex digits, which is 76 bytes or 608 bits, more than the 577
        // bits passed to mac.
        String hexM = "983b 41d4 7d78 0c9e" + "1ad1 1d7e b703 91b1" + "de0b 35da 2dc6 2f83" + "e7b7 8d63 06ca 0ea0"
                + "7e94 1b7be913 48f9 fcb1" + "70e2 217f ecd9 7f9f" + "68ad b16e 5d7d 21e5" + "69d2 80ed 775c ebde" + "3f40 93c5 38810000 0000";

        byte[] M = HexStringConvert.parseHexStr2Byte(hexM.replace(" ", ""));
        ZUCMAC zucmac = new ZUCMAC();
        zucmac.init(HexStringConvert.parseHexStr2Byte(IK), count, BREADER, direction);
        // mac stops reading at bit 577, and L = 577 / 32 = 18, plus 1 for the 1-bit remainder,
        // plus 2, giving 21, so the final key word starts at bit 640.
        byte[] mac = zucmac.mac(M, 577);
        System.out.println(HexStringConvert.parseByte2HexStr(mac));
    }
}
