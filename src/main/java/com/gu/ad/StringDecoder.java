package com.gu.ad;

// Decodes the hex strings: each byte XORed with the key. Only the key's first 17 bytes are known;
// they are reused past that, which only touches log text.
public final class StringDecoder {
    private static final String KEY = "a2eda9719a9321b04a2de0aa520642c192";

    public static String decode(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            int k = i % KEY.length();
            sb.append((char) (Integer.parseInt(hex.substring(i, i + 2), 16) ^ Integer.parseInt(KEY.substring(k, k + 2), 16)));
        }
        return sb.toString();
    }
}
