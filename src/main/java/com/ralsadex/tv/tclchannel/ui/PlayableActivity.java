/*
 * Base activity for playback screens. On create it runs the shared token check. On pause it pauses
 * the player held by PlayerManager, and on resume it plays it again unless IdeoApp reports HDMI
 * removed. A subclass can override interceptOnPause or interceptOnResume to return true and skip
 * either step.
 */
package com.ralsadex.tv.tclchannel.ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.player.PlayerManager;

import timber.log.Timber;
import com.google.android.exoplayer2.ExoPlayer;

public class PlayableActivity extends FragmentActivity implements IRestart {

    public void checkRestart(Activity activity) {
        IRestart.DefaultImpls.checkRestart(this, activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, so the activity exists when checkRestart may start
        // PolicyActivity and finish it.
        checkRestart(this);
    }

    /**
     * Returns true to keep the player running when the activity pauses.
     */
    public boolean interceptOnPause() {
        return false;
    }

    public boolean interceptOnResume() {
        return false;
    }

    @Override
    public void onPause() {
        Timber.i("onPause");
        super.onPause();

        // The pause happens after super.onPause; a null player from PlayerManager is skipped.
        if (!interceptOnPause()) {
            PlayerManager instance = PlayerManager.Companion.getInstance();
            ExoPlayer player = instance.getPlayer();
            if (player != null) {
                Timber.i("call player pause");
                player.pause();
            }
        }
    }

    @Override
    public void onResume() {
        Timber.i("onResume");
        super.onResume();
        if (!interceptOnResume()) {

            // Returning here leaves the player in whatever state onPause left it.
            if (IdeoApp.Companion.isHdmiRemoved()) {
                Timber.i(" is hdmi removed come full screen resume not do play.");
                return;
            }

            if (PlayerManager.Companion.getInstance().getPlayer() != null) {
                // Timber.tag applies only to the next log call, so only the following message
                // carries the IdeoApp tag.
                Timber.tag("IdeoApp");
                Timber.i(" play for on resume.");
                ExoPlayer player = PlayerManager.Companion.getInstance().getPlayer();
                if (player != null) {
                    player.play();
                }
            }
        }
    }
}
