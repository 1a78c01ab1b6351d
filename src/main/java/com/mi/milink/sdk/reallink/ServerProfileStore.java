package com.mi.milink.sdk.reallink;

import com.mi.milink.kv.MiLinkKVStore;
import com.mi.milink.sdk.data.MiLinkIpConfig;
import com.mi.milink.sdk.data.MiLinkOptions;
import com.mi.milink.sdk.data.ServerProfile;
import com.mi.milink.sdk.data.ServerProfileSet;
import com.mi.milink.sdk.store.MiLinkConfigStore;

import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 服务器选择：最近连上的服务器，握手下发的与设置里的候选服务器
 */
public class ServerProfileStore {
    public final MiLinkOptions options;
    public final Set<ServerProfile> racingProfiles = Collections.synchronizedSet(new LinkedHashSet<>());
    public MiLinkKVStore store;

    public ServerProfileStore(MiLinkOptions options) {
        this.options = options;
    }

    public void init() {
        store = MiLinkConfigStore.get(options.getId());
    }

    public ServerProfile getRecentProfile(String apn) {
        final String recent = store.getString("recent_ip_" + apn, null);
        if (recent == null) {
            return null;
        }
        final int i = recent.lastIndexOf(':');
        return new ServerProfile(recent.substring(0, i), Integer.parseInt(recent.substring(i + 1)));
    }

    public boolean isRecentProfileUsable(String apn, ServerProfile profile) {
        return !TextUtils.isEmpty(profile.getServerIp()) && profile.getServerPort() > 0;
    }

    public void saveRecentProfile(String apn, String ip, int port) {
        store.edit().putString("recent_ip_" + apn, ip + ":" + port).apply();
    }

    public ServerProfileSet getHandshakeProfiles(String apn) {
        return store.getParcelable("handshake_ip_set_" + apn, ServerProfileSet.CREATOR, null);
    }

    public ServerProfileSet getBackupProfiles(String apn) {
        return store.getParcelable("backup_ip_set_" + apn, ServerProfileSet.CREATOR, null);
    }

    public void addRacingProfiles(ServerProfileSet handshakeProfiles, ServerProfileSet backupProfiles) {
        for (ServerProfileSet set : new ServerProfileSet[]{handshakeProfiles, backupProfiles}) {
            if (set != null) {
                for (ServerProfile profile : set.profiles) {
                    addRacingProfile(profile);
                }
            }
        }
    }

    /**
     * 加入设置里的服务器与域名
     */
    public void fillDefaultProfiles() {
        final MiLinkIpConfig config = options.getIpConfig();
        if (config != null) {
            for (ServerProfile profile : config.getServers()) {
                addRacingProfile(profile);
            }
            addRacingProfile(new ServerProfile(config.getDomain(), 0));
        }
    }

    private void addRacingProfile(ServerProfile profile) {
        final MiLinkIpConfig config = options.getIpConfig();
        final int port = profile.getServerPort() > 0 ? profile.getServerPort() : config == null ? 0 : config.getPort();
        if (!TextUtils.isEmpty(profile.getServerIp()) && port > 0) {
            racingProfiles.add(new ServerProfile(profile.getServerIp(), port));
        }
    }
}
