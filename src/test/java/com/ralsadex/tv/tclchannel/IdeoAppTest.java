/*
 * Robolectric tests of the application core: user login at startup, Firehose event records, the
 * data set, heartbeat play-time checks and the update configuration. Before each test the device
 * keystore is installed, ANDROID_ID is fixed and Constants.USER is cleared, so no login state
 * carries over. start runs the suspend step1_initUserLogin to completion and returns its Boolean.
 * waitFor and read poll for asynchronous results, and the records file is read straight from the
 * cache directory.
 */
package com.ralsadex.tv.tclchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;
import com.ralsadex.tv.tclchannel.analytics.events.HeartBeat;
import com.ralsadex.tv.tclchannel.analytics.events.PageView;
import com.ralsadex.tv.tclchannel.network.model.update.UpdateConfiguration;
import com.ralsadex.tv.tclchannel.network.model.user.LoggedInUser;
import com.ralsadex.tv.tclchannel.player.ConfigManger;
import com.ralsadex.tv.tclchannel.player.PlayerManager;
import com.ralsadex.tv.tclchannel.ui.callback.ICallback;
import com.ralsadex.tv.tclchannel.ui.player.IPlayerTimeListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import devicekeystore.DeviceKeyStore;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Before;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The application core's jobs, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class IdeoAppTest {
    @BeforeClass
    public static void startServer() {
        // one stand-in server for the whole test JVM, on the device's VM (see AppHost)
        AppHost.startServer();
    }

    @Before
    public void device() {
        // the device's part: its keystore and its id
        DeviceKeyStore.install();
        Settings.Secure.putString(IdeoApp.Companion.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "5eed1d0c0ffee001");
        // Constants.USER is a static field that outlives a test in the same JVM, so it is reset
        // before each one.
        Constants.USER = null;
    }

    private static boolean start(boolean needCreateUser) throws InterruptedException {
        // runBlocking gives a blocking call to the suspend function, and the lambda hands its
        // continuation straight to step1_initUserLogin.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> IdeoApp.Companion.step1_initUserLogin(needCreateUser, continuation));
    }

    /**
     * Polls for up to 10 s and idles the main looper every 20 ms so that main-thread posts run. On
     * timeout it returns quietly and leaves the failure to the caller's assert.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The records file sits under the cache directory and is named after the first entry of
     * FIREHOSE_STREAM_ADDR.
     */
    private static File records() {
        return new File(IdeoApp.Companion.getAppContext().getCacheDir(),
                "kinesis_firehose_records/" + Constants.FIREHOSE_STREAM_ADDR.get(0) + ".records");
    }

    private static String read(File file) {
        try {
            // A missing file reads as empty, so polling before the file exists just keeps waiting.
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            // The IOException is wrapped unchecked so read can be called inside a BooleanSupplier
            // lambda.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void firstStartCreatesTheDeviceUserAndStoresIt() throws Exception {
        assertTrue(start(true));

        LoggedInUser user = Constants.USER;
        assertEquals(IdeoApp.Companion.getDeviceId(), user.getUserId());
        assertFalse(Utils.Companion.isLoginByEmail());
        assertNotNull(user.getCognitoInfo());
        assertTrue(user.getExpiredTime() > System.currentTimeMillis());
        assertEquals("US", IdeoApp.Companion.getStringData("countryCode", ""));
        assertNotNull(ConfigManger.Companion.getConfigManger().getCachedConfiguration());
        assertNotNull(IdeoApp.Companion.getDataSet());
        // The user read back from prefs must carry the same access token and Cognito info as the
        // one in memory.
        LoggedInUser stored = Utils.Companion.getUserPrefValue(IdeoApp.Companion.getAppContext(), "user");
        assertEquals(user.getAccessToken(), stored.getAccessToken());
        assertEquals(user.getCognitoInfo(), stored.getCognitoInfo());
    }

    @Test
    public void laterStartLoadsTheStoredUserAndRefreshesItsToken() throws Exception {
        assertTrue(start(true));
        LoggedInUser first = Constants.USER;
        String firstToken = first.getAccessToken();
        // An expiry of 0 marks the stored token as expired, so the next start has to refresh it.
        first.setExpiredTime(0);
        Utils.Companion.saveEncryptedUserPrefValue(IdeoApp.Companion.getAppContext(), "user", first);
        Constants.USER = null;

        // false means no new user is created; the stored one is loaded and refreshed.
        assertTrue(start(false));

        LoggedInUser user = Constants.USER;
        assertEquals(first.getUserId(), user.getUserId());
        // A new token with a future expiry, also written back to prefs, shows that the refresh
        // happened and was stored.
        assertNotEquals(firstToken, user.getAccessToken());
        assertTrue(user.getExpiredTime() > System.currentTimeMillis());
        assertEquals(user.getAccessToken(), Utils.Companion.getUserPrefValue(IdeoApp.Companion.getAppContext(), "user").getAccessToken());
    }

    @Test
    public void aStoredUserWhoseRefreshIsRefusedIsNotLoggedIn() throws Exception {
        assertTrue(start(true));
        LoggedInUser expired = Constants.USER;
        expired.setExpiredTime(0);
        // An expired token with an unknown refresh token makes the refresh fail, and start then
        // returns false.
        expired.setRefreshToken("rt-unknown");
        Utils.Companion.saveEncryptedUserPrefValue(IdeoApp.Companion.getAppContext(), "user", expired);
        Constants.USER = null;

        assertFalse(start(false));
    }

    @Test
    public void heartBeatReachesAFirehoseRecord() throws Exception {
        // No login happens first, yet the heartbeat record still carries the device id.
        IdeoApp.Companion.LogFireHoseEvent(new HeartBeat("MainActivity"));

        waitFor(() -> read(records()).contains("HeartBeat"));
        String record = read(records());
        // The record text serves as the failure message, so a failing run shows what was written.
        assertTrue(record, record.contains("HeartBeat"));
        assertTrue(record.contains("MainActivity"));
        assertTrue(record.contains(IdeoApp.Companion.getDeviceId()));
    }

    @Test
    public void pageViewsAreNotLoggedForAUserWhoAskedNotToBeTracked() throws Exception {
        assertTrue(start(true));
        // dnt is set only on the in-memory user, which is enough to drop the page view.
        Constants.USER.setDnt(true);
        IdeoApp.Companion.LogFireHoseEvent(new PageView("NotTracked"));
        IdeoApp.Companion.LogFireHoseEvent(new HeartBeat("StillTracked"));

        waitFor(() -> read(records()).contains("StillTracked"));
        // Once the heartbeat shows up, the extra 200 ms gives a late page-view write a chance to
        // appear before its absence is asserted.
        Thread.sleep(200);
        String record = read(records());
        assertTrue(record.contains("StillTracked"));
        assertFalse(record.contains("NotTracked"));
    }

    @Test
    public void aValueWrittenToTheDataSetReadsBack() throws Exception {
        assertTrue(start(true));

        // With a null callback, the Boolean return reports the write, and the value reads back at
        // once.
        assertTrue(Utils.Companion.writeToAWS("kids_mode", "true", null, true));

        assertEquals("true", Utils.Companion.readFromAWS("kids_mode"));
    }

    @Test
    public void writingWithoutADataSetOpensItFirst() throws Exception {
        assertTrue(start(true));
        // Dropping the data set forces writeToAWS to open a new one before writing.
        IdeoApp.Companion.dataSetValue(null);
        // A one-element array lets the anonymous callback record its result from inside.
        String[] result = {"none"};

        Utils.Companion.writeToAWS("md5_password", "0000", new ICallback() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onFail(Exception exception, int code) {
                result[0] = "fail";
            }
        }, true);
        // Waits until either callback has changed the marker from "none".
        waitFor(() -> !result[0].equals("none"));

        assertEquals("ok", result[0]);
        // the new data set takes the value with its first sync
        waitFor(() -> Utils.Companion.hasPin());
        assertTrue(Utils.Companion.hasPin());
    }

    @Test
    public void heartBeatRunsThePlayTimeChecks() throws Exception {
        UpdateConfiguration config = ConfigManger.Companion.getConfigManger().getUpdateConfig(true);
        List<Integer> heard = new ArrayList<>();
        // Each type the listener hears is appended in order, and registering the same listener
        // both ways puts both kinds of notice in one list.
        IPlayerTimeListener listener = heard::add;
        IdeoApp.Companion.registerPlayerTimeListener(listener);
        IdeoApp.Companion.registerAddFavPlayTimeListener(listener);
        PlayerManager player = PlayerManager.Companion.getInstance();

        // played as long as the add-favourite time, shorter than the longest play
        player.setTotalPlayDuration(config.getFavoriteConfig().getAddFavTime() * 1000);
        new HeartBeatTask().run();
        // The task is run directly instead of being scheduled, and idling the looper delivers
        // whatever it posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(IPlayerTimeListener.TYPE_ADD_FAV_PLAY_MAX), heard);

        heard.clear();
        player.setTotalPlayDuration(config.getLongPlay().getPlayMax() * 1000);
        new HeartBeatTask().run();
        shadowOf(Looper.getMainLooper()).idle();
        // At the longest play time both fire, long play first.
        assertEquals(List.of(IPlayerTimeListener.TYPE_LONG_PLAY, IPlayerTimeListener.TYPE_ADD_FAV_PLAY_MAX), heard);

        heard.clear();
        IdeoApp.Companion.unRegisterPlayerTimeListener();
        new HeartBeatTask().run();
        shadowOf(Looper.getMainLooper()).idle();
        // After unRegisterPlayerTimeListener, another run at the same duration notifies nothing.
        assertTrue(heard.isEmpty());
        // PlayerManager is a shared instance, so its duration is reset for later tests.
        player.setTotalPlayDuration(0);
    }

    @Test
    public void theUpdateConfigurationDrivesConfigManger() {
        ConfigManger manger = ConfigManger.Companion.getConfigManger();
        UpdateConfiguration config = manger.getUpdateConfig(true);

        assertEquals(14400L, manger.getPlayMax());
        assertEquals(60, manger.getPlayMaxCountdown());
        // the server's remote config: live 0, vod 1; the minimum version 1.0.0 is met
        ConfigManger.RemoteConfig remote = manger.getRemoteConfig(config);
        assertEquals(0, remote.getLiveKeyValue());
        assertEquals(1, remote.getVodKeyValue());
        assertFalse(manger.checkIsUpdate(IdeoApp.Companion.getAppContext(), config));
        assertFalse(ConfigManger.Companion.isEnalbeGooglePAL(config));
        assertEquals(0, manger.getTabShortCutType(config));
        // Loading this configuration also leaves Constants.inWorldAiPrivacy at "on".
        assertEquals("on", Constants.inWorldAiPrivacy);
    }

    @Test
    public void aMinimumVersionAboveTheAppsAsksForTheUpdate() {
        // A configuration parsed straight from JSON, holding only a minimum version of 99.0.0, is
        // enough for checkIsUpdate to return true.
        UpdateConfiguration config = new Gson().fromJson("{\"app_start\":{\"min_support_version\":\"99.0.0\"}}", UpdateConfiguration.class);

        assertTrue(ConfigManger.Companion.getConfigManger().checkIsUpdate(IdeoApp.Companion.getAppContext(), config));
    }
}
