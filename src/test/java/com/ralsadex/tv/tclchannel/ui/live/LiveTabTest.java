package com.ralsadex.tv.tclchannel.ui.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.HorizontalGridView;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.network.model.Channel;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.player.PlayerManager;
import com.ralsadex.tv.tclchannel.ui.MainActivity;
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Live TV tab's jobs, each run from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveTabTest {
    @BeforeClass
    public static void server() {
        // the device user made on the consent signs in at once
        System.setProperty("stubserver.autoActivate", "true");
        // the app start opens the main screen (not the start channel full screen)
        System.setProperty("stubserver.appstart", "normal");
        AppHost.startServer();
    }

    private final AppHost host = new AppHost();

    /**
     * The guide's singletons outlive a test (one JVM), bound to the last test's guide, whose
     * activity is never destroyed: detach them from it and start from unloaded live data.
     */
    @Before
    public void freshLiveData() {
        LiveLineManager.Companion.getInstance().unbindView();
        ProgramGuideManager.Companion.getInstance().invalidData();
    }

    private boolean waitUntil(BooleanSupplier condition, long maxMs) {
        for (long waited = 0; waited <= maxMs; waited += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            host.waitMs(100);
        }
        return false;
    }

    /** First start (Agree, Enter, splash) to the main screen; the Live tab is the first one. */
    private LiveNewFragment openLiveTab() {
        host.launch(null);
        for (String key : new String[] {"DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT"}) {
            if (host.focused() != null && host.focused().getId() == R.id.argee) {
                break;
            }
            host.key(key);
        }
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), waitUntil(() -> host.texts().contains("Enter"), 120000));
        host.key("DPAD_CENTER");
        // the app start ("big_screen") opens the start channel full screen; BACK leaves it for the main screen
        assertTrue(host.describe(), waitUntil(() -> host.top() instanceof MainActivity
                || host.top() instanceof PlayerActivity, 120000));
        if (host.top() instanceof PlayerActivity) {
            host.key("BACK");
        }
        assertTrue(host.describe(), host.waitFor(MainActivity.class, 10000));
        MainActivity main = (MainActivity) host.top();
        assertTrue(waitUntil(() -> shownLiveTab(main) != null
                && shownLiveTab(main).getProgramguideRoot().getMyAdapter().getItemCount() > 0, 20000));
        LiveNewFragment live = shownLiveTab(main);
        assertTrue(waitUntil(() -> focusedProgram() != null, 5000));
        return live;
    }

    /** The Live tab the main screen shows (the resumed one). */
    private static LiveNewFragment shownLiveTab(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LiveNewFragment && fragment.isResumed()) {
                return (LiveNewFragment) fragment;
            }
        }
        return null;
    }

    /** The program of the guide item that has the focus, or null. */
    private Program focusedProgram() {
        View focused = host.focused();
        Object tag = focused == null ? null : focused.getTag(R.id.livetv_programs_item_root);
        return tag instanceof Program ? (Program) tag : null;
    }

    /** DPAD_DOWN until the focus is on a program of another channel (skipping prompt rows). */
    private Program nextChannel() {
        String channel = focusedProgram().getChannelId();
        for (int i = 0; i < 6; i++) {
            host.key("DPAD_DOWN");
            Program program = focusedProgram();
            if (program != null && !channel.equals(program.getChannelId())) {
                return program;
            }
        }
        throw new AssertionError("no next channel: " + host.describe());
    }

    private String focusedText() {
        View focused = host.focused();
        return focused instanceof TextView ? ((TextView) focused).getText().toString() : null;
    }

    private String detailsTitle(LiveNewFragment live) {
        return ((TextView) live.requireView().findViewById(R.id.livetv_details_program_title)).getText().toString();
    }

    private void focusProgramDetailsShown(LiveNewFragment live) {
        Program program = focusedProgram();
        assertNotNull(program);
        assertTrue(waitUntil(() -> program.getTitle().equals(detailsTitle(live)), 5000));
    }

    @Test
    public void focusedChannelPreviewsThenGoesFullScreenAfterTheCountdown() {
        LiveNewFragment live = openLiveTab();
        assertTrue(waitUntil(() -> PlayerManager.Companion.getInstance().getPlayer() != null
                && PlayerManager.Companion.getInstance().getPlayer().getCurrentMediaItem() != null, 5000));
        assertEquals(View.VISIBLE, live.requireView().findViewById(R.id.player_view).getVisibility());
        TextView countDown = live.requireView().findViewById(R.id.livetv_details_fullscreen_in_time);
        assertEquals(View.VISIBLE, countDown.getVisibility());
        assertTrue(host.waitFor(PlayerActivity.class, 40000));
    }

    @Test
    public void clickingTheCurrentProgramPlaysItFullScreen() {
        openLiveTab();
        Program program = focusedProgram();
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor(PlayerActivity.class, 5000));
        Intent intent = host.top().getIntent();
        Program played = intent.getParcelableExtra("key_program");
        assertEquals(program.getTitle(), played.getTitle());
    }

    @Test
    public void clickingAPromptOpensItsVideoFullScreen() {
        openLiveTab();
        for (int i = 0; i < 4 && focusedProgram() != null; i++) {
            host.key("DPAD_DOWN");
        }
        assertEquals(R.id.livetv_channel_listview_item_channel_recommend, host.focused().getId());
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor(PlayerActivity.class, 5000));
        Intent intent = host.top().getIntent();
        assertEquals(2, intent.getIntExtra("key_playing_type", 0));
        assertEquals("vod-ocean", intent.getDataString());
    }

    @Test
    public void theClockTicks() {
        LiveNewFragment live = openLiveTab();
        TextView clock = live.requireActivity().findViewById(R.id.live_tab_curr_time);
        assertTrue(clock.getText().length() > 0);
        clock.setText("");
        host.waitMs(5500);
        assertTrue(clock.getText().length() > 0);
    }
}
