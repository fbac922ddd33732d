package com.ralsadex.tv.tclchannel.ui.policy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.profile.DeviceProfile;
import com.ralsadex.tv.tclchannel.ui.MainActivity;
import com.ralsadex.tv.tclchannel.ui.account.AccountSteps;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings-screen jobs, each run from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    private final AccountSteps steps = new AccountSteps();
    private final AppHost host = steps.host;

    /** Opens Settings and moves to a row of its list: 0 privacy, 1 terms, 2 do not sell, 3 limit, 4 about. */
    private void row(MainActivity main, int row) {
        if (!(steps.content(main) instanceof PolicyFragment)) {
            steps.menu(main, R.id.policy_IB);
        }
        ViewGroup list = steps.content(main).requireView().findViewById(R.id.vertical_gridview);
        assertTrue(steps.waitUntil(() -> list.getChildCount() > row, 3000));
        steps.focus(list.getChildAt(row).findViewById(R.id.ll_parental_text));
        host.waitMs(300);
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity main = steps.start();
        row(main, 4);
        String info = steps.text(R.id.tv_device_info);
        assertTrue(info, info.contains("Build  " + DeviceProfile.Companion.getAppVersion()));
    }

    @Test
    public void fiveQuickPressesOnAboutShowTheDeviceId() {
        MainActivity main = steps.start();
        row(main, 4);
        for (int i = 0; i < 5; i++) {
            host.key("DPAD_CENTER");
        }
        host.waitMs(300);
        assertTrue(steps.text(R.id.tv_device_info).contains("Device Id =  " + IdeoApp.Companion.getDeviceId()));
    }
}
