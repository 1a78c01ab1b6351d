package com.mi.milink.sdk.dispatch;

import com.mi.milink.core.Response;
import com.mi.milink.sdk.aidl.PacketData;

import java.nio.charset.StandardCharsets;

/**
 * 回包转为PacketData：包头是命令字，服务器返回码非0时为"命令字#返回码"
 */
public class PacketParser {
    public static PacketData parse(Response response) {
        if (response == null || response.header == null) {
            return null;
        }
        final String header = new String(response.header, StandardCharsets.UTF_8);
        final int i = header.lastIndexOf('#');
        final int mnsCode = i < 0 ? 0 : Integer.parseInt(header.substring(i + 1));
        return new PacketData(i < 0 ? header : header.substring(0, i), response.body, mnsCode, false);
    }
}
