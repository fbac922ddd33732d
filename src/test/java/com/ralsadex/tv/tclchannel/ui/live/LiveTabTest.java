/*
 * Robolectric tests of the Live TV tab. Each test starts the app through MainScreen and first
 * waits until the tab's program guide has channels and a focused program. It then drives the tab
 * with remote keys and polls for the expected view, reminder or activity. The Program of the
 * focused guide item is read from its view tag under livetv_programs_item_root. Most steps move
 * between programs and channels by that tag, and check the details panel, the ReminderManager
 * singleton or the intent of the player that opens.
 */
package com.ralsadex.tv.tclchannel.ui.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.HorizontalGridView;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.network.model.Channel;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.player.PlayerManager;
import com.ralsadex.tv.tclchannel.ui.MainActivity;
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine;
import com.ralsadex.tv.tclchannel.testing.MainScreen;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;

import org.junit.After;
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
    /**
     * Runs once for the class, before any test starts the app.
     */
    @BeforeClass
    public static void server() {
        // the device user made on the consent signs in at once
        System.setProperty("stubserver.autoActivate", "true");
        AppHost.startServer();
    }

    /**
     * JUnit makes a new instance for each test, so each test has its own MainScreen, and host is
     * that screen's AppHost.
     */
    private final MainScreen screen = new MainScreen();
    private final AppHost host = screen.host;

    /**
     * The guide's singletons outlive a test (one JVM), bound to the last test's guide: detach them
     * from it and start from unloaded live data.
     */
    @Before
    public void freshLiveData() {
        // Also cleared here because the failing-load test clears it only after its first assertion
        // passes; if that assertion fails, the failure switch would otherwise stay on for later
        // tests.
        System.clearProperty("stubserver.livetabFails");
        LiveLineManager.Companion.getInstance().unbindView();
        ProgramGuideManager.Companion.getInstance().invalidData();
    }

    /** The app closes after each test, as the system ends it. */
    @After
    public void closeApp() {
        // Closes whatever the test opened; the next test starts again through screen.start().
        host.close();
    }

    /** First start (Agree, Enter, splash) to the main screen; the Live tab is the first one. */
    private LiveNewFragment openLiveTab() {
        // screen.start() returns an object whose main field is the launcher's MainActivity.
        return loadedLiveTab(screen.start().main);
    }

    /** The shown Live tab once its guide has channels and a program has the focus. */
    private LiveNewFragment loadedLiveTab(MainActivity main) {
        // Polled for up to 20000 ms; shownLiveTab is checked for null first, because it returns
        // null until the Live page is resumed.
        assertTrue(host.describe(), screen.waitUntil(() -> shownLiveTab(main) != null
                && shownLiveTab(main).getProgramguideRoot().getMyAdapter().getItemCount() > 0, 20000));
        LiveNewFragment live = shownLiveTab(main);
        // focusedProgram() stays null while the focus is on something without a Program tag, such
        // as a category or prompt row.
        assertTrue(screen.waitUntil(() -> focusedProgram() != null, 10000));
        // the guide puts the focus on the playing program again 40 ms after binding it
        host.waitMs(500);
        return live;
    }

    /** The tab screen's pages (Live and Home) and their dialogs. */
    private static FragmentManager tabs(MainActivity main) {
        // The fragment in main_FL hosts the tab pages as child fragments, so both the pages and
        // the dialogs they show, such as "network_err", are found through its child manager.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_FL).getChildFragmentManager();
    }

    /** The Live tab the main screen shows (the resumed one). */
    private static LiveNewFragment shownLiveTab(MainActivity main) {
        // Only a resumed LiveNewFragment counts; the result is null when none is resumed, for
        // example while another activity is on top.
        for (Fragment fragment : tabs(main).getFragments()) {
            if (fragment instanceof LiveNewFragment && fragment.isResumed()) {
                return (LiveNewFragment) fragment;
            }
        }
        return null;
    }

    /** The program of the guide item that has the focus, or null. */
    private Program focusedProgram() {
        View focused = host.focused();
        // Any focused view carrying a Program under that tag key counts, whatever its class; all
        // other views give null.
        Object tag = focused == null ? null : focused.getTag(R.id.livetv_programs_item_root);
        return tag instanceof Program ? (Program) tag : null;
    }

    /** DPAD_DOWN until the focus is on a program of another channel (skipping prompt rows). */
    private Program nextChannel() {
        // Needs a focused program, else this throws NullPointerException. At most six DOWN
        // presses; rows without a Program give null and are passed over.
        String channel = focusedProgram().getChannelId();
        for (int i = 0; i < 6; i++) {
            host.key("DPAD_DOWN");
            Program program = focusedProgram();
            if (program != null && !channel.equals(program.getChannelId())) {
                return program;
            }
        }
        // Fails with the host's state after six presses without a new channel.
        throw new AssertionError("no next channel: " + host.describe());
    }

    private String focusedText() {
        View focused = host.focused();
        // Null for a view that is not a TextView, so equals checks against "Yes" stay false.
        return focused instanceof TextView ? ((TextView) focused).getText().toString() : null;
    }

    private String detailsTitle(LiveNewFragment live) {
        return ((TextView) live.requireView().findViewById(R.id.livetv_details_program_title)).getText().toString();
    }

    private void focusProgramDetailsShown(LiveNewFragment live) {
        // The program is captured before waiting, so the comparison stays fixed even if the focus
        // moves during the poll.
        Program program = focusedProgram();
        assertNotNull(program);
        assertTrue(screen.waitUntil(() -> program.getTitle().equals(detailsTitle(live)), 10000));
    }

    @Test
    public void liveTabLoadsRecommendRowCategoriesAndChannels() {
        LiveNewFragment live = openLiveTab();
        HorizontalGridView row = live.requireView().findViewById(R.id.livetv_new_recommend);
        assertEquals(View.VISIBLE, row.getVisibility());
        // The recommend row must be visible and hold at least one item.
        assertTrue(row.getAdapter().getItemCount() > 0);
        LivetvCategoryAdapter menu = (LivetvCategoryAdapter) live.getLivetvCategoryMenuView().getAdapter();
        assertTrue(menu.getItemCount() >= 2);
        // Position 0 of the category menu is "Now Playing"; at least one more category follows it.
        assertEquals("Now Playing", menu.getItemByPostioin(0).getName());
        ChannelListViewAdapter guide = live.getProgramguideRoot().getMyAdapter();
        boolean channelWithPrograms = false;
        for (int i = 0; i < guide.getItemCount(); i++) {
            ChannelLine line = guide.getItem(i);
            // Uses |= rather than breaking out, so the loop checks every line and passes if any
            // channel line has programs.
            channelWithPrograms |= line.getType() == ChannelLine.TYPE_CHANNEL && !line.getPrograms().isEmpty();
        }
        assertTrue(channelWithPrograms);
    }

    @Test
    public void dpadMovesThroughProgramsChannelsAndCategoriesShowingDetails() {
        LiveNewFragment live = openLiveTab();
        Program first = focusedProgram();
        host.key("DPAD_RIGHT");
        // RIGHT from the first focused program must land on a different program.
        assertNotEquals(host.describe(), first, focusedProgram());
        focusProgramDetailsShown(live);
        // The channel id is kept so that later the guide can be shown to have switched away from
        // it.
        String line = nextChannel().getChannelId();
        focusProgramDetailsShown(live);
        // Up to five LEFT presses, stopping once the category menu holds the focus.
        for (int i = 0; i < 5 && !live.getLivetvCategoryMenuView().hasFocus(); i++) {
            host.key("DPAD_LEFT");
        }
        assertTrue(live.getLivetvCategoryMenuView().hasFocus());
        Object category = host.focused().getTag();
        host.key("DPAD_DOWN");
        // DOWN moves to another category item, which is checked by its tag.
        assertTrue(host.focused().getTag() instanceof UICategoryItem);
        assertNotEquals(category, host.focused().getTag());
        host.key("DPAD_RIGHT");
        // the guide has moved to the chosen category's lines
        assertTrue(host.describe(), screen.waitUntil(() -> focusedProgram() != null
                && !line.equals(focusedProgram().getChannelId()), 10000));
        focusProgramDetailsShown(live);
    }

    @Test
    public void focusedChannelPreviewsThenGoesFullScreenAfterTheCountdown() {
        LiveNewFragment live = openLiveTab();
        // Waits until the shared player exists and has a media item, meaning the focused channel's
        // preview has started.
        assertTrue(screen.waitUntil(() -> PlayerManager.Companion.getInstance().getPlayer() != null
                && PlayerManager.Companion.getInstance().getPlayer().getCurrentMediaItem() != null, 10000));
        assertEquals(View.VISIBLE, live.requireView().findViewById(R.id.player_view).getVisibility());
        TextView countDown = live.requireView().findViewById(R.id.livetv_details_fullscreen_in_time);
        assertEquals(View.VISIBLE, countDown.getVisibility());
        // No key is pressed; PlayerActivity has to open on its own within 40000 ms, after the
        // countdown.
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
        // Compared by title rather than by object, since the intent extra need not be the same
        // Program instance.
        assertEquals(program.getTitle(), played.getTitle());
    }

    @Test
    public void bookingSetsAReminderOverlapAsksToReplaceAndDueReminderOpens() {
        openLiveTab();
        ReminderManager reminders = ReminderManager.Companion.getInstance();
        // The first channel is left, then one RIGHT press picks a program on the next channel to
        // book.
        nextChannel();
        host.key("DPAD_RIGHT");
        Program booked = focusedProgram();
        host.key("DPAD_CENTER");
        // the reminder is kept at once; the item's label follows when the main thread hears of it
        assertTrue(screen.waitUntil(() -> reminders.isProgramRemindered(booked) && host.texts().contains("Unbook"), 10000));

        askToReplace(booked);
        // rebuilt from its saved state, the main screen drops the question; asked again, it shows
        host.recreate();
        // Waits on the rebuilt activity now on top; the MainActivity held from before the rebuild
        // is no longer the one shown.
        loadedLiveTab((MainActivity) host.top());
        // After the rebuild no text ending in "Replace it?" may be shown.
        assertTrue(host.texts().stream().noneMatch(t -> t.endsWith("Replace it?")));
        nextChannel();
        Program newer = askToReplace(booked);
        // The first press is DOWN and the rest are RIGHT, four at most, stopping once a TextView
        // reading "Yes" has the focus.
        for (int i = 0; i < 4 && !"Yes".equals(focusedText()); i++) {
            host.key(i == 0 ? "DPAD_DOWN" : "DPAD_RIGHT");
        }
        assertEquals(host.describe(), "Yes", focusedText());
        host.key("DPAD_CENTER");
        // Answering Yes swaps the reminders: the newer program is booked and the first booking is
        // dropped.
        assertTrue(screen.waitUntil(() -> reminders.isProgramRemindered(newer) && !reminders.isProgramRemindered(booked), 10000));

        // the booked program comes due
        long now = System.currentTimeMillis();
        // Start one second in the past and end 600000 ms (ten minutes) ahead make the booked
        // program current, so its reminder is due.
        newer.setStartTime(now - 1000);
        newer.setEndTime(now + 600000);
        assertTrue(host.waitFor(ReminderActivity.class, 30000));
        assertTrue(host.texts().stream().anyMatch(t -> t.contains(newer.getTitle())));
        // rebuilt from its saved state, the reminder screen shows its one dialog again
        host.recreate();
        assertTrue(host.texts().stream().anyMatch(t -> t.contains(newer.getTitle())));
        // Exactly one fragment after the rebuild, so the reminder dialog was not added a second
        // time.
        assertEquals(1, ((ReminderActivity) host.top()).getSupportFragmentManager().getFragments().size());
    }

    /** DPAD_DOWN to the next channel, right to a program that overlaps the booked one, OK: the replace question. */
    private Program askToReplace(Program booked) {
        nextChannel();
        host.key("DPAD_RIGHT");
        Program other = focusedProgram();
        // Programs ending at or before the booked start cannot overlap and are passed over.
        // Example: booked 10:00–11:00; a 9:00–10:00 program ends at 10:00, which is not after
        // 10:00, so it is passed over, and the next one, 10:00–10:30, is kept.
        while (other.getEndTime() <= booked.getStartTime()) {
            host.key("DPAD_RIGHT");
            other = focusedProgram();
        }
        // With its end already after the booked start, a start before the booked end makes the two
        // programs overlap.
        assertTrue(other.getStartTime() < booked.getEndTime());
        host.key("DPAD_CENTER");
        assertTrue(screen.waitUntil(() -> host.texts().stream().anyMatch(t -> t.endsWith("Replace it?")), 10000));
        return other;
    }

    @Test
    public void backToBackProgramsCanBothBeBookedAndABookingCanBeCancelled() {
        openLiveTab();
        ReminderManager reminders = ReminderManager.Companion.getInstance();
        nextChannel();
        host.key("DPAD_RIGHT");
        Program first = focusedProgram();
        host.key("DPAD_RIGHT");
        Program second = focusedProgram();
        // The two programs only touch: the first ends exactly when the second starts, so booking
        // both must not count as an overlap.
        assertEquals(first.getEndTime(), second.getStartTime());
        host.key("DPAD_LEFT");
        host.key("DPAD_CENTER");
        assertTrue(screen.waitUntil(() -> reminders.isProgramRemindered(first), 10000));
        host.key("DPAD_RIGHT");
        host.key("DPAD_CENTER");
        assertTrue(screen.waitUntil(() -> reminders.isProgramRemindered(second), 10000));
        // No replace question appears for the touching pair.
        assertTrue(host.texts().stream().noneMatch(t -> t.endsWith("Replace it?")));
        // OK on an already booked program cancels that booking; the other booking stays.
        host.key("DPAD_CENTER");
        assertTrue(screen.waitUntil(() -> !reminders.isProgramRemindered(second), 10000));
        assertTrue(reminders.isProgramRemindered(first));
    }

    @Test
    public void clickingAPromptOpensItsVideoFullScreen() {
        openLiveTab();
        // Up to four DOWN presses while a program is focused, stopping at the first focused view
        // without a Program, which must be the channel prompt row.
        for (int i = 0; i < 4 && focusedProgram() != null; i++) {
            host.key("DPAD_DOWN");
        }
        assertEquals(R.id.livetv_channel_listview_item_channel_recommend, host.focused().getId());
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor(PlayerActivity.class, 5000));
        Intent intent = host.top().getIntent();
        // Playing type 2 is expected, and the video id travels as the intent's data string rather
        // than as a Program extra.
        assertEquals(2, intent.getIntExtra("key_playing_type", 0));
        assertEquals("vod-ocean", intent.getDataString());
    }

    @Test
    public void clickingARecommendedChannelPlaysItFullScreen() {
        LiveNewFragment live = openLiveTab();
        HorizontalGridView row = live.requireView().findViewById(R.id.livetv_new_recommend);
        // Up to four UP presses until the recommend row above the guide holds the focus.
        for (int i = 0; i < 4 && !row.hasFocus(); i++) {
            host.key("DPAD_UP");
        }
        assertTrue(host.describe(), row.hasFocus());
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor(PlayerActivity.class, 5000));
        Program played = host.top().getIntent().getParcelableExtra("key_program");
        assertEquals("ch-movies", played.getBundleId());
    }

    @Test
    public void favouriteChannelShowsInTheFavouriteCategory() {
        LiveNewFragment live = openLiveTab();
        ChannelListViewAdapter guide = live.getProgramguideRoot().getMyAdapter();
        Channel channel = null;
        // Stops at the first guide line that has a channel; lines such as category headers give
        // null and are passed over.
        for (int i = 0; i < guide.getItemCount() && channel == null; i++) {
            channel = guide.getItem(i).getChannel();
        }
        assertNotNull(channel);
        ProgramGuideManager.Companion.getInstance().addFavChannel(channel, true, null);
        String bundleId = channel.getBundleId();
        // Polled until the guide is rebuilt with the favourite category at position 0 and this
        // channel directly after it at position 1.
        assertTrue(screen.waitUntil(() -> guide.getItemCount() > 1
                && guide.getItem(0).getCategory().isFav()
                && bundleId.equals(guide.getItem(1).getItemBundleId()), 10000));
        LivetvCategoryAdapter menu = (LivetvCategoryAdapter) live.getLivetvCategoryMenuView().getAdapter();
        // The category menu gains the favourite category at position 1, after "Now Playing".
        assertTrue(menu.getItemByPostioin(1).isFav());
    }

    @Test
    public void aFailedLoadShowsTheRetryDialogAndRetryReloads() {
        // Set before the app starts, so the first live load already meets the failure.
        System.setProperty("stubserver.livetabFails", "true");
        MainActivity main = screen.start().main;
        assertTrue(host.describe(), screen.waitUntil(() -> retryButton(main) != null && retryButton(main).isShown(), 20000));
        // Cleared before Retry is pressed, so the reload that follows can succeed.
        System.clearProperty("stubserver.livetabFails");
        screen.press(retryButton(main));
        loadedLiveTab(main);
        // After a successful reload the error dialog is gone, so no retry button is found.
        assertNull(retryButton(main));
    }

    /** The retry button of the live tab's network error dialog, or null. */
    private static Button retryButton(MainActivity main) {
        DialogFragment dialog = (DialogFragment) tabs(main).findFragmentByTag("network_err");
        // Null when no fragment has the tag or its dialog is not created yet; otherwise the
        // AlertDialog's positive button, which is Retry.
        return dialog == null || dialog.getDialog() == null
                ? null : ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void theClockTicks() {
        LiveNewFragment live = openLiveTab();
        TextView clock = live.requireActivity().findViewById(R.id.live_tab_curr_time);
        assertTrue(clock.getText().length() > 0);
        // The clock text is blanked by hand, so any text seen later must have been written after
        // this point.
        clock.setText("");
        // Waits 5500 ms, so the clock must refresh itself at least once in that time.
        host.waitMs(5500);
        assertTrue(clock.getText().length() > 0);
    }
}
