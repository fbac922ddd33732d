/*
 * Exercises the app's network layer (homepage parsing, HTTP errors, token refresh on 401 and on
 * expiry, the refresh dialog, QR login over an event stream and the synced dataset) by calling the
 * app's own singletons against the local server that AppHost.startServer starts once for the
 * class. The tests share global state: Constants.USER is cleared before and after each test, and
 * the refresh listener is released after each one. Work the app posts to the main looper only runs
 * when waitFor or an explicit idle drives Robolectric's looper. The test's own control requests go
 * through stub and the bare http client, not through the app's clients.
 */
package com.ralsadex.tv.tclchannel.network

import android.os.Looper
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.launcher.AppHost
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApis
import com.ralsadex.tv.tclchannel.network.aws.CognitoSyncTracker
import com.ralsadex.tv.tclchannel.network.aws.DatasetWrapper
import com.ralsadex.tv.tclchannel.network.model.user.LoggedInUser
import com.ralsadex.tv.tclchannel.network.model.user.LoginRequest
import com.ralsadex.tv.tclchannel.network.model.user.LoginResponse
import com.ralsadex.tv.tclchannel.network.okretro.TokenRefreshListenerManager
import com.ralsadex.tv.tclchannel.network.qrlogin.QRLoginManager
import com.ralsadex.tv.tclchannel.ui.callback.ICallback
import com.ralsadex.tv.tclchannel.ui.components.RefreshTokenDialogActivity
import app.auth.DefaultCognitoProviderSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The network jobs, each through the app's own classes against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {

    companion object {
        /**
         * Server URL prefix; paths such as "stub/tokens/expire" are appended with no separator, so
         * the value is used as a directory-style prefix.
         */
        private lateinit var base: String

        @BeforeClass
        @JvmStatic
        fun startServer() {
            base = AppHost.startServer()
        }
    }

    /**
     * A bare client with no interceptors, used only for requests the test itself sends to the
     * server, so they carry no app token.
     */
    private val http = OkHttpClient()

    @Before
    fun noUser() {
        // Each test starts signed out; signIn or the test body sets the user it needs.
        Constants.USER = null
    }

    @After
    fun releaseRefreshAndUser() {
        // A failed refresh leaves the refresh flag set until the dialog answers.
        TokenRefreshListenerManager.triggerRefreshListener(false)
        // Cleared again so no test's user reaches the next test.
        Constants.USER = null
    }

    /**
     * Returns only the status code; use closes the response body, and a connection failure throws
     * instead of returning a code.
     */
    private fun stub(path: String): Int = http.newCall(Request.Builder().url(base + path).build()).execute().use { it.code }

    /** Runs the main looper until the condition holds (10 s at most). */
    private fun waitFor(condition: () -> Boolean) {
        // The deadline is wall-clock time, not Robolectric's clock.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep lets OkHttp and coroutine threads make progress between idles of the main
            // looper.
            Thread.sleep(20)
        }
        // A last idle runs whatever the final condition change posted. The loop ends silently on
        // timeout, so the assertions that follow report the failure.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs in with email and password the way EmailInputActivity does. */
    private fun signIn() = runBlocking {
        // The public key must be loaded before encryptByRSAPublicKey can encrypt the password; the
        // assertion stops the test early if it is not.
        assertTrue(IdeoApp.checkAndInitPubKey())
        val request = LoginRequest("demo@example.com", Utils.encryptByRSAPublicKey("demo1234"))
        val response = NetworkUtils.getIdeoUserService().loginSuspend(Constants.header, request)
        assertTrue(response.isSuccessful)
        // This is what sets Constants.USER, which the token tests read right after signIn.
        IdeoApp.updateUserAccessToken("demo@example.com", response)
    }

    @Test
    fun metadataCallParsesIntoModels() {
        // blockExecute runs the call synchronously and returns the body, or null on failure; the
        // !! turns a null into a test failure.
        val home = TCLChannelApis.blockExecute(NetworkUtils.tclChannelApiService.getHomepage())!!
        assertEquals("For You", home.getName())
        val featured = home.getLines()!!.first { it.getTitle() == "Featured" }
        assertFalse(featured.isContinue())
        // The first line is the continue row; Featured, further down, is not.
        assertTrue(home.getLines()!!.first().isContinue())
        assertEquals(223, featured.getCellHeight())
        val cell = featured.getCells()!![0]
        assertEquals("ch-news", cell.bundleId)
        assertTrue(cell.isChannelCell())
    }

    @Test
    fun httpErrorGivesNullAndCancelsTheScope() {
        // A fresh Job makes the scope's cancellation observable: a failed call cancels the scope
        // it is given, so isActive turns false.
        val scope = CoroutineScope(Job())
        val series = TCLChannelApis.blockExecute(
            NetworkUtils.tclChannelApiService.getVodTVSeri(seri_id = "no-such-series"), scope = scope
        )
        assertNull(series)
        assertFalse(scope.isActive)
    }

    @Test
    fun unauthorizedRefreshesTheTokenOnceAndRetries() {
        signIn()
        // Holds the old object. The assertNotEquals checks below only pass if the refresh installs
        // a new LoggedInUser, because an in-place update would change before as well.
        val before = Constants.USER!!
        // Makes the server reject the current tokens, so the next call gets 401 and the client
        // refreshes.
        assertEquals(200, stub("stub/tokens/expire"))
        val home = TCLChannelApis.blockExecute(NetworkUtils.tclChannelApiService.getHomepage())
        assertNotNull(home)
        val after = Constants.USER!!
        assertNotEquals(before.accessToken, after.accessToken)
        assertNotEquals(before.refreshToken, after.refreshToken)
        // The new token is good: the next call needs no refresh.
        assertNotNull(TCLChannelApis.blockExecute(NetworkUtils.tclChannelApiService.getHomepage()))
        // An unchanged token shows the second call went through without another refresh.
        assertEquals(after.accessToken, Constants.USER!!.accessToken)
    }

    @Test
    fun expiredTokenIsRefreshedBeforeTheCall() {
        signIn()
        val before = Constants.USER!!
        // Epoch milliseconds; 0 lies in the past, so the client refreshes before sending, and the
        // new expiry must be in the future.
        before.expiredTime = 0
        assertNotNull(TCLChannelApis.blockExecute(NetworkUtils.tclChannelApiService.getHomepage()))
        assertNotEquals(before.accessToken, Constants.USER!!.accessToken)
        assertTrue(Constants.USER!!.expiredTime > System.currentTimeMillis())
    }

    @Test
    fun failedRefreshOpensTheRefreshDialog() {
        // Tokens the server does not accept, with an expiry one hour (3,600,000 ms) ahead, so no
        // refresh happens before the call; the 401 triggers a refresh that fails.
        Constants.USER = LoggedInUser(
            "demo@example.com", "demo@example.com", null, "Bearer", "at-unknown", "rt-unknown",
            System.currentTimeMillis() + 3_600_000
        )
        assertNull(TCLChannelApis.blockExecute(NetworkUtils.tclChannelApiService.getHomepage()))
        // The dialog start is posted to the main looper; idling runs it before nextStartedActivity
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(RefreshTokenDialogActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun qrLoginTakesTheEventOverSseAndClosesTheConnection() {
        var qrCode: String? = null
        var webUser: String? = null
        // Set by any callback that ends the login, whether it succeeds or fails.
        var ended = false
        val manager = QRLoginManager()
        manager.requestQRCodeFromServer(object : QRLoginManager.IQRCallback {
            override fun onGetQRAddressOk(code: String) { qrCode = code }
            override fun onGetQRAddressFail(code: Int, message: String?, ex: Throwable?) { ended = true }
            override fun onWebQRLoginFail(code: Int, message: String?, ex: Throwable?) { ended = true }
            override fun onWebQRLoginOk(loginUser: String, loginData: LoginResponse) { webUser = loginUser }
            override fun onFullLoginOk() { ended = true }
            override fun onFullLoginFail(code: Int, message: String?, ex: Throwable?) { ended = true }
        })
        waitFor { qrCode != null }
        // The client id is the text after "code=" in the QR URL; for example, a URL ending in
        // code=abc gives abc.
        val clientId = qrCode!!.substringAfter("code=")
        // The phone confirms the code; the event reaches the app over its open SSE connection.
        http.newCall(Request.Builder().url(qrCode!!).build()).execute().close()
        // Both are needed: the web login delivers the user, and a later full-login callback ends
        // the flow.
        waitFor { webUser != null && ended }
        assertEquals("demo@example.com", webUser)
        assertEquals("demo@example.com", Constants.USER!!.userId)
        // The app closed its connection: the server no longer knows the code.
        waitFor { stub("stub/qr/reject?code=$clientId") == 404 }
        // Repeated because waitFor returns without failing when its time runs out.
        assertEquals(404, stub("stub/qr/reject?code=$clientId"))
    }

    @Test
    fun qrLoginFailsWhenTheServerDropsTheCode() {
        var qrCode: String? = null
        // Stays 0 until onWebQRLoginFail reports a code, which ends the wait.
        var failCode = 0
        QRLoginManager().requestQRCodeFromServer(object : QRLoginManager.IQRCallback {
            override fun onGetQRAddressOk(code: String) { qrCode = code }
            override fun onGetQRAddressFail(code: Int, message: String?, ex: Throwable?) {}
            override fun onWebQRLoginFail(code: Int, message: String?, ex: Throwable?) { failCode = code }
            override fun onWebQRLoginOk(loginUser: String, loginData: LoginResponse) {}
            override fun onFullLoginOk() {}
            override fun onFullLoginFail(code: Int, message: String?, ex: Throwable?) {}
        })
        waitFor { qrCode != null }
        // The server closes the code: the stream ends, the app reconnects and is answered 400.
        val url = base + "ideo/message/connection/" + qrCode!!.substringAfter("code=")
        // A DELETE on the code's connection URL is what drops the code on the server.
        http.newCall(Request.Builder().url(url).delete().build()).execute().close()
        waitFor { failCode != 0 }
        assertEquals(400, failCode)
    }

    @Test
    fun valueWrittenThroughDatasetWrapperReadsBack() {
        val provider = DefaultCognitoProviderSource(RuntimeEnvironment.getApplication())
        val wrapper = DatasetWrapper(provider.getSyncManager(false).openOrCreateDataset("test_data"))
        wrapper.put("kids_mode", "true")
        assertEquals("true", wrapper.readKey("kids_mode"))
        // The dataset with the same name, opened through the manager from getSyncManager(true),
        // returns the value written through the other one.
        assertEquals("true", DatasetWrapper(provider.getSyncManager(true).openOrCreateDataset("test_data")).readKey("kids_mode"))
    }

    @Test
    fun valueWrittenDuringSyncIsKeptAndWrittenAfterIt() {
        val provider = DefaultCognitoProviderSource(RuntimeEnvironment.getApplication())
        val dataset = provider.getSyncManager(false).openOrCreateDataset("sync_data")
        val wrapper = DatasetWrapper(dataset)
        wrapper.put("kids_mode", "false")
        // While the flag is set, put keeps the value in the wrapper and leaves the dataset
        // untouched, as the next two assertions show.
        wrapper.setDoingCognitoFlag(true)
        wrapper.put("kids_mode", "true")
        assertEquals("true", wrapper.readKey("kids_mode"))
        assertEquals("false", dataset.get("kids_mode"))
        // Installed as IdeoApp.dataSet before the sync runs; after the sync the held value is
        // expected in the dataset.
        IdeoApp.dataSet = wrapper
        var synced = false
        CognitoSyncTracker(1, object : ICallback {
            override fun onSuccess() { synced = true }
            override fun onFail(exception: Exception?, code: Int) {}
        }).sync()
        // The test waits for both the success callback and the cleared flag, since the held value
        // is written after the sync.
        waitFor { synced && !wrapper.getDoingCognito() }
        assertTrue(synced)
        assertEquals("true", dataset.get("kids_mode"))
        // Cancels the timer and resets the global so later tests see neither.
        IdeoApp.syncCognitoTimer?.cancel()
        IdeoApp.dataSet = null
    }
}
