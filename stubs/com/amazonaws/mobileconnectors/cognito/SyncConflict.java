// Stand-in for AWS Cognito Sync of the AWS Android SDK (aws-android-sdk-cognito). The registry serves that jar,
// but not the aws-android-sdk-core it needs, which no registry serves; so it is replaced here.
// Written from the app's callers only; it talks to no AWS service and keeps the data on the device.
package com.amazonaws.mobileconnectors.cognito;

/** A key changed both here and on the server; the resolve methods build the record that settles it. */
public final class SyncConflict {

    private final Record remoteRecord;
    private final Record localRecord;

    SyncConflict(Record remoteRecord, Record localRecord) {
        this.remoteRecord = remoteRecord;
        this.localRecord = localRecord;
    }

    public String getKey() {
        return remoteRecord.getKey();
    }

    public Record getRemoteRecord() {
        return remoteRecord;
    }

    public Record getLocalRecord() {
        return localRecord;
    }

    /** Settles the conflict with the given value, as a local change on top of the server's record. */
    public Record resolveWithValue(String newValue) {
        long now = System.currentTimeMillis();
        return new Record(getKey(), newValue, remoteRecord.getSyncCount(), now, now, true);
    }

    /** Settles the conflict with whichever record was changed last. */
    public Record resolveWithLastWriterWins() {
        if (localRecord.isModified() && localRecord.lastModifiedMs() > remoteRecord.lastModifiedMs()) {
            return new Record(getKey(), localRecord.getValue(), remoteRecord.getSyncCount(),
                    localRecord.lastModifiedMs(), localRecord.deviceLastModifiedMs(), true);
        }
        return remoteRecord;
    }
}
