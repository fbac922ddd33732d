/*
 * Robolectric end-to-end tests of the For You area. Each test starts the app through MainScreen,
 * drives it with remote keys sent by AppHost, and polls views, focus or the top activity until the
 * expected state appears or a timeout fails the assertion. Class setup sets system properties
 * before AppHost.startServer(), so all tests in the class share one server configuration. Helpers
 * read the detail title from the top activity's movie_name view and the started program from the
 * intent of the activity on top. Tests walk from Home cards to detail pages, series pages and the
 * player.
 */
package com.ralsadex.tv.tclchannel.ui.foryou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.VerticalGridView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.network.model.homepage.Cell;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.player.PlayerManager;
import com.ralsadex.tv.tclchannel.testing.MainScreen;
import com.ralsadex.tv.tclchannel.ui.MainActivity;
import com.ralsadex.tv.tclchannel.ui.foryou.components.SeasonButtons;
import com.ralsadex.tv.tclchannel.ui.foryou.components.TButton;
import com.ralsadex.tv.tclchannel.ui.foryou.home.HomeCard;
import com.ralsadex.tv.tclchannel.ui.foryou.home.HomeFragment;
import com.ralsadex.tv.tclchannel.ui.foryou.home.ListRowLine;
import com.ralsadex.tv.tclchannel.ui.foryou.tvseries.EpisodeCard;
import com.ralsadex.tv.tclchannel.ui.foryou.tvseries.TvSeriesActivity;
import com.ralsadex.tv.tclchannel.ui.foryou.vod.GuessCard;
import com.ralsadex.tv.tclchannel.ui.foryou.vod.VodActivity;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The For You jobs, each run from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ForYouTest {
    /**
     * Runs once for the whole class, so both properties are in place before AppHost.startServer()
     * is called.
     */
    @BeforeClass
    public static void server() {
        System.setProperty("stubserver.autoActivate", "true");
        // The start opens the main screen (not the full-screen live player).
        System.setProperty("stubserver.appstart", "normal");
        AppHost.startServer();
    }

    @AfterClass
    public static void normalStart() {
        // Only the start mode is cleared, so test classes run later in the same JVM get the
        // default start; stubserver.autoActivate stays set.
        System.clearProperty("stubserver.appstart");
    }

    /**
     * JUnit builds a new instance for each test, so each test gets its own MainScreen; host is
     * that screen's AppHost, not a second one.
     */
    private final MainScreen screen = new MainScreen();
    private final AppHost host = screen.host;

    /** Start, then the Home tab with its rows loaded. */
    private HomeFragment openHome() {
        screen.start();
        return screen.openHome();
    }

    private HomeCard focusCard(String title) {
        return screen.focusCard(title);
    }

    private String detailsTitle() {
        TextView title = host.top().findViewById(R.id.movie_name);
        // Gives null when the top activity has no movie_name view, so the waitUntil predicates
        // written as expected.equals(detailsTitle()) stay false instead of throwing.
        return title == null ? null : title.getText().toString();
    }

    private Program startedProgram() {
        // Reads the "key_program" extra of the top activity's intent; callers first wait for
        // PlayerActivity, so this is the program the player was started with.
        return host.top().getIntent().getParcelableExtra("key_program");
    }

    /** From Home, OK on the card opens its detail page, which shows the detail title. */
    private HomeFragment openDetail(String title, String detailTitle) {
        // Starts the app itself, so a test must not call it after openHome().
        screen.start();
        HomeFragment home = screen.openCard(title);
        // Polls for up to 10000 ms; host.describe() is only the failure message.
        assertTrue(host.describe(), screen.waitUntil(() -> detailTitle.equals(detailsTitle()), 10000));
        return home;
    }

    private String focusedTitle() {
        // A focused TButton reports its title, such as "Watch Now" or "Add to Favorites"; any
        // other focused view is named by AppHost.name().
        return host.focused() instanceof TButton ? ((TButton) host.focused()).getTitle() : AppHost.name(host.focused());
    }

    @Test
    public void homeShowsTheRowsAndTheFocusedCardsDetailsAndPreview() {
        HomeFragment home = openHome();
        assertTrue(host.texts().contains("Featured"));
        HomeCard card = focusCard("Ocean Tales");
        // The title is looked up in the Home fragment's own view, so the check covers the Home
        // details area, not a detail activity.
        TextView title = home.requireView().findViewById(R.id.movie_name);
        assertEquals("Ocean Tales", title.getText().toString());
        // Matched by prefix only; the rest of the countdown text is not checked.
        assertTrue(host.texts().stream().anyMatch(t -> t.startsWith("Play Fullscreen in")));
    }

    @Test
    public void theTabRowShowsTheFocusedTabsPageAndTheFirstCardLeadsToTheSideMenu() {
        openHome();
        View tabScreen = screen.content().requireView();
        TabLayout tabs = tabScreen.findViewById(R.id.tab_layout);
        ViewPager pager = tabScreen.findViewById(R.id.pager);
        // Counts the page views the ViewPager holds; the message states the two pages expected.
        assertEquals("one Live and one Home page", 2, pager.getChildCount());
        // Index 1 is Home, the page openHome() leaves shown; index 0 is Live.
        assertEquals(1, pager.getCurrentItem());
        host.key("DPAD_UP");
        // UP from a Home card moves the focus to the second tab in the tab row.
        assertTrue(host.describe(), tabs.getTabAt(1).view.hasFocus());
        host.key("DPAD_LEFT");
        // LEFT on the tab row switches the pager to the Live page.
        assertEquals(0, pager.getCurrentItem());

        // Returns to Home so that LEFT can be tried from the first card, where it should reach the
        // side menu.
        screen.openHome();
        host.key("DPAD_LEFT");
        assertTrue(host.describe(), screen.main.isMenuHasFocus());
    }

    @Test
    public void thePreviewCountdownPlaysItFullScreen() {
        openHome();
        focusCard("Ocean Tales");
        // No key is pressed after focusing; the 65000 ms wait has to outlast the whole preview
        // countdown.
        assertTrue(host.describe(), host.waitFor(PlayerActivity.class, 65000));
        assertEquals("Ocean Tales", startedProgram().getTitle());
    }

    @Test
    public void aVodCardOpensItsDetailAndPlayStartsIt() {
        openDetail("Robot Garden", "Robot Garden");
        // The detail page is expected to put its initial focus on Watch Now, so DPAD_CENTER below
        // presses that button.
        assertTrue(host.describe(), screen.waitUntil(() -> "Watch Now".equals(focusedTitle()), 10000));
        assertTrue(host.texts().contains("Guess you may like"));
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), host.waitFor(PlayerActivity.class, 10000));
        assertEquals("Robot Garden", startedProgram().getTitle());
    }

    @Test
    public void aSeriesOpensWithItsSeasonsASeasonListsItsEpisodesAndAnEpisodePlays() {
        // The first episode of the first season is shown.
        openDetail("Little Bakers", "Apple Pie");
        // Both season buttons must be present before the keys below move between them.
        assertTrue(host.texts().containsAll(Arrays.asList("Season 1", "Season 2")));
        host.key("DPAD_UP");
        // UP reaches the season buttons and RIGHT moves from Season 1 to Season 2; focusing a
        // season alone, with no OK, changes the shown episode to "Birthday Cake".
        host.key("DPAD_RIGHT");
        assertEquals("Season 2", ((TextView) host.focused()).getText().toString());
        assertTrue(host.describe(), screen.waitUntil(() -> "Birthday Cake".equals(detailsTitle()), 5000));
        VerticalGridView episodes = host.top().findViewById(R.id.gridview_episode);
        // Season 2 has two episodes, so the DOWN then RIGHT below lands on the second one,
        // "Cookies".
        assertEquals(2, episodes.getAdapter().getItemCount());
        host.key("DPAD_DOWN");
        host.key("DPAD_RIGHT");
        assertTrue(host.describe(), screen.waitUntil(() -> "Cookies".equals(detailsTitle()), 5000));
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), host.waitFor(PlayerActivity.class, 10000));
        assertEquals("Cookies", startedProgram().getTitle());
    }

    @Test
    public void aSeriesOpenedFromAFilmsDetailListsItsEpisodesAndAnEpisodePlays() {
        openDetail("The Quiet Heist", "The Quiet Heist");
        // Waits for a detail button to hold the focus, so the first DOWN starts from the button
        // row.
        assertTrue(host.describe(), screen.waitUntil(() -> host.focused() instanceof TButton, 10000));
        // Down into "Guess you may like", to the series card.
        host.key("DPAD_DOWN");
        // At most three RIGHT presses, stopping as soon as a GuessCard for "Night Station" has the
        // focus; if it is never found, the detail-title wait below fails.
        for (int i = 0; i < 3 && !(host.focused() instanceof GuessCard
                && "Night Station".equals(((GuessCard) host.focused()).getProgram().getTitle())); i++) {
            host.key("DPAD_RIGHT");
        }
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), screen.waitUntil(() -> "Night Station".equals(detailsTitle()), 10000));
        host.key("DPAD_UP");
        // Up to four RIGHT presses along the buttons until "Episodes" has the focus.
        for (int i = 0; i < 4 && !"Episodes".equals(focusedTitle()); i++) {
            host.key("DPAD_RIGHT");
        }
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), host.waitFor(TvSeriesActivity.class, 10000));
        assertTrue(host.describe(), screen.waitUntil(() -> host.focused() instanceof EpisodeCard, 10000));
        assertTrue(host.texts().containsAll(Arrays.asList("Season 1", "The Empty Desk")));
        // up from an episode goes to the last season button, also after the back button had the focus
        host.key("DPAD_UP");
        // UP, LEFT, then DOWN puts the back button in the path before the focus returns to the
        // episode list.
        host.key("DPAD_LEFT");
        host.key("DPAD_DOWN");
        assertTrue(host.describe(), host.focused() instanceof EpisodeCard);
        host.key("DPAD_UP");
        // This series has only "Season 1", so that is the last season button UP should reach.
        assertEquals("Season 1", ((TextView) host.focused()).getText().toString());
        host.key("DPAD_DOWN");
        host.key("DPAD_RIGHT");
        // The view is looked up once; the lambda rereads its text on each poll.
        TextView episode = host.top().findViewById(R.id.episode_name);
        assertTrue(host.describe(), screen.waitUntil(() -> "Lights Out".equals(episode.getText().toString()), 5000));
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), host.waitFor(PlayerActivity.class, 10000));
        assertEquals("Lights Out", startedProgram().getTitle());
    }

    @Test
    public void continueWatchingFollowsHistory() {
        HomeFragment home = openDetail("The Quiet Heist", "The Quiet Heist");
        assertTrue(host.describe(), screen.waitUntil(() -> "Watch Now".equals(focusedTitle()), 10000));
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), host.waitFor(PlayerActivity.class, 10000));
        // Up to three BACK presses with 500 ms pauses, stopping as soon as VodActivity is on top
        // again.
        for (int i = 0; i < 3 && !(host.top() instanceof VodActivity); i++) {
            host.key("BACK");
            host.waitMs(500);
        }
        // Back on the detail page it offers to resume it (or, had the 2 s film ended, to play it again).
        assertTrue(host.describe(), screen.waitUntil(
                () -> Arrays.asList("Resume", "Play Again").contains(focusedTitle()), 5000));
        // Back on Home the continue row starts with it.
        host.key("BACK");
        // One BACK from the detail page returns to the launcher activity.
        assertTrue(host.describe(), host.waitFor(MainActivity.class, 5000));
        // Uses the HomeFragment returned before the player opened, which is expected to be the
        // same one still shown; the cast assumes an ArrayObjectAdapter of ListRows.
        ArrayObjectAdapter rows = (ArrayObjectAdapter) home.getRowsSupportFragment().getAdapter();
        ListRow first = (ListRow) rows.get(0);
        assertEquals("Continue Watching", first.getHeaderItem().getName());
        // The row's first cell is the film just played.
        assertEquals("The Quiet Heist", ((Cell) first.getAdapter().get(0)).getTitle());
    }

    @Test
    public void addAndRemoveFavouriteFromTheDetailPage() {
        openDetail("The Quiet Heist", "The Quiet Heist");
        assertTrue(host.describe(), screen.waitUntil(() -> host.focused() instanceof TButton, 10000));
        // Up to three RIGHT presses along the button row until "Add to Favorites" has the focus.
        for (int i = 0; i < 3 && !"Add to Favorites".equals(focusedTitle()); i++) {
            host.key("DPAD_RIGHT");
        }
        assertEquals("Add to Favorites", focusedTitle());
        host.key("DPAD_CENTER");
        // The same button is expected to keep the focus and toggle its label, so a second
        // DPAD_CENTER undoes the first.
        assertTrue(host.describe(), screen.waitUntil(() -> "Remove from Favorites".equals(focusedTitle()), 5000));
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), screen.waitUntil(() -> "Add to Favorites".equals(focusedTitle()), 5000));
    }
}
