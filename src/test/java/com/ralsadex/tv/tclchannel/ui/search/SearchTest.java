/*
 * Drives the search screen of the launcher activity through MainScreen and checks what its grid
 * holds and what a chosen result opens. Each test first calls openSearch or openKeypad, which sets
 * the search field that all the other helpers read. resultIds turns the fragment's live data into
 * "type:bundleId" strings. pressResult uses the position of an id in that list to pick the grid
 * child to press. playing and heading read back the player in front and the heading text, so each
 * test can assert on plain strings.
 */
package com.ralsadex.tv.tclchannel.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.testing.MainScreen;
import com.ralsadex.tv.tclchannel.ui.foryou.vod.VodActivity;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The search jobs, each run from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SearchTest {
    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    private final MainScreen screen = new MainScreen();

    @After
    public void close() {
        // Runs after every test so each one starts with a fresh host.
        screen.host.close();
    }
    private SearchFragment search;

    private void openSearch() {
        screen.start();
        // Sets the field the other helpers use, so they fail if called before this.
        search = (SearchFragment) screen.open(R.id.search_IB);
    }

    /** Opens search and shows its keypad: a short OK on the search field. */
    private void openKeypad() {
        openSearch();
        screen.press(search.mEditText);
        // A short press on the field must show the on-screen keypad; typeOnKeypad and keypad press
        // views inside it.
        assertEquals(View.VISIBLE, search.requireView().findViewById(R.id.search_content_edit_control).getVisibility());
    }

    private List<String> resultIds() {
        List<String> ids = new ArrayList<>();
        LinkedList<SearchFragment.VodAndChannelDataObject> list = search.getListMutableLiveData().getValue();
        // Before the first load the live data holds no value, and an empty list is returned.
        if (list != null) {
            for (SearchFragment.VodAndChannelDataObject item : list) {
                // A search result gives its own bundle id; any other item gives its program's id,
                // or its channel's when it has no program, for example "channel:ch-news".
                ids.add(item.getType() + ":" + (item.isSearchResultData() ? item.getBundleId()
                        : item.getProgram() != null ? item.getProgram().getBundleId() : item.getChannel().getBundleId()));
            }
        }
        return ids;
    }

    private View key(String text) {
        List<View> keys = new ArrayList<>();
        // Walks the keypad and everything under it, so keys nested in rows are found too.
        collect(search.requireView().findViewById(R.id.search_content_edit_control), keys);
        for (View key : keys) {
            // The first view in walk order whose text equals the wanted text exactly wins, so "r"
            // matches only a key showing "r".
            if (key instanceof TextView && text.contentEquals(((TextView) key).getText())) {
                return key;
            }
        }
        // Fails the test outright, since a missing key would otherwise type nothing without any
        // error.
        throw new AssertionError("no key " + text);
    }

    private static void collect(View view, List<View> out) {
        // Pre-order: a group is added before its children.
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void typeOnKeypad(String word) {
        for (char c : word.toCharArray()) {
            // One key press per character, e.g. "robot" presses r, o, b, o and t in that order.
            screen.press(key(String.valueOf(c)));
        }
    }

    private void keypad(int id) {
        screen.press(search.requireView().findViewById(id));
    }

    private void pressResult(String id) {
        // The index in resultIds is used as the grid child index, which holds only while the grid
        // shows the list from its first item in order.
        screen.press(search.getMGridView().getChildAt(resultIds().indexOf(id)));
    }

    /** The channel the player in front plays, or null when no player is in front. */
    private String playing() {
        return screen.host.top() instanceof PlayerActivity
                ? ((Program) screen.host.top().getIntent().getParcelableExtra("key_program")).getBundleId() : null;
    }

    private String heading() {
        return ((TextView) search.requireView().findViewById(R.id.most_search)).getText().toString();
    }

    @Test
    public void emptyQueryShowsTrending() {
        openSearch();
        // Trending loads by itself with no query; this waits up to 10 s for all eight items.
        assertTrue(screen.waitUntil(() -> resultIds().size() == 8, 10000));
        assertEquals("avod:vod-ocean", resultIds().get(0));
        assertTrue(resultIds().contains("channel:ch-news"));
        assertEquals("Most searched", heading());
        // Checks that the adapter shows the same eight items as the live data.
        assertEquals(8, search.getMGridView().getAdapter().getItemCount());
    }

    @Test
    public void keypadQueryShowsMatchingChannelsAndVods() {
        openKeypad();
        typeOnKeypad("robot");
        assertEquals("robot", search.mEditText.getText().toString());
        // Typing alone does not search; the search icon sends the query.
        keypad(R.id.search_icon);
        assertTrue(screen.waitUntil(() -> resultIds().size() == 2, 10000));
        assertTrue(resultIds().contains("channel:ch-kids"));
        assertTrue(resultIds().contains("avod:vod-robot"));
        // Polled separately because the heading may change after the list does.
        assertTrue(screen.waitUntil(() -> heading().equals("2 results for \"robot\""), 3000));
        assertEquals(2, search.getMGridView().getAdapter().getItemCount());
    }

    @Test
    public void queryWithNoMatchSaysSoAndShowsTrending() {
        openKeypad();
        // Trending has to be loaded before typing, so the final count of 8 shows it is what the
        // screen offers again after the failed query.
        assertTrue(screen.waitUntil(() -> resultIds().size() == 8, 10000));
        typeOnKeypad("qqq");
        keypad(R.id.search_icon);
        assertTrue(screen.waitUntil(() -> heading().equals("No results found. You may like"), 10000));
        assertTrue(screen.waitUntil(() -> resultIds().size() == 8, 10000));
    }

    @Test
    public void resultOpensItsPlayerOrDetail() {
        openKeypad();
        typeOnKeypad("robot");
        keypad(R.id.search_icon);
        assertTrue(screen.waitUntil(() -> resultIds().size() == 2, 10000));
        // Gives the grid 300 ms to lay out its children before one is picked by index.
        screen.host.waitMs(300);

        screen.press(search.getMGridView().getChildAt(resultIds().indexOf("avod:vod-robot")));
        assertTrue(screen.host.waitFor(VodActivity.class, 10000));
        Program vod = screen.host.top().getIntent().getParcelableExtra("key_vod_program");
        assertEquals("vod-robot", vod.getBundleId());
        // Besides the program, the detail screen gets its index info, "search:0:0" here.
        assertEquals("search:0:0", screen.host.top().getIntent().getStringExtra("key_program_indexinfo"));
        screen.host.key("BACK");
        assertTrue(screen.host.waitFor(com.ralsadex.tv.tclchannel.ui.MainActivity.class, 5000));

        screen.press(search.getMGridView().getChildAt(resultIds().indexOf("channel:ch-kids")));
        assertTrue(screen.host.waitFor(PlayerActivity.class, 10000));
        Program live = screen.host.top().getIntent().getParcelableExtra("key_program");
        assertEquals("ch-kids", live.getBundleId());
        // The player gets playing type 1 here; the default of 0 given to getIntExtra would mean
        // the extra was not set.
        assertEquals(1, screen.host.top().getIntent().getIntExtra("key_playing_type", 0));
    }

    @Test
    public void trendingChannelPlaysItsOwnProgram() {
        // OK on a trending channel never plays the program loaded for the channel clicked before it.
        openSearch();
        assertTrue(screen.waitUntil(() -> resultIds().contains("channel:ch-news") && resultIds().contains("channel:ch-kids"), 10000));
        pressResult("channel:ch-news");
        // The first OK on a channel only loads its program into mChannelProgram; the second OK
        // plays it.
        assertTrue(screen.waitUntil(() -> search.getMChannelProgram() != null, 10000));
        pressResult("channel:ch-news");
        assertTrue(screen.waitUntil(() -> "ch-news".equals(playing()), 10000));
        screen.host.key("BACK");
        assertTrue(screen.host.waitFor(com.ralsadex.tv.tclchannel.ui.MainActivity.class, 5000));

        pressResult("channel:ch-kids");
        // Right after the first OK on ch-kids nothing is playing, so the ch-news program loaded
        // earlier is not played.
        assertNull(playing());
        // The program loaded for ch-news has to be replaced by the one for ch-kids before the
        // second OK.
        assertTrue(screen.waitUntil(() -> "ch-kids".equals(search.getMChannelProgram().getBundleId()), 10000));
        pressResult("channel:ch-kids");
        assertTrue(screen.waitUntil(() -> "ch-kids".equals(playing()), 10000));
    }

    @Test
    public void spokenInputFillsTheQuery() {
        // The device has a speech recognizer, so the screen opens without the keypad.
        openSearch();
        View keypadView = search.requireView().findViewById(R.id.search_content_edit_control);
        assertEquals(View.GONE, keypadView.getVisibility());

        // A long press on OK in the search field starts listening; the recognizer hears the words.
        search.mEditText.requestFocus();
        // hold sends a long press, unlike the short press that opens the keypad.
        screen.host.hold("DPAD_CENTER");
        assertTrue(screen.host.say("robot"));
        assertEquals("robot", search.mEditText.getText().toString());
        // No search icon press follows, so the spoken words run the search themselves.
        assertTrue(screen.waitUntil(() -> resultIds().size() == 2, 10000));
        assertTrue(resultIds().contains("avod:vod-robot"));
    }

    @Test
    public void caretMoveInsertsAndDeletesAtTheCaret() {
        openKeypad();
        typeOnKeypad("ac");
        // The caret moves one place left, between "a" and "c", so "b" is inserted there.
        keypad(R.id.left_skip);
        typeOnKeypad("b");
        assertEquals("abc", search.mEditText.getText().toString());
        // After the insert the caret sits after "b", and delete removes the character before it:
        // "abc" becomes "ac".
        keypad(R.id.delete);
        assertEquals("ac", search.mEditText.getText().toString());
        // The basket clears the whole query, not just one character.
        keypad(R.id.garbage_basket);
        assertEquals("", search.mEditText.getText().toString());
    }
}
