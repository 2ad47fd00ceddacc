package com.sec.xincipher.simkey.kms.kmssdk.constant;

import tech.mirovel.fpe.facade.MirovelFPEff1Sm4;

/**
 * 保留格式加密的字符集
 */
public enum SimkeyFpeAlphabet {
    /** 0-9 */
    NUMERIC(MirovelFPEff1Sm4.NUMERIC),
    /** a-z */
    LOWER_CASE(MirovelFPEff1Sm4.LOWER_CASE),
    /** A-Z */
    UPPER_CASE(MirovelFPEff1Sm4.UPPER_CASE);

    private final String name;

    SimkeyFpeAlphabet(String name) {
        this.name = name;
    }

    /**
     * @return MirovelFPEff1Sm4 的字符集名
     */
    public String getName() {
        return name;
    }
}
