package tech.mirovel.dove.security;

public class CyclicShift {
    /**
     * 循环左移
     * @param toBeShifted 待循环左移的操作数
     * @param shiftLength 循环左移的长度, 一个byte基本类型有8bit, 所以长度为[0,7]之间包括0与7
     */
    public static byte left(final byte toBeShifted, final int shiftLength) {
        int shift = shiftLength % 8;
        return (byte) ((toBeShifted & 0xFF) << shift | (toBeShifted & 0xFF) >>> (8 - shift) & 0xFF);
    }

    /**
     * 循环右移
     * @param toBeShifted 待循环右移的操作数
     * @param shiftLength 循环右移的长度, 一个byte基本类型有8bit, 所以长度为[0,7]之间包括0与7
     */
    public static byte right(final byte toBeShifted, final int shiftLength) {
        int shift = 8 - shiftLength % 8;
        return (byte) ((toBeShifted & 0xFF) << shift | (toBeShifted & 0xFF) >>> (8 - shift) & 0xFF);
    }

    public static void main(String[] args) {
    }
}
