// Stand-in for the Google PAL SDK (com.google.android.gms:play-services-pal), which no registry serves.
// Written from the app's callers only; it talks to no ad server.
package com.google.ads.interactivemedia.pal;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Loads nonce managers. The nonce is made locally from the request: the hex SHA-256 of the
 * request's fields, so the same request always gives the same nonce. The returned task has already
 * succeeded; a listener added to it is called at once on the calling thread.
 */
public final class NonceLoader {

    private final Context context;
    private final ConsentSettings consentSettings;

    public NonceLoader(Context context, ConsentSettings consentSettings) {
        this.context = context;
        this.consentSettings = consentSettings;
    }

    public Task<NonceManager> loadNonceManager(NonceRequest request) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(request.describe().getBytes(StandardCharsets.UTF_8));
            StringBuilder nonce = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                nonce.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return new DoneTask(new NonceManager(nonce.toString()), null);
        } catch (NoSuchAlgorithmException e) {
            return new DoneTask(null, e);
        }
    }

    /** A task whose outcome is already known. */
    private static final class DoneTask extends Task<NonceManager> {
        private final NonceManager result;
        private final Exception failure;

        DoneTask(NonceManager result, Exception failure) {
            this.result = result;
            this.failure = failure;
        }

        @Override
        public Task<NonceManager> addOnSuccessListener(OnSuccessListener<? super NonceManager> listener) {
            if (failure == null) {
                listener.onSuccess(result);
            }
            return this;
        }

        @Override
        public Task<NonceManager> addOnFailureListener(OnFailureListener listener) {
            if (failure != null) {
                listener.onFailure(failure);
            }
            return this;
        }
    }
}
