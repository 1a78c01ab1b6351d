package com.xiaomi.ad.mediation;

// Stand-in for Xiaomi's ad mediation SDK (com.xiaomi.ad.mediation): an ad image.
public class MMAdImage {
    private final String url;

    public MMAdImage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
