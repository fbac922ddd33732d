// Stand-in for the AWS Android SDK (aws-android-sdk-core), which no registry serves.
// Written from the app's callers only; it talks to no AWS service.
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.regions.Regions;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Gives the Cognito identity id without asking AWS. The identity provider's id is used when it
 * has one; otherwise a local id ("region:uuid") is made once per identity pool and kept in the
 * shared preferences "aws_standin_identity", so it stays the same across runs. No session
 * credentials are ever fetched.
 */
public class CognitoCachingCredentialsProvider {

    private static final String PREFS = "aws_standin_identity";
    /** Session length in seconds (what a real session would last; none is fetched here). */
    private static final int SESSION_DURATION_SECONDS = 3600;
    /** Local ids when there is no context to keep them in. */
    private static final Map<String, String> MEMORY_IDS = new HashMap<>();

    private final Context context;
    private final AWSCognitoIdentityProvider identityProvider;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, AWSCognitoIdentityProvider identityProvider, Regions region) {
        this.context = context == null ? null
                : (context.getApplicationContext() != null ? context.getApplicationContext() : context);
        this.identityProvider = identityProvider;
        this.region = region;
    }

    public String getIdentityId() {
        String id = identityProvider == null ? null : identityProvider.getIdentityId();
        if (id != null && !id.isEmpty()) {
            return id;
        }
        return localIdentityId();
    }

    public String getIdentityPoolId() {
        return identityProvider == null ? null : identityProvider.getIdentityPoolId();
    }

    public int getSessionDuration() {
        return SESSION_DURATION_SECONDS;
    }

    /** Null: no session credentials are held. */
    public Date getSessionCredentitalsExpiration() {
        return null;
    }

    private String localIdentityId() {
        String pool = getIdentityPoolId();
        String key = "identity_id:" + (pool == null ? "" : pool);
        synchronized (CognitoCachingCredentialsProvider.class) {
            if (context == null) {
                String id = MEMORY_IDS.get(key);
                if (id == null) {
                    id = newLocalId();
                    MEMORY_IDS.put(key, id);
                }
                return id;
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(key, null);
            if (id == null) {
                id = newLocalId();
                prefs.edit().putString(key, id).commit();
            }
            return id;
        }
    }

    private String newLocalId() {
        return (region == null ? "local" : region.getName()) + ":" + UUID.randomUUID();
    }
}
