package com.miui.referrer.api;

/**
 * Stand-in for the referrer details of Xiaomi's GetApps library, which no registry serves. No
 * GetApps store is present, so there are never any details: every value is empty.
 */
public class GetAppsReferrerDetails {
    public String getInstallReferrer() {
        return "";
    }

    public String getInstallVersion() {
        return "";
    }

    public long getInstallBeginTimestampSeconds() {
        return 0;
    }

    public long getInstallBeginTimestampServerSeconds() {
        return 0;
    }

    public long getReferrerClickTimestampSeconds() {
        return 0;
    }

    public long getReferrerClickTimestampServerSeconds() {
        return 0;
    }
}
