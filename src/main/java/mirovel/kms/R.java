package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.EnvelopedSM2Key;
import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.asn1.gmt0009.SM2Cipher;
import tech.mirovel.pkcs.gmt0009.SM2Signature;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdf.CardCrypto;
import com.sec.xincipher.simkey.kms.kmssdf.KMSKeyInfo;
import com.sec.xincipher.simkey.kms.kmssdf.KMSSDF;
import com.sec.xincipher.simkey.kms.kmssdf.RowHmacInput;
import com.sec.xincipher.simkey.sdf.DeviceInfo;
import com.sec.xincipher.simkey.sdf.ECCCipher;
import com.sec.xincipher.simkey.sdf.ECCSignature;
import com.sec.xincipher.simkey.sdf.ECCrefPublicKey;
import com.sec.xincipher.simkey.sdf.MyLong;
import com.sec.xincipher.simkey.sdf.SDF;
import com.sec.xincipher.simkey.sdf.SDFEntitySetterUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;

import tech.mirovel.crypto.SDFSecretKey;
import tech.mirovel.dove.encoding.Base64NoCR;
import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.padding.PKCS5Padding;
import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.util.TextUtils;
import tech.mirovel.otp.OTPUtilSm4SDF;
import tech.mirovel.pkcs.kms.P7SDF;

import static tech.mirovel.dove.util.ParamsEmptyChecker.isEmpty;

public final class R implements KMSSDF {
    final SDF sdf;
    private static final Object lock =SDF.class;

    public R() throws KMSException {
        synchronized (lock){
            this.sdf = SdfHolder.getSdf();
            MyLong lhDeviceHandleRef = new MyLong();
            int rv;
            if ((rv=sdf.SDF_OpenDevice(lhDeviceHandleRef)) != 0){
                throw new KMSException(ErrorCodes.convertSdfRvError(rv,"SDF_OpenDevice"));
            }
            CardState.getInstance().deviceHandle = lhDeviceHandleRef.value;

            MyLong lhSessionHandleRef = new MyLong();
            int rv2;
            if ((rv2 = sdf.SDF_OpenSession(lhDeviceHandleRef.value,lhSessionHandleRef)) != 0){
                sdf.SDF_CloseDevice(lhDeviceHandleRef.value);
                throw new KMSException(ErrorCodes.convertSdfRvError(rv2,"SDF_OpenSession"));
            }
            CardState.getInstance().sessionHandle = lhSessionHandleRef.value;


            DeviceInfo deviceInfo = new DeviceInfo();
            int rv3;
            if ((rv3 = sdf.SDF_GetDeviceInfo(lhSessionHandleRef.value,deviceInfo))!=0){
                sdf.SDF_CloseSession(lhSessionHandleRef.value);
                sdf.SDF_CloseDevice(lhDeviceHandleRef.value);
                throw new KMSException(ErrorCodes.convertSdfRvError(rv3,"SDF_GetDeviceInfo"));
            }
            System.out.println("IssuerName:"+new String(deviceInfo.IssuerName));
            System.out.println("IssuerName hex:"+HexStringConvert.parseByte2HexStr(deviceInfo.IssuerName));
            System.out.println("DeviceVersion:"+deviceInfo.DeviceVersion);
            System.out.println("DeviceVersion:0x"+String.format("%X",deviceInfo.DeviceVersion));
            System.out.println("init finish");


        }

    }


    private String deployEncrypt(String in) throws KMSException {
        synchronized (lock) {
            byte[] inBytes = in.getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[32+inBytes.length];
            MyLong outLen = new MyLong(inBytes.length+32);
            int rv;
            if ((rv = sdf.SDF_Init_Sys_Deploy(CardState.getInstance().sessionHandle, inBytes, out, outLen)) != 0) {
                throw new KMSException(ErrorCodes.convertSdfRvError(rv, "SDF_Init_Sys_Deploy"));
            }

            return Base64NoCR.encodeToStr(ByteUtil.subBytes(out, 0, (int)outLen.value));
        }
    }


    @Override
    public final InitDeployedResult initWhenDeployed(String masterKeyHex, String mgrPwd, String sdfKeyPwd)  throws KMSException {
        synchronized (lock) {
            InitDeployedResult result = new InitDeployedResult();
            result.encAdminPwd = deployEncrypt(mgrPwd);
            result.encprivUsagePwd = deployEncrypt(sdfKeyPwd);


            int rv = sdf.SDF_Init_App_Start(CardState.getInstance().sessionHandle, Base64NoCR.decode(result.encAdminPwd), Base64NoCR.decode(result.encprivUsagePwd));
            if (rv != 0) {
                throw new KMSException(ErrorCodes.convertSdfRvError(rv, "SDF_Init_App_Start"));
            }

            int isk = CardState.masterKeyIsk();
            byte[] masterKeyBytes = HexStringConvert.parseHexStr2Byte(masterKeyHex);
            result.encMasterKey  = encryptWithEcc(isk,masterKeyBytes);

            return result;
        }

    }

