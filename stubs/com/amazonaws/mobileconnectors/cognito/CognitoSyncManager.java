// Stand-in for AWS Cognito Sync of the AWS Android SDK (aws-android-sdk-cognito). The registry serves that jar,
// but not the aws-android-sdk-core it needs, which no registry serves; so it is replaced here.
// Written from the app's callers only; it talks to no AWS service and keeps the data on the device.
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

/**
 * Opens the datasets of the provider's identity. Each dataset lives in its own SharedPreferences
 * file named after the identity id and the dataset name; the names of all such files are listed
 * in "cognito_standin_index", so wipeData can empty them all.
 */
public class CognitoSyncManager {

    private static final String PREFIX = "cognito_standin_";
    private static final String INDEX = "cognito_standin_index";
    private static final String INDEX_KEY = "datasets";

    private final Context context;
    private final Regions region;
    private final CognitoCachingCredentialsProvider provider;

    public CognitoSyncManager(Context context, Regions region, CognitoCachingCredentialsProvider provider) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (provider == null) {
            throw new IllegalArgumentException("credentials provider is null");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.region = region;
        this.provider = provider;
    }

    public Dataset openOrCreateDataset(String datasetName) {
        if (datasetName == null || datasetName.isEmpty()) {
            throw new IllegalArgumentException("dataset name is empty");
        }
        String prefsName = PREFIX + encode(provider.getIdentityId()) + "__" + encode(datasetName);
        synchronized (CognitoSyncManager.class) {
            SharedPreferences index = context.getSharedPreferences(INDEX, Context.MODE_PRIVATE);
            Set<String> names = index.getStringSet(INDEX_KEY, null);
            if (names == null || !names.contains(prefsName)) {
                Set<String> updated = names == null ? new HashSet<String>() : new HashSet<>(names);
                updated.add(prefsName);
                index.edit().putStringSet(INDEX_KEY, updated).commit();
            }
        }
        return new LocalDataset(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE), datasetName);
    }

    /** Empties every dataset kept on this device, of every identity. The identity ids are kept. */
    public void wipeData() {
        synchronized (CognitoSyncManager.class) {
            SharedPreferences index = context.getSharedPreferences(INDEX, Context.MODE_PRIVATE);
            Set<String> names = index.getStringSet(INDEX_KEY, null);
            if (names != null) {
                for (String name : new HashSet<>(names)) {
                    context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
            index.edit().remove(INDEX_KEY).commit();
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
