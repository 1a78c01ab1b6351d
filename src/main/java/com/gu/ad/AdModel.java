package com.gu.ad;

public class AdModel {
    public static class AdParams {
        public String slotId;
        public String adSource;

        public AdParams(String slotId, String adSource) {
            this.slotId = slotId;
            this.adSource = adSource;
        }
    }
}
