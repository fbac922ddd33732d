/*
 * Drives the parental-control screens end to end under Robolectric, signing in through
 * AccountSteps and checking three things: the activity on top of the AppHost, the PIN hash read
 * back under "md5_password", and the kids-mode flag in DeviceProfile and under "kids_mode". Most
 * tests follow one path. signedInOnKidsRow signs in, can seed a PIN with havePin, then opens the
 * second row (index 1) of the user menu and waits for the kids entry. switchMode then presses a
 * row and enters the PIN on ParentalSwitchMode. The deep-link tests first switch to kids mode this
 * way, then start the app a second time from a link through a new AccountSteps.
 */
package com.ralsadex.tv.tclchannel.ui.parental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.google.gson.JsonElement;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Utils;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.network.model.Channel;
import com.ralsadex.tv.tclchannel.profile.DeviceProfile;
import com.ralsadex.tv.tclchannel.ui.MainActivity;
import com.ralsadex.tv.tclchannel.ui.account.AccountSteps;
import com.ralsadex.tv.tclchannel.ui.live.ProgramGuideManager;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;
import com.ralsadex.tv.tclchannel.ui.splash.SplashActivity2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The parental-control jobs, each run from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ParentalTest {
    private static final String PARENT = "kid.parent@example.com";
    private static final String PARENT_PASSWORD = "family99";

    /**
     * JUnit runs this once before any test of the class, so the server is up before the first
     * instance builds its AccountSteps field.
     */
    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    private final AccountSteps steps = new AccountSteps();
    /**
     * The host is the one held by steps, so waits and top() observe the same app that the steps
     * press keys in.
     */
    private final AppHost host = steps.host;

    /** Signs in, and opens the kids-mode row of the user screen. */
    private MainActivity signedInOnKidsRow(String pin) {
        MainActivity main = steps.signIn(steps.start(), PARENT, PARENT_PASSWORD);
        // A null pin leaves the account without a PIN, which the create-PIN tests rely on. Any
        // other value is written before the menu opens.
        if (pin != null) {
            havePin(pin);
        }
        steps.menu(main, R.id.user_IB);
        steps.userRow(main, 1);
        // Waits up to 3000 ms for ll_kids to exist, so a screen that never loads fails here rather
        // than at a later press.
        assertTrue(steps.waitUntil(() -> steps.view(R.id.ll_kids) != null, 3000));
        return main;
    }

    /** A PIN already set up (the screens keep it as its MD5 in the user's data set). */
    private static void havePin(String pin) {
        // The hash is written, not the digits, because the tests compare
        // readFromAWS("md5_password") with Md5Encoder.getMD5 of the PIN.
        Utils.Companion.writeToAWS("md5_password", Md5Encoder.getMD5(pin), null, false);
    }

    /**
     * Presses the row, enters the PIN once and returns the MainActivity that comes back. A wrong
     * PIN keeps ParentalSwitchMode on top, so the 5000 ms wait fails.
     */
    private MainActivity switchMode(int row, String pin) {
        steps.press(row);
        assertTrue(host.waitFor(ParentalSwitchMode.class, 3000));
        steps.pin(pin);
        assertTrue(host.waitFor(MainActivity.class, 5000));
        return (MainActivity) host.top();
    }

    @Test
    public void createAPinTurnsKidsModeOn() {
        signedInOnKidsRow(null);
        assertFalse(Utils.Companion.hasPin());
        // With no PIN stored, the kids entry opens ParentalActivity to create one, not
        // ParentalSwitchMode.
        steps.press(R.id.ll_kids);
        assertTrue(host.waitFor(ParentalActivity.class, 3000));
        // The first entry is the new PIN and the second its confirmation. Kids mode is then
        // checked both locally and as the synced string "true".
        steps.pin("1234");
        steps.pin("1234");
        assertTrue(host.waitFor(MainActivity.class, 5000));
        assertEquals(Md5Encoder.getMD5("1234"), Utils.Companion.readFromAWS("md5_password"));
        assertTrue(DeviceProfile.Companion.getKidsMode());
        assertEquals("true", Utils.Companion.readFromAWS("kids_mode"));
    }

    @Test
    public void theConfirmationMustMatchThePin() {
        signedInOnKidsRow(null);
        steps.press(R.id.ll_kids);
        assertTrue(host.waitFor(ParentalActivity.class, 3000));
        steps.pin("1234");
        steps.pin("4321");
        // A confirmation that differs keeps ParentalActivity on top and stores no hash.
        assertTrue(host.top() instanceof ParentalActivity);
        assertFalse(Utils.Companion.hasPin());
    }

    @Test
    public void switchToKidsModeAndBackWithThePin() {
        MainActivity main = signedInOnKidsRow("2468");
        main = switchMode(R.id.ll_kids, "2468");
        assertTrue(DeviceProfile.Companion.getKidsMode());

        steps.menu(main, R.id.user_IB);
        steps.userRow(main, 1);
        steps.press(R.id.ll_adult);
        assertTrue(host.waitFor(ParentalSwitchMode.class, 3000));
        // A wrong PIN is refused: the box is emptied and the mode stays.
        steps.pin("1111");
        assertTrue(host.top() instanceof ParentalSwitchMode);
        assertEquals("", ((PasswordEditText) steps.view(R.id.edit_box)).getInputContent());
        assertTrue(DeviceProfile.Companion.getKidsMode());
        steps.pin("2468");
        assertTrue(host.waitFor(MainActivity.class, 5000));
        assertFalse(DeviceProfile.Companion.getKidsMode());
    }

    @Test
    public void forgotPinMailsATemporaryPinThatThenWorks() {
        signedInOnKidsRow("2468");
        steps.press(R.id.ll_kids);
        assertTrue(host.waitFor(ParentalSwitchMode.class, 3000));
        steps.press(R.id.forget_pin_textview);
        assertTrue(host.waitFor(ParentalForgetPin.class, 3000));
        String sentTo = steps.text(R.id.color_text);
        assertTrue(sentTo, sentTo.matches("We sent a temporary PIN to \\S+@\\S+\\. Enter it below\\."));
        assertTrue(steps.waitUntil(() -> AccountSteps.lastMail(PARENT, "temporary PIN") != null, 10000));
        // Resend mails it again and counts down the wait before the next resend.
        int sent = AccountSteps.mails(PARENT).size();
        steps.press(R.id.resend_new_pin);
        assertTrue(steps.waitUntil(() -> AccountSteps.mails(PARENT).size() > sent
                && steps.text(R.id.countDownTime).matches("[1-5]?\\d s"), 10000));
        JsonElement mail = AccountSteps.lastMail(PARENT, "temporary PIN");
        // The first run of four digits in the latest matching mail body is taken as the temporary
        // PIN. Entering it must return to MainActivity and become the stored hash.
        Matcher digits = Pattern.compile("(\\d{4})").matcher(mail.getAsJsonObject().get("body").getAsString());
        assertTrue(digits.find());
        steps.pin(digits.group(1));
        assertTrue(host.waitFor(MainActivity.class, 5000));
        assertEquals(Md5Encoder.getMD5(digits.group(1)), Utils.Companion.readFromAWS("md5_password"));
    }

    @Test
    public void resetThePin() {
        signedInOnKidsRow("2468");
        steps.press(R.id.ll_kids);
        assertTrue(host.waitFor(ParentalSwitchMode.class, 3000));
        steps.press(R.id.new_pin_textview);
        assertTrue(host.waitFor(ParentalRestPassword.class, 3000));
        // The reset screen takes the current PIN, then the new one, then its confirmation.
        steps.pin("2468");
        steps.pin("1357");
        steps.pin("1357");
        assertTrue(host.waitFor(MainActivity.class, 5000));
        assertEquals(Md5Encoder.getMD5("1357"), Utils.Companion.readFromAWS("md5_password"));
    }

    private List<String> guideChannels(MainActivity main) {
        steps.menu(main, R.id.home_IB);
        // A fixed 3000 ms pause rather than a condition gives the guide time to load before its
        // channels are read.
        host.waitMs(3000);
        List<String> ids = new ArrayList<>();
        // Reads bundle ids from the shared ProgramGuideManager instance, not from views, so the
        // assertions test what was loaded.
        for (Channel channel : ProgramGuideManager.Companion.getInstance().getAllChannels()) {
            ids.add(channel.getBundleId());
        }
        return ids;
    }

    @Test
    public void kidsModeChangesWhatTheGuideLoads() {
        MainActivity main = signedInOnKidsRow("2468");
        main = switchMode(R.id.ll_kids, "2468");
        List<String> kids = guideChannels(main);
        // The list is the failure message, so a failing run shows which channels were loaded.
        assertTrue(kids.toString(), kids.contains("ch-kids"));
        assertFalse(kids.toString(), kids.contains("ch-news"));
    }

    /** Kids mode on with a PIN, then a later start from a deep link to a program for adults. */
    private AccountSteps kidsModeDeepLink() {
        signedInOnKidsRow("2468");
        switchMode(R.id.ll_kids, "2468");
        host.key("BACK");
        host.waitMs(1000);
        // The TV is online: the PIN check needs a validated network.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Gives the active network the VALIDATED capability through the Robolectric shadows.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);

        // A new AccountSteps with its own host makes the later start. The 20000 ms wait needs the
        // tab PIN box to appear while SplashActivity2 is on top.
        AccountSteps later = new AccountSteps();
        later.host.launch("tcl://com.ralsadex.tvplus/vod/v1002");
        assertTrue(later.waitUntil(() -> later.view(R.id.edit_box_tab) != null, 20000));
        assertTrue(later.host.top() instanceof SplashActivity2);
        return later;
    }

    @Test
    public void aKidsModeDeepLinkAsksForThePin() {
        AccountSteps later = kidsModeDeepLink();
        later.pin("1111");
        // After a wrong PIN the box is still shown. The right PIN then lets PlayerActivity open.
        assertNotNull(later.view(R.id.edit_box_tab));
        later.pin("2468");
        assertTrue(later.host.waitFor(PlayerActivity.class, 20000));
    }

    @Test
    public void theThirdWrongPinOnADeepLinkClosesTheApp() {
        AccountSteps later = kidsModeDeepLink();
        later.pin("1111");
        later.pin("2222");
        // Two wrong PINs still leave the box in place. After the third and a 2000 ms pause, there
        // is either no top activity or one that is finishing.
        assertNotNull(later.view(R.id.edit_box_tab));
        later.pin("3333");
        later.host.waitMs(2000);
        assertTrue(later.host.top() == null || later.host.top().isFinishing());
    }
}
