/*
 * Drives the app's start flow with remote-control keys on a TV-configured Robolectric device: the
 * consent screen, the splash, the main screen, the side menu, back and the exit dialog, deep
 * links, and a forbidden app start. Each test launches through an AppHost, sends keys, advances
 * the clock and reads the foreground activity, focused view and visible texts; the server starts
 * once for the class. The system property stubserver.appstart chooses how the server answers the
 * app-start request: normalStart sets it, and defaultStart clears it and closes the host after
 * each test. TvResources keeps the device out of touch mode, so a DPAD_CENTER right after launch
 * reaches the focused button.
 */
package com.ralsadex.tv.tclchannel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.launcher.TvResources;
import com.ralsadex.tv.tclchannel.ui.account.UserFragment;
import com.ralsadex.tv.tclchannel.ui.exitretention.ExitRetentionDialog;
import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteFragment;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;
import com.ralsadex.tv.tclchannel.ui.policy.PolicyActivity;
import com.ralsadex.tv.tclchannel.ui.policy.PolicyFragment;
import com.ralsadex.tv.tclchannel.ui.search.SearchFragment;
import com.ralsadex.tv.tclchannel.ui.splash.SplashActivity2;
import com.ralsadex.tv.tclchannel.ui.tab.TabContainerFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start jobs, each run from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TvResources.class, qualifiers = "w960dp-h540dp-land-television-mdpi")
public class StartTest {
    /**
     * Upper limit in clock milliseconds for the splash to hand over to the next activity.
     */
    private static final long SPLASH_MS = 30000;

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    /**
     * JUnit creates a new instance for each test, so each test gets its own host, closed in
     * defaultStart.
     */
    private final AppHost host = new AppHost();

    /** The stand-in's app start answers without a full-screen start channel (see Catalog.appStart). */
    private static void normalStart() {
        System.setProperty("stubserver.appstart", "normal");
    }

    @After
    public void defaultStart() {
        host.close();
        // Clearing the property keeps a value such as "403" from leaking into the next test.
        System.clearProperty("stubserver.appstart");
    }

    private boolean waitForText(String text, long maxMs) {
        // waited counts clock milliseconds advanced by waitMs. With maxMs 10000 the text is
        // checked up to 101 times, at 0, 100, ... 10000.
        for (long waited = 0; waited <= maxMs; waited += 100) {
            if (host.texts().contains(text)) {
                return true;
            }
            host.waitMs(100);
        }
        return false;
    }

