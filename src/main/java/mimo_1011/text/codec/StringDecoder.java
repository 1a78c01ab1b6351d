package mimo_1011.text.codec;

import java.nio.charset.StandardCharsets;

/** Decodes the SDK's string constants: each byte XOR-ed with the key's characters in turn. */
public class StringDecoder {

    public static String decode(byte[] data, String key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key.charAt(i % key.length()));
        }
        return new String(out, StandardCharsets.UTF_8);
    }
}
