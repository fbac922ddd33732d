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
import com.ralsadex.tv.tclchannel.ui.account.UserFragment;
import com.ralsadex.tv.tclchannel.ui.exitretention.ExitRetentionDialog;
import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteFragment;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;
import com.ralsadex.tv.tclchannel.ui.policy.PolicyActivity;
import com.ralsadex.tv.tclchannel.ui.policy.PolicyFragment;
import com.ralsadex.tv.tclchannel.ui.search.SearchFragment;
import com.ralsadex.tv.tclchannel.ui.splash.SplashActivity2;
import com.ralsadex.tv.tclchannel.ui.tab.TabContainerFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start jobs, each run from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final long SPLASH_MS = 20000;

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    private final AppHost host = new AppHost();

    private boolean waitForText(String text, long maxMs) {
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
        host.launch(uri);
        host.key("DPAD_CENTER");
        assertTrue(waitForText("Enter", 10000));
        host.key("DPAD_CENTER");
        assertTrue(host.waitFor(MainActivity.class, SPLASH_MS));
        return (MainActivity) host.top();
    }

    private Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_FL);
    }

    @Test
    public void firstStartShowsTheConsent() {
        host.launch(null);
        assertTrue(host.top() instanceof PolicyActivity);
        assertTrue(host.texts().contains("Agree"));
        assertEquals(R.id.argee, host.focused().getId());
    }

    @Test
    public void agreeCreatesTheUserAndEnterGoesThroughTheSplash() {
        host.launch(null);
        host.key("DPAD_CENTER");
        assertTrue(waitForText("Enter", 10000));
        assertNotNull(Constants.Companion.getUSER());
        assertNotNull(Constants.Companion.getUSER().getAccessToken());
        host.key("DPAD_CENTER");
        assertTrue(host.top() instanceof SplashActivity2);
        assertTrue(host.waitFor(MainActivity.class, SPLASH_MS));
    }

    @Test
    public void laterStartSkipsTheConsent() {
        agreeAndEnter(null);
        host.key("BACK");
        host.waitMs(1000);
        AppHost later = new AppHost().launch(null);
        assertTrue(later.top() instanceof SplashActivity2);
        assertFalse(later.texts().contains("Agree"));
    }

    @Test
    public void splashOpensTheMainScreenOnTheLiveTab() {
        MainActivity main = agreeAndEnter(null);
        Fragment content = content(main);
        assertTrue(content instanceof TabContainerFragment);
        TabLayout tabs = content.requireView().findViewById(R.id.tab_layout);
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(host.texts().contains("Live TV"));
    }
}
