package com.mi.milink.sdk.data;

import android.text.TextUtils;

public class PublicKey {
    public final String keyId;
    public final String publicKey;

    public PublicKey(String keyId, String publicKey) {
        this.keyId = keyId;
        this.publicKey = publicKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PublicKey && TextUtils.equals(keyId, ((PublicKey) o).keyId)
                && TextUtils.equals(publicKey, ((PublicKey) o).publicKey);
    }

    @Override
    public int hashCode() {
        return (keyId + "#" + publicKey).hashCode();
    }
}
