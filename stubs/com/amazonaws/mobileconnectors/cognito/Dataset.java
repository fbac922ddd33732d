// Stand-in for AWS Cognito Sync of the AWS Android SDK (aws-android-sdk-cognito). The registry serves that jar,
// but not the aws-android-sdk-core it needs, which no registry serves; so it is replaced here.
// Written from the app's callers only; it talks to no AWS service and keeps the data on the device.
package com.amazonaws.mobileconnectors.cognito;

import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.List;

/** A named key/value store of one identity. */
public interface Dataset {

    void put(String key, String value);

    String get(String key);

    void remove(String key);

    List<Record> getAllRecords();

    long getLastSyncCount();

    /** Stores the records that settle conflicts reported by onConflict. */
    void resolve(List<Record> remoteRecords);

    void synchronize(SyncCallback callback);

    /** How a synchronize call ends. */
    interface SyncCallback {

        void onSuccess(Dataset dataset, List<Record> updatedRecords);

        boolean onConflict(Dataset dataset, List<SyncConflict> conflicts);

        boolean onDatasetDeleted(Dataset dataset, String datasetName);

        boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames);

        void onFailure(DataStorageException dse);
    }
}
