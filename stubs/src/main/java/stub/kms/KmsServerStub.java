// Stand-in for the KMS server that mirovel.kms.KmsClient talks to (the real server cannot be had here).
package stub.kms;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the KMS server that mirovel.kms.KmsClient talks to (the real server cannot be had here).
 * <p>
 * Listens on 127.0.0.1; knows one app (appId, hex SM4 app key) and its users (userId, secret).
 * A request is a form POST of appId and param, as RequestSigner.signDataInfo makes them: param is
 * URL-decoded, Base64-decoded, SM4-CBC decrypted (fixed IV, PKCS#7) to JSON, and its signature
 * (SM4-CBC of SM3 over the sorted values) is recomputed and compared. POST /user/key with userId,
 * secret and publicKey (hex X||Y) answers an SM4 encryption key and an HMAC key for the user, made
 * once per user and kept, each SM2-encrypted (C1||C3||C2 without C1's 04 tag, Base64) to publicKey.
 * Answers are {"code":0,"msg":"success","data":{...}}; refusals carry a non-zero code and a message.
 */
public final class KmsServerStub {
    /** RequestSigner 的固定 IV */
    private static final byte[] IV = Hex.decode("92F326B9F1DDB7F55BB29460E4AD27DA");
    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final String appId;
    private final byte[] appKey;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, byte[][]> userKeys = new ConcurrentHashMap<>();
    private HttpServer server;

    public KmsServerStub(String appId, String appKeyHex) {
        this.appId = appId;
        this.appKey = Hex.decode(appKeyHex);
    }

    public KmsServerStub addUser(String userId, String secret) {
        users.put(userId, secret);
        return this;
    }

    /** 在 127.0.0.1:port 上开始服务，port 为 0 时由系统选择 */
    public KmsServerStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/user/key", this::userKey);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** 用户的 {SM4 加密密钥, HMAC 密钥}，首次请求时生成 */
    public byte[][] keysOf(String userId) {
        return userKeys.computeIfAbsent(userId, id -> new byte[][]{randomBytes(16), randomBytes(32)});
    }

    /**
     * 读回 RequestSigner.signDataInfo 签过的请求：appId 不符、解不开或签名不符时抛出 SecurityException
     *
     * @param appId 请求中的 appId
     * @param param 请求中的 param（URL 编码的 Base64 密文）
     * @return 请求参数，不含 signature
     */
    public JsonObject readSigned(String appId, String param) throws IOException {
        if (!this.appId.equals(appId) || param == null) {
            throw new SecurityException("unknown app: " + appId);
        }
        JsonObject params;
        try {
            byte[] json = sm4Cbc(false, Base64.getDecoder().decode(URLDecoder.decode(param, "UTF-8")));
            params = gson.fromJson(new String(json, StandardCharsets.UTF_8), JsonObject.class);
        } catch (RuntimeException e) {
            throw new SecurityException("param cannot be decrypted", e);
        }
        JsonElement signature = params.remove("signature");
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : new TreeMap<>(params.asMap()).entrySet()) {
            JsonElement value = entry.getValue();
            message.append(value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : value.toString());
        }
        byte[] digest = new byte[32];
        SM3Digest sm3 = new SM3Digest();
        byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
        sm3.update(data, 0, data.length);
        sm3.doFinal(digest, 0);
        byte[] expected = Base64.getEncoder().encode(sm4Cbc(true, digest));
        if (signature == null || !MessageDigest.isEqual(expected, signature.getAsString().getBytes(StandardCharsets.US_ASCII))) {
            throw new SecurityException("bad signature");
        }
        return params;
    }

    private void userKey(HttpExchange ex) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            Map<String, String> form = readForm(ex);
            JsonObject params = readSigned(form.get("appId"), form.get("param"));
            String userId = string(params, "userId");
            String secret = users.get(userId);
            if (secret == null || !secret.equals(string(params, "secret"))) {
                answer.put("code", 401);
                answer.put("msg", "wrong user or secret");
            } else {
                ECPublicKeyParameters publicKey = sm2PublicKey(string(params, "publicKey"));
                byte[][] keys = keysOf(userId);
                Map<String, String> data = new LinkedHashMap<>();
                data.put("encKey", sm2Encrypt(publicKey, keys[0]));
                data.put("hmacKey", sm2Encrypt(publicKey, keys[1]));
                answer.put("code", 0);
                answer.put("msg", "success");
                answer.put("data", data);
            }
        } catch (SecurityException e) {
            answer.put("code", 403);
            answer.put("msg", e.getMessage());
        } catch (RuntimeException e) {
            answer.put("code", 400);
            answer.put("msg", "bad request: " + e);
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String string(JsonObject params, String name) {
        JsonElement value = params.get(name);
        if (value == null || !value.isJsonPrimitive()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value.getAsString();
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** SM4-CBC，app key，固定 IV，PKCS#7 填充 */
    private byte[] sm4Cbc(boolean encrypt, byte[] in) {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(appKey), IV));
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        try {
            int n = cipher.processBytes(in, 0, in.length, out, 0);
            return Arrays.copyOf(out, n + cipher.doFinal(out, n));
        } catch (Exception e) {
            throw new SecurityException("SM4-CBC failed", e);
        }
    }

    /** 十六进制的 X||Y（可带 04 前缀） */
    private static ECPublicKeyParameters sm2PublicKey(String hex) {
        byte[] point = Hex.decode(hex.length() == 128 ? "04" + hex : hex);
        ECDomainParameters domain = new ECDomainParameters(SM2_CURVE);
        return new ECPublicKeyParameters(domain.getCurve().decodePoint(point), domain);
    }

    /** SM2 加密，C1||C3||C2 去掉 C1 的 04 标志，Base64 */
    private String sm2Encrypt(ECPublicKeyParameters publicKey, byte[] key) {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(publicKey, random));
        try {
            byte[] c = engine.processBlock(key, 0, key.length);
            return Base64.getEncoder().encodeToString(Arrays.copyOfRange(c, 1, c.length));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /** 手动启动：port appId appKeyHex userId secret */
    public static void main(String[] args) throws IOException {
        if (args.length != 5) {
            System.err.println("usage: KmsServerStub port appId appKeyHex userId secret");
            System.exit(2);
        }
        KmsServerStub stub = new KmsServerStub(args[1], args[2]).addUser(args[3], args[4]).start(Integer.parseInt(args[0]));
        System.out.println("KMS server stand-in on http://127.0.0.1:" + stub.getPort() + " (POST /user/key)");
    }
}
