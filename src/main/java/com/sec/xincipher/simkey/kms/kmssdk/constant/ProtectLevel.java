package com.sec.xincipher.simkey.kms.kmssdk.constant;

/**
 * 密钥的保护级别
 */
public enum ProtectLevel {
    /** 软件保护 */
    SOFTWARE("SOFTWARE");

    private final String level;

    ProtectLevel(String level) {
        this.level = level;
    }

    public String getLevel() {
        return level;
    }
}
