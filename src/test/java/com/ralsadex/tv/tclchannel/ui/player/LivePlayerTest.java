package com.ralsadex.tv.tclchannel.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.player.FavoriteManager;
import com.ralsadex.tv.tclchannel.player.PlayerManager;
import com.ralsadex.tv.tclchannel.testing.MainScreen;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

/** Full-screen live TV, reached as the user does: first start, Live tab, OK on the playing program. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LivePlayerTest {
    @BeforeClass
    public static void server() {
        // the stand-in server activates the device account at once, as the real service does
        System.setProperty("stubserver.autoActivate", "true");
        // the start opens the main screen (not a channel in full screen), from where the user picks one
        System.setProperty("stubserver.appstart", "normal");
        AppHost.startServer();
    }

    private final MainScreen screen = new MainScreen();
    private final AppHost host = screen.host;

    /** Closes the app, which releases the shared player, so the next test starts with a new one. */
    @After
    public void closeApp() {
        host.close();
    }

    private PlayerActivity activity;

    private static ExoPlayer player() {
        return PlayerManager.Companion.getInstance().getPlayer();
    }

    private static boolean ready() {
        ExoPlayer p = player();
        return p != null && p.getPlaybackState() == Player.STATE_READY && p.getCurrentMediaItem() != null;
    }

    private static String stream() {
        return player().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private LiveTVPlayerFragment<?> openLivePlayer() {
        screen.start();
        // the Live tab is the first: wait for its guide to focus a program
        assertTrue(host.describe(), screen.waitUntil(() -> host.focused() != null
                && host.focused().getId() == R.id.livetv_programs_item_root, 20000));
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor(PlayerActivity.class, 5000));
        activity = (PlayerActivity) host.top();
        assertTrue(screen.waitUntil(LivePlayerTest::ready, 15000));
        return (LiveTVPlayerFragment<?>) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String shownTitle() {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void liveChannelPlaysFullScreenWithItsProgram() {
        LiveTVPlayerFragment<?> fragment = openLivePlayer();
        Program program = activity.getIntent().getParcelableExtra("key_program");
        assertTrue(stream().contains(program.getBundleId()));
        assertTrue(screen.waitUntil(() -> program.getTitle().equals(shownTitle()), 5000));
        assertTrue(fragment.getPlayerView().isControllerFullyVisible());
    }

    @Test
    public void channelDownAndUpZapToTheNextChannelAndBack() {
        openLivePlayer();
        String first = stream();
        String firstTitle = shownTitle();
        host.key("DPAD_DOWN");
        assertTrue(screen.waitUntil(() -> ready() && !stream().equals(first), 15000));
        assertTrue(screen.waitUntil(() -> !shownTitle().isEmpty() && !shownTitle().equals(firstTitle), 5000));
        host.key("CHANNEL_UP");
        assertTrue(screen.waitUntil(() -> ready() && stream().equals(first), 15000));
    }

    @Test
    public void infoShowsTheControllerWhichHidesAfterItsTimeout() {
        LiveTVPlayerFragment<?> fragment = openLivePlayer();
        // the first showing may be shown again while the channel data loads (waits are clock time)
        assertTrue(screen.waitUntil(() -> !fragment.getPlayerView().isControllerFullyVisible(), 60000));
        host.key("INFO");
        // the controller animates in
        assertTrue(screen.waitUntil(() -> fragment.getPlayerView().isControllerFullyVisible(), 5000));
        assertTrue(screen.waitUntil(() -> !fragment.getPlayerView().isControllerFullyVisible(), 30000));
    }

    @Test
    public void theStillWatchingPromptAppearsAfterTheMaximumPlayTimeAndContinueResumes() {
        openLivePlayer();
        // the device's debug switch for the longest play, in seconds (the config asks for hours)
        ShadowSystemProperties.override("debug.tclchannel.mtime", "5");
        View prompt = activity.findViewById(R.id.play_max_time_view);
        assertTrue(host.describe(), screen.waitUntil(() -> prompt.getVisibility() == View.VISIBLE, 30000));
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertEquals(R.id.play_max_time_view_continue_watch_btn, host.focused().getId());
        host.key("DPAD_CENTER");
        assertEquals(View.GONE, prompt.getVisibility());
        assertTrue(screen.waitUntil(LivePlayerTest::ready, 15000));
    }

    @Test
    public void favouritingThePlayingChannelAddsItToTheFavourites() {
        openLivePlayer();
        Program program = activity.getIntent().getParcelableExtra("key_program");
        View fav = activity.findViewById(R.id.livetv_play_fav_channel_ic_stat);
        assertEquals(View.VISIBLE, ((View) fav.getParent()).getVisibility());
        screen.press(fav);
        assertTrue(screen.waitUntil(() -> FavoriteManager.Companion.getInstance().isFav(program.getBundleId(), true), 5000));
        assertNotNull(program.getBundleId());
    }
}
