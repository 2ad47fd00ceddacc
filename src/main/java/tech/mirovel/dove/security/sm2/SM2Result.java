package tech.mirovel.dove.security.sm2;

import java.math.BigInteger;

/**
 * SM2 签名结果 r、s; 验签时算出的 R (R == r 即验签通过)
 */
public class SM2Result {
    public BigInteger r;

    public BigInteger s;

    public BigInteger R;
}
