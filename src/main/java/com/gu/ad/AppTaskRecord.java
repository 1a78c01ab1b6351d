package com.gu.ad;

// The ad's details as they are reported.
final class AppTaskRecord {
    String adTitle;
    String packageName;
    int adType;
    boolean active;
    String buttonName;
    String appDeveloper;
    String adMark;
    String brand;
}
