package com.mi.milink.sdk.store;

import com.mi.milink.kv.MiLinkKVStore;
import com.mi.milink.sdk.utils.MiLinkApp;

/**
 * 每个MiLink客户端(id)一份配置存储
 */
public class MiLinkConfigStore {
    public static MiLinkKVStore get(int id) {
        return new MiLinkKVStore(MiLinkApp.getContext(), "milink_config_" + id);
    }
}
