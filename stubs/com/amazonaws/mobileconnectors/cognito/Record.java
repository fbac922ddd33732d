// Stand-in for AWS Cognito Sync of the AWS Android SDK (aws-android-sdk-cognito). The registry serves that jar,
// but not the aws-android-sdk-core it needs, which no registry serves; so it is replaced here.
// Written from the app's callers only; it talks to no AWS service and keeps the data on the device.
package com.amazonaws.mobileconnectors.cognito;

import java.util.Date;

/** One key of a dataset, its value and its change stamps. */
public final class Record {

    private final String key;
    private final String value;
    private final long syncCount;
    private final long lastModifiedMs;
    private final long deviceLastModifiedMs;
    private final boolean modified;

    Record(String key, String value, long syncCount, long lastModifiedMs, long deviceLastModifiedMs, boolean modified) {
        this.key = key;
        this.value = value;
        this.syncCount = syncCount;
        this.lastModifiedMs = lastModifiedMs;
        this.deviceLastModifiedMs = deviceLastModifiedMs;
        this.modified = modified;
    }

    String getKey() {
        return key;
    }

    String getValue() {
        return value;
    }

    long getSyncCount() {
        return syncCount;
    }

    long lastModifiedMs() {
        return lastModifiedMs;
    }

    long deviceLastModifiedMs() {
        return deviceLastModifiedMs;
    }

    /** True when the record was changed on this device since the last synchronize. */
    public boolean isModified() {
        return modified;
    }

    public Date getLastModifiedDate() {
        return new Date(lastModifiedMs);
    }

    public Date getDeviceLastModifiedDate() {
        return new Date(deviceLastModifiedMs);
    }

    @Override
    public String toString() {
        return "Record{key=" + key + ", value=" + value + ", syncCount=" + syncCount
                + ", lastModified=" + lastModifiedMs + ", deviceLastModified=" + deviceLastModifiedMs
                + ", modified=" + modified + "}";
    }
}
