package com.ralsadex.tv.tclchannel.ui.foryou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;

import com.google.android.material.tabs.TabLayout;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.network.model.homepage.Cell;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.player.PlayerManager;
import com.ralsadex.tv.tclchannel.testing.MainScreen;
import com.ralsadex.tv.tclchannel.ui.foryou.components.SeasonButtons;
import com.ralsadex.tv.tclchannel.ui.foryou.home.HomeCard;
import com.ralsadex.tv.tclchannel.ui.foryou.home.HomeFragment;
import com.ralsadex.tv.tclchannel.ui.foryou.home.ListRowLine;
import com.ralsadex.tv.tclchannel.ui.foryou.vod.VodActivity;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;
import com.ralsadex.tv.tclchannel.ui.tab.TabContainerFragment;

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
    @BeforeClass
    public static void server() {
        System.setProperty("stubserver.autoActivate", "true");
        // The start opens the main screen (not the full-screen live player).
        System.setProperty("stubserver.appstart", "normal");
        AppHost.startServer();
    }

    @AfterClass
    public static void normalStart() {
        System.clearProperty("stubserver.appstart");
    }

    private final MainScreen screen = new MainScreen();
    private final AppHost host = screen.host;

    /** Start, then the second tab of the top row: the Home tab with its rows loaded. */
    private HomeFragment openHome() {
        screen.start();
        TabContainerFragment tabs = (TabContainerFragment) screen.content();
        TabLayout tabLayout = tabs.requireView().findViewById(R.id.tab_layout);
        tabLayout.getTabAt(1).select();
        host.settle();
        HomeFragment[] home = new HomeFragment[1];
        assertTrue(host.describe(), screen.waitUntil(() -> {
            if (!(host.focused() instanceof HomeCard)) {
                return false;
            }
            Fragment f = FragmentManager.findFragment(host.focused());
            while (f != null && !(f instanceof HomeFragment)) {
                f = f.getParentFragment();
            }
            home[0] = (HomeFragment) f;
            return f != null && home[0].getRowsSupportFragment().getAdapter().size() > 0;
        }, 20000));
        return home[0];
    }

    /** DPAD_DOWN into the rows, then DPAD_RIGHT until the focused card shows the title. */
    private HomeCard focusCard(String title) {
        for (int i = 0; i < 3 && !(host.focused() instanceof HomeCard); i++) {
            host.key("DPAD_DOWN");
        }
        for (int i = 0; i < 8; i++) {
            View focused = host.focused();
            if (focused instanceof HomeCard && title.equals(((HomeCard) focused).getCell().getTitle())) {
                host.waitMs(500);
                return (HomeCard) focused;
            }
            host.key("DPAD_RIGHT");
        }
        throw new AssertionError("no card " + title + ": " + host.describe());
    }

    private String detailsTitle() {
        TextView title = host.top().findViewById(R.id.movie_name);
        return title == null ? null : title.getText().toString();
    }

    private Program startedProgram() {
        return host.top().getIntent().getParcelableExtra("key_program");
    }

    @Test
    public void homeShowsTheRowsAndTheFocusedCardsDetailsAndPreview() {
        HomeFragment home = openHome();
        assertTrue(host.texts().contains("Featured"));
        assertTrue(host.texts().contains("Movies"));
        HomeCard card = focusCard("Ocean Tales");
        assertEquals("Ocean Tales", detailsTitle());
        assertTrue(host.texts().contains("Play Fullscreen in 60"));
        assertNotNull(PlayerManager.Companion.getInstance().getPlayer().getCurrentMediaItem());
        assertEquals(card.getCell().getLink(),
                PlayerManager.Companion.getInstance().getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void thePreviewCountdownPlaysItFullScreen() {
        openHome();
        focusCard("Ocean Tales");
        assertTrue(host.describe(), host.waitFor(PlayerActivity.class, 65000));
        assertEquals("Ocean Tales", startedProgram().getTitle());
    }

    @Test
    public void aVodCardOpensItsDetailAndPlayStartsIt() {
        openHome();
        focusCard("The Quiet Heist");
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), host.waitFor(VodActivity.class, 5000));
        assertTrue(screen.waitUntil(() -> "The Quiet Heist".equals(detailsTitle()), 10000));
        assertEquals(R.id.btn_play, host.focused().getId());
        assertTrue(host.texts().contains("Watch Now"));
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), host.waitFor(PlayerActivity.class, 5000));
        assertEquals("v1002", startedProgram().getId());
    }

    @Test
    public void aSeriesOpensWithItsSeasonsASeasonListsItsEpisodesAndAnEpisodePlays() {
        openHome();
        focusCard("Little Bakers");
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), host.waitFor(VodActivity.class, 5000));
        assertTrue(host.describe(), screen.waitUntil(() -> host.texts().contains("Season 2"), 10000));
        assertTrue(host.texts().contains("Season 1"));
        SeasonButtons seasons = host.top().findViewById(R.id.season_buttons);
        assertEquals(2, seasons.getRadio_group().getChildCount());
        // Season 2's button lists season 2's episodes in the grid.
        screen.press(seasons.getRadio_group().getChildAt(1));
        host.waitMs(500);
        assertTrue(host.describe(), host.texts().contains("1"));
        assertTrue(host.describe(), host.focused() instanceof TextView
                && ((View) host.focused().getParent()).getId() == R.id.gridview_episode);
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), host.waitFor(PlayerActivity.class, 5000));
        Program episode = startedProgram();
        assertTrue(episode.isSeries());
        assertEquals(2, host.top().getIntent().getIntArrayExtra("key_s_e_index")[0] + 1);
    }

    @Test
    public void continueWatchingFollowsHistory() {
        HomeFragment home = openHome();
        assertTrue(!host.texts().contains("Continue Watching"));
        focusCard("The Quiet Heist");
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor(VodActivity.class, 5000));
        assertTrue(screen.waitUntil(() -> host.focused() != null && host.focused().getId() == R.id.btn_play, 10000));
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor(PlayerActivity.class, 5000));
        host.waitMs(3000);
        host.key("BACK");
        host.waitMs(1000);
        if (!(host.top() instanceof VodActivity)) {
            host.key("BACK");
        }
        assertTrue(host.describe(), host.waitFor(VodActivity.class, 5000));
        host.key("BACK");
        assertTrue(host.describe(), screen.waitUntil(() -> host.texts().contains("Continue Watching"), 10000));
        ListRowLine first = (ListRowLine) home.getRowsSupportFragment().getAdapter().get(0);
        assertEquals("Continue Watching", first.getHeaderItem().getName());
        Cell cell = (Cell) ((ArrayObjectAdapter) ((ListRow) first).getAdapter()).get(0);
        assertEquals("The Quiet Heist", cell.getTitle());
    }

    @Test
    public void theDetailPageAddsAndRemovesTheFavourite() {
        openHome();
        focusCard("The Quiet Heist");
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor(VodActivity.class, 5000));
        assertTrue(screen.waitUntil(() -> host.focused() != null && host.focused().getId() == R.id.btn_play, 10000));
        View add = host.top().findViewById(R.id.btn_add_to_favorite);
        View remove = host.top().findViewById(R.id.btn_remove_favorite);
        screen.press(add);
        assertTrue(host.describe(), screen.waitUntil(() -> remove.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(R.id.btn_remove_favorite, host.focused().getId());
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), screen.waitUntil(() -> add.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, remove.getVisibility());
    }
}
