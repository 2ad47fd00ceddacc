/*
 * Derives a 32-character lowercase hex string from a string by seeding java.util.Random with its
 * hashCode; equal inputs, or null and "", give the same key.
 */
package tech.mirovel.dove.security;

import java.util.Random;

public class RandomKey {
    /**
     * 根据字符串生成随机key
     */
    public static String random(String strSeed) {
        strSeed = strSeed == null ? "" : strSeed;
        long seed = strSeed.hashCode();    // 种子由strSeed的hashcode得到，相同输入生成相同key
        Random rand = new Random(seed);
        StringBuilder enKey = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            String tmp = String.format("%x", rand.nextInt(16));
            enKey.append(tmp);
        }
        return enKey.toString();
    }
}
