/*
 * Gson adapter that writes a byte[] as one hex string and reads such a string back, keeping JSON
 * null as Java null.
 */
package tech.mirovel.dove.json.gson;

import java.io.IOException;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import tech.mirovel.dove.security.HexStringConvert;

/**
 * Writes and reads byte[] as a hex string.
 */
public class ByteArrayToHexTypeAdapter extends TypeAdapter<byte[]> {

    @Override
    public void write(JsonWriter out, byte[] value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(HexStringConvert.parseByte2HexStr(value));
        }
    }

    @Override
    public byte[] read(JsonReader in) throws IOException {
        // A JSON null must be consumed with nextNull, else the reader would stay on that token.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String hex = in.nextString();
        // An empty string gives an empty array without calling the hex parser.
        return hex.isEmpty() ? new byte[0] : HexStringConvert.parseHexStr2Byte(hex);
    }
}
