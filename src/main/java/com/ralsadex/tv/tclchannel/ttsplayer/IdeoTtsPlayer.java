/*
 * Base AsyncTask for TTS playback that takes a parameter map, holds an optional listener and
 * leaves audio teardown to subclasses through releaseAudio.
 */
package com.ralsadex.tv.tclchannel.ttsplayer;

import android.os.AsyncTask;

import java.util.Map;

import timber.log.Timber;

public
abstract class IdeoTtsPlayer extends AsyncTask<Map<String, ? extends String>, byte[], Void> {

    private Listener listener;

    public interface Listener {
        void onTaskCompleted();

        void onTtsFailure(String error);
    }

    public IdeoTtsPlayer(Listener listener) {
        this.listener = listener;
        Timber.i("onCreate ..." + hashCode());
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        Timber.i("onPostExecute ..." + hashCode());
    }


    public void cancelAudio() {
        Timber.i("cancelAudio ....");
        // The listener is cleared first so no callback reaches the caller after cancelling; when
        // cancel returns false because the task already finished or was cancelled, onCancelled
        // will not run, so audio is released here.
        listener = null;
        if (!cancel(true)) {
            releaseAudio();
        }
    }

    public final IdeoTtsPlayer.Listener getListener() {
        return this.listener;
    }

    public abstract void releaseAudio();
}
