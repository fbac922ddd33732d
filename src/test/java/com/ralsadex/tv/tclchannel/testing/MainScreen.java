package com.ralsadex.tv.tclchannel.testing;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.ui.MainActivity;

import java.util.function.BooleanSupplier;

/** The way to the main screen and its side menu, as the user takes it with the remote. */
public final class MainScreen {
    private static final long SPLASH_MS = 20000;

    public final AppHost host = new AppHost();
    public MainActivity main;

    /** First start: Agree, then Enter, through the splash to the main screen. */
    public MainScreen start() {
        host.launch(null);
        press(host.top().findViewById(R.id.argee));
        if (!waitUntil(() -> host.texts().contains("Enter"), 10000)) {
            throw new AssertionError("no Enter after Agree: " + host.describe());
        }
        press(host.top().findViewById(R.id.argee));
        if (!host.waitFor(MainActivity.class, SPLASH_MS)) {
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

    /** Picks a side-menu entry (R.id.search_IB, favorite_IB, ...): focus it and press OK. */
    public Fragment open(int menuButtonId) {
        View button = main.findViewById(menuButtonId);
        button.requestFocus();
        host.key("DPAD_CENTER");
        host.waitMs(300);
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
}
