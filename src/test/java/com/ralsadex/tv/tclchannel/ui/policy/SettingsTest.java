/*
 * Drives the settings screen of a running launcher activity through AccountSteps and its shared
 * AppHost, then checks what each action produced. The checks cover the opened web page, the
 * do-not-track flag both in the app and on the server, and the About text. The private helper row
 * opens the settings screen when needed and focuses one row; every test calls it before reading or
 * pressing anything. serverUserInfo fetches the stored user over HTTP, so the flag can be
 * confirmed on the server and not just in the app.
 */
package com.ralsadex.tv.tclchannel.ui.policy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.network.model.user.LoggedInUser;
import com.ralsadex.tv.tclchannel.profile.DeviceProfile;
import com.ralsadex.tv.tclchannel.ui.MainActivity;
import com.ralsadex.tv.tclchannel.ui.account.AccountSteps;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings-screen jobs, each run from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SettingsTest {
    @BeforeClass
    public static void server() {
        // Starts the server once for the whole class, before any test calls steps.start().
        AppHost.startServer();
    }

    private final AccountSteps steps = new AccountSteps();
    /**
     * Taken from steps, so both helpers drive the same host and see the same activities.
     */
    private final AppHost host = steps.host;

    /** Opens Settings and moves to a row of its list: 0 privacy, 1 terms, 2 do not sell, 3 limit, 4 about. */
    private void row(MainActivity main, int row) {
        // The menu is pressed only when the settings screen is not already showing, so later calls
        // in the same test just move the focus to another row.
        if (!(steps.content(main) instanceof PolicyFragment)) {
            steps.menu(main, R.id.policy_IB);
        }
        ViewGroup list = steps.content(main).requireView().findViewById(R.id.vertical_gridview);
        // Rows are filled in after the screen opens, so this waits up to 3 s for at least row + 1
        // children; row 4 needs five.
        assertTrue(steps.waitUntil(() -> list.getChildCount() > row, 3000));
        steps.focus(list.getChildAt(row).findViewById(R.id.ll_parental_text));
        // Gives the screen 300 ms after the focus change, so the views the caller reads or presses
        // belong to the focused row.
        host.waitMs(300);
    }

    @Test
    public void settingsOpenThePrivacyTermsAndDoNotSellPages() {
        MainActivity main = steps.start();
        // links, pages and the row index i go together: for i = 1, row 1 (terms) is focused,
        // tv_terms_click is pressed and the opened page must carry "Terms+of+Use".
        int[] links = {R.id.tv_policy_click, R.id.tv_terms_click, R.id.tv_sell_click};
        String[] pages = {"Personal+Information", "Terms+of+Use", "Do+Not+Sell"};
        for (int i = 0; i < links.length; i++) {
            row(main, i);
            steps.press(links[i]);
            assertTrue(host.waitFor(WebViewActivity.class, 3000));
            assertTrue(host.top().getIntent().getStringExtra("key_type").contains(pages[i]));
            host.key("BACK");
            // Waiting for the launcher activity to return lets the next row() call find its
            // content again.
            assertTrue(host.waitFor(MainActivity.class, 3000));
        }
    }

    /** The user's info as the server keeps it ("available" is the do-not-track flag). */
    private static JsonObject serverUserInfo(LoggedInUser user) throws Exception {
        // The URL returned by startServer is used as the prefix, so it has to end with a slash
        // before "api/".
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.startServer()
                + "api/user-service/userinfos/" + user.getUserId()).openConnection();
        // Sent as "<token type> <access token>", the same pair the logged-in user holds.
        connection.setRequestProperty("Authorization", user.getTokenType() + " " + user.getAccessToken());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // response body as one token.
            return JsonParser.parseString(scanner.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    @Test
    public void limitAdTrackingReadsAndWritesDnt() throws Exception {
        MainActivity main = steps.start();
        row(main, 3);
        // Read before the switch is pressed so the server lookups below use this user's id and
        // token.
        LoggedInUser user = Constants.Companion.getUSER();
        assertFalse(((CompoundButton) steps.view(R.id.sw_ad_tracking)).isChecked());

        steps.press(R.id.sw_ad_tracking);
        // The toggle is saved asynchronously, so this polls the in-app user for up to 10 s before
        // asking the server.
        assertTrue(steps.waitUntil(() -> Constants.Companion.getUSER().getDnt(), 10000));
        assertTrue(serverUserInfo(user).get("available").getAsBoolean());

        // Shown again, the switch reads the saved flag.
        row(main, 4);
        // Focusing About and then Limit again rebuilds the switch, so its checked state has to
        // come from the saved flag and not from the last press.
        row(main, 3);
        assertTrue(((CompoundButton) steps.view(R.id.sw_ad_tracking)).isChecked());
        steps.press(R.id.sw_ad_tracking);
        assertTrue(steps.waitUntil(() -> !Constants.Companion.getUSER().getDnt(), 10000));
        assertFalse(serverUserInfo(user).get("available").getAsBoolean());
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity main = steps.start();
        row(main, 4);
        String info = steps.text(R.id.tv_device_info);
        // The info text is passed as the failure message so a mismatch shows what was displayed;
        // note the two spaces after "Build".
        assertTrue(info, info.contains("Build  " + DeviceProfile.Companion.getAppVersion()));
    }

    @Test
    public void fiveQuickPressesOnAboutShowTheDeviceId() {
        MainActivity main = steps.start();
        row(main, 4);
        for (int i = 0; i < 5; i++) {
            // The presses are sent back to back with no wait, so all five count as quick.
            host.key("DPAD_CENTER");
        }
        host.waitMs(300);
        assertTrue(steps.text(R.id.tv_device_info).contains("Device Id =  " + IdeoApp.Companion.getDeviceId()));
    }
}
