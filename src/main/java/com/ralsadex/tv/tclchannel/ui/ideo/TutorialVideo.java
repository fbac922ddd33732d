/*
 * Shows a full-screen dialog that streams a tutorial video through ExoPlayer and closes itself
 * when playback ends, fails or the skip button is pressed. onCreateView inflates the layout, wires
 * the skip button and calls initializePlayer, which builds a player, loads a single media item and
 * starts playback. playerListener reacts to state changes: on ready it hides the progress bar,
 * shows the controls and focuses skip, and on end it dismisses the dialog and releases the player.
 * The exoplayer field is the shared handle that resetPlayer, releasePlayer and onDestroy tear
 * down, and releasePlayer and onDestroy each pass teardown on to the listener through
 * onSurfaceDestroyed.
 */
package com.ralsadex.tv.tclchannel.ui.ideo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import timber.log.Timber;

import com.google.android.exoplayer2.ui.PlayerView;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils;

import com.google.common.collect.ImmutableList;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

public final class TutorialVideo extends DialogFragment {
    private PlayerView mPlayerView;
    private ExoPlayer exoplayer;
    private ProgressBar progress;
    private Button skipButton;
    /**
     * Passed through NetworkUtils.serverUrl in initializePlayer, and the result becomes the media
     * item's URI.
     */
    private final String test_tutorial = "https://media.example/demo/faq-video/playlist.m3u8";
    /**
     * Receiver of onSurfaceDestroyed; it may stay null, and then the teardown paths skip the
     * callback.
     */
    private Listener listener;
    private String TAG = "TutorialVideo";


    /**
     * Called by releasePlayer and by onDestroy while the player is being torn down.
     */
    public interface Listener {
        void onSurfaceDestroyed();
    }


    /**
     * When the system recreates the fragment, the listener is taken from the parent fragment in
     * onCreate. Skip or end followed by destroy notifies it twice.
     */
    public TutorialVideo(Listener listener){
        this.listener = listener;
    }

    /**
     * Fragments need a public no-argument constructor to be recreated; with this one, listener
     * stays null until onCreate checks the parent fragment.
     */
    public TutorialVideo(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills listener only when none was passed in; a parent that does not implement Listener
        // leaves it null.
        if (listener == null && getParentFragment() instanceof Listener) {
            listener = (Listener) getParentFragment();
        }
    }

    @SuppressLint("MissingInflatedId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial_container, container, false);
        // getDialog is null when the fragment is shown as an embedded view, so the window settings
        // are guarded.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().setCancelable(true);
        }
        mPlayerView = (PlayerView) v.findViewById(R.id.video_view_tutorial);
        progress = (ProgressBar)v.findViewById(R.id.progressBar);
        skipButton = (Button)v.findViewById(R.id.tutorial_button_skip);
        // The skip button is optional; without it the dialog still closes by cancel, touch
        // outside, end or error.
        if (skipButton != null) {
            skipButton.setOnClickListener(view -> {
                dismissAndReleasePlayer(this,view);
            });
        }
        // Controls stay hidden while loading; the ready state in playerListener shows them.
        mPlayerView.setControllerAutoShow(false);
        mPlayerView.hideController();
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        initializePlayer();
        return v;
    }

    private void initializePlayer() {
        // Stops and releases any earlier player, clearing the field before it is overwritten, so
        // an old instance is not left running.
        if (exoplayer != null){
            resetPlayer();
        }
        ExoPlayer.Builder builder = new ExoPlayer.Builder(IdeoApp.Companion.getContext());
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(IdeoApp.Companion.getContext());
        // Lets the renderer try another decoder when the first one fails to initialise.
        renderersFactory.setEnableDecoderFallback(true);
        builder.setRenderersFactory(renderersFactory);
        exoplayer = builder.build();

        MediaItem mediaItem = MediaItem.fromUri(NetworkUtils.Companion.serverUrl(test_tutorial));

        if (exoplayer != null) {
            exoplayer.setMediaItems(ImmutableList.of(mediaItem));
        }
        if (exoplayer != null) {
            exoplayer.prepare();
        }
        if (exoplayer != null) {
            exoplayer.addListener(playerListener);
        }
        if (exoplayer != null) {
            // Binds the view to this player; the spinner stays up until the ready state arrives.
            exoplayer.setPlayWhenReady(true);
            mPlayerView.setPlayer(exoplayer);
            exoplayer.play();
        }
    }

    /**
     * Drives the progress bar, focus and dismissal from the numeric playback state, with each case
     * named in its log line.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                // Ready: the loading UI goes away and focus moves to skip, so a single key press
                // can skip right away.
                case 3:
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                    mPlayerView.showController();
                    // requestFocus Skip button
                    if (skipButton != null) {
                        skipButton.requestFocus();
                    }
                    logi("onPlayerStateChanged: STATE_READY");
                    break;
                case 2:
                    logi("onPlayerStateChanged: STATE_BUFFERING");
                    break;
                case 1:
                    logi("onPlayerStateChanged: Player.STATE_IDLE ");
                    break;
                // Ended: closes the dialog first, then stops and releases the player and notifies
                // the listener.
                case 4:
                    logi("onPlayerStateChanged: STATE_ENDED");
                    Dialog dialog = getDialog();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    releasePlayer();
                    break;
                default:
                    logi("onPlayerStateChanged: else");
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            logi("onPlayerError: error%s", error);
            resetPlayer();
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }


    };

    /**
     * Skip-button handler: closes the dialog if there is one, then releases the player and
     * notifies the listener.
     */
    private static final void dismissAndReleasePlayer(TutorialVideo video,View view) {
        Dialog dialog = video.getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        video.releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logi("onDestroy: destroy");
            // Stops the player only while it is still playing; the release below frees it either
            // way.
            if (exoplayer != null && exoplayer.isPlaying()) {
                exoplayer.stop();
            }

        // The listener hears about teardown before release runs.
        if (listener != null) {
            listener.onSurfaceDestroyed();
        }
        if (exoplayer != null) {
            exoplayer.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        setShowsDialog(true);
        if (window != null) {
            // Clears the decor background and padding so the video reaches the window edges, then
            // makes the window match the parent in both directions, bottom-anchored and fully
            // opaque.
            WindowManager.LayoutParams params = window.getAttributes();
            window.getDecorView().setBackground(null);
            window.getDecorView().setPadding(0, 0, 0, 0);
            params.windowAnimations = R.style.FullScreenDialog;
            params.gravity = Gravity.BOTTOM;
            params.alpha = 1.0f;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    /**
     * Stops and releases the player, then notifies the listener; unlike resetPlayer, it keeps the
     * exoplayer field set.
     */
    public final void releasePlayer() {
            if (exoplayer != null && exoplayer.isPlaying()) {
                exoplayer.stop();
            }
            if (exoplayer != null) {
                exoplayer.release();
            }

        if (listener != null) {
            listener.onSurfaceDestroyed();
        }
    }

    /**
     * Pauses, stops and releases the player, then nulls the field so initializePlayer and the
     * teardown paths see no player.
     */
    public final void resetPlayer() {
        if (exoplayer != null){
            exoplayer.setPlayWhenReady(false);
            exoplayer.stop();
            exoplayer.release();
            exoplayer = null;
        }
    }

    // Logs an info line tagged with this dialog's TAG.
    private void logi(String message, Object... args) {
        Timber.Forest logger = Timber.Forest;
        logger.tag(TAG);
        logger.i(message, args);
    }

}