    /** First start: Agree, then Enter, through the splash to the main screen. */
    private MainActivity agreeAndEnter(String uri) {
        // Set before launch so it is in force when the splash asks for the app start.
        normalStart();
        host.launch(uri);
        // The first press hits Agree, which has the focus on launch; the second press hits Enter.
        host.key("DPAD_CENTER");
        // host.describe() is the failure message, so a timeout prints the screen.
        assertTrue(host.describe(), waitForText("Enter", 10000));
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), host.waitFor(MainActivity.class, SPLASH_MS));
        return (MainActivity) host.top();
    }

    private Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_FL);
    }

    @Test
    public void firstStartShowsTheConsent() {
        host.launch(null);
        // A fresh app shows the consent screen first, with Agree focused.
        assertTrue(host.top() instanceof PolicyActivity);
        assertTrue(host.texts().contains("Agree"));
        assertEquals(R.id.argee, host.focused().getId());
    }

    @Test
    public void agreeCreatesTheUserAndEnterGoesThroughTheSplash() {
        normalStart();
        host.launch(null);
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), waitForText("Enter", 10000));
        // Agree alone creates the user: USER and its access token exist before Enter is pressed.
        assertNotNull(Constants.Companion.getUSER());
        assertNotNull(Constants.Companion.getUSER().getAccessToken());
        host.key("DPAD_CENTER");
        // Checked straight after Enter, before any clock time passes.
        assertTrue(host.top() instanceof SplashActivity2);
        assertTrue(host.describe(), host.waitFor(MainActivity.class, SPLASH_MS));
    }

    @Test
    public void laterStartSkipsTheConsent() {
        agreeAndEnter(null);
        // A second host in the same test. Consent is already given, so it opens on the splash.
        // defaultStart closes only host, so this one is closed here.
        AppHost later = new AppHost().launch(null);
        assertTrue(later.top() instanceof SplashActivity2);
        assertFalse(later.texts().contains("Agree"));
        later.close();
    }

    @Test
    public void splashOpensTheMainScreenOnTheLiveTab() {
        MainActivity main = agreeAndEnter(null);
        Fragment content = content(main);
        assertTrue(content instanceof TabContainerFragment);
        TabLayout tabs = content.requireView().findViewById(R.id.tab_layout);
        // Tab 0 is the live tab, whose title "Live TV" is among the visible texts.
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(host.texts().contains("Live TV"));
    }

    /** Presses LEFT until the side menu takes the focus. */
    private void openMenu(MainActivity main) {
        for (int i = 0; i < 10 && !main.isMenuHasFocus(); i++) {
            host.key("DPAD_LEFT");
        }
        assertTrue(main.isMenuHasFocus());
    }

    /** Moves the focus in the open menu to the entry with the given icon id and selects it. */
    private void pick(int iconId, String direction) {
        // At most 6 presses; the assertion fails if the entry is never reached.
        for (int i = 0; i < 6 && host.focused().getId() != iconId; i++) {
            host.key(direction);
        }
        assertEquals(iconId, host.focused().getId());
        host.key("DPAD_CENTER");
        // Gives the main screen a second to swap its content fragment.
        host.waitMs(1000);
    }

    @Test
    public void sideMenuOpensEachOfItsScreens() {
        MainActivity main = agreeAndEnter(null);
        openMenu(main);
        // The open menu starts on the selected entry. The order from top is user, home, favorite,
        // search, policy, so from home the user entry is UP, then policy is DOWN from user, and
        // each later pick is UP.
        pick(R.id.user_IB, "DPAD_UP");
        assertTrue(content(main) instanceof UserFragment);
        openMenu(main);
        pick(R.id.policy_IB, "DPAD_DOWN");
        assertTrue(content(main) instanceof PolicyFragment);
        openMenu(main);
        pick(R.id.search_IB, "DPAD_UP");
        assertTrue(content(main) instanceof SearchFragment);
        openMenu(main);
        pick(R.id.favorite_IB, "DPAD_UP");
        assertTrue(content(main) instanceof FavoriteFragment);
        openMenu(main);
        pick(R.id.home_IB, "DPAD_UP");
        assertTrue(content(main) instanceof TabContainerFragment);
    }

    @Test
    public void backOnTheMainScreenOpensTheExitDialog() {
        MainActivity main = agreeAndEnter(null);
        // BACK is repeated, up to 5 times with 3 s between, until the dialog with this tag exists.
        for (int i = 0; i < 5 && main.getSupportFragmentManager().findFragmentByTag("exitRetentionDialog") == null; i++) {
            host.key("BACK");
            host.waitMs(3000);
        }
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("exitRetentionDialog") instanceof ExitRetentionDialog);
        // The dialog opens over the main screen; the activity does not finish.
        assertTrue(host.top() instanceof MainActivity);
    }

    private int selectedTab(MainActivity main) {
        TabLayout tabs = content(main).requireView().findViewById(R.id.tab_layout);
        return tabs.getSelectedTabPosition();
    }

    @Test
    public void liveDeepLinkOpensTheLiveTab() {
        MainActivity main = agreeAndEnter("tcl://com.ralsadex.tvplus/live");
        // The live link selects tab 0; the vod link below selects tab 1.
        assertEquals(0, selectedTab(main));
    }

    @Test
    public void vodDeepLinkOpensTheHomeTab() {
        MainActivity main = agreeAndEnter("tcl://com.ralsadex.tvplus/vod");
        assertEquals(1, selectedTab(main));
    }

    /**
     * No normalStart here, so the server's default app start applies. A link to one item ends on
     * PlayerActivity instead of MainActivity.
     */
    private PlayerActivity detailLink(String uri) {
        host.launch(uri);
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), waitForText("Enter", 10000));
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor(PlayerActivity.class, SPLASH_MS));
        return (PlayerActivity) host.top();
    }

    @Test
    public void liveDetailDeepLinkPlaysTheChannel() {
        PlayerActivity player = detailLink("tcl://com.ralsadex.tvplus/live/ch-movies");
        assertEquals(1, player.getIntent().getIntExtra("key_deeplink", 0));
        // The link's last segment, ch-movies, arrives as the program's bundle id.
        assertEquals("ch-movies", ((com.ralsadex.tv.tclchannel.network.model.livetv.Program)
                player.getIntent().getParcelableExtra("key_program")).getBundleId());
    }

    @Test
    public void vodDetailDeepLinkPlaysTheProgram() {
        PlayerActivity player = detailLink("tcl://com.ralsadex.tvplus/vod/v1002");
        assertEquals(1, player.getIntent().getIntExtra("key_deeplink", 0));
        assertEquals("The Quiet Heist", ((com.ralsadex.tv.tclchannel.network.model.livetv.Program)
                player.getIntent().getParcelableExtra("key_program")).getTitle());
    }

    @Test
    public void forbiddenAppStartShowsNotSupportedAndItsButtonExits() {
        // The app-start request is answered with 403.
        System.setProperty("stubserver.appstart", "403");
        host.launch(null);
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), waitForText("Enter", 10000));
        host.key("DPAD_CENTER");
        assertTrue(waitForText("This service is not available in your country or region.", SPLASH_MS));
        host.key("DPAD_CENTER");
        host.waitMs(500);
        // The not-supported button finishes the app: after 500 ms no activity is in the
        // foreground.
        assertNull(host.top());
    }
}
