package com.ralsadex.tv.tclchannel.network.apiservice

import a0.d
import android.content.Intent
import android.os.Handler
import android.os.Looper
import cd.l_2
import cf.a_2
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.network.okretro.AuthToken
import com.ralsadex.tv.tclchannel.network.okretro.RefreshStatusListener
import com.ralsadex.tv.tclchannel.network.okretro.TokenRefreshListener
import com.ralsadex.tv.tclchannel.network.okretro.TokenRefreshListenerManager
import com.ralsadex.tv.tclchannel.ui.components.RefreshTokenDialogActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import ye.k_2
import zd.c0_2
import zd.t_2
import zd.y_2

/**
 * refresh token
 * 1. Proactively refresh token
 * a) if token is expired, please refresh token.
 * b) if a request is answered with 401, refresh token and retry it.
 *
 * 2. If refresh token fail
 * a) pop up a dialog for the user.
 * */

class RefreshTokenIntercepter private constructor() : AgentInterceptor(), RefreshStatusListener {

    /**
     * One shared instance, created lazily under a lock, so the refresh flag and the listener
     * registration in init exist only once.
     */
    companion object {
        val instance: RefreshTokenIntercepter by lazy (LazyThreadSafetyMode.SYNCHRONIZED) { RefreshTokenIntercepter() }
    }

    private val handler = Handler(Looper.getMainLooper())

    // keep system is refreshing token.
    private val isRefreshingToken = AtomicBoolean(false)

    init {
        TokenRefreshListenerManager.setRefreshStatusListener(this)
    }

    private fun isNeedAuthToken(request: y_2): Boolean {
        var token: AuthToken? = null
        k_2::class.java.cast(request.e[k_2::class.java])?.a?.annotations?.forEach {
            if (it is AuthToken) {
                token = it
                return@forEach
            }
        }
        // A request with no such tag or no AuthToken annotation is treated as needing a token.
        return token?.needAuthToken ?: true
    }

    private fun newRequest(request: y_2): y_2 {
        // The header is read from Constants.USER on every call, so a retry after a refresh carries
        // the new access token.
        return addAgent(request).b("Authorization", "${Constants.USER?.tokenType} ${Constants.USER?.accessToken}").a()
    }

    private fun refreshToken(requestUrl: String) {
        d.i0 {
            a_2.a.d("refreshToken: before do refresh.")
            // execute sync-refresh-token call
            val refreshToken = Constants.USER!!.refreshToken
            val result = ideoUserService
                .refreshTokenSuspend(refreshToken = refreshToken)
            val loginResponse = result.b
            if (result.a() && loginResponse != null) {
                a_2.a.d("refreshToken: success, requestUrl: $requestUrl.")
                // if success, update accessToken.
                IdeoApp.updateUserAccessToken(loginResponse, Constants.USER!!.userId, Constants.USER!!.dataId)
                if (!IdeoApp.step3_getCognitoToken()) {
                    a_2.a.w("refreshToken: FIXME, refresh cognito token fail.")
                }
                // after refresh finish, start retry request.
                TokenRefreshListenerManager.triggerRefreshListener(true)
            } else {
                a_2.a.w("refreshToken: FIXME, refresh token fail. ${result.a.e} : ${result.a.d}")
                // if fail, show the dialog.
                showDialog()
            }
            a_2.a.d("refreshToken: after do refresh.")
        }
    }

    private fun showDialog() {
        a_2.a.d("showDialog")
        /**
         * Trigger RefreshTokenDialogActivity to display a dialog
         */
        handler.post(
            Runnable {
                // Starting an activity from an application context requires
                // FLAG_ACTIVITY_NEW_TASK. The post moves the start onto the main looper.
                IdeoApp.appContext.startActivity(Intent(IdeoApp.context, RefreshTokenDialogActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            },
        )
    }

    // start request refresh token or wait finish refresh task.
    private fun tryRefreshToken(chain: t_2.a_2, requestUrl: String) {
        // Without a user there is nothing to refresh, and the request goes ahead unchanged.
        if (Constants.USER == null) {
            a_2.a.w("tryRefreshToken: FiX me want do refresh, but user is null.")
        } else {
            // Only the caller that flips the flag from false to true starts a refresh. Every other
            // caller blocks in waitRefreshing until the refresh result is broadcast.
            if (!isRefreshingToken.getAndSet(true)) {
                refreshToken(requestUrl)
            } else {
                waitRefreshing(chain, requestUrl)
            }
        }
    }

    // wait finish refresh token task.
    private fun waitRefreshing(chain: t_2.a_2, requestUrl: String) {
        a_2.a.d("waitRefreshing: requestUrl -> $requestUrl")
        // A count of 1 releases this thread on the first onRefresh call. await has no timeout, so
        // the thread stays blocked until the listeners are triggered.
        val countDownLatch = CountDownLatch(1)
        TokenRefreshListenerManager.addTokenRefreshListener(object : TokenRefreshListener {
            override fun onRefresh(isSuccess: Boolean) {
                a_2.a.d("waitRefreshing: onRefresh: chain: ${chain.hashCode()}, isSuccess: $isSuccess, requestUrl -> $requestUrl")
                countDownLatch.countDown()
            }
        })

        try {
            countDownLatch.await()
            a_2.a.w("waitRefreshing: await end: chain: ${chain.hashCode()}, requestUrl -> $requestUrl")
        } catch (e: InterruptedException) {
            a_2.a.w("waitRefreshing: interrupted: $requestUrl")
        }
    }

    override fun intercept(chain: t_2.a_2): c0_2 {
        val request = chain.n()
        val requestUrl = l_2.D0(request.a.f)
        if (isNeedAuthToken(request)) {
            // Proactive path: refresh before sending, so an expired token is not sent first.
            if (Constants.isUserTokenExpired()) { // refresh token
                a_2.a.e("-> intercept: \n-> need refresh token, chain: ${chain.hashCode()}, requestUrl: $requestUrl, isRefreshingToken: $isRefreshingToken")
                tryRefreshToken(chain, requestUrl)
            }
            val response = chain.a(newRequest(request))
            a_2.a.w("-> intercept: token normal, chain: ${chain.hashCode()}, response code: ${response.e}, requestUrl: $requestUrl")
            // The first response is closed before the retry, which is sent at most once. The
            // retry's response is returned as is, even if it is another 401.
            if (response.e == 401) {
                response.close()
                // try to refresh and then request
                tryRefreshToken(chain, requestUrl)
                // retry with the refreshed token.
                return chain.a(newRequest(request))
            }
            return response
        } else { // don't need auth token api, do normal request.
            a_2.a.d("intercept: didn't need auth token, requestUrl ->: $requestUrl")
            // Requests that need no token still get the agent headers, but never an Authorization
            // header.
            return chain.a(addAgent(request).a())
        }
    }

    override fun onStartNotify(isStart: Boolean) {
        // This is the only place the flag is cleared, so a later expiry can start a new refresh.
        isRefreshingToken.set(false)
        a_2.a.i("onStartNotify: isRefreshingToken: $isRefreshingToken")
    }

    override fun onEndNotify(isEnd: Boolean) {
    }
}
