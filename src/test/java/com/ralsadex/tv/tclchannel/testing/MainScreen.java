package com.ralsadex.tv.tclchannel.testing;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.network.model.homepage.Cell;
import com.ralsadex.tv.tclchannel.ui.MainActivity;
import com.ralsadex.tv.tclchannel.ui.foryou.home.HomeCard;
import com.ralsadex.tv.tclchannel.ui.foryou.home.HomeFragment;
import com.ralsadex.tv.tclchannel.ui.foryou.vod.VodActivity;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The way to the main screen and its side menu, as the user takes it with the remote. */
public final class MainScreen {
    private static final long SPLASH_MS = 60000;

    public final AppHost host = new AppHost();
    public MainActivity main;

    /**
     * First start: Agree, then Enter, through the splash to the main screen. The back end is asked
     * for a start without the full-screen channel (stubserver.appstart=normal) while it runs.
     */
    public MainScreen start() {
        String appStart = System.getProperty("stubserver.appstart");
        System.setProperty("stubserver.appstart", "normal");
        try {
            return startApp();
        } finally {
            if (appStart == null) {
                System.clearProperty("stubserver.appstart");
            } else {
                System.setProperty("stubserver.appstart", appStart);
            }
        }
    }

    private MainScreen startApp() {
        host.launch(null);
        press(host.top().findViewById(R.id.argee));
        if (!waitUntil(() -> host.texts().contains("Enter"), 30000)) {
            throw new AssertionError("no Enter after Agree: " + host.describe());
        }
        press(host.top().findViewById(R.id.argee));
        // The first start may open on the full-screen live channel; back leaves it for the main screen.
        waitUntil(() -> host.top() instanceof MainActivity || host.top() instanceof PlayerActivity, SPLASH_MS);
        if (host.top() instanceof PlayerActivity) {
            host.key("BACK");
        }
        if (!host.waitFor(MainActivity.class, 10000)) {
            throw new AssertionError("no main screen: " + host.describe());
        }
        main = (MainActivity) host.top();
        return this;
    }

    /** Checks the condition every 100 ms of clock time until it holds or maxMs have passed. */
    public boolean waitUntil(BooleanSupplier condition, long maxMs) {
        for (long waited = 0; waited <= maxMs; waited += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            host.waitMs(100);
        }
        return false;
    }

    /**
     * Picks a side-menu entry (R.id.search_IB, favorite_IB, ...) with the remote: LEFT until the
     * menu has the focus, DOWN (then UP) to the entry, OK.
     */
    public Fragment open(int menuButtonId) {
        // From the tab bar LEFT only changes the tab, so step DOWN into the content and try again.
        for (int round = 0; round < 3 && !main.isMenuHasFocus(); round++) {
            for (int i = 0; i < 6 && !main.isMenuHasFocus(); i++) {
                host.key("DPAD_LEFT");
            }
            if (!main.isMenuHasFocus()) {
                host.key("DPAD_DOWN");
            }
        }
        // The entries from top to bottom; the open menu starts on the selected one.
        List<Integer> order = Arrays.asList(R.id.user_IB, R.id.home_IB, R.id.favorite_IB, R.id.search_IB, R.id.policy_IB);
        String direction = order.indexOf(menuButtonId) > order.indexOf(host.focused().getId()) ? "DPAD_DOWN" : "DPAD_UP";
        for (int i = 0; i < 6 && host.focused().getId() != menuButtonId; i++) {
            host.key(direction);
        }
        if (host.focused().getId() != menuButtonId) {
            throw new AssertionError("menu entry not reached: " + host.describe());
        }
        host.key("DPAD_CENTER");
        host.waitMs(1000);
        return content();
    }

    public Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_FL);
    }

    /** Moves the focus to the view and presses OK on it. */
    public void press(View view) {
        if (!view.requestFocus()) {
            throw new AssertionError("can't focus " + AppHost.name(view));
        }
        host.key("DPAD_CENTER");
    }

    /**
     * The second tab of the top row, by the remote (UP to the tab row, RIGHT): the Home tab, once
     * its rows are loaded and a card has the focus.
     */
    public HomeFragment openHome() {
        TabLayout tabLayout = content().requireView().findViewById(R.id.tab_layout);
        for (int i = 0; i < 6 && !tabLayout.hasFocus(); i++) {
            host.key("DPAD_UP");
        }
        host.key("DPAD_RIGHT");
        HomeFragment[] home = new HomeFragment[1];
        boolean loaded = waitUntil(() -> {
            if (!(host.focused() instanceof HomeCard)) {
                return false;
            }
            Fragment f = FragmentManager.findFragment(host.focused());
            while (f != null && !(f instanceof HomeFragment)) {
                f = f.getParentFragment();
            }
            home[0] = (HomeFragment) f;
            return f != null && home[0].getRowsSupportFragment().getAdapter().size() > 0;
        }, 20000);
        if (!loaded) {
            throw new AssertionError("no Home rows: " + host.describe());
        }
        return home[0];
    }

    /**
     * DPAD_DOWN row by row (past the continue row) to the first row with the title, then
     * DPAD_RIGHT or DPAD_LEFT until the focused card shows it.
     */
    public HomeCard focusCard(String title) {
        for (int i = 0; i < 20; i++) {
            View focused = host.focused();
            if (!(focused instanceof HomeCard)) {
                host.key("DPAD_DOWN");
                continue;
            }
            HomeCard card = (HomeCard) focused;
            if (title.equals(card.getCell().getTitle()) && !card.isContinueLine()) {
                host.waitMs(500);
                return card;
            }
            List<String> titles = card.getLine().getCells().stream().map(Cell::getTitle).collect(Collectors.toList());
            int target = card.isContinueLine() ? -1 : titles.indexOf(title);
            host.key(target < 0 ? "DPAD_DOWN" : target > titles.indexOf(card.getCell().getTitle()) ? "DPAD_RIGHT" : "DPAD_LEFT");
        }
        throw new AssertionError("no card " + title + ": " + host.describe());
    }

    /** The Home tab's card with the title, and OK on it: its detail page (VodActivity). */
    public HomeFragment openCard(String title) {
        HomeFragment home = openHome();
        focusCard(title);
        host.key("DPAD_CENTER");
        if (!host.waitFor(VodActivity.class, 10000)) {
            throw new AssertionError("no detail page for " + title + ": " + host.describe());
        }
        return home;
    }
}
