/*
 * Runs a QR-code login: it fetches a QR code and client id from the server, shows the code through
 * IQRCallback, then keeps a server-sent-events connection for that id open until the server pushes
 * a web login result. A code 200 message stores the user and token and starts doStep3Login, whose
 * outcome ends the flow. Code 210, a 400 connection reply or an unknown host end the flow with a
 * failure instead. clientId is the shared state that ties this together: each SSE listener keeps
 * the id it was made for and drops its events once clientId changes. Callbacks are gated on the
 * lifecycle event this observer last saw, and ON_DESTROY tears everything down.
 */
package com.ralsadex.tv.tclchannel.network.qrlogin

import android.os.SystemClock
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.IDEOUserApiService
import com.ralsadex.tv.tclchannel.network.apiservice.ideoUserService
import com.ralsadex.tv.tclchannel.network.model.user.ContentWebQrLoginResp
import com.ralsadex.tv.tclchannel.network.model.user.LoginResponse
import com.ralsadex.tv.tclchannel.network.model.user.QRMsgData
import com.ralsadex.tv.tclchannel.network.okretro.SSEClient
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.callback.ICallback
import com.ralsadex.tv.tclchannel.ui.live.ProgramGuideManager
import java.net.UnknownHostException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import timber.log.Timber

@Suppress("BlockingMethodInNonBlockingContext")
class QRLoginManager : LifecycleEventObserver {

