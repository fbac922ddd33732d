/*
 * Passes every request through addAgent and, for calls that need it, adds an Authorization header,
 * refreshing the access token when it has already expired or when the server answers 401. Only one
 * thread runs the refresh at a time. The first thread to flip isRefreshingToken calls the refresh
 * service inside runBlocking, while the others block on a latch until TokenRefreshListenerManager
 * notifies its listeners. The instance registers itself with that manager at construction, and the
 * manager's onStartNotify callback clears the flag for the next refresh. A failed refresh response
 * opens RefreshTokenDialogActivity on the main thread.
 */
package com.ralsadex.tv.tclchannel.network.apiservice

import kotlinx.coroutines.runBlocking
import android.content.Intent
import android.os.Handler
import android.os.Looper
import timber.log.Timber
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.network.okretro.AuthToken
import com.ralsadex.tv.tclchannel.network.okretro.RefreshStatusListener
import com.ralsadex.tv.tclchannel.network.okretro.TokenRefreshListener
import com.ralsadex.tv.tclchannel.network.okretro.TokenRefreshListenerManager
import com.ralsadex.tv.tclchannel.ui.components.RefreshTokenDialogActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Invocation
import okhttp3.Response
import okhttp3.Interceptor
import okhttp3.Request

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

    companion object {
        /**
         * JvmName lets Java callers read the singleton through an instance() getter, and the lazy
         * block builds it once, under a lock, on first access.
         */
        @get:JvmName("instance")
        val instance: RefreshTokenIntercepter by lazy (LazyThreadSafetyMode.SYNCHRONIZED) { RefreshTokenIntercepter() }
        fun getInstance() = instance
    }

    /**
     * Bound to the main looper, so the dialog activity is started on the UI thread whichever
     * thread runs the request.
     */
    private val handler = Handler(Looper.getMainLooper())

    // keep system is refreshing token.
    private val isRefreshingToken = AtomicBoolean(false)

    init {
        TokenRefreshListenerManager.setRefreshStatusListener(this)
    }

    private fun isNeedAuthToken(request: Request): Boolean {
        var token: AuthToken? = null
        // A request with no Retrofit Invocation tag, or whose method has no @AuthToken annotation,
        // defaults to needing the token.
        request.tag(Invocation::class.java)?.method()?.annotations?.forEach {
            if (it is AuthToken) {
                token = it
                return@forEach
            }
        }
        return token?.needAuthToken ?: true
    }

    private fun newRequest(request: Request): Request {
        // The value is tokenType, a space, then accessToken, read from Constants.USER on each
        // call, so a retry after a refresh carries the new token.
        return addAgent(request).header("Authorization", "${Constants.USER?.tokenType} ${Constants.USER?.accessToken}").build()
    }

    private fun refreshToken(requestUrl: String) {
        // runBlocking holds the calling thread until the suspend refresh call finishes, because
        // intercept must return a Response synchronously.
        runBlocking {
            Timber.d("refreshToken: before do refresh.")
            // execute sync-refresh-token call
            val refreshToken = Constants.USER!!.refreshToken
            val result = try {
                ideoUserService
                    .refreshTokenSuspend(refreshToken = refreshToken)
            } catch (e: Exception) {
                // Waiting threads are released with false before the exception is rethrown out of
                // intercept to the request's caller.
                TokenRefreshListenerManager.triggerRefreshListener(false)
                throw e
            }
            val loginResponse = result.body()
            if (result.isSuccessful && loginResponse != null) {
                Timber.d("refreshToken: success, requestUrl: $requestUrl.")
                // if success, update accessToken.
                IdeoApp.updateUserAccessToken(loginResponse, Constants.USER!!.userId, Constants.USER!!.dataId)
                // A Cognito failure, whether thrown or returned as false, is only logged, and
                // listeners are still told the refresh succeeded.
                if (!runCatching { IdeoApp.step3_getCognitoToken() }.getOrDefault(false)) {
                    Timber.w("refreshToken: FIXME, refresh cognito token fail.")
                }
                // after refresh finish, start retry request.
                TokenRefreshListenerManager.triggerRefreshListener(true)
            } else {
                Timber.w("refreshToken: FIXME, refresh token fail. ${result.raw().code} : ${result.raw().message}")
                // if fail, show the dialog.
                showDialog()
            }
            Timber.d("refreshToken: after do refresh.")
        }
    }

    private fun showDialog() {
        Timber.d("showDialog")
        /**
         * Trigger RefreshTokenDialogActivity to display a dialog
         */
        handler.post(
            Runnable {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                // non-activity context.
                IdeoApp.appContext.startActivity(Intent(IdeoApp.context, RefreshTokenDialogActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            },
        )
    }

    // start request refresh token or wait finish refresh task.
    private fun tryRefreshToken(chain: Interceptor.Chain, requestUrl: String) {
        // With no user nothing is refreshed, and the request is then sent with the current header.
        if (Constants.USER == null) {
            Timber.w("tryRefreshToken: FiX me want do refresh, but user is null.")
        } else {
            // getAndSet lets exactly one thread win the refresh, and every later caller sees true
            // and waits instead.
            if (!isRefreshingToken.getAndSet(true)) {
                refreshToken(requestUrl)
            } else {
                waitRefreshing(chain, requestUrl)
            }
        }
    }

    // wait finish refresh token task.
    private fun waitRefreshing(chain: Interceptor.Chain, requestUrl: String) {
        Timber.d("waitRefreshing: requestUrl -> $requestUrl")
        val countDownLatch = CountDownLatch(1)
        // Each waiter adds its own listener, and any onRefresh result, success or failure, opens
        // its latch.
        TokenRefreshListenerManager.addTokenRefreshListener(object : TokenRefreshListener {
            override fun onRefresh(isSuccess: Boolean) {
                Timber.d("waitRefreshing: onRefresh: chain: ${chain.hashCode()}, isSuccess: $isSuccess, requestUrl -> $requestUrl")
                countDownLatch.countDown()
            }
        })
        // The refresh may have ended before this listener was added.
        if (!isRefreshingToken.get()) {
            // Without this check the latch would never open if the notification had already fired.
            countDownLatch.countDown()
        }

        try {
            countDownLatch.await()
            Timber.w("waitRefreshing: await end: chain: ${chain.hashCode()}, requestUrl -> $requestUrl")
        } catch (e: InterruptedException) {
            // An interrupt only ends the wait, and the request then proceeds with whatever token
            // is current.
            Timber.w("waitRefreshing: interrupted: $requestUrl")
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Used only in log lines, for example /v1/user/profile gives profile.
        val requestUrl = request.url.pathSegments.last()
        if (isNeedAuthToken(request)) {
            if (Constants.isUserTokenExpired()) { // refresh token
                Timber.e("-> intercept: \n-> need refresh token, chain: ${chain.hashCode()}, requestUrl: $requestUrl, isRefreshingToken: $isRefreshingToken")
                tryRefreshToken(chain, requestUrl)
            }
            val response = chain.proceed(newRequest(request))
            Timber.w("-> intercept: token normal, chain: ${chain.hashCode()}, response code: ${response.code}, requestUrl: $requestUrl")
            // The 401 response is closed before the chain proceeds again, freeing its connection.
            // The retry happens once, and its response is returned whatever its code.
            if (response.code == 401) {
                response.close()
                // try to refresh and then request
                tryRefreshToken(chain, requestUrl)
                // retry with the refreshed token.
                return chain.proceed(newRequest(request))
            }
            return response
        } else { // don't need auth token api, do normal request.
            Timber.d("intercept: didn't need auth token, requestUrl ->: $requestUrl")
            return chain.proceed(addAgent(request).build())
        }
    }

    override fun onStartNotify(isStart: Boolean) {
        // The flag is cleared whatever isStart carries, which lets the next expiry or 401 start a
        // new refresh.
        isRefreshingToken.set(false)
        Timber.i("onStartNotify: isRefreshingToken: $isRefreshingToken")
    }

    override fun onEndNotify(isEnd: Boolean) {
    }
}