    @Override
    public final void initWhenStartup(InitDeployedResult result) throws KMSException {
       synchronized (lock){
           int rv = sdf.SDF_Init_App_Start(CardState.getInstance().sessionHandle,Base64NoCR.decode(result.encAdminPwd),Base64NoCR.decode(result.encprivUsagePwd));
           if (rv != 0){
               throw new KMSException(ErrorCodes.convertSdfRvError(rv,"SDF_Init_App_Start"));
           }

           CardState.getInstance().loadMasterKey(SdfHolder.getSdf(),CardState.masterKeyIsk(),result.encMasterKey);
       }
    }


    @Override
    public final DeviceInfo getDeviceInfo() throws KMSException {
        synchronized (lock) {
            DeviceInfo deviceInfo = new DeviceInfo();
            int rv;
            if ((rv = sdf.SDF_GetDeviceInfo(CardState.getInstance().sessionHandle, deviceInfo)) != 0) {
                throw new KMSException(ErrorCodes.convertSdfRvError(rv, "SDF_GetDeviceInfo"));
            }
            return deviceInfo;
        }
    }

    private String encryptWithEcc(int isk,byte[] bizKey) throws KMSException {

        if (isEmpty(bizKey)){
            throw new IllegalArgumentException("bizKey null");
        }

        ECCCipher eccCipher = new ECCCipher();
        int ret;
        if ((ret=sdf.SDF_InternalEncrypt_ECC(CardState.getInstance().sessionHandle,isk,133120L,bizKey,bizKey.length,eccCipher))!=0){
            throw new KMSException(ErrorCodes.convertSdfRvError(ret,"SDF_InternalEncrypt_ECC"));
        }

        return Base64NoCR.encodeToStr(SDFEntitySetterUtil.getEccCipherBlob2Bytes(eccCipher));
    }

    @Override
    public final String encBizKey(int isk,byte[] bizKey) throws KMSException{
        if (isk < 2){
            throw new KMSException(ErrorCodes.BIZ_ISK_RANGE_ERROR);
        }

        synchronized (lock){
           return encryptWithEcc(isk,bizKey);
        }
    }

