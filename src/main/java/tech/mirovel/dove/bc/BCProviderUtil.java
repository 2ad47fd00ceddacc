/*
 * Shares one BouncyCastleProvider instance, created when the class loads, and gives out that
 * provider's name constant.
 */
package tech.mirovel.dove.bc;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class BCProviderUtil {
    private static final Provider PROVIDER = new BouncyCastleProvider();

    public static Provider getBCProvider() {
        return PROVIDER;
    }

    public static String getBCProviderName() {
        return BouncyCastleProvider.PROVIDER_NAME;
    }
}
