/*
 * Text-to-speech task that posts text, key and secret as JSON to a given URL on a background
 * thread and plays the audio that comes back. onPreExecute first creates the MediaPlayer with its
 * completion and error callbacks; doInBackground builds and sends the authorized request, then
 * hands the response stream to playTts, which copies it to a temporary file, loads it into the
 * player and starts playback. releaseAudio tears the player down on cancel, failure, completion or
 * player error, and the listener inherited from IdeoTtsPlayer hears the outcome. Cancellation is
 * checked between the slow steps.
 */
package com.ralsadex.tv.tclchannel.ttsplayer;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.google.gson.Gson;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.network.apiservice.RefreshTokenIntercepter;
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApiService;
import com.ralsadex.tv.tclchannel.network.model.ideo.TtsRequest;
import com.ralsadex.tv.tclchannel.network.model.user.LoggedInUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.function.BiConsumer;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;

import okhttp3.logging.HttpLoggingInterceptor;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ElevenLabsTtsPlayer extends IdeoTtsPlayer {

    public ElevenLabsTtsPlayer(Listener listener) {
        super(listener);
    }

    /**
     * Created in onPreExecute, which AsyncTask runs before doInBackground, and then used by
     * playTts and releaseAudio.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Adapts a Kotlin Function2 to the BiConsumer used when walking the query map in
     * doInBackground.
     */
    public static void invokeFunction(Function2 function, Object key, Object value) {
        runFunction(function, key, value);
    }

    private static void runFunction(
            Function2 function,
            Object key, Object value
    ) {
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(key, value);
    }


    @Override
    public Void doInBackground(Map<String, ? extends String>... paramsArray) {

        // Only the first map passed to execute is read; url must be present, while a missing text,
        // key or secret becomes the string "null" through String.valueOf.
        Map<String, ? extends String> param = paramsArray[0];

        try {
            // Cancel checks sit before the request, after the response and between playback steps;
            // each releases the player and returns without calling the listener.
            if (isCancelled()) {
                Timber.i("cancel ");
                releaseAudio();
                return null;
            }

            String url = param.get("url");

            Intrinsics.checkNotNull(url);

            TtsRequest ttsRequest = new TtsRequest();


            ttsRequest.setText(String.valueOf(param.get("text")));
            ttsRequest.setKey(String.valueOf(param.get("key")));
            ttsRequest.setSecret(String.valueOf(param.get("secret")));


            Timber.i("do tts.req text:" + param.get("text") + "," +
                    "  url:" + param.get("url"));


            // Level NONE keeps the logging interceptor in the chain while it logs nothing.
            HttpLoggingInterceptor networkInterceptor = new HttpLoggingInterceptor();
            // logging level
            networkInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

            // A new client is built for every request, with the token refresh interceptor added
            // ahead of the logging one, so it runs first.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(RefreshTokenIntercepter.Companion.getInstance())
                    .addInterceptor(networkInterceptor)
                    .build();

            MediaType mediaType = MediaType.Companion.get("application/json; charset=utf-8");

            String jsonBody = new Gson().toJson(ttsRequest);

            RequestBody requestBodyII = RequestBody.Companion.create(jsonBody, mediaType);

            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .method("POST", requestBodyII);

            LoggedInUser user = Constants.Companion.getUSER();
            // With no logged-in user both parts are null and the header is still sent as "null
            // null".
            String tokenType = user != null ? user.getTokenType() : null;
            LoggedInUser user1 = Constants.Companion.getUSER();
            requestBuilder.header("Authorization", tokenType +
                    " " + (user1 != null ? user1.getAccessToken() : null));

            // Each query-map entry goes as key and value to a RequestHeaderAdder wrapping this
            // builder, before the request is built.
            Map<String, String> dd = TCLChannelApiService.Companion.getQueryMap();

            RequestHeaderAdder function = new RequestHeaderAdder(requestBuilder);

            BiConsumer<String, String> consumer = (key, value) -> invokeFunction(function, key, value);

            dd.forEach((consumer));

            Request request = requestBuilder.build();

            if (isCancelled()) {
                Timber.i("cancel ");
                releaseAudio();
                return null;
            }

            // Blocking call; doInBackground runs on AsyncTask's worker thread, not the main
            // thread.
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                if (isCancelled()) {
                    Timber.i("cancel ");
                    response.close();
                    releaseAudio();
                    return null;
                }

                ResponseBody body = response.body();

                if (body == null) {
                    releaseAudio();
                    Listener listener = getListener();
                    if (listener != null) {
                        String message = " body null";
                        listener.onTtsFailure(message);
                    }
                    return null;
                }

                Timber.i("### 1- start  will get input stream.");

                // playTts closes this stream once it has been copied.
                InputStream inputStream = body.source().inputStream();

                Timber.i("### 2-   will get input stream.");
                playTts(inputStream);

            } else {
                // Any unsuccessful status closes the response, releases the player and reports "
                // connection error" to the listener.
                response.close();
                releaseAudio();
                Listener listener = getListener();
                if (listener != null) {
                    String message = " connection error";
                    listener.onTtsFailure(message);
                }
            }
        } catch (IOException e) {
            // Besides request failures, IOExceptions thrown inside playTts arrive here too,
            // because rethrow passes them out unchanged; they are reported as " http error".
            Timber.e("ex :" + e);
            e.printStackTrace();
            releaseAudio();

            Listener listener = getListener();
            if (listener != null) {
                String message = " http error";
                listener.onTtsFailure(message);
            }

        }

        return null;
    }


    @Override
    public void onCancelled(Void result) {
        super.onCancelled(result);
        Timber.i("onCancelled");
        releaseAudio();
        Timber.i("play tts, cancel");
    }


    @Override
    public void onPreExecute() {
        // Runs on the main thread before doInBackground; both callbacks set here release the
        // player and then report onTaskCompleted to the listener.
        Timber.i("onPreExecute ");
        mediaPlayer = new MediaPlayer();
        AudioAttributes.Builder attBuilder = new AudioAttributes.Builder();
        mediaPlayer.setAudioAttributes(attBuilder.setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener((mp) -> {
            Timber.i("OnCompletion");
            releaseAudio();
            Listener listener = getListener();
            if (listener != null) {
                listener.onTaskCompleted();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Timber.i("on error what:" + what + ", extra:" + extra);
            releaseAudio();
            Listener listener = getListener();
            if (listener != null) {
                listener.onTaskCompleted();
            }
            // Returning false marks the error as not handled by this callback, under the
            // MediaPlayer contract.
            return false;
        });
    }

    /**
     * Copies the whole response to a temp file, then calls setDataSource, prepare and start;
     * prepare is synchronous, so this blocks the worker thread until the audio is ready.
     */
    public final void playTts(InputStream inputStream) {
        try {
            Intrinsics.checkNotNullParameter(inputStream, "audioInputStream");

            File tempFile = File.createTempFile("tmp", null, null);
            Intrinsics.checkNotNullExpressionValue(tempFile, "createTempFile(prefix, suffix, directory)");

            try (InputStream input = inputStream;
                 OutputStream outputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;

                // read returns -1 at end of stream, so the loop stops only there; both streams are
                // closed when the try block ends.
                while ((bytesRead = input.read(buffer)) >= 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            if (isCancelled()) {
                // The temp file is removed before returning, so a cancelled task leaves no file
                // behind.
                tempFile.delete();
                releaseAudio();
                Timber.i("play tts, cancel");
                return;
            }

            if (mediaPlayer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mediaPlayer");
            }

            try {
                mediaPlayer.setDataSource(tempFile.getAbsolutePath());
            } finally {
                // The player keeps its own open descriptor, so the path is no longer needed.
                tempFile.delete();
            }

            if (isCancelled()) {
                releaseAudio();
                Timber.i("play tts, cancel");
                return;
            }

            if (mediaPlayer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mediaPlayer");
            }

            mediaPlayer.prepare();

            if (isCancelled()) {
                releaseAudio();
                Timber.i("play tts, cancel");
                return;
            }

            if (mediaPlayer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mediaPlayer");
            }

            mediaPlayer.start();
            Timber.i("start ....");

        } catch (Throwable undeclared) {
            // Rethrown unchanged; rethrow lets checked exceptions leave a method that declares
            // none.
            throw rethrow(undeclared);
        }
    }


    @Override
    public void releaseAudio() {
        try {

            if (mediaPlayer != null) {
                Timber.i("release player");
                if (mediaPlayer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mediaPlayer");
                }
                mediaPlayer.setOnErrorListener(null);
                if (mediaPlayer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mediaPlayer");
                }
                mediaPlayer.setOnPreparedListener(null);
                if (mediaPlayer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mediaPlayer");
                }

                if (mediaPlayer.isPlaying()) {
                    if (mediaPlayer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mediaPlayer");
                    }
                    mediaPlayer.pause();
                }

                if (mediaPlayer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mediaPlayer");
                }

                mediaPlayer.stop();
                if (mediaPlayer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mediaPlayer");
                }

                mediaPlayer.release();

            }

        } catch (Exception e) {
            Timber.e("release exception." + e);
        }

    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is required; the
        // return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