    @Override
    public final String genBizKey(int isk, byte[] factor) throws KMSException {
        if (factor == null){
            throw new IllegalArgumentException("factor null");
        }
        synchronized (lock)  {
            // The device derives a key from isk and factor and returns an ECC cipher blob, which is
            // Base64-encoded without line breaks.
            return new KeyOperation<String>() {
                @Override
                public String onInvoke(KeySession session) throws KMSException {
                    ECCCipher eccCipher = new ECCCipher();
                    int rv;
                    if ((rv = sdf.AISEC_KDF(CardState.getInstance().sessionHandle, session.keyHandle, isk, factor, eccCipher)) != 0) {
                        // isk goes into the message so a failure names the index used.
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv, "AISEC_KDF, isk:" + isk));
                    }
                    return  Base64NoCR.encodeToStr(SDFEntitySetterUtil.getEccCipherBlob2Bytes(eccCipher));
                }
            }.invoke(sdf, CardState.masterKeyIsk(), CardState.getInstance().getEncMasterKey());
        }
    }

    @Override
    public final String genUserkey(int isk,String bizKeyEncBySM2,final  KMSKeyInfo kmsKeyInfo) throws  KMSException{
        synchronized (lock)  {
            return new GenUserKeyOperation(this, kmsKeyInfo).invoke(sdf,isk,bizKeyEncBySM2);
        }

    }

    @Override
    public final String exchangeUserkey(int isk, String bizKeyEncBySM2,byte[] publickeyN004, String encUserKey) throws KMSException {
        if (isEmpty(publickeyN004)){
            throw new IllegalArgumentException("publickeyN004 null");
        }
        if (isEmpty(encUserKey)){
            throw new IllegalArgumentException("encUserKey null");
        }
        synchronized (lock) {
            // Passes the stored user key and the given public key to AISEC_Exchange_Userkey and returns
            // the resulting ECC cipher blob in Base64.
            return new KeyOperation<String>() {
                @Override
                public String onInvoke(KeySession session) throws KMSException {
                    SymmetricCiphertext userKeyDecoder = SymmetricCiphertext.getInstance(Base64NoCR.decode(encUserKey));
                    byte[] userKeyByte = userKeyDecoder.getCiphertext();
                    // A SymmetricCiphertext without ciphertext bytes is rejected as a bad
                    // parameter before any device call.
                    if (isEmpty(userKeyByte)){
                        throw new KMSException(ErrorCodes.PARAM_ERROR);
                    }
                    // setEccPublicKeyBlob takes hex. The key bytes are passed as given; unlike
                    // sm2Verify, no leading byte is removed.
                    String strPublicKeyFAll = HexStringConvert.parseByte2HexStr(publickeyN004);
                    ECCrefPublicKey publicKeyB = new ECCrefPublicKey();
                    SDFEntitySetterUtil.setEccPublicKeyBlob(publicKeyB , strPublicKeyFAll);
                    ECCCipher eccCipher = new ECCCipher();
                    int rv;
                    if ((rv = sdf.AISEC_Exchange_Userkey(CardState.getInstance().sessionHandle,session.keyHandle,publicKeyB,userKeyByte,eccCipher))!=0){
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv,"AISEC_KDF"));
                    }
                    return Base64NoCR.encodeToStr(SDFEntitySetterUtil.getEccCipherBlob2Bytes(eccCipher));
                }
            }.invoke(sdf,isk,bizKeyEncBySM2);
        }

    }


    @Override
    public final String refreshUserkey(int iskOld, String bizKeyEncBySM2Old,String encUserKey,
                                       int iskNew, String bizKeyEncBySM2New,
                                       KMSKeyInfo kmsKeyInfoNew) throws KMSException {
        synchronized (lock) {
           return new RefreshUserKeyOperation(this, encUserKey, kmsKeyInfoNew, iskNew, bizKeyEncBySM2New).invoke(sdf,iskOld,bizKeyEncBySM2Old);
        }

    }


    @Override
    public final String sm3HMAC(int isk, String bizHmacKeyEncBySM2, byte[] data)  throws KMSException{
        if (data == null){
            throw new IllegalArgumentException("data null");
        }
        synchronized (lock) {
            byte[] hmacResult = CardCrypto.sm3Hmac(sdf,isk,bizHmacKeyEncBySM2,data);
            return Base64NoCR.encodeToStr(hmacResult);
        }
    }

    @Override
    public final byte[] encryptBytesOrig(int isk, String bizKeyEncBySM2, byte[] data, byte[] iv,boolean padding,int sdfAlgId) throws KMSException {
         if (isEmpty(iv)){
             throw new IllegalArgumentException("iv null");
         }
         if (data == null){
             throw new IllegalArgumentException("data null");
         }
        synchronized (lock) {
            return new KeyOperation<byte[]>() {
                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    // With padding off, data goes to the device unchanged; any length rule of
                    // sdfAlgId is left to the device.
                    byte[] paddedData = data;
                    if (padding) {
                        paddedData = PKCS5Padding.padding(data);
                    }
                    // A null iv is sent as an empty array.
                    byte[] cacheIV = iv;
                    if (cacheIV == null) {
                        cacheIV = new byte[0];
                    }
                    // The output buffer is input length plus 32, e.g. 48 bytes for 16 bytes of
                    // input. The device reports the used length, which is all that is kept.
                    byte[] ciphertext = new byte[paddedData.length + 32];
                    MyLong ciphertextLen = new MyLong(paddedData.length + 32);
                    int rv;
                    if ((rv = sdf.SDF_Encrypt(CardState.getInstance().sessionHandle, session.keyHandle, sdfAlgId, cacheIV, paddedData, paddedData.length, ciphertext, ciphertextLen)) != 0) {
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv, "SDF_Encrypt"));
                    }
                    return ByteUtil.subBytes(ciphertext, 0, (int) ciphertextLen.value);
                }
            }.invoke(sdf, isk, bizKeyEncBySM2);
        }
    }

    @Override
    public final byte[] decryptBytesOrig(int isk, String bizKeyEncBySM2, byte[] ciphertext, byte[] iv, boolean padding,int sdfAlgId)
            throws KMSException {
        if (isEmpty(iv)){
            throw new IllegalArgumentException("iv null");
        }
        if (isEmpty(ciphertext)){
            throw new IllegalArgumentException("cipher null");
        }
        synchronized (lock) {
            return new KeyOperation<byte[]>() {
                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    // A null iv is sent as an empty array, as in encryptBytesOrig.
                    byte[] cacheIV = iv;
                    if (cacheIV == null) {
                        cacheIV = new byte[0];
                    }
                    // The plaintext buffer is ciphertext length plus 32; the device writes the
                    // used length into plainLen.
                    byte[] plain = new byte[ciphertext.length + 32];
                    MyLong plainLen = new MyLong(ciphertext.length + 32);
                    int rv;
                    if ((rv = sdf.SDF_Decrypt(CardState.getInstance().sessionHandle, session.keyHandle, sdfAlgId, cacheIV, ciphertext, ciphertext.length, plain, plainLen)) != 0) {
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv, "SDF_Decrypt"));
                    }
                    plain = ByteUtil.subBytes(plain, 0, (int) plainLen.value);
                    // Unpadding runs only after trimming to plainLen, so spare buffer bytes never
                    // reach it. The flag must match the one used to encrypt.
                    if (padding) {
                        plain = PKCS5Padding.unpadding(plain);
                    }
                    return plain;
                }
            }.invoke(sdf, isk, bizKeyEncBySM2);
        }

    }

    @Override
    public final byte[] encryptBytes(final int isk, final String bizKeyEncBySM2, byte[] data, byte[] iv,KMSKeyInfo kmsKeyInfo) throws  KMSException  {
        if (isEmpty(iv)){
            throw new IllegalArgumentException("iv null");
        }
        if (data == null){
            throw new IllegalArgumentException("data null");
        }
        synchronized (lock)  {
            // CardCrypto.encryptCbc builds a SymmetricCiphertext and SymmetricCiphertextUtil.toDer turns
            // it into bytes; decryptBytes reads that form back through fromDer.
            return new KeyOperation<byte[]>() {
                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    SymmetricCiphertext symmetricCiphertext = CardCrypto.encryptCbc(sdf, session.keyHandle, data, iv, kmsKeyInfo);
                    return SymmetricCiphertextUtil.toDer(symmetricCiphertext);
                }
            }.invoke(sdf, isk ,bizKeyEncBySM2);
        }
    }

    @Override
    public final byte[] decryptBytes(final int isk,final String bizKeyEncBySM2,byte[] ciphertext) throws  KMSException {
        if (isEmpty(ciphertext)){
            throw new IllegalArgumentException("ciphertext null");
        }
        synchronized (lock) {
            // It expects bytes in the form encryptBytes returns; fromDer parses them before
            // CardCrypto.decrypt decrypts.
            return new KeyOperation<byte[]>() {
                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    SymmetricCiphertext cip = SymmetricCiphertextUtil.fromDer(ciphertext);
                    return CardCrypto.decrypt(sdf, session.keyHandle, cip);
                }
            }.invoke(sdf,isk,bizKeyEncBySM2);
        }
    }


    private  LinkedHashMap<String,byte[]> encryptEntries(
                int isk,
                String bizKeyEncBySM2,
                LinkedHashMap<String,String> dbLineEntities,
                byte[] iv,
                KMSKeyInfo kmsKeyInfo) throws KMSException {
        if (isEmpty(iv)){
            throw new IllegalArgumentException("iv null");
        }
        LinkedHashMap<String,byte[]> afterEntries = new LinkedHashMap<>();

        for (String columnKey : dbLineEntities.keySet()) {
            String plain = dbLineEntities.get(columnKey);
            afterEntries.put(columnKey, encryptBytes(isk,bizKeyEncBySM2, plain.getBytes(StandardCharsets.UTF_8), iv,kmsKeyInfo));
        }
        return afterEntries;
    }


    @Override
    public final LinkedHashMap<String,String> encryptMap(int isk, String bizKeyEncBySM2,
                                                         LinkedHashMap<String,String> dbLineEntities,
                                                         byte[] iv,
                                                         KMSKeyInfo kmsKeyInfo) throws  KMSException {
        if (isEmpty(iv)){
            throw new IllegalArgumentException("iv null");
        }
        synchronized (lock) {
            LinkedHashMap<String,String> afterEntities = new LinkedHashMap<>();
            LinkedHashMap<String,byte[]> tempEntities = encryptEntries(isk,bizKeyEncBySM2,dbLineEntities,iv,kmsKeyInfo);
            for (String key : dbLineEntities.keySet()) {
                afterEntities.put(key, Base64NoCR.encodeToStr(tempEntities.get(key)));
            }

            return afterEntities;
        }
    }

    private LinkedHashMap<String,String> decryptEntries(
                int isk,
                String bizKeyEncBySM2,
                LinkedHashMap<String,byte[]> dbLineEntities) throws KMSException{
        LinkedHashMap<String,String> afterEntries = new LinkedHashMap<>();

        for (String key : dbLineEntities.keySet()) {
            byte[] plir = decryptBytes(isk,bizKeyEncBySM2,dbLineEntities.get(key));
            afterEntries.put(key, new String(plir, StandardCharsets.UTF_8));
        }

        return afterEntries;
    }


    @Override
    public final LinkedHashMap<String,String> decryptMap(int isk, String bizKeyEncBySM2,
                                                         LinkedHashMap<String,String>  dbLineEntities) throws  KMSException{
        synchronized (lock) {
            LinkedHashMap<String, byte[]> entities = new LinkedHashMap<>();
            for (String k : dbLineEntities.keySet()) {
                entities.put(k, Base64NoCR.decode(dbLineEntities.get(k)));
            }
            return decryptEntries(isk,bizKeyEncBySM2,entities);
        }
    }

    @Override
    public final LinkedHashMap<String,String> encryptMapWithSm3hmac(int isk, String bizKeyEncBySM2,
                                                                    int iskHmac, String bizHmacKeyEncBySM2,
                                                                    LinkedHashMap<String,String> dbLineEntities,
                                                                    byte[] iv,
                                                                    KMSKeyInfo kmsKeyInfo) throws KMSException {
        if (isEmpty(iv)){
            throw new IllegalArgumentException("iv null");
        }
        synchronized (lock) {
            LinkedHashMap<String,byte[]> afterEntities = encryptEntries(isk,bizKeyEncBySM2,dbLineEntities,iv,kmsKeyInfo);
            LinkedHashMap<String,String> afterEntriesStr = new LinkedHashMap<>();
            for (String k : afterEntities.keySet()) {
                afterEntriesStr.put(k, Base64NoCR.encodeToStr(afterEntities.get(k)));
            }

            //add HMAC
            afterEntriesStr.put("sm3hmac", sm3HMAC(iskHmac,bizHmacKeyEncBySM2,RowHmacInput.toBytes(afterEntriesStr)));

            return afterEntriesStr;

        }

    }


    @Override
    public final LinkedHashMap<String,String> decryptMapAndVerifySm3hmac(int isk, String bizKeyEncBySM2,
                                                                         int iskHmac, String  bizHmacKeyEncBySM2,
                                                                         LinkedHashMap<String,String> dbLineEntities) throws  KMSException {
        synchronized (lock) {

            /*verify sm3 hmac start*/
            final String hmacKeyBase64 = dbLineEntities.get("sm3hmac");
            if (isEmpty(hmacKeyBase64)) {
                throw new KMSException(ErrorCodes.HMAC_KEY_NOT_EXISTED);
            }


            LinkedHashMap<String,String> copy = new LinkedHashMap<>(dbLineEntities); //拷贝一份
            copy.remove("sm3hmac"); // 去掉hmac


            String hmacStr = sm3HMAC(iskHmac, bizHmacKeyEncBySM2, RowHmacInput.toBytes(copy));
            if (!TextUtils.equals(hmacStr, hmacKeyBase64)) {
                throw new KMSException(ErrorCodes.HMAC_VALUE_NOT_MATCH);
            }
            /*end*/


            LinkedHashMap<String,byte[]> afterEntities = new LinkedHashMap<>();

            for (String k : dbLineEntities.keySet()) {
                String dbLineEntity = dbLineEntities.get(k);
                if (dbLineEntity != null) {
                    afterEntities.put(k, Base64NoCR.decode(dbLineEntity));
                }
            }
            //remove sm3hmac
            afterEntities.remove("sm3hmac");
            return decryptEntries(isk,bizKeyEncBySM2,afterEntities);
        }
    }

    @Override
    public final byte[] genRandom(int length) throws KMSException {
        synchronized (lock) {
            byte[] random = new byte[length];
            int rv;
            if ((rv = sdf.SDF_GenerateRandom(CardState.getInstance().sessionHandle, length, random)) != 0) {
                throw new KMSException(ErrorCodes.convertSdfRvError(rv, "SDF_GenerateRandom"));
            }
            return random;
        }
    }



    @Override
    public final EnvelopedSM2Key genSM2Keypair() throws KMSException {
        synchronized (lock)  {
            // The private key is returned only in the encrypted form the device gives, paired with the
            // public key.
            return new KeyOperation<EnvelopedSM2Key>() {
                @Override
                public EnvelopedSM2Key onInvoke(KeySession session) throws KMSException {
                    ECCrefPublicKey originPublicKey = new ECCrefPublicKey();
                    // 生成ECC密钥对
                    int rv;
                    // 256 bytes is the capacity offered to the device; the array is then cut to
                    // the length it reports.
                    byte[] encPrivKeyN028 = new byte[256];
                    MyLong encPrivKeyN028Len = new MyLong(256);
                    if ((rv=sdf.AISEC_Gen_SM2_Keypair(CardState.getInstance().sessionHandle, session.keyHandle,originPublicKey,encPrivKeyN028,encPrivKeyN028Len))!=0){
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv,"AISEC_Gen_SM2_Keypair"));
                    }

                    encPrivKeyN028 = ByteUtil.subBytes(encPrivKeyN028,0 ,(int)encPrivKeyN028Len.value);
                    return new EnvelopedSM2Key(originPublicKey,encPrivKeyN028);
                }
            }.invoke(sdf, CardState.masterKeyIsk(),CardState.getInstance().getEncMasterKey());
        }
    }

    @Override
    public final SM2Signature sm2Sign(byte[] encryptedPrivKey,byte[] hash) throws KMSException {
        if (isEmpty(encryptedPrivKey)){
            throw new IllegalArgumentException("encryptedPrivKey null");
        }
        if (isEmpty(hash)){
            throw new IllegalArgumentException("digest null");
        }
        synchronized (lock){
            // The digest goes to the device as given, with the encrypted private key; nothing here
            // hashes it.
            return new KeyOperation<SM2Signature>() {
                @Override
                public SM2Signature onInvoke(KeySession session) throws KMSException {
                    ECCSignature eccSignature = new ECCSignature();
                    int rv;
                    if ((rv = sdf.AISEC_SM2_Sign(CardState.getInstance().sessionHandle, session.keyHandle,encryptedPrivKey,hash, eccSignature))!=0){
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv,"AISEC_SM2_Sign"));
                    }
                    // sm2Verify reads this value back through getRSPlain, so both sides use the
                    // same byte form.
                    byte[] signature00 = SDFEntitySetterUtil.getECCSignature2BytesNo04(eccSignature);
                    return new SM2Signature(signature00);
                }
            }.invoke(sdf, CardState.masterKeyIsk(),CardState.getInstance().getEncMasterKey());

        }
    }

    @Override
    public final int sm2Verify(byte[] publicKeyXY, boolean hasPrefix04,byte[] hash, SM2Signature sm2Signature) throws KMSException {
        if (isEmpty(publicKeyXY)){
            throw new IllegalArgumentException("publicKeyXY null");
        }
        if (isEmpty(hash)){
            throw new IllegalArgumentException("digest null");
        }
        synchronized (lock) {
            // The raw device code is returned, not thrown. 0 means success, as with every other SDF
            // call here.
            return new KeyOperation<Integer>() {
                @Override
                public Integer onInvoke(KeySession session) throws KMSException {
                    ECCrefPublicKey eCCrefPublicKey = new ECCrefPublicKey();
                    byte[] tempPublicKey = publicKeyXY;
                    // With hasPrefix04 the leading byte is dropped, e.g. a 65-byte key becomes 64 bytes
                    // of X and Y.
                    if (hasPrefix04) {
                        tempPublicKey = ByteUtil.subBytes(publicKeyXY, 1, publicKeyXY.length - 1);
                    }
                    String strPublicKeyFAll = HexStringConvert.parseByte2HexStr(tempPublicKey);
                    SDFEntitySetterUtil.setEccPublicKeyBlob(eCCrefPublicKey, strPublicKeyFAll);
                    // The signature goes to the device structure as the plain bytes from
                    // getRSPlain, matching what sm2Sign produces.
                    byte[] sign = sm2Signature.getRSPlain();
                    ECCSignature eCCSignature = new ECCSignature();
                    SDFEntitySetterUtil.setECCSignature(eCCSignature, sign);
                    // the device return code is the verification result
                    return sdf.SDF_ExternalVerify_ECC(CardState.getInstance().sessionHandle, 131584L, eCCrefPublicKey, hash, hash.length, eCCSignature);
                }
            }.invoke(sdf, CardState.masterKeyIsk(), CardState.getInstance().getEncMasterKey());
        }
    }

    @Override
    public final SM2Cipher sm2Encrypt(byte[] publicKeyXY, boolean hasPrefix04,byte[] plainData) throws KMSException {
        if (isEmpty(publicKeyXY)){
            throw new IllegalArgumentException("publicKeyXY null");
        }
        if (plainData == null){
            throw new IllegalArgumentException("data null");
        }
        synchronized (lock)  {
            // It works only from the caller's public key; session.keyHandle is not used here.
            return new KeyOperation<SM2Cipher>() {
                @Override
                public SM2Cipher onInvoke(KeySession session) throws KMSException {
                    ECCrefPublicKey eCCrefPublicKey = new ECCrefPublicKey();

                    byte[] tempPublicKey = publicKeyXY;
                    // Same prefix rule as sm2Verify: hasPrefix04 drops the first byte, so 65 bytes
                    // become 64.
                    if(hasPrefix04){
                        tempPublicKey = ByteUtil.subBytes(publicKeyXY,1,publicKeyXY.length - 1);
                    }
                    String strPublicKeyFAll = HexStringConvert.parseByte2HexStr(tempPublicKey);
                    SDFEntitySetterUtil.setEccPublicKeyBlob(eCCrefPublicKey, strPublicKeyFAll);

                    ECCCipher eCCCipher = new ECCCipher();
                    int rv;
                    if ((rv = sdf.SDF_ExternalEncrypt_ECC(CardState.getInstance().sessionHandle, 133120L,eCCrefPublicKey,plainData,plainData.length,eCCCipher))!=0){
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv,"SDF_ExternalEncrypt_ECC"));
                    }

                    // The ECCCipher is wrapped in SM2Cipher; sm2Decrypt unwraps it again with
                    // getECCCipher.
                    return new SM2Cipher(eCCCipher);
                }
            }.invoke(sdf, CardState.masterKeyIsk(),CardState.getInstance().getEncMasterKey());
        }
    }

    @Override
    public final byte[] sm2Decrypt(byte[] encryptedPrivKey, SM2Cipher sm2Cipher) throws KMSException {
        if (isEmpty(encryptedPrivKey)){
            throw new IllegalArgumentException("encryptedPrivKey null");
        }
        synchronized (lock) {
            // The device decrypts with the encrypted private key passed in, together with
            // session.keyHandle.
            return new KeyOperation<byte[]>() {
                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    SM2Cipher smCipher = SM2Cipher.getInstance(sm2Cipher);
                    ECCCipher eCCCipher = smCipher.getECCCipher();

                    // The buffer is sized from the length of eCCCipher.C and later trimmed to the
                    // length the device reports.
                    byte[] plain = new byte[eCCCipher.C.length];
                    MyLong plainLen = new MyLong(eCCCipher.C.length);
                    int rv;
                    if ((rv = sdf.AISEC_SM2_Decrypt(CardState.getInstance().sessionHandle, session.keyHandle,encryptedPrivKey,eCCCipher, plain,plainLen))!=0){
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv,"AISEC_SM2_Decrypt"));
                    }
                    return ByteUtil.subBytes(plain, 0, (int)plainLen.value);
                }
            }.invoke(sdf, CardState.masterKeyIsk(),CardState.getInstance().getEncMasterKey());
        }

    }

    @Override
    public final byte[] p7EncryptBytes(final byte[] plainData, final byte[] encCert) throws KMSException {
        if (plainData == null){
            throw new IllegalArgumentException("data null");
        }
        if (isEmpty(encCert)){
            throw new IllegalArgumentException("encCert null");
        }
        synchronized (lock) {
            return new KeyOperation<byte[]>() {
                private byte[] encrypt() throws KMSException {
                    try {
                        return P7SDF.p7Encrypt(plainData, encCert);
                    } catch (Exception e) {
                        throw new KMSException(ErrorCodes.P7_SM2_ENC_ERROR);
                    }
                }

                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    return encrypt();
                }
            }.invoke(sdf, CardState.masterKeyIsk(),CardState.getInstance().getEncMasterKey());
        }
    }


    @Override
    public final byte[] p7DecryptBytes(final byte[] encryptedPrivKey, final byte[] p7Envelope) throws KMSException {
        if (isEmpty(encryptedPrivKey)){
            throw new IllegalArgumentException("encryptedPrivKey null");
        }
        if (isEmpty(p7Envelope)){
            throw new IllegalArgumentException("p7Envelope null");
        }
        synchronized (lock) {
            return new KeyOperation<byte[]>() {
                private byte[] decrypt() throws KMSException {
                    try {
                        return P7SDF.p7Decrypt(encryptedPrivKey, p7Envelope, (encKey, sm2Cipher) -> {
                            SM2Cipher e = SM2Cipher.getInstance(sm2Cipher.toASN1Primitive().getEncoded());
                            return sm2Decrypt(encKey, e);
                        });
                    }  catch (Exception e) {
                        throw new KMSException(ErrorCodes.P7_SM2_ENC_ERROR);
                    }
                }

                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    return decrypt();
                }
            }.invoke(sdf, CardState.masterKeyIsk(),CardState.getInstance().getEncMasterKey());
        }
    }


    @Override
    public final byte[] p7Sign(byte[] encryptedPrivKey, final  byte[] plain, final  byte[] signCert) throws KMSException {
        if (isEmpty(encryptedPrivKey)){
            throw new IllegalArgumentException("encryptedPrivKey null");
        }
        if (isEmpty(plain)){
            throw new IllegalArgumentException("plain null");
        }
        if (isEmpty(signCert)){
            throw new IllegalArgumentException("signCert null");
        }

        synchronized (lock) {
            return new  KeyOperation<byte[]>() {
                private byte[] sign() throws KMSException{
                    try {
                        return P7SDF.sm2sign(encryptedPrivKey,plain, signCert, (encKey, hash) -> sm2Sign(encKey, hash));
                    }  catch (Exception e) {
                        throw new KMSException(ErrorCodes.P7_SM2_ENC_ERROR);
                    }
                }

                @Override
                public  byte[] onInvoke(KeySession session) throws KMSException {
                    return  sign();
                }
            }.invoke(sdf, CardState.masterKeyIsk(),CardState.getInstance().getEncMasterKey()) ;
        }

    }

    @Override
    public final int p7Verify(final  byte[] p7SignResult) throws KMSException {
        if ( isEmpty(p7SignResult)){
            throw new IllegalArgumentException("p7SignResult null");
        }
        synchronized (lock)  {
            return new KeyOperation<Integer>() {
                private Integer verify() throws KMSException {
                    try {
                        return P7SDF.p7Verify(p7SignResult);
                    }  catch (Exception e) {
                        throw new KMSException(ErrorCodes.P7_SM2_ENC_ERROR);
                    }
                }

                @Override
                public  Integer onInvoke(KeySession session) throws KMSException {
                    return  verify();
                }
            }.invoke(sdf, CardState.masterKeyIsk(),CardState.getInstance().getEncMasterKey()) ;
        }

    }


    @Override
    public final String fpeEncrypt(int isk, String bizKeyEncBySM2, List<String> mirovelFpeAlphabets, byte[] tweak, String plain)  throws   KMSException {
        synchronized (lock)  {
            // Alphabets, tweak and plain reach CardCrypto.fpeEncrypt as given; none of them is checked
            // before this runs.
            return new KeyOperation<String>() {
                @Override
                public String onInvoke(KeySession session) throws KMSException {
                    return CardCrypto.fpeEncrypt(sdf, session.keyHandle, mirovelFpeAlphabets, tweak, plain);
                }
            }.invoke(sdf, isk,bizKeyEncBySM2);

        }
    }

    @Override
    public final String fpeDecrypt(int isk, String bizKeyEncBySM2, final List<String> mirovelFpeAlphabets, final byte[] tweak, final String cipher)   throws   KMSException {
        if (isEmpty(mirovelFpeAlphabets)){
            throw new IllegalArgumentException("mirovelFpeAlphabets null");
        }
        if (isEmpty(tweak)){
            throw new IllegalArgumentException("tweak null");
        }
        if (isEmpty(cipher)){
            throw new IllegalArgumentException("cipher null");
        }

        synchronized (lock) {
            return new KeyOperation<String>() {
                private String decryptFpe(KeySession session) throws KMSException {
                    try {
                        return CardCrypto.fpeDecrypt(sdf, session.keyHandle, mirovelFpeAlphabets, tweak, cipher);
                    } catch (Exception e) {
                        throw new KMSException(ErrorCodes.FPE_DECRYPT_ERROR.getCode(),e);
                    }
                }

                @Override
                public String onInvoke(KeySession session) throws KMSException {
                    return decryptFpe(session);
                }
            }.invoke(sdf, isk,bizKeyEncBySM2);
        }
    }


    @Override
    public final byte[] getKsForOTP(int isk, String bizKeyEncBySM2,final byte[] factor) throws KMSException {
        if (isEmpty(factor)){
            throw new IllegalArgumentException("factor null");
        }
        synchronized (lock)  {
            return new KeyOperation<byte[]>(){
                private  byte[]  ksForOtp(KeySession session) throws KMSException {
                    try{
                        SDFSecretKey encKey = new SDFSecretKey("SM4",sdf,CardState.getInstance().sessionHandle,session.keyHandle);
                        return OTPUtilSm4SDF.getKsForOTP(encKey,factor).getEncoded();
                    }catch (Exception e){
                        throw new KMSException(ErrorCodes.OTP_ERROR.getCode(),e);
                    }
                }

                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    return ksForOtp(session);
                }
            }.invoke(sdf,isk,bizKeyEncBySM2);
        }
    }

    @Override
    public final String getOTP(int isk, String bizKeyEncBySM2,final byte[] factor,final byte[] time,final byte[] counter,final String otpData,final int otpDigits) throws  KMSException{
        if (isEmpty(factor)){
            throw new IllegalArgumentException("factor null");
        }
        if (isEmpty(time)){
            throw new IllegalArgumentException("T null");
        }
        if (isEmpty(counter)){
            throw new IllegalArgumentException("C null");
        }
        synchronized (lock) {
            return new KeyOperation<String>() {
                private String otp(KeySession session) throws KMSException {
                    try {
                        SDFSecretKey encKey = new SDFSecretKey("SM4", sdf, CardState.getInstance().sessionHandle, session.keyHandle);
                        return OTPUtilSm4SDF.getOTP(encKey, factor, time, counter, otpData, otpDigits);
                    } catch (Exception e) {
                        throw new KMSException(ErrorCodes.OTP_ERROR.getCode(),e);
                    }
                }


                @Override
                public String onInvoke(KeySession session) throws KMSException {
                    return otp(session);
                }
            }.invoke(sdf, isk, bizKeyEncBySM2);
        }
    }

    @Override
    public final boolean checkOTPCode(int isk, String bizKeyEncBySM2,final byte[] factor, final String otpCode,final long nowTime,final int otpTimeInterval,final int windowSize,final String otpData,final int otpDigits )  throws KMSException{

        if (isEmpty(factor)){
            throw new IllegalArgumentException("factor null");
        }
        if (isEmpty(otpCode)){
            throw new IllegalArgumentException("有空的参数");
        }
        synchronized (lock) {
            return new KeyOperation<Boolean>() {
                private Boolean checkCode(KeySession session) throws KMSException {
                    try {
                        SDFSecretKey encKey = new SDFSecretKey("SM4", sdf, CardState.getInstance().sessionHandle, session.keyHandle);
                        return OTPUtilSm4SDF.checkOTPCode(encKey, factor, otpCode, nowTime, otpTimeInterval, windowSize, otpData, otpDigits);
                    } catch (Exception e) {
                        throw new KMSException(ErrorCodes.OTP_ERROR.getCode(),e);
                    }
                }

                @Override
                public Boolean onInvoke(KeySession session) throws KMSException {
                    return checkCode(session);
                }
            }.invoke(sdf, isk, bizKeyEncBySM2);
        }
    }

    @Override
    public final byte[] sm4GcmEncryptBytesOrig(int isk, String bizKeyEncBySM2, byte[] iv, byte[] aad, byte[] data)   throws  KMSException {

        if (isEmpty(iv)){
            throw new IllegalArgumentException("iv null");
        }
        if (isEmpty(aad)){
            throw new IllegalArgumentException("aad null");
        }
        if (data == null){
            throw new IllegalArgumentException("data null");
        }
        synchronized (lock){
            return new KeyOperation<byte[]>() {
                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    return  CardCrypto.sm4GcmEncrypt(sdf,session.keyHandle,iv,aad,data);
                }
            }.invoke(sdf,isk,bizKeyEncBySM2);
        }
    }


    @Override
    public final byte[] sm4GcmDecryptBytesOrig(int isk,String bizKeyEncBySM2,byte[] iv,byte[] aad,byte[] encdata) throws  KMSException {
        if (isEmpty(iv)){
            throw new IllegalArgumentException("iv null");
        }
        if (isEmpty(aad)){
            throw new IllegalArgumentException("aad null");
        }
        if (isEmpty(encdata)){
            throw new IllegalArgumentException("cipher null");
        }
        synchronized (lock){
            return new KeyOperation<byte[]>() {
                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    return CardCrypto.sm4GcmDecrypt(sdf,session.keyHandle,iv,aad,encdata);
                }
            }.invoke(sdf,isk,bizKeyEncBySM2);
        }
    }


    @Override
    public final void close() throws IOException {
        CardState.getInstance().clear();
        if (CardState.getInstance().sessionHandle!=0){
            sdf.SDF_CloseSession(CardState.getInstance().sessionHandle);
        }
        if (CardState.getInstance().deviceHandle != 0) {
            sdf.SDF_CloseDevice(CardState.getInstance().deviceHandle);
        }
    }

}
