package com.gu.ad;

// The ad's details as they are reported (field names kept from the callers).
final class AppTaskRecord {
    String label;
    String packageName;
    int versionCode;
    boolean active;
    String token;
    String activityName;
    String iconUrl;
    String title;
}
