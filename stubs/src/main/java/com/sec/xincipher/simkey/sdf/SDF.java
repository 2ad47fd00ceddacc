/*
 * Computes SM2, SM3 and SM4 in software with BouncyCastle behind GM/T 0018 style SDF calls,
 * keeping device, session and key handles in static maps shared by every instance. Unlike a card,
 * the SM1 algorithm ids compute SM4, the device information is fixed text, and internal SM2 keys
 * are computed from a fixed label, not held in hardware.
 */
package com.sec.xincipher.simkey.sdf;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * Software stand-in for the SDF cipher card (a GM/T 0018 style device) and its driver, which this
 * machine cannot have. It really computes, with BouncyCastle: SM2 on sm2p256v1, SM3, SM4.
 * <p>
 * SM1 is not published: where SM1 is asked (SGD_SM1_ECB, SGD_SM1_CBC) this card computes SM4.
 * <p>
 * Each call returns 0 on success or a GM/T 0018 SDR_* code. Device, session and key handles are
 * non-zero and checked; the state is one per process, like one card in the machine. Internal SM2
 * key pairs 1..{@value #MAX_ISK} are the same from run to run (see {@link #internalKey}). The card
 * pads nothing (symmetric data must be whole 16-byte blocks) and leaves the caller's IV unchanged.
 * An output buffer's MyLong carries its capacity in and the length written out.
 */
public class SDF {
    public static final int SDR_OK = 0;
    public static final int SDR_BASE = 0x01000000;
    public static final int SDR_UNKNOWERR = SDR_BASE + 0x01;
    public static final int SDR_OPENSESSION = SDR_BASE + 0x06;
    public static final int SDR_PARDENY = SDR_BASE + 0x07;
    public static final int SDR_KEYNOTEXIST = SDR_BASE + 0x08;
    public static final int SDR_ALGNOTSUPPORT = SDR_BASE + 0x09;
    public static final int SDR_PKOPERR = SDR_BASE + 0x0B;
    public static final int SDR_SKOPERR = SDR_BASE + 0x0C;
    public static final int SDR_VERIFYERR = SDR_BASE + 0x0E;
    public static final int SDR_KEYERR = SDR_BASE + 0x15;
    public static final int SDR_INARGERR = SDR_BASE + 0x1D;
    public static final int SDR_OUTARGERR = SDR_BASE + 0x1E;

    public static final int SGD_SM1_ECB = 0x101;
    public static final int SGD_SM1_CBC = 0x102;
    public static final int SGD_SM4_ECB = 0x401;
    public static final int SGD_SM4_CBC = 0x402;
    public static final long SGD_SM2_1 = 0x20200;
    public static final long SGD_SM2_3 = 0x20800;
    public static final int MAX_ISK = 16;

    private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Fixed device key under which SDF_Init_Sys_Deploy seals passwords, so that a later run reads them. */
    private static final byte[] DEPLOY_KEY = Arrays.copyOf(sm3("SDF stand-in deploy key".getBytes(StandardCharsets.UTF_8)), 16);

    private static final AtomicLong nextHandle = new AtomicLong(0x1000);
    private static final Map<Long, Boolean> devices = new ConcurrentHashMap<>();
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session {
        final long device;
        final Map<Long, byte[]> keys = new ConcurrentHashMap<>();
        volatile boolean appStarted;

        Session(long device) {
            this.device = device;
        }
    }

    /** A failed card call: carries its SDR code out of the helpers. */
    private static final class Rv extends RuntimeException {
        final int rv;

        Rv(int rv) {
            super(null, null, false, false);
            this.rv = rv;
        }
    }

    private interface Body {
        void run() throws Exception;
    }

    private static int call(Body body) {
        try {
            body.run();
            return SDR_OK;
        } catch (Rv e) {
            return e.rv;
        } catch (Exception e) {
            return SDR_UNKNOWERR;
        }
    }

    private static void check(boolean ok, int rv) {
        if (!ok) {
            throw new Rv(rv);
        }
    }

    // ---------------------------------------------------------------- device, session, keys

    public int SDF_OpenDevice(MyLong phDeviceHandle) {
        return call(() -> {
            check(phDeviceHandle != null, SDR_OUTARGERR);
            long h = nextHandle.getAndIncrement();
            devices.put(h, Boolean.TRUE);
            phDeviceHandle.value = h;
        });
    }

    public int SDF_CloseDevice(long hDeviceHandle) {
        return call(() -> {
            check(devices.remove(hDeviceHandle) != null, SDR_INARGERR);
            sessions.values().removeIf(s -> s.device == hDeviceHandle);
        });
    }

    public int SDF_OpenSession(long hDeviceHandle, MyLong phSessionHandle) {
        return call(() -> {
            check(devices.containsKey(hDeviceHandle), SDR_OPENSESSION);
            check(phSessionHandle != null, SDR_OUTARGERR);
            long h = nextHandle.getAndIncrement();
            sessions.put(h, new Session(hDeviceHandle));
            phSessionHandle.value = h;
        });
    }

    public int SDF_CloseSession(long hSessionHandle) {
        return call(() -> check(sessions.remove(hSessionHandle) != null, SDR_INARGERR));
    }

    public int SDF_GetDeviceInfo(long hSessionHandle, DeviceInfo pstDeviceInfo) {
        return call(() -> {
            session(hSessionHandle);
            check(pstDeviceInfo != null, SDR_OUTARGERR);
            // Fixed identification strings and versions, whereas a real device reports its own
            // issuer, name, serial number and versions.
            pstDeviceInfo.IssuerName = "SOFTWARE SDF STAND-IN".getBytes(StandardCharsets.US_ASCII);
            pstDeviceInfo.DeviceName = "SOFT-SDF".getBytes(StandardCharsets.US_ASCII);
            pstDeviceInfo.DeviceSerial = "0000000000000001".getBytes(StandardCharsets.US_ASCII);
            pstDeviceInfo.DeviceVersion = 0x0100;
            pstDeviceInfo.StandardVersion = 1;
        });
    }

    public int SDF_GenerateRandom(long hSessionHandle, int uiLength, byte[] pucRandom) {
        return call(() -> {
            session(hSessionHandle);
            check(uiLength > 0 && pucRandom != null && pucRandom.length >= uiLength, SDR_INARGERR);
            System.arraycopy(random(uiLength), 0, pucRandom, 0, uiLength);
        });
    }

    /** Imports a plain symmetric key into the session. */
    public int SDF_ImportKey(long hSessionHandle, byte[] pucKey, int uiKeyLength, MyLong phKeyHandle) {
        return call(() -> newKey(session(hSessionHandle), in(pucKey, uiKeyLength), phKeyHandle));
    }

    /** Imports a key SM2-encrypted to internal key uiISKIndex; needs SDF_Init_App_Start first. */
    public int SDF_ImportKeyWithISK_ECC(long hSessionHandle, int uiISKIndex, ECCCipher pucKey, MyLong phKeyHandle) {
        return call(() -> {
            Session s = session(hSessionHandle);
            check(s.appStarted, SDR_PARDENY);
            newKey(s, sm2Decrypt(internalKey(uiISKIndex), pucKey), phKeyHandle);
        });
    }

    public int SDF_DestroyKey(long hSessionHandle, long hKeyHandle) {
        return call(() -> check(session(hSessionHandle).keys.remove(hKeyHandle) != null, SDR_KEYNOTEXIST));
    }

    // ---------------------------------------------------------------- symmetric

    public int SDF_Encrypt(long hSessionHandle, long hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucData, int uiDataLength, byte[] pucEncData, MyLong puiEncDataLength) {
        return call(() -> out(sm4(true, uiAlgID, sm4Key(hSessionHandle, hKeyHandle), pucIV, in(pucData, uiDataLength)), pucEncData, puiEncDataLength));
    }

    public int SDF_Decrypt(long hSessionHandle, long hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucEncData, int uiEncDataLength, byte[] pucData, MyLong puiDataLength) {
        return call(() -> out(sm4(false, uiAlgID, sm4Key(hSessionHandle, hKeyHandle), pucIV, in(pucEncData, uiEncDataLength)), pucData, puiDataLength));
    }

    /** Output: ciphertext || 16-byte tag, as "SM4/GCM/NoPadding" with a 128-bit tag. */
    public int AISEC_SM4_GCM_Encrypt(long hSessionHandle, long hKeyHandle, byte[] pucIV, byte[] pucAad, byte[] pucData, int uiDataLength, byte[] pucEncData, MyLong puiEncDataLength) {
        return call(() -> out(gcm(true, sm4Key(hSessionHandle, hKeyHandle), pucIV, pucAad, in(pucData, uiDataLength), SDR_UNKNOWERR), pucEncData, puiEncDataLength));
    }

    /** Fails with SDR_VERIFYERR when the tag does not hold. */
    public int AISEC_SM4_GCM_Decrypt(long hSessionHandle, long hKeyHandle, byte[] pucIV, byte[] pucAad, byte[] pucEncData, int uiEncDataLength, byte[] pucData, MyLong puiDataLength) {
        return call(() -> out(gcm(false, sm4Key(hSessionHandle, hKeyHandle), pucIV, pucAad, in(pucEncData, uiEncDataLength), SDR_VERIFYERR), pucData, puiDataLength));
    }

    /** HMAC-SM3 with the key under the handle; 32 bytes. */
    public int AISEC_SM3_HMAC(long hSessionHandle, long hKeyHandle, byte[] pucData, int uiDataLength, byte[] pucHmac, MyLong puiHmacLength) {
        return call(() -> {
            HMac hmac = new HMac(new SM3Digest());
            hmac.init(new KeyParameter(key(hSessionHandle, hKeyHandle)));
            byte[] data = in(pucData, uiDataLength);
            hmac.update(data, 0, data.length);
            byte[] mac = new byte[32];
            hmac.doFinal(mac, 0);
            out(mac, pucHmac, puiHmacLength);
        });
    }

    // ---------------------------------------------------------------- SM2

    /** SM2-encrypts to internal key uiISKIndex's public key (SGD_SM2_3). */
    public int SDF_InternalEncrypt_ECC(long hSessionHandle, int uiISKIndex, long uiAlgID, byte[] pucData, int uiDataLength, ECCCipher pucEncData) {
        return call(() -> {
            session(hSessionHandle);
            check(uiAlgID == SGD_SM2_3, SDR_ALGNOTSUPPORT);
            sm2Encrypt(SM2.getG().multiply(internalKey(uiISKIndex)), in(pucData, uiDataLength), pucEncData);
        });
    }

    public int SDF_ExternalEncrypt_ECC(long hSessionHandle, long uiAlgID, ECCrefPublicKey pucPublicKey, byte[] pucData, int uiDataLength, ECCCipher pucEncData) {
        return call(() -> {
            session(hSessionHandle);
            check(uiAlgID == SGD_SM2_3, SDR_ALGNOTSUPPORT);
            sm2Encrypt(point(pucPublicKey), in(pucData, uiDataLength), pucEncData);
        });
    }

    /** Verifies (SGD_SM2_1) the 32-byte digest as the e value itself: no Z is hashed in here. */
    public int SDF_ExternalVerify_ECC(long hSessionHandle, long uiAlgID, ECCrefPublicKey pucPublicKey, byte[] pucDataInput, int uiInputLength, ECCSignature pucSignature) {
        return call(() -> {
            session(hSessionHandle);
            check(uiAlgID == SGD_SM2_1, SDR_ALGNOTSUPPORT);
            ECPoint p = point(pucPublicKey);
            byte[] e = digest(in(pucDataInput, uiInputLength));
            check(pucSignature != null && pucSignature.r != null && pucSignature.s != null, SDR_INARGERR);
            BigInteger n = SM2.getN(), r = new BigInteger(1, pucSignature.r), s = new BigInteger(1, pucSignature.s);
            BigInteger t = r.add(s).mod(n);
            check(r.signum() > 0 && r.compareTo(n) < 0 && s.signum() > 0 && s.compareTo(n) < 0 && t.signum() > 0, SDR_VERIFYERR);
            ECPoint x1 = ECAlgorithms.sumOfTwoMultiplies(SM2.getG(), s, p, t).normalize();
            check(new BigInteger(1, e).add(x1.getAffineXCoord().toBigInteger()).mod(n).equals(r), SDR_VERIFYERR);
        });
    }

    // ---------------------------------------------------------------- deployment

    /** Seals pucIn under the fixed device key: 12-byte nonce || SM4-GCM (in.length + 28 bytes). */
    public int SDF_Init_Sys_Deploy(long hSessionHandle, byte[] pucIn, byte[] pucOut, MyLong puiOutLength) {
        return call(() -> {
            session(hSessionHandle);
            check(pucIn != null && pucIn.length > 0, SDR_INARGERR);
            byte[] nonce = random(12);
            byte[] sealed = gcm(true, DEPLOY_KEY, nonce, null, pucIn, SDR_UNKNOWERR);
            byte[] all = new byte[12 + sealed.length];
            System.arraycopy(nonce, 0, all, 0, 12);
            System.arraycopy(sealed, 0, all, 12, sealed.length);
            out(all, pucOut, puiOutLength);
        });
    }

    /** Opens both of SDF_Init_Sys_Deploy's outputs; then the session may use internal private keys. */
    public int SDF_Init_App_Start(long hSessionHandle, byte[] pucAdminPwd, byte[] pucPrivUsagePwd) {
        return call(() -> {
            Session s = session(hSessionHandle);
            for (byte[] sealed : new byte[][]{pucAdminPwd, pucPrivUsagePwd}) {
                check(sealed != null && sealed.length > 28, SDR_PARDENY);
                gcm(false, DEPLOY_KEY, Arrays.copyOf(sealed, 12), null, Arrays.copyOfRange(sealed, 12, sealed.length), SDR_PARDENY);
            }
            s.appStarted = true;
        });
    }

    // ---------------------------------------------------------------- keys under a key handle

    /**
     * Derives a 16-byte key from factor (SM4-ECB under the handle's key of SM3(factor)'s first 16
     * bytes) and returns it SM2-encrypted to internal key uiISKIndex's public key.
     */
    public int AISEC_KDF(long hSessionHandle, long hKeyHandle, int uiISKIndex, byte[] factor, ECCCipher pucKey) {
        return call(() -> {
            byte[] key = sm4Key(hSessionHandle, hKeyHandle);
            ECPoint pub = SM2.getG().multiply(internalKey(uiISKIndex));
            check(factor != null, SDR_INARGERR);
            sm2Encrypt(pub, ecb(true, key, Arrays.copyOf(sm3(factor), 16)), pucKey);
        });
    }

    /** A random 16-byte user key, given out SM4-ECB encrypted under the handle's key. */
    public int AISEC_Gen_Userkey(long hSessionHandle, long hKeyHandle, byte[] pucUserKey, MyLong puiUserKeyLength) {
        return call(() -> out(ecb(true, sm4Key(hSessionHandle, hKeyHandle), random(16)), pucUserKey, puiUserKeyLength));
    }

    /** Opens a user key of AISEC_Gen_Userkey and SM2-encrypts it to the given public key. */
    public int AISEC_Exchange_Userkey(long hSessionHandle, long hKeyHandle, ECCrefPublicKey pucPublicKey, byte[] pucUserKey, ECCCipher pucEncUserKey) {
        return call(() -> {
            byte[] userKey = ecb(false, sm4Key(hSessionHandle, hKeyHandle), userKey(pucUserKey));
            sm2Encrypt(point(pucPublicKey), userKey, pucEncUserKey);
        });
    }

    /** Opens a user key under the old handle's key and encrypts it again under the new one's. */
    public int AISEC_Reprotect_Userkey(long hSessionHandle, long hKeyHandleOld, byte[] pucUserKey, long hKeyHandleNew, byte[] pucNewUserKey, MyLong puiNewUserKeyLength) {
        return call(() -> {
            byte[] userKey = ecb(false, sm4Key(hSessionHandle, hKeyHandleOld), userKey(pucUserKey));
            out(ecb(true, sm4Key(hSessionHandle, hKeyHandleNew), userKey), pucNewUserKey, puiNewUserKeyLength);
        });
    }

    /** A new SM2 key pair: the public key, and the 32-byte d SM4-ECB encrypted under the handle's key. */
    public int AISEC_Gen_SM2_Keypair(long hSessionHandle, long hKeyHandle, ECCrefPublicKey pucPublicKey, byte[] pucEncPrivKey, MyLong puiEncPrivKeyLength) {
        return call(() -> {
            byte[] key = sm4Key(hSessionHandle, hKeyHandle);
            check(pucPublicKey != null, SDR_OUTARGERR);
            BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, SM2.getN().subtract(BigInteger.valueOf(2)), RANDOM);
            out(ecb(true, key, BigIntegers.asUnsignedByteArray(32, d)), pucEncPrivKey, puiEncPrivKeyLength);
            ECPoint p = SM2.getG().multiply(d).normalize();
            pucPublicKey.bits = 256;
            pucPublicKey.x = p.getAffineXCoord().getEncoded();
            pucPublicKey.y = p.getAffineYCoord().getEncoded();
        });
    }

    /** Signs the 32-byte digest as the e value itself with the private key of AISEC_Gen_SM2_Keypair. */
    public int AISEC_SM2_Sign(long hSessionHandle, long hKeyHandle, byte[] pucEncPrivKey, byte[] pucDigest, ECCSignature pucSignature) {
        return call(() -> {
            BigInteger d = privateKey(sm4Key(hSessionHandle, hKeyHandle), pucEncPrivKey);
            BigInteger e = new BigInteger(1, digest(pucDigest));
            check(pucSignature != null, SDR_OUTARGERR);
            BigInteger n = SM2.getN(), r, s;
            do {
                BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
                r = e.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
                s = r.signum() == 0 || r.add(k).equals(n) ? BigInteger.ZERO
                        : d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            } while (s.signum() == 0);
            pucSignature.r = BigIntegers.asUnsignedByteArray(32, r);
            pucSignature.s = BigIntegers.asUnsignedByteArray(32, s);
        });
    }

    /** SM2-decrypts with the private key of AISEC_Gen_SM2_Keypair; SDR_SKOPERR when C3 does not match. */
    public int AISEC_SM2_Decrypt(long hSessionHandle, long hKeyHandle, byte[] pucEncPrivKey, ECCCipher pucEncData, byte[] pucData, MyLong puiDataLength) {
        return call(() -> out(sm2Decrypt(privateKey(sm4Key(hSessionHandle, hKeyHandle), pucEncPrivKey), pucEncData), pucData, puiDataLength));
    }

    // ---------------------------------------------------------------- helpers

    private static Session session(long hSessionHandle) {
        Session s = sessions.get(hSessionHandle);
        check(s != null, SDR_INARGERR);
        return s;
    }

    private static byte[] key(long hSessionHandle, long hKeyHandle) {
        byte[] key = session(hSessionHandle).keys.get(hKeyHandle);
        check(key != null, SDR_KEYNOTEXIST);
        return key;
    }

    private static byte[] sm4Key(long hSessionHandle, long hKeyHandle) {
        byte[] key = key(hSessionHandle, hKeyHandle);
        check(key.length == 16, SDR_KEYERR);
        return key;
    }

    private static void newKey(Session s, byte[] key, MyLong phKeyHandle) {
        check(key.length > 0 && key.length <= 64, SDR_KEYERR);
        check(phKeyHandle != null, SDR_OUTARGERR);
        long h = nextHandle.getAndIncrement();
        s.keys.put(h, key.clone());
        phKeyHandle.value = h;
    }

    /**
     * Internal private key uiISKIndex (1..MAX_ISK): d = SM3("SDF stand-in internal key" || index as
     * 4 bytes) mod (n - 1) + 1, so the card holds the same key pairs in every run.
     */
    private static BigInteger internalKey(int index) {
        check(index >= 1 && index <= MAX_ISK, SDR_KEYNOTEXIST);
        byte[] label = "SDF stand-in internal key".getBytes(StandardCharsets.UTF_8);
        byte[] seed = Arrays.copyOf(label, label.length + 4);
        for (int i = 0; i < 4; i++) {
            seed[label.length + i] = (byte) (index >>> (24 - 8 * i));
        }
        // The internal key depends only on a fixed label and the index, so it is the same in every
        // process, whereas a card holds internal private keys inside the device.
        return new BigInteger(1, sm3(seed)).mod(SM2.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE);
    }

    private static BigInteger privateKey(byte[] sm4Key, byte[] encPrivKey) {
        check(encPrivKey != null && encPrivKey.length == 32, SDR_INARGERR);
        BigInteger d = new BigInteger(1, ecb(false, sm4Key, encPrivKey));
        check(d.signum() > 0 && d.compareTo(SM2.getN().subtract(BigInteger.ONE)) < 0, SDR_KEYERR);
        return d;
    }

    private static byte[] userKey(byte[] encUserKey) {
        check(encUserKey != null && encUserKey.length == 16, SDR_INARGERR);
        return encUserKey;
    }

    private static byte[] digest(byte[] e) {
        check(e != null && e.length == 32, SDR_INARGERR);
        return e;
    }

    /** The first len bytes of an input buffer. */
    private static byte[] in(byte[] data, int len) {
        check(data != null && len >= 0 && len <= data.length, SDR_INARGERR);
        return Arrays.copyOf(data, len);
    }

    /** Writes result into buf, after checking buf's length and the capacity that len carries in. */
    private static void out(byte[] result, byte[] buf, MyLong len) {
        check(buf != null && len != null && buf.length >= result.length && len.value >= result.length, SDR_OUTARGERR);
        System.arraycopy(result, 0, buf, 0, result.length);
        len.value = result.length;
    }

    private static byte[] random(int len) {
        byte[] r = new byte[len];
        RANDOM.nextBytes(r);
        return r;
    }

    private static byte[] sm3(byte[] data) {
        SM3Digest d = new SM3Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    private static byte[] ecb(boolean encrypt, byte[] key, byte[] data) {
        return sm4(encrypt, SGD_SM4_ECB, key, null, data);
    }

    /** SM4 ECB or CBC (SM1 ids computed as SM4), no padding; iv is read, not changed. */
    private static byte[] sm4(boolean encrypt, int algId, byte[] key, byte[] iv, byte[] data) {
        // SGD_SM1_* ids run SM4 here, so their ciphertext differs from a card that computes SM1
        // and will not decrypt there.
        boolean cbc = algId == SGD_SM4_CBC || algId == SGD_SM1_CBC;
        check(cbc || algId == SGD_SM4_ECB || algId == SGD_SM1_ECB, SDR_ALGNOTSUPPORT);
        check(data.length > 0 && data.length % 16 == 0, SDR_INARGERR);
        BlockCipher cipher = new SM4Engine();
        if (cbc) {
            check(iv != null && iv.length == 16, SDR_INARGERR);
            cipher = CBCBlockCipher.newInstance(cipher);
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        } else {
            cipher.init(encrypt, new KeyParameter(key));
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            cipher.processBlock(data, i, out, i);
        }
        return out;
    }

    private static byte[] gcm(boolean encrypt, byte[] key, byte[] iv, byte[] aad, byte[] data, int failRv) {
        check(iv != null && iv.length > 0, SDR_INARGERR);
        GCMModeCipher cipher = GCMBlockCipher.newInstance(new SM4Engine());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 128, iv, aad));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int n = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            n += cipher.doFinal(out, n);
        } catch (InvalidCipherTextException | IllegalStateException e) {
            throw new Rv(failRv);
        }
        return Arrays.copyOf(out, n);
    }

    private static ECPoint point(ECCrefPublicKey pub) {
        check(pub != null && pub.x != null && pub.y != null && pub.x.length == 32 && pub.y.length == 32, SDR_INARGERR);
        try {
            return SM2.getCurve().validatePoint(new BigInteger(1, pub.x), new BigInteger(1, pub.y));
        } catch (IllegalArgumentException e) {
            throw new Rv(SDR_INARGERR);
        }
    }

    /** GM/T 0003 encryption (C1 || C3 || C2) into an ECCCipher. */
    private static void sm2Encrypt(ECPoint pub, byte[] data, ECCCipher out) {
        check(data.length > 0, SDR_INARGERR);
        check(out != null, SDR_OUTARGERR);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(pub, SM2), RANDOM));
        byte[] c;
        try {
            c = engine.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            throw new Rv(SDR_PKOPERR);
        }
        out.x = Arrays.copyOfRange(c, 1, 33);
        out.y = Arrays.copyOfRange(c, 33, 65);
        out.M = Arrays.copyOfRange(c, 65, 97);
        out.C = Arrays.copyOfRange(c, 97, c.length);
        out.L = out.C.length;
    }

    private static byte[] sm2Decrypt(BigInteger d, ECCCipher in) {
        check(in != null && in.x != null && in.y != null && in.M != null && in.C != null
                && in.x.length == 32 && in.y.length == 32 && in.M.length == 32 && in.C.length > 0, SDR_INARGERR);
        byte[] c = new byte[97 + in.C.length];
        c[0] = 0x04;
        System.arraycopy(in.x, 0, c, 1, 32);
        System.arraycopy(in.y, 0, c, 33, 32);
        System.arraycopy(in.M, 0, c, 65, 32);
        System.arraycopy(in.C, 0, c, 97, in.C.length);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(d, SM2));
        try {
            return engine.processBlock(c, 0, c.length);
        } catch (InvalidCipherTextException | IllegalArgumentException e) {
            throw new Rv(SDR_SKOPERR);
        }
    }
}