    /**
     * Logs failures thrown inside coroutines launched with it; it is added to the IO scopes only,
     * not to the Main scope used for a successful web login.
     */
    private val coroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e("coroutine job failed: ${exception.message}")
        }
    }
    /**
     * Job of the QR-code request in flight; it is cancelled when a new request starts or the flow
     * is torn down.
     */
    private var coroutineScope: Job? = null

    /**
     * Empty means no active session; doCreateSseConnection and deleteClientId both do nothing
     * while it is empty.
     */
    private var clientId = ""

    private var eventSource: EventSource? = null

    /**
     * Reset to 0 by quitScope, so the first connection after a reset only waits if the device
     * booted less than two seconds ago.
     */
    private var lastDoConnectionTime: Long = 0

    /**
     * Starts at ON_CREATE so callbacks are delivered before the first lifecycle event arrives.
     */
    private var lifecycleState = Lifecycle.Event.ON_CREATE

    private var qrCallback: IQRCallback? = null

    /**
     * Chooses which failure an exception in onEvent reports: a web login failure before the web
     * login succeeded, a full login failure after it.
     */
    private var loginSuccess = false

    /**
     * Callbacks from requestQRCodeFromServer and the SSE listener run on background threads, so an
     * implementation that touches UI must switch threads itself.
     */
    interface IQRCallback {
        fun onGetQRAddressOk(qrCode: String)
        fun onGetQRAddressFail(code: Int, message: String?, ex: Throwable? = null)
        fun onWebQRLoginFail(code: Int, message: String?, ex: Throwable? = null)
        fun onWebQRLoginOk(loginUser: String, loginData: LoginResponse)
        fun onFullLoginOk()

        fun onFullLoginFail(code: Int, message: String?, ex: Throwable? = null)
    }

    private fun isScreenNotDestory(): Boolean {
        // Lifecycle.Event is compared by enum order, so ON_CREATE through ON_STOP all count as
        // alive and ON_DESTROY does not.
        return lifecycleState < Lifecycle.Event.ON_DESTROY
    }

    private fun onGetQRAddressOk(qrCode: String) {
        if (isScreenNotDestory()) {
            qrCallback?.onGetQRAddressOk(qrCode)
        } else {
            Timber.d("onGetQRAddressOk: activity is on destroying, ignore")
        }
    }

    private fun onGetQRAddressFail(code: Int, message: String, ex: Throwable? = null) {
        if (isScreenNotDestory()) {
            qrCallback?.onGetQRAddressFail(code, message, ex)
        } else {
            Timber.d("onGetQRAddressFail: activity is on destroying, ignore")
        }
    }

    private fun quitScope() {
        // Clearing clientId here makes every existing LocalEventSourceListener stale, because
        // isValidCallBack compares against it.
        Timber.i("quit scope, ${getPrintId(clientId)} cancel")
        clientId = ""
        coroutineScope?.cancel()
        coroutineScope = null

        eventSource?.cancel()
        eventSource = null
        lastDoConnectionTime = 0
    }

    private fun onWebQRLoginFail(code: Int, message: String, ex: Throwable? = null) {
        if (isScreenNotDestory()) {
            qrCallback?.onWebQRLoginFail(code, message, ex)
        } else {
            Timber.d("onWebQRLoginFail: activity is on destroying, ignore")
        }
        // A web login failure ends the session, so the id is released and the callback dropped
        // after notifying.
        deleteClientId()
    }

    private fun doCreateSseConnection() {
        // An empty id is the normal state after quitScope, which is what stops onClosed and
        // onFailure from reconnecting.
        if (clientId.isEmpty()) {
            Timber.i("do create sse connection but client id is null , ignore.")
            return
        }
        // The id is copied into the listener so its events can later be matched against the
        // current clientId.
        val sseClientId = clientId
        val sseUrl = "${IDEOUserApiService.SSE_SERVER}ideo/message/connection/$sseClientId"
        Timber.d("do SSE connect url: $sseUrl， ")
        // close old connection.
        eventSource?.cancel()

        // Throttle reconnects to at most one every two seconds.
        val delta = SystemClock.elapsedRealtime() - lastDoConnectionTime
        // Example: if the last attempt was 500 ms ago, delta is 500 and the thread sleeps 1500 ms;
        // this blocks whichever thread called, including the SSE callback thread on a retry.
        if (delta < 2000) {
            Timber.i("last connection request is very closely, sleep $delta ");
            Thread.sleep(2000 - delta)
        }
        lastDoConnectionTime = SystemClock.elapsedRealtime()
        try {
            eventSource = SSEClient.getInstance().newEventSource(sseUrl, LocalEventSourceListener(sseClientId))
        } catch (e: Exception) {
            Timber.e("do sse connect fail. ${e.localizedMessage}")
        }
    }

    /**
     * One instance per connection attempt, bound to the client id that was current when it was
     * made.
     */
    inner class LocalEventSourceListener(private val sseClientId: String) :
            EventSourceListener() {

        override fun onOpen(eventSource: EventSource, response: Response) {
            Timber.i("onOpen: SSE connected , ${getPrintId(sseClientId)}")
            // do nothing
        }

        override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
            Timber.d("onEvent: data: $data,  id:$id, type:$type  sseID: ${getPrintId(sseClientId)}， ${sseClientId != clientId}")
            // A stale listener closes its own connection so that old sessions stop receiving
            // events.
            if (!isValidCallBack()) {
                eventSource.cancel()
                Timber.i("not below this scope ignore.try cancel connection. ")
                return
            }

            // Empty data, creation acknowledgements and heartbeats are keep-alive traffic, not
            // login results.
            if (data.isEmpty() || data.contains("201 CREATED") || data == "heartbeat") {
                Timber.i("not login resp ignore. $data")
                return
            }
            // Malformed JSON becomes null and falls through to the format-error branch below.
            val qrMsgData: QRMsgData? = try {
                Gson().fromJson(data, QRMsgData::class.java)
            } catch (e: Exception) {
                null
            }
            qrMsgData?.run {
                try {
                    Timber.i("onEvent: data: ***, code: $code")
                    // The content field holds a second JSON document, parsed separately into the
                    // web login response.
                    if (code == 200) {
                        val contentWebQrLoginResp = Gson().fromJson(content, ContentWebQrLoginResp::class.java)
                        val loginUser = contentWebQrLoginResp?.user?.name
                        val loginData = contentWebQrLoginResp.login
                        // Both the user name and the login data are needed to store the account,
                        // so a partial result is ignored and the connection keeps waiting.
                        if (loginUser == null || loginData == null) {
                            Timber.i("onEvent: web login result, but data invalid, ignore $loginUser, $loginData ")
                            return
                        }

                        // The try around this only covers the parsing and the launch itself; the
                        // steps inside run later on the main thread.
                        CoroutineScope(Dispatchers.Main).launch {
                            loginSuccess = true
                            onWebQRLoginOk(loginUser, loginData)

                            IdeoApp.resetUser()
                            IdeoApp.writeString("sign_email_address", loginUser)
                            IdeoApp.writeString("register_Email", "")

                            // The token is stored before doStep3Login, whose network steps come
                            // after this.
                            IdeoApp.updateUserAccessToken(loginData, loginUser)
                            doStep3Login(0)
                        }
                    } else if (code == 210) {
                        // 210 ends the QR session; onWebQRLoginFail releases the client id, which
                        // also makes this listener stale.
                        Timber.i("onEvent: qr login terminal, ${code}, ")
                        onWebQRLoginFail(-100, "Server error, please try again")
                    } else {
                        Timber.i("onEvent: data code not support, ignore ${code}")
                    }
                } catch (e: Exception) {
                    Timber.i("meet exception  in onEvent ... ${e.localizedMessage}")
                    // If the session was already replaced or released, nothing is reported for
                    // this exception.
                    if (!isValidCallBack()) {
                        Timber.e(e, "onEvent: scope canceled, ignore notify, ${isValidCallBack()}, ${loginSuccess}")
                        return@run
                    }
                    if (!loginSuccess) {
                        onWebQRLoginFail(-101, "Server error, please try again")
                    } else {
                        onFullLoginFail(e)
                    }
                }
            } ?: let {
                Timber.e("qr login, receive msg format wrong, ignore this!  $data")
                return
            }
        }

        /**
         * Events for stale sessions are ignored, so cancelling an old connection does not trigger
         * a retry.
         */
        override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
            Timber.i("onFailure: t:${t}, response: ${response}, ${t?.localizedMessage}")
            if (!isValidCallBack()) {
                Timber.i("onFailure, not below this scope ignore.")
                return
            }
            // An unknown host is reported at once rather than retried; the code is the response
            // code if there is one, else -100.
            if (t is UnknownHostException) {
                onWebQRLoginFail(response?.code ?: -100, "Network is not ready.", t)
            } else {
                // Any failure other than 400, including one with no response, reconnects with the
                // current clientId, throttled by doCreateSseConnection.
                if (response?.code != 400) {
                    Timber.i("sse connection  fail, retry.")
                    doCreateSseConnection()
                } else {
                    Timber.i("sse connection  fail, ${response?.code} show confirm dialog")
                    onWebQRLoginFail(response?.code ?: -100, "Server error, please try again", t)
                }
            }
        }

        private fun isValidCallBack(): Boolean {
            return sseClientId == clientId
        }

        /**
         * Reconnects whenever the server closes the stream; if the session was released, clientId
         * is empty and nothing happens.
         */
        override fun onClosed(currentSource: EventSource) {
            Timber.i("onClosed: SSE closed ${getPrintId(sseClientId)}")
            doCreateSseConnection()
        }
    }

    /**
     * Ends the session locally and on the server; an empty id returns early and leaves qrCallback
     * as it is.
     */
    private fun deleteClientId() {
        if (clientId.isEmpty()) {
            Timber.e("closeConnection: clientId is empty")
            return
        }
        // The id is saved before quitScope clears it, so the server close request still names the
        // right session.
        val oldId = clientId

        quitScope()
        // Fire-and-forget: the result is only logged, and a thrown error goes to
        // coroutineExceptionHandler.
        CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
            val resp = ideoUserService.closeQrCodeConnection(oldId)
            if (resp.isSuccessful) {
                Timber.i("closeConnection: success ${getPrintId(oldId)}")
            } else {
                Timber.i("closeConnection: fail,${getPrintId(oldId)}")
            }
        }
        // Dropped last, after the caller has already been notified.
        qrCallback = null
    }

    companion object {
        /**
         * Only the last five characters are logged; an id shorter than that is logged whole.
         */
        fun getPrintId(sseClientId: String): String {
            return sseClientId.takeLast(5)
        }
    }

    /**
     * retryMaxNum counts attempts made so far: starting at 0, a failed token fetch retries with 1
     * and then 2, and the failure at 2 is reported, so there are three attempts in all.
     */
    fun doStep3Login(retryMaxNum: Int) {
        CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
            IdeoApp.step3_getUserInfo()

            IdeoApp.step3_getCognitoToken(object : ICallback {
                override fun onSuccess() {
                    // Kids mode is on only for an email login whose stored kids_mode value parses
                    // as true.
                    DeviceProfile.setKidsMode(Utils.isLoginByEmail() && Utils.readFromAWS("kids_mode").toBoolean())
                    HistoryManager.getInstance().loadHistory()
                    ProgramGuideManager.getInstance().invalidData()

                    // Reporting full success also releases the client id and drops the callback.
                    onFullLoginOk()
                }

                override fun onFail(ex: Exception?, code: Int) {
                    Timber.e("step3_getCognitoToken: get cognito fail. $code, ex: $ex, $retryMaxNum")
                    if (retryMaxNum < 2) {
                        doStep3Login(retryMaxNum + 1)
                    } else {
                        onFullLoginFail(ex)
                    }
                }
            })
        }
    }

    //lifecycle on create, start, pause, destroy
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        Timber.d("onStateChanged: event: $event")
        // Recorded first so isScreenNotDestory sees the new state for every later callback.
        lifecycleState = event
        //trigger this when onDestroy
        if (event == Lifecycle.Event.ON_DESTROY) {
            // Cleared before deleteClientId so that teardown reports nothing to a destroyed
            // screen.
            this.qrCallback = null
            deleteClientId()
            // Unregisters itself, so a manager has to be added to a lifecycle again before it can
            // be reused.
            source.lifecycle.removeObserver(this)
            Timber.d("onStateChanged: activity reference released")
        }
    }

    private fun onFullLoginOk() {
        if (isScreenNotDestory()) {
            qrCallback?.onFullLoginOk()
        } else {
            Timber.d("onFullLoginOk: activity is on destroying, ignore")
        }
        deleteClientId()
    }

    private fun onFullLoginFail(ex: Exception?) {
        if (isScreenNotDestory()) {
            // Every full login failure is reported with code -102, whatever the cause.
            qrCallback?.onFullLoginFail(-102, "step3_getCognitoToken", ex)
        } else {
            Timber.i("onFullLoginFail: activity is on destroying, ignore")
        }
        deleteClientId()
    }

    /**
     * Unlike the other outcomes this keeps the session, because doStep3Login still has to report
     * full success or failure through the same callback.
     */
    private fun onWebQRLoginOk(loginUser: String, loginData: LoginResponse) {
        if (isScreenNotDestory()) {
            qrCallback?.onWebQRLoginOk(loginUser, loginData)
        } else {
            Timber.d("onWebQRLoginOk: activity is on destroying, ignore")
        }
    }

    fun requestQRCodeFromServer(qrCallback: IQRCallback) {
        Timber.i("requestQRCodeFromServer: enter")
        // Clearing the id first makes any listener from an earlier request stale before the new
        // one begins.
        this.clientId = ""
        loginSuccess = false
        this.qrCallback = qrCallback
        // Only the newest request may deliver results; a cancelled one is stopped by the isActive
        // check below.
        coroutineScope?.cancel()
        coroutineScope = CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
            var apiResult: retrofit2.Response<ClientInfo>? = null
            try {
                apiResult = ideoUserService.getQRCode()

                // The screen may have been destroyed, or a newer request started, while the
                // request was in flight.
                if (!isActive || !isScreenNotDestory()) {
                    Timber.i("should is last response, ignore this.")
                    return@launch
                }

                Timber.i("get qr ok!")
                if (apiResult.isSuccessful) {
                    apiResult.body()?.let { data ->
                        if (!TextUtils.isEmpty(data.qrCode) && !TextUtils.isEmpty(data.clientId)) {
                            // The id must be set before doCreateSseConnection, which returns at
                            // once while it is empty.
                            clientId = data.clientId!!
                            onGetQRAddressOk(data.qrCode!!)
                            doCreateSseConnection()
                        } else {
                            // A response missing either the code or the id cannot be used, so the
                            // session is reset before reporting.
                            quitScope()
                            onGetQRAddressFail(-103, "get QRCodeFromServer fail qrCode is null")
                        }
                    } ?: let {
                        quitScope()
                        onGetQRAddressFail(-103, "get QRCodeFromServer fail body is null")
                        return@let
                    }
                } else {
                    //if fail close previous connection.
                    quitScope()
                    onGetQRAddressFail(apiResult.code(), apiResult.message())
                }
            } catch (ex: Exception) {
                // Cancellation is rethrown so that a replaced or torn-down request is not reported
                // as a connection error.
                if (ex is CancellationException) throw ex
                Timber.e("Get QR address fail. ${ex.localizedMessage}")
                onGetQRAddressFail(-103, "Get QR adrress meet conection error.", ex)
                quitScope()
            }
        }
    }
}
