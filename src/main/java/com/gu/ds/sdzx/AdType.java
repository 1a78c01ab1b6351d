package com.gu.ds.sdzx;

public enum AdType {
    LOOP("loop"), INSERT("insert"), BACK_GAME("backGame"), REWARD("reward"), SPLASH("splash");

    // the key of the type's config at the Gu service
    public final String key;

    AdType(String key) {
        this.key = key;
    }
}
