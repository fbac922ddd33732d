// Stand-in for AWS Cognito Sync of the AWS Android SDK (aws-android-sdk-cognito). The registry serves that jar,
// but not the aws-android-sdk-core it needs, which no registry serves; so it is replaced here.
// Written from the app's callers only; it talks to no AWS service and keeps the data on the device.
package com.amazonaws.mobileconnectors.cognito;

import android.content.SharedPreferences;

import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The dataset kept in one SharedPreferences file (one per identity and dataset name). Each key has
 * "v:" value, "c:" sync count, "m:" last change, "d:" device change, "x:" modified flag; the
 * last sync count is under "meta:lastSyncCount". synchronize has no server to talk to: it marks
 * every local change as synced and reports success with no conflicts and no new records.
 */
final class LocalDataset implements Dataset {

    private static final String VALUE = "v:";
    private static final String SYNC_COUNT = "c:";
    private static final String LAST_MODIFIED = "m:";
    private static final String DEVICE_LAST_MODIFIED = "d:";
    private static final String MODIFIED = "x:";
    private static final String LAST_SYNC_COUNT = "meta:lastSyncCount";

    private final SharedPreferences prefs;
    private final String name;

    LocalDataset(SharedPreferences prefs, String name) {
        this.prefs = prefs;
        this.name = name;
    }

    @Override
    public void put(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (value == null) {
            remove(key);
            return;
        }
        synchronized (prefs) {
            long now = System.currentTimeMillis();
            SharedPreferences.Editor editor = prefs.edit();
            write(editor, new Record(key, value, prefs.getLong(SYNC_COUNT + key, 0L), now, now, true));
            editor.apply();
        }
    }

    @Override
    public String get(String key) {
        return key == null ? null : prefs.getString(VALUE + key, null);
    }

    @Override
    public void remove(String key) {
        if (key == null) {
            return;
        }
        synchronized (prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            erase(editor, key);
            editor.apply();
        }
    }

    @Override
    public List<Record> getAllRecords() {
        synchronized (prefs) {
            TreeSet<String> keys = new TreeSet<>();
            for (String k : prefs.getAll().keySet()) {
                if (k.startsWith(VALUE)) {
                    keys.add(k.substring(VALUE.length()));
                }
            }
            List<Record> records = new ArrayList<>(keys.size());
            for (String key : keys) {
                records.add(read(key));
            }
            return records;
        }
    }

    @Override
    public long getLastSyncCount() {
        return prefs.getLong(LAST_SYNC_COUNT, 0L);
    }

    @Override
    public void resolve(List<Record> remoteRecords) {
        if (remoteRecords == null) {
            return;
        }
        synchronized (prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Record record : remoteRecords) {
                if (record == null || record.getKey() == null) {
                    continue;
                }
                if (record.getValue() == null) {
                    erase(editor, record.getKey());
                } else {
                    write(editor, record);
                }
            }
            editor.apply();
        }
    }

    @Override
    public void synchronize(SyncCallback callback) {
        List<Record> updatedFromServer = new ArrayList<>();
        try {
            synchronized (prefs) {
                // In this stub the new sync count is just the stored last count plus one, for
                // example 4 after 3, and becomes the count of every changed key; in the AWS SDK
                // the counts come back from the Cognito Sync service.
                long syncCount = getLastSyncCount() + 1;
                SharedPreferences.Editor editor = prefs.edit();
                for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                    if (e.getKey().startsWith(MODIFIED) && Boolean.TRUE.equals(e.getValue())) {
                        String key = e.getKey().substring(MODIFIED.length());
                        editor.putBoolean(MODIFIED + key, false);
                        editor.putLong(SYNC_COUNT + key, syncCount);
                    }
                }
                editor.putLong(LAST_SYNC_COUNT, syncCount);
                if (!editor.commit()) {
                    throw new DataStorageException("Failed to store dataset " + name);
                }
            }
        } catch (RuntimeException e) {
            if (callback != null) {
                callback.onFailure(e instanceof DataStorageException ? (DataStorageException) e
                        : new DataStorageException("Failed to store dataset " + name, e));
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess(this, Collections.unmodifiableList(updatedFromServer));
        }
    }

    private Record read(String key) {
        return new Record(key, prefs.getString(VALUE + key, null), prefs.getLong(SYNC_COUNT + key, 0L),
                prefs.getLong(LAST_MODIFIED + key, 0L), prefs.getLong(DEVICE_LAST_MODIFIED + key, 0L),
                prefs.getBoolean(MODIFIED + key, false));
    }

    private static void write(SharedPreferences.Editor editor, Record record) {
        String key = record.getKey();
        editor.putString(VALUE + key, record.getValue());
        editor.putLong(SYNC_COUNT + key, record.getSyncCount());
        editor.putLong(LAST_MODIFIED + key, record.lastModifiedMs());
        editor.putLong(DEVICE_LAST_MODIFIED + key, record.deviceLastModifiedMs());
        editor.putBoolean(MODIFIED + key, record.isModified());
    }

    private static void erase(SharedPreferences.Editor editor, String key) {
        editor.remove(VALUE + key);
        editor.remove(SYNC_COUNT + key);
        editor.remove(LAST_MODIFIED + key);
        editor.remove(DEVICE_LAST_MODIFIED + key);
        editor.remove(MODIFIED + key);
    }
}
