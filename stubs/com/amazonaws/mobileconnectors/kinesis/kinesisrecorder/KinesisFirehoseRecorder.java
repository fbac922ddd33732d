// Stand-in for the Kinesis Firehose recorder of the AWS Android SDK (aws-android-sdk-kinesis), which no registry
// serves. Written from the app's callers only; it talks to no AWS service.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Keeps Firehose records on the device. saveRecord appends the record to the file
 * "kinesis_firehose_records/&lt;stream name&gt;.records" under the directory given to the constructor
 * (one record per line); submitAllRecords has no service to send to, so the records stay there.
 * Once the saved records reach 5 MiB, further records are dropped (and logged).
 */
public class KinesisFirehoseRecorder {

    private static final String TAG = "KinesisFirehoseRecorder";
    private static final String FOLDER = "kinesis_firehose_records";
    private static final long MAX_STORAGE_BYTES = 5L * 1024 * 1024;

    private final File folder;
    private final Regions region;
    private final CognitoCachingCredentialsProvider credentialsProvider;

    public KinesisFirehoseRecorder(File directory, Regions region, CognitoCachingCredentialsProvider credentialsProvider) {
        if (directory == null) {
            throw new IllegalArgumentException("directory is null");
        }
        this.folder = new File(directory, FOLDER);
        this.region = region;
        this.credentialsProvider = credentialsProvider;
    }

    public synchronized void saveRecord(String data, String streamName) {
        if (data == null || streamName == null || streamName.isEmpty()) {
            throw new IllegalArgumentException("record data or stream name is missing");
        }
        byte[] bytes = (data.endsWith("\n") ? data : data + "\n").getBytes(StandardCharsets.UTF_8);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.e(TAG, "cannot create " + folder);
            return;
        }
        if (storedBytes() + bytes.length > MAX_STORAGE_BYTES) {
            Log.e(TAG, "record storage is full, record for " + streamName + " dropped");
            return;
        }
        File file;
        try {
            file = new File(folder, URLEncoder.encode(streamName, "UTF-8") + ".records");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "cannot save record for " + streamName, e);
        }
    }

    /** No service to submit to: the saved records are kept where they are. */
    public synchronized void submitAllRecords() {
    }

    private long storedBytes() {
        long total = 0L;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                total += f.length();
            }
        }
        return total;
    }
}
