/*
 * Wraps a Cognito sync Dataset so that reads and writes can go on while a sync is running. While
 * the sync flag is set, put and remove are staged in a per-instance map and deletion queue instead
 * of touching the dataset, and readKey checks those first. Clearing the flag empties both. The
 * flag and its lock are static, so one setDoingCognitoFlag call affects every instance, while
 * staged data stays per instance. Every dataset call is skipped when the dataset is null.
 */
package com.ralsadex.tv.tclchannel.network.aws;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

import timber.log.Timber;

public final class DatasetWrapper {
    public static final Companion Companion = new Companion(null);
    public static final int $stable = 8;
    /**
     * Read once when the class loads, so changing the debug switch later does not change logging
     * here.
     */
    private static boolean debug = DebugSwitchs.Companion.debugFlag();
    private static volatile boolean doingCognitoSync = false;
    private static Object lockObj = new Object();
    /**
     * Writes staged during a sync. ConcurrentHashMap rejects null keys and values, so a put with a
     * null while syncing throws NullPointerException.
     */
    private ConcurrentHashMap<String, String> concurrentHashMap;
    private Dataset dataset;
    /**
     * Keys removed during a sync, queued so that readKey can report them as gone while the dataset
     * still holds them.
     */
    private ConcurrentLinkedQueue<String> delKey;

    public DatasetWrapper(Dataset dataset2) {
        this.dataset = dataset2;
        this.concurrentHashMap = new ConcurrentHashMap<>(10);
        this.delKey = new ConcurrentLinkedQueue<>();
    }

    /**
     * Ignores the sync flag and writes straight to the dataset, unlike put.
     */
    public final void putDataSet(String key, String value) {
        Dataset dataset2 = this.dataset;
        if (dataset2 != null) {
            dataset2.put(key, value);
        }
        if (debug) {
            Timber.i("put pending data to dataset : " + key + ":" + value);
        }
    }

    public final ConcurrentLinkedQueue<String> getDelKey() {
        return this.delKey;
    }

    public final ConcurrentHashMap<String, String> getConcurrentHashMap() {
        return this.concurrentHashMap;
    }

    public final void put(String key, String value) {
        if (getDoingCognito()) {
            Timber.i(" put key :" + key + " in map");
            this.concurrentHashMap.put(key, value);
            return;
        }
        if (debug) {
            Timber.i(" put key :" + key + " in dataset");
        }
        Dataset dataset2 = this.dataset;
        if (dataset2 != null) {
            dataset2.put(key, value);
        }
    }

    public final String readKey(String key) {
        if (debug) {
            Timber.i(" read  key :" + key + " ");
        }
        String str = null;
        // Reads the volatile flag directly instead of through getDoingCognito, so it does not wait
        // on lockObj. The lookup order is map, then removal queue, then dataset. Example:
        // remove("a") and then put("a","1") during a sync leave "a" in both the map and the queue,
        // and readKey returns "1" because the map is checked first.
        if (doingCognitoSync) {
            if (!this.concurrentHashMap.containsKey(key)) {
                if (this.delKey.contains(key)) {
                    return null;
                }
                Timber.i(" read  key :" + key + "  in dataset");
                Dataset dataset2 = this.dataset;
                if (dataset2 != null) {
                    str = dataset2.get(key);
                }
                return str;
            }
            Timber.i(" read  key :" + key + "  in map");
            return this.concurrentHashMap.get(key);
        }
        if (debug) {
            Timber.i(" read  key :" + key + "  not doing sync from dataset");
        }
        Dataset dataset3 = this.dataset;
        if (dataset3 != null) {
            str = dataset3.get(key);
        }
        return str;
    }

    public final void remove(String key) {
        // During a sync the key is queued and dropped from the map; nothing here removes it from
        // the dataset.
        if (getDoingCognito()) {
            Timber.i(" remove key :" + key + " in delkey ");
            this.concurrentHashMap.remove(key);
            this.delKey.add(key);
            return;
        }
        if (debug) {
            Timber.i(" remove key :" + key + " in dataset ");
        }
        Dataset dataset2 = this.dataset;
        if (dataset2 != null) {
            dataset2.remove(key);
        }
    }

    /**
     * Removes from the dataset whatever the sync flag is, and leaves the staging map and queue
     * untouched.
     */
    public final void delFromDataset(String key) {
        Dataset dataset2 = this.dataset;
        if (dataset2 != null) {
            dataset2.remove(key);
        }
    }

    public final void synchronize(Dataset.SyncCallback callback) {
        Dataset dataset2 = this.dataset;
        if (dataset2 != null) {
            dataset2.synchronize(callback);
        }
    }

    /**
     * Returns null, not an empty list, when there is no dataset.
     */
    public final List<Record> getAllRecords() {
        Dataset dataset2 = this.dataset;
        if (dataset2 != null) {
            return dataset2.getAllRecords();
        }
        return null;
    }

    public final Long getLastSyncCount() {
        StringBuilder sb = new StringBuilder();
        sb.append(" getLastSyncCount from data set: ");
        Dataset dataset2 = this.dataset;
        // The count is read twice, once for the log and once for the return value. It is boxed so
        // that a missing dataset yields null.
        sb.append(dataset2 != null ? Long.valueOf(dataset2.getLastSyncCount()) : null);
        Timber.i(sb.toString());
        Dataset dataset3 = this.dataset;
        if (dataset3 != null) {
            return Long.valueOf(dataset3.getLastSyncCount());
        }
        return null;
    }

    public final boolean getDoingCognito() {
        boolean z;
        synchronized (lockObj) {
            z = doingCognitoSync;
        }
        return z;
    }

    /**
     * Clearing the flag discards the staged writes and queued removals of this instance only, so
     * they must be applied to the dataset before the flag goes false or they are lost. Other
     * instances keep their staged data but stop consulting it once the flag is false.
     */
    public final void setDoingCognitoFlag(boolean flag) {
        synchronized (lockObj) {
            if (debug) {
                Timber.tag("WIPEALL");
                Timber.i(" dataset: setDoingCognitoFlag " + flag + ", " + Thread.currentThread().getName() + "  hash:" + System.identityHashCode(this));
            }
            if (flag) {
                doingCognitoSync = true;
            } else {
                doingCognitoSync = false;
                this.concurrentHashMap.clear();
                this.delKey.clear();
            }
            Unit unit = Unit.INSTANCE;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
