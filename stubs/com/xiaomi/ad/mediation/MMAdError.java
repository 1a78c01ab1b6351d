package com.xiaomi.ad.mediation;

// Stand-in for Xiaomi's ad mediation SDK (com.xiaomi.ad.mediation): a load or show error.
public class MMAdError {
    public int errorCode;
    public String errorMessage;
    public String externalErrorCode;

    public MMAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.externalErrorCode = String.valueOf(errorCode);
    }
}
