package com.ralsadex.tv.tclchannel.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Utils;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.player.HistoryManager;
import com.ralsadex.tv.tclchannel.player.PlayerManager;
import com.ralsadex.tv.tclchannel.testing.MainScreen;
import com.ralsadex.tv.tclchannel.ui.foryou.vod.FilmEndCard;
import com.ralsadex.tv.tclchannel.ui.foryou.vod.VodActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Full-screen VOD, reached as the user does: Home tab, OK on a film, OK on its play button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class VodPlayerTest {
    @BeforeClass
    public static void server() {
        System.setProperty("stubserver.autoActivate", "true");
        System.setProperty("stubserver.appstart", "normal");
        AppHost.startServer();
    }

    private static final List<Integer> PLAY_BUTTONS = Arrays.asList(R.id.btn_play, R.id.btn_resume, R.id.btn_play_again);

    private final MainScreen screen = new MainScreen();
    private final AppHost host = screen.host;

    /** Closes the app, which releases the shared player, so the next test starts with a new one. */
    @After
    public void closeApp() {
        host.close();
    }

    private static ExoPlayer player() {
        return PlayerManager.Companion.getInstance().getPlayer();
    }

    private static boolean ready() {
        ExoPlayer p = player();
        return p != null && p.getPlaybackState() == Player.STATE_READY && p.getCurrentMediaItem() != null;
    }

    /** Home tab, the film's card, OK to its detail page, OK on its play button: the VOD player. */
    private PlayerActivity playFilm(String title) {
        screen.openCard(title);
        // the page focuses its play button: Watch Now, or Resume / Play Again once the film is in the history
        assertTrue(host.describe(), screen.waitUntil(() -> host.focused() != null
                && PLAY_BUTTONS.contains(host.focused().getId()), 10000));
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), host.waitFor(PlayerActivity.class, 10000));
        return (PlayerActivity) host.top();
    }

    @Test
    public void aFilmPlaysAndItsEndOffersTheNextFilm() {
        screen.start();
        // not Ocean Tales: with the device's speech recognizer that is an IDEO film, whose player offers no next film
        PlayerActivity activity = playFilm("The Quiet Heist");
        Program program = activity.getIntent().getParcelableExtra("key_program");
        assertEquals("The Quiet Heist", program.getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof VODPlayerFragment);
        assertTrue(host.describe(), screen.waitUntil(VodPlayerTest::ready, 15000));
        assertTrue(player().getCurrentMediaItem().localConfiguration.uri.toString().contains("vod.m3u8"));
        assertTrue(host.describe(), screen.waitUntil(() -> host.focused() instanceof FilmEndCard, 15000));
        Program next = ((FilmEndCard) host.focused()).getProgram();
        assertNotEquals(program.getBundleId(), next.getBundleId());
        // rebuilt from its saved state, the player closes the old offer; an offer left is its own new one
        host.recreate();
        VODPlayerFragment rebuilt = (VODPlayerFragment) ((PlayerActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        Fragment offer = rebuilt.getChildFragmentManager().findFragmentByTag("FilmFinishPopupWindow");
        assertTrue(offer == null || offer == rebuilt.getShowNextFilmFragment());
    }

    /** Whether the analytics records (kept on the device until sent) hold the action for the program. */
    private static boolean logged(String action, String bundleId) {
        return analytics().lines().anyMatch(record -> record.contains(action) && record.contains(bundleId));
    }

    private static String analytics() {
        File[] files = new File(RuntimeEnvironment.getApplication().getCacheDir(), "kinesis_firehose_records").listFiles();
        StringBuilder all = new StringBuilder();
        for (File f : files == null ? new File[0] : files) {
            try {
                all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return all.toString();
    }

    @Test
    public void playingWritesHistoryAndTheStartAndEndEventsReachAnalytics() {
        screen.start();
        String key = HistoryManager.Companion.getInstance().getCognitoKey(false);
        String before = Utils.Companion.readFromAWS(key);
        playFilm("Ocean Tales");
        assertTrue(host.describe(), screen.waitUntil(VodPlayerTest::ready, 15000));
        // the first BACK may close the "Up next" offer that the short film opens
        for (int i = 0; i < 3 && !(host.top() instanceof VodActivity); i++) {
            host.key("BACK");
            host.waitFor(VodActivity.class, 5000);
        }
        assertTrue(host.describe(), host.top() instanceof VodActivity);
        // the film's entry, with the time it was written, is in the account's synced history
        String history = Utils.Companion.readFromAWS(key);
        assertTrue(history, history != null && history.contains("vod-ocean") && !history.equals(before));
        assertTrue(analytics(), screen.waitUntil(() -> logged("vodStart", "vod-ocean")
                && logged("vodEnd", "vod-ocean"), 5000));
    }
}
