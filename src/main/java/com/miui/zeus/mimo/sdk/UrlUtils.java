package com.miui.zeus.mimo.sdk;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UrlUtils {

    /** A file name (no extension) that stands for the url: the hex of its MD5-based UUID. */
    public static String getFileName(String url) {
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
