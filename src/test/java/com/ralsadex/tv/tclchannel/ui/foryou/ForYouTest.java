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
        HomeCard card = focusCard("Ocean Tales");
        TextView title = home.requireView().findViewById(R.id.movie_name);
        assertEquals("Ocean Tales", title.getText().toString());
        assertTrue(host.texts().stream().anyMatch(t -> t.startsWith("Play Fullscreen in")));
    }

    @Test
    public void thePreviewCountdownPlaysItFullScreen() {
        openHome();
        focusCard("Ocean Tales");
        assertTrue(host.describe(), host.waitFor(PlayerActivity.class, 65000));
        assertEquals("Ocean Tales", startedProgram().getTitle());
    }

}
