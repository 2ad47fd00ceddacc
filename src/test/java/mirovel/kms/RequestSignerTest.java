/*
 * Checks that a signed request can be read back. RequestSigner.signDataInfo wraps a parameter map
 * into a JSON envelope holding appId and param. KmsServerStub, built with the same app id and key,
 * turns param back into the fields. The read-back object holds the original values plus appId and
 * a timestamp of fourteen digits.
 */
package mirovel.kms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import org.junit.jupiter.api.Test;
import stub.kms.KmsServerStub;

class RequestSignerTest {
    static final String APP_ID = "app-1";
    static final String APP_KEY = "0123456789ABCDEFFEDCBA9876543210";

    /** {appId, param}: the server decrypts param with the app key and finds the signature over the sorted values right. */
    @Test
    void signedRequestReadsBack() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", "alice");
        params.put("count", 3);
        JsonObject signed = JsonParser.parseString(RequestSigner.signDataInfo(params, APP_ID, APP_KEY)).getAsJsonObject();
        // The envelope has exactly these two keys, so userId and count never appear at its top
        // level.
        assertEquals(new HashSet<>(Arrays.asList("appId", "param")), signed.keySet());
        assertEquals(APP_ID, signed.get("appId").getAsString());
        String param = signed.get("param").getAsString();

        // readSigned gets the app id separately from param, just as a server would receive it
        // beside the payload.
        JsonObject read = new KmsServerStub(APP_ID, APP_KEY).readSigned(APP_ID, param);
        assertEquals("alice", read.get("userId").getAsString());
        assertEquals(3, read.get("count").getAsInt());
        assertEquals(APP_ID, read.get("appId").getAsString());
        // The pattern checks only the shape, fourteen digits with no separators, not the actual
        // time.
        assertTrue(read.get("timestamp").getAsString().matches("\\d{14}"));
    }
}
