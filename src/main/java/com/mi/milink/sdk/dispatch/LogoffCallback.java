package com.mi.milink.sdk.dispatch;

import com.mi.milink.core.LinkCall;
import com.mi.milink.core.LinkCallback;
import com.mi.milink.core.Response;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.log.MiLinkLog;

/**
 * 实名登出请求的结果
 */
public class LogoffCallback implements LinkCallback {
    public final RealLinkClient client;

    public LogoffCallback(RealLinkClient client) {
        this.client = client;
    }

    @Override
    public void onFailure(LinkCall call, CoreException e) {
        MiLinkLog.get(client.getId()).w("RealLink", "logoff failed:" + e);
    }

    @Override
    public void onResponse(LinkCall call, Response response) {
        MiLinkLog.get(client.getId()).d("RealLink", "logoff finished.");
    }
}
