/*
 * Runs a chat overlay on top of the video player as a custom RelativeLayout whose screens are
 * driven by the nested IdeoStateMachine. Player pauses, chat-room callbacks, key handling and
 * button clicks all become IdeoEvent values. handleEvent picks the next IdeoState from the current
 * one, calls onExit on the old state and onEnter on the new one, and those hooks toggle the child
 * views, animate the container width and tell the host Listener to hide or dim the player
 * controls. The shared Constants.ideoChatRoom holds the fetched configuration and the current
 * character, plays TTS and sends questions, and takes this view as its listener. A session starts
 * only when onPlayerPause fetches the configuration, which moves IDEO_NONE to IDEO_GET_CONFIG.
 */
package com.ralsadex.tv.tclchannel.ui.ideo

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.ideo.Characters
import com.ralsadex.tv.tclchannel.network.model.ideo.IdeoQna
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.account.CommNoticeDialog
import com.ralsadex.tv.tclchannel.ui.account.EmailInputActivity
import com.ralsadex.tv.tclchannel.ui.policy.WebViewActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Implements four listener interfaces so that the child views and the chat room call straight back
 * into it. The child views are looked up in the init block, which runs after every property
 * initializer.
 */
class IdeoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : RelativeLayout(
    context, attrs, defStyleAttr, defStyleRes
), IdeoChatRoom.Listener,
    ClickHereView.Listener, CharactersView.Listener,
    ConversationView.Listener {
    /**
     * Implemented by the host screen. Every call site checks for a null listener first, so with no
     * listener set the state changes still run but the player controls are left alone.
     */
    interface Listener {
        fun showFirstIdeoVideoIntroduce()
        fun onHidePlayerController(hide: Boolean)
        fun showPlayerControllerDim(dim: Boolean)
        /**
         * Called right after onCharacterClick has moved the machine toward
         * IDEO_WAITING_PERMISSION. onPermissionResult is the matching public entry point for the
         * answer.
         */
        fun doRequestAudioPermission()
        fun onSetPlayButtonFocused()
    }

    /**
     * Read once at construction. IDEO_CLICK_HERE checks it for null before it asks isPlaying.
     */
    private val player = PlayerManager.getInstance().player
    private var scan_here_view: ScanHereView
    private var qrcode_button: ImageView
    var click_here_view: ClickHereView
    private var characters_view: CharactersView
    private var conversation_view: ConversationView
    private var ideo_view_container: RelativeLayout
    /**
     * Non-null only while the first-use screen sits in the container: addFirstUseView creates it
     * and removeFirstUseView clears it.
     */
    private var firstUseIdeoView: FirstUseIdeoView? = null
    var listener: Listener? = null
    /**
     * Built in a property initializer, before the init block finds the child views. This does no
     * harm because it starts in IDEO_NONE and calls no onEnter until an event arrives.
     */
    var ideoStateMachine: IdeoStateMachine = IdeoStateMachine()
    /**
     * Nickname of the last character clicked. IDEO_CONVERSATION.onEnter places it between
     * answerFirst and answerSecond. It stays empty until the first click.
     */
    private var clickCharacter = ""

    /**
     * Filled from string resources in the init block. Together with answerSecond it frames the
     * greeting shown at the start of every conversation.
     */
    private val answerFirst: String
    private val answerSecond: String
    fun closeConnection() {
    }

    /**
     * Registers this view again on each attach, because onDetachedFromWindow may have cleared the
     * chat room's listener.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Constants.ideoChatRoom.listener = this
    }

    override fun onDetachedFromWindow() {
        // Clears the listener only while it still points at this view, so an IdeoView that
        // registered later is not cut off.
        if (Constants.ideoChatRoom.listener === this) {
            Constants.ideoChatRoom.listener = null
        }
        super.onDetachedFromWindow()
    }

    /// ////// ClickHereView.Listener//////////////
    override fun onClickHere() {
        // isLoginWithEmail returns true, so a returning user always sends EVENT_TO_SCANHERE. In
        // IDEO_CLICK_HERE that event leads to IDEO_FULL_CHARACTERS. A first-time user gets
        // showFirstIdeoScreen instead, which sends no event.
        val loginWithEmail: Boolean = isLoginWithEmail
        if (isFirestUseIdeo) {
            showFirstIdeoScreen()
        } else {
            ideoStateMachine.handleEvent(if (loginWithEmail) IdeoEvent.EVENT_TO_SCANHERE else IdeoEvent.EVENT_GO_LOGIN_EMAIL)
        }
    }

    /// ////// CharactersView.Listener//////////////
    override fun onCharacterClick(character: Characters) {
        // The nickname is stored before the transition so that IDEO_CONVERSATION.onEnter can use
        // it later. The machine moves to IDEO_WAITING_PERMISSION (it accepts this only from
        // IDEO_FULL_CHARACTERS) before the host is asked for audio permission.
        clickCharacter = character.nickName.toString()
        ideoStateMachine.handleEvent(IdeoEvent.EVENT_TO_WAITING_PERMISSSION)
        listener?.doRequestAudioPermission()
    }

    /// ////// IdeoChatRoom.Listener//////////////
    override fun onQnaData() {
        Log.i(this.javaClass.simpleName, "onQnaData: ")
        // Posted, so it is dropped while the view has no handler. Only IDEO_GET_CONFIG reacts: it
        // moves to IDEO_IDLE, whose onEnter then moves on to IDEO_CLICK_HERE.
        runOnUiThread({ ideoStateMachine.handleEvent(IdeoEvent.EVENT_GET_CONFIG_DONE) })
    }

    override fun onSwitchCharacter(character: String) {
        runOnUiThread {
            Timber.i("onSwitchCharacter ->$character ")
            // The chat room's character id is changed before the event is handled. The
            // IDEO_FULL_CHARACTERS and IDEO_CONVERSATION branches re-read
            // Constants.ideoChatRoom.character, so they run after the change. Every other state
            // ignores the event.
            Constants.ideoChatRoom.setCharacterId(character)

            ideoStateMachine.handleEvent(IdeoEvent.EVENT_CHARACTER_SELECTED(character))
        }
    }

    override fun onUserTalkStartInd(character: String) {
        runOnUiThread {
            Timber.i("onUserTalkStartInd ->$character ")
            // EVENT_TO_CONVERSATION opens the conversation only from IDEO_FULL_CHARACTERS or
            // IDEO_WAITING_PERMISSION. In any other state only the character id changes.
            Constants.ideoChatRoom.setCharacterId(character)
            ideoStateMachine.handleEvent(IdeoEvent.EVENT_TO_CONVERSATION)
        }
    }

    override fun onUserTalkInd(question: String) {
        Timber.i("onUserTalkInd ->$question")
        // Empty questions return here before anything is posted, so no EVENT_TALK reaches the
        // machine and any TTS playing keeps going.
        if (TextUtils.isEmpty(question)) {
            return
        }
        runOnUiThread {
            Timber.i("onUserTalkInd ->$question ")
            // Playback of the previous answer stops before the question is handled. EVENT_TALK
            // does work only in IDEO_CONVERSATION, where it shows the question, sends it with the
            // current conversation id and reports a voice input.
            Constants.ideoChatRoom.stopTts()
            ideoStateMachine.handleEvent(IdeoEvent.EVENT_TALK(question))
        }
    }

    override fun onUserConnectReq(user: String) {
        runOnUiThread {
            // The event is handled before the response is sent. From IDEO_CLICK_HERE or
            // IDEO_SCAN_HERE it jumps to IDEO_FULL_CHARACTERS. In every other state it changes
            // nothing, and the response is still sent.
            ideoStateMachine.handleEvent(IdeoEvent.EVENT_USER_CONNECT_REQ(user))
            Constants.ideoChatRoom.sendUserConnectRsp(user)
        }
    }

    /**
     * Stores the position in the chat room, posts EVENT_GET_IDEO_CONFIG (accepted only by
     * IDEO_NONE) and fetches the configuration with Retrofit. Success only stores the body and its
     * first character; the move out of IDEO_GET_CONFIG waits for onQnaData. Every failure path
     * goes through onIdeoFailure, which posts EVENT_QUIT_IDEO.
     */
    private fun getIdeoQna(bundle_id: String, position: Long) {
        Constants.ideoChatRoom.setPosition(position)
        runOnUiThread { ideoStateMachine.handleEvent(IdeoEvent.EVENT_GET_IDEO_CONFIG) }

        Timber.i("get qna config,  $bundle_id, pos:$position")
        NetworkUtils.getIdeoApiService()
            .getQnaCharacters(time = position, bundleId = bundle_id)
            .enqueue(object : Callback<IdeoQna> {
                override fun onFailure(call: Call<IdeoQna>, t: Throwable) {
                    onIdeoFailure(call, "Connect error", t)
                }

                override fun onResponse(call: Call<IdeoQna>, response: Response<IdeoQna>) {
                    // An unsuccessful response passes its error body text as the message. A null
                    // body, or a null or empty character list, is treated as a failure too.
                    if (response.isSuccessful) {
                        val body: IdeoQna? = response.body()
                        if (body == null) {
                            onIdeoFailure(call, "no ideo configurations!", null)
                        } else {
                            val characters = body.characters
                            if (characters == null || characters.size <= 0) {
                                onIdeoFailure(call, "no characters!", null)
                            } else {
                                Constants.ideoChatRoom.ideoQna = body
                                // The first character of the list becomes the current one.
                                // IDEO_CLICK_HERE and IDEO_FULL_CHARACTERS later hand it to their
                                // views.
                                Constants.ideoChatRoom.character = characters.get(0)
                            }
                        }
                    } else {
                        onIdeoFailure(call, response.errorBody()?.string(), null)
                    }
                }
            })
    }

    private fun transitionState(event: IdeoEvent) {
        // Posting defers the event until the running handleEvent call has finished and set
        // currentState. IDEO_IDLE.onEnter relies on this. onEnter runs while currentState still
        // names the old state, so a direct call there would be judged against IDEO_GET_CONFIG and
        // ignored.
        runOnUiThread({ ideoStateMachine.handleEvent(event) })
    }

    /**
     * From IDEO_GET_CONFIG, EVENT_QUIT_IDEO returns to IDEO_NONE. The toast shows only when
     * DebugSwitchs.debugFlag() is true; the state change happens either way.
     */
    private fun onIdeoFailure(call: Call<IdeoQna>?, message: String?, t: Throwable?) {
        runOnUiThread(
            {
                ideoStateMachine.handleEvent(IdeoEvent.EVENT_QUIT_IDEO)
                if (DebugSwitchs.debugFlag()) {
                    Toast.makeText(context, "IDEO error : $message", Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Returns true on every read, so each caller that chooses on it takes its first arm.
     */
    private val isLoginWithEmail: Boolean
        get() = true

    override fun onUseRemoteControl() {
        runOnUiThread({ ideoStateMachine.handleEvent(IdeoEvent.EVENT_USE_REMOTE_CONTROL) })
    }

    fun onSpeechStatus(active: Boolean) {
        // Posted straight to the conversation view without going through the state machine, so it
        // applies whatever the current state.
        runOnUiThread({ conversation_view.onSpeechStatus(active) })
    }

    override fun onQnaInd(answer: String, conversationId: Long) {
        // The id travels with the answer so that IDEO_CONVERSATION can drop answers that belong to
        // an earlier conversation.
        runOnUiThread({ ideoStateMachine.handleEvent(IdeoEvent.EVENT_QNA_IND(answer, conversationId)) })
    }

    override fun onTtsEnd() {
        Timber.i("on tts play end")
        runOnUiThread({ ideoStateMachine.handleEvent(IdeoEvent.EVENT_TTS_PLAY_END) })
    }

    override fun onTtsFail(error: String?) {
        Timber.i("on tts play fail, error:$error")
        runOnUiThread(
            {
                ideoStateMachine.handleEvent(IdeoEvent.EVENT_TTS_FAIL)
                if (DebugSwitchs.debugFlag()) {
                    Toast.makeText(context, "TTS error : $error", Toast.LENGTH_LONG).show()
                }
            })
    }

    override fun onQnaIndFail(cid: Long, text: String, error: String) {
        Timber.e("on qna fail, cid:$cid, txt:$text, e:$error")
        runOnUiThread(
            {
                ideoStateMachine.handleEvent(IdeoEvent.EVENT_QNA_IND_FAIL(text))
                if (DebugSwitchs.debugFlag()) {
                    Toast.makeText(context, "QNA error : $error", Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * True while the stored preference is 0 or below. setHasUseIdeo writes 1, and after that this
     * reads false.
     */
    private val isFirestUseIdeo: Boolean
        get() = (Utils.getPrefIntValue(
            context,
            Constants.PREF_KEY_FIRSTIDEO
        ) <= 0)

    private fun setHasUseIdeo() {
        Utils.savePrefIntValue(context, Constants.PREF_KEY_FIRSTIDEO, 1)
    }

    fun inSpeechScreen(): Boolean {
        // States are singleton objects, so this is true only while IDEO_CONVERSATION is current.
        return ideoStateMachine.currentState == IdeoState.IDEO_CONVERSATION
    }

    /**
     * Returns true when the view takes part in the resume. It handles the two states entered while
     * another activity is opened, and otherwise reports whether a session is open. Coming back
     * from IDEO_LOGIN_EMAIL clears Constants.keyIdeo and opens the character list, or closes the
     * session if the first-use flag is still unset. Coming back from IDEO_GO_PRIVACY returns to
     * IDEO_SHOW_FIRST_USE.
     */
    fun onInterceptResume(): Boolean {
        Timber.tag(TAG)
        Timber.e(
            "onResume: " + ideoStateMachine.currentState + "," + Constants.keyIdeo + " , "
        )
        if (ideoStateMachine.currentState == IdeoState.IDEO_LOGIN_EMAIL) {
            Constants.keyIdeo = false
            val event: IdeoEvent = if (isLoginWithEmail) {
                if (!isFirestUseIdeo) {
                    IdeoEvent.EVENT_TO_FULL_CHARACTERS
                } else {
                    IdeoEvent.EVENT_QUIT_IDEO
                }
            } else {
                IdeoEvent.EVENT_BACK
            }
            ideoStateMachine.handleEvent(event)
            return true
        } else if (ideoStateMachine.currentState == IdeoState.IDEO_GO_PRIVACY) {
            ideoStateMachine.handleEvent(IdeoEvent.EVENT_BACK)
            return true
        }
        return ideoStateMachine.currentState != IdeoState.IDEO_NONE
    }

    fun onInterceptOnPause(): Boolean {
        Timber.i("onInterceptOnPause : " + ideoStateMachine.currentState + ",")
        // The four skipped states are the ones in which this view starts the email or web
        // activity, waits on the permission request or settings page, or shows the first-use
        // screen. Pausing in any other state sends EVENT_QUIT_IDEO. Returns false in every case.
        if (ideoStateMachine.currentState != IdeoState.IDEO_LOGIN_EMAIL && ideoStateMachine.currentState != IdeoState.IDEO_WAITING_PERMISSION && ideoStateMachine.currentState != IdeoState.IDEO_GO_PRIVACY && ideoStateMachine.currentState != IdeoState.IDEO_SHOW_FIRST_USE) {
            ideoStateMachine.handleEvent(IdeoEvent.EVENT_QUIT_IDEO)
        }
        return false
    }

    fun onPlayerPlay() {}
    fun onPlayerPause(bundle_id: String, position: Long) {
        Timber.d("ideoview.onPlayerPause will start get qna arguments. $bundle_id-$position")
        // Resets the click-here label before each fetch.
        click_here_view.text?.setText(resources.getString(R.string.let_hava_chat))
        // A debug value of -1 means the player position divided by 1000 is used, so 125000 becomes
        // 125. Any other debug value sends the fixed 400.
        getIdeoQna(bundle_id, (if (DebugSwitchs.getDebugIdeoPostion() == -1) position / 1000 else 400))
    }

    fun onBackPressed(): Boolean {
        val currentState: IdeoState = ideoStateMachine.currentState
        // Back is consumed only in these five states. The conversation goes back to the character
        // list. The character list and the first-use screen go to IDEO_CLICK_HERE. IDEO_CLICK_HERE
        // closes to IDEO_NONE. IDEO_SCAN_HERE returns to prevState. Elsewhere, false leaves the
        // key to the caller.
        if ((currentState == IdeoState.IDEO_CONVERSATION || currentState == IdeoState.IDEO_FULL_CHARACTERS || currentState == IdeoState.IDEO_SCAN_HERE || currentState == IdeoState.IDEO_CLICK_HERE || currentState == IdeoState.IDEO_SHOW_FIRST_USE)) {
            ideoStateMachine.handleEvent(IdeoEvent.EVENT_BACK)
            return true
        }
        return false
    }

    fun onPermissionResult(requestCode: Int) {
        Timber.i("onPermissionResult : $requestCode")
        // A value equal to PackageManager.PERMISSION_GRANTED opens the conversation. Any other
        // value shows the settings dialog.
        if (requestCode == PackageManager.PERMISSION_GRANTED) {
            doConverstation()
        } else {
            // ask to goto settings
            showGoToSettingDialog()
        }
    }

    fun playerPause(position: Long) {
        Timber.tag(TAG)
        Timber.i("playerPause: %s", position)
    }

    fun playerResume() {
        // Handled directly, not posted. EVENT_RESUME closes the session from IDEO_GET_CONFIG,
        // IDEO_IDLE, IDEO_CLICK_HERE, IDEO_SHOW_FIRST_USE, IDEO_LOGIN_EMAIL and IDEO_SCAN_HERE.
        // The character list, permission wait, privacy and conversation states ignore it.
        ideoStateMachine.handleEvent(IdeoEvent.EVENT_RESUME)
    }

    /**
     * 首次用户使用过引导屏幕
     */
    private fun onFirstUseBackClicked(view: View) {
        // The view is removed here and again by IDEO_SHOW_FIRST_USE.onExit. The second call is
        // harmless because the field is already null by then. Back leads to IDEO_CLICK_HERE.
        removeFirstUseView()
        ideoStateMachine.handleEvent(IdeoEvent.EVENT_BACK)
    }

    private fun onFirstUseContinueClicked(view: View?) {
        // The first-use flag is saved before the transition, so isFirestUseIdeo already reads
        // false when a later resume checks it. The event then opens the character list.
        setHasUseIdeo()
        val loginWithEmail: Boolean = isLoginWithEmail
        ideoStateMachine.handleEvent(if (loginWithEmail) IdeoEvent.EVENT_TO_FULL_CHARACTERS else IdeoEvent.EVENT_GO_LOGIN_EMAIL)
    }

    /**
     * privacy
     */
    private fun onPrivacyClicked(view: View?) {
        // Sets Constants.keyIdeo, starts WebViewActivity and then sends EVENT_GO_PRIVACY, which
        // only IDEO_SHOW_FIRST_USE accepts. On return, onInterceptResume sends EVENT_BACK to go
        // back to the first-use screen.
        flagInLoginForLeaveScreen()
        val intent: Intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra("key_type", Constants.inWorldAiPrivacy)
        context.startActivity(intent)
        ideoStateMachine.handleEvent(IdeoEvent.EVENT_GO_PRIVACY)
    }

    private fun onTermsClicked(view: View) {
        // Same sequence as onPrivacyClicked, with a fixed page address passed in the key_type
        // extra.
        flagInLoginForLeaveScreen()
        val intent: Intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra(
            "key_type",
            "https://cdn.example/policy/terms-of-use.html"
        )
        context.startActivity(intent)
        ideoStateMachine.handleEvent(IdeoEvent.EVENT_GO_PRIVACY)
    }

    private fun onPersonalInfoClicked(view: View) {
        // Same sequence as onTermsClicked, with a different fixed page address.
        flagInLoginForLeaveScreen()
        val intent: Intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra(
            "key_type",
            "https://cdn.example/policy/personal-information.html"
        )
        context.startActivity(intent)
        ideoStateMachine.handleEvent(IdeoEvent.EVENT_GO_PRIVACY)
    }

    private fun doConverstation() {
        ideoStateMachine.handleEvent(IdeoEvent.EVENT_TO_CONVERSATION)
    }

    private fun showGoToSettingDialog() {
        // The dialog cannot be cancelled, so it closes only through one of its two buttons, and
        // each button sets the next state. Cancel returns to the character list. Okay keeps the
        // permission wait and opens this app's system details page, where the permission can be
        // granted.
        val curDialog1: CommNoticeDialog = CommNoticeDialog(context)
        curDialog1.setCancelable(false)
        curDialog1.setContentView(R.layout.active_code_dialog)
        curDialog1.setBtnView(
            resources.getString(R.string.account_signout_tip_cancel),
            R.id.btn_resent,
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    curDialog1.dismiss()
                    ideoStateMachine.handleEvent(IdeoEvent.EVENT_TO_FULL_CHARACTERS)
                }
            })
        curDialog1.setBtnView(
            resources.getString(R.string.sign_confirmation_okay),
            R.id.btn_okay,
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    curDialog1.dismiss()
                    // From IDEO_WAITING_PERMISSION this event changes nothing, so the state stays
                    // one that onInterceptOnPause leaves open while the settings page is in front.
                    ideoStateMachine.handleEvent(IdeoEvent.EVENT_TO_WAITING_PERMISSSION)
                    // Builds a package: URI for this app, which
                    // ACTION_APPLICATION_DETAILS_SETTINGS needs to open the right details page.
                    val packageURI: Uri? = Uri.fromParts("package", context.packageName, null)
                    val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.setData(packageURI)
                    context.startActivity(intent)
                }
            })
        curDialog1.setNoticeContent(resources.getString(R.string.judge_go_to_setting_dialog))
        curDialog1.setTitle(resources.getString(R.string.verify_go_to_setting))
        curDialog1.show()
    }

    private fun flagInLoginForLeaveScreen() {
        // Set before each outside activity is started. Only the IDEO_LOGIN_EMAIL branch of
        // onInterceptResume clears it.
        Constants.keyIdeo = true
    }

    private fun goEmailLogin() {
        // Called from IDEO_LOGIN_EMAIL.onEnter, so entering that state always leaves the screen.
        val intent: Intent = Intent(context, EmailInputActivity::class.java)
        flagInLoginForLeaveScreen()
        context.startActivity(intent)
    }

    private fun showFirstIdeoScreen() {
        // Only shows the click-here view and asks the host for the intro video. It sends no event,
        // so the state stays IDEO_CLICK_HERE.
        click_here_view.visibility = VISIBLE
        listener?.showFirstIdeoVideoIntroduce()
    }

    /**
     * QR CODE 界面后退按键响应
     */
    private fun onScanBackClicked(view: View) {
        // Ignores the result of onBackPressed. In IDEO_SCAN_HERE this goes back to prevState.
        onBackPressed()
    }

    /**
     * CHARACTER 界面后退按键响应
     */
    private fun onCharactersBackClicked(view: View) {
        // In IDEO_FULL_CHARACTERS this leads to IDEO_CLICK_HERE. In IDEO_WAITING_PERMISSION, where
        // the list is also visible, onBackPressed does nothing.
        onBackPressed()
    }

    /**
     * 会话界面后退按键响应
     */
    private fun onConversationBackClicked(view: View) {
        // In IDEO_CONVERSATION this returns to the character list and ends the conversation
        // through its onExit.
        onBackPressed()
    }

    /**
     * 首次用户使用过引导屏幕
     */
    private fun addFirstUseView() {
        // show first use view
        firstUseIdeoView = FirstUseIdeoView(context)
        // Link wiring: the here link calls onPrivacyClicked, the privacy link calls
        // onPersonalInfoClicked and the term link calls onTermsClicked. All three pass through
        // IDEO_GO_PRIVACY.
        firstUseIdeoView?.setBackIconListener({ view ->
            onFirstUseBackClicked(view)
        })
        firstUseIdeoView?.setContinueListener({ view -> onFirstUseContinueClicked(view) })
        firstUseIdeoView?.setHereClickListener({ view -> onPrivacyClicked(view) })
        firstUseIdeoView?.setPrivacyClickListener({ view -> onPersonalInfoClicked(view) })
        firstUseIdeoView?.setTermClickListener({ view -> onTermsClicked(view) })
        // Shows the character stored when the configuration arrived.
        firstUseIdeoView?.setCharacter(Constants.ideoChatRoom.character)
        val lp: ViewGroup.LayoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Added with MATCH_PARENT on both axes so it covers the container, which
        // IDEO_SHOW_FIRST_USE has just started widening to the screen width.
        ideo_view_container.addView(firstUseIdeoView!!, lp)
    }

    /**
     * 首次用户使用过引导屏幕
     */
    private fun removeFirstUseView() {
        if (null != firstUseIdeoView) {
            ideo_view_container.removeView(firstUseIdeoView)
        }
        firstUseIdeoView = null
    }

    /**
     * Animates the container width over 500 ms from its measured width to newWidth, writing the
     * layout width on every frame. On a 1920-pixel-wide display IDEO_CLICK_HERE targets 960 and
     * the full-screen states target 1920. A container that was never measured starts from 0.
     */
    private fun onSizeChange(newWidth: Int) {
        val animator: ValueAnimator =
            ValueAnimator.ofInt(ideo_view_container.getMeasuredWidth(), newWidth)
        animator.setDuration(500L)
        animator.addUpdateListener(ValueAnimator.AnimatorUpdateListener {
            val newValue: Int = animator.getAnimatedValue() as Int
            val layoutParams: ViewGroup.LayoutParams = ideo_view_container.getLayoutParams()
            layoutParams.width = newValue
            ideo_view_container.setLayoutParams(layoutParams)
        })
        animator.start()
    }

    private fun runOnUiThread(block: () -> Unit) {
        // Posts to the view's handler instead of running inline, so the block always runs later,
        // even when called on that thread. While the view is not attached the handler is null and
        // the block is dropped without notice.
        val handler = this.handler
        if (null != handler) {
            handler.post { block() }
        }
    }

    /**
     * Each state is a singleton object whose hooks receive the owning view. handleEvent calls
     * onExit on the old state before onEnter on the new one, so visibility set by the enter hook
     * wins over the exit hook.
     */
    sealed class IdeoState {
        abstract fun onEnter(ideoView: IdeoView)
        abstract fun onExit(ideoView: IdeoView)

        object IDEO_NONE : IdeoState() {
            override fun onEnter(ideoView: IdeoView) {
                // Restores the player controls, hides the whole overlay and gives the play button
                // focus. This state is reached by quitting, by resuming, or by backing out of
                // IDEO_CLICK_HERE.
                if (null != ideoView.listener) {
                    ideoView.listener!!.onHidePlayerController(false)
                }
                ideoView.ideo_view_container.visibility = GONE
                if (null != ideoView.listener) {
                    ideoView.listener!!.onSetPlayButtonFocused()
                }
            }

            override fun onExit(ideoView: IdeoView) {
            }
        }

        object IDEO_LOGIN_EMAIL : IdeoState() {
            override fun onEnter(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onEnter EVENT_LOGIN_EMAIL")
                // Starts the email activity as soon as the state is entered. onInterceptResume
                // handles the return.
                ideoView.goEmailLogin()
            }

            override fun onExit(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onExit EVENT_LOGIN_EMAIL")
                // Leaving makes the overlay and click-here view visible. A following
                // IDEO_FULL_CHARACTERS hides click_here_view again, and IDEO_NONE hides the
                // container.
                ideoView.click_here_view.visibility = VISIBLE
                ideoView.ideo_view_container.visibility = VISIBLE
            }
        }

        object IDEO_GET_CONFIG : IdeoState() {
            override fun onEnter(ideoView: IdeoView) {
            }

            override fun onExit(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onExit IDEO_GET_CONFIG")
                // Runs on every exit. When the exit leads to IDEO_NONE, that state's onEnter runs
                // next and hides the container again.
                ideoView.ideo_view_container.visibility = VISIBLE
            }
        }

        object IDEO_IDLE : IdeoState() {
            override fun onEnter(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onEnter IDEO_IDLE")
                // Sent through transitionState so it is handled after currentState has become
                // IDEO_IDLE.
                ideoView.transitionState(IdeoEvent.EVENT_TO_CLICKHERE)
            }

            override fun onExit(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onExit IDEO_IDLE")
            }
        }

        object IDEO_SHOW_FIRST_USE : IdeoState() {
            override fun onEnter(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onEnter IDEO_SHOW_FIRST_USE")
                ideoView.ideo_view_container.visibility = VISIBLE
                // Full display width, with the player controls hidden while the first-use view is
                // on top.
                val width: Int = ideoView.resources.displayMetrics.widthPixels
                ideoView.onSizeChange(width)
                if (null != ideoView.listener) {
                    ideoView.listener!!.onHidePlayerController(true)
                }
                ideoView.addFirstUseView()
                ideoView.click_here_view.visibility = GONE
            }

            override fun onExit(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onExit IDEO_SHOW_FIRST_USE")
                ideoView.removeFirstUseView()
            }
        }

        object IDEO_CLICK_HERE : IdeoState() {
            override fun onEnter(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onEnter IDEO_CLICK_HERE")
                ideoView.ideo_view_container.visibility = VISIBLE
                ideoView.click_here_view.visibility = VISIBLE
                ideoView.click_here_view.character = Constants.ideoChatRoom.character
                // Half the display width, so a 1920-pixel display gives 960.
                ideoView.onSizeChange(ideoView.resources.displayMetrics.widthPixels / 2)

                // do not show click here
                if ((ideoView.player != null) && ideoView.player.isPlaying) {
                    ideoView.click_here_view.visibility = GONE
                }
                if (null != ideoView.listener) {
                    ideoView.listener!!.showPlayerControllerDim(true)
                    ideoView.listener!!.onHidePlayerController(false)
                    ideoView.listener!!.onSetPlayButtonFocused()
                }
            }

            override fun onExit(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onExit IDEO_CLICK_HERE")
                ideoView.click_here_view.visibility = GONE
            }
        }

        object IDEO_SCAN_HERE : IdeoState() {
            override fun onEnter(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onEnter IDEO_SCAN_HERE")
                ideoView.ideo_view_container.visibility = VISIBLE
                ideoView.scan_here_view.visibility = VISIBLE
                // The QR code is set on every entry, and img_scan_here is then hidden.
                ideoView.scan_here_view.setQrCode()
                ideoView.scan_here_view.img_scan_here.visibility = GONE
                val width: Int = ideoView.resources.displayMetrics.widthPixels
                ideoView.onSizeChange(width)
                if (null != ideoView.listener) {
                    ideoView.listener!!.onHidePlayerController(true)
                }
            }

            override fun onExit(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onExit IDEO_SCAN_HERE")
                ideoView.scan_here_view.visibility = GONE
            }
        }

        object IDEO_FULL_CHARACTERS : IdeoState() {
            override fun onEnter(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onEnter IDEO_FULL_CHARACTERS")
                // The list and the selection are read from the chat room on every entry, so coming
                // back from IDEO_CONVERSATION or IDEO_SCAN_HERE shows the current character.
                ideoView.qrcode_button.visibility = GONE
                ideoView.characters_view.visibility = VISIBLE
                ideoView.characters_view.character = Constants.ideoChatRoom.character
                ideoView.characters_view.setCharacters(Constants.ideoChatRoom.characters)

                ideoView.click_here_view.visibility = GONE
                ideoView.onSizeChange(ideoView.resources.displayMetrics.widthPixels)
                if (null != ideoView.listener) {
                    ideoView.listener!!.onHidePlayerController(true)
                    ideoView.listener!!.showPlayerControllerDim(true)
                }
            }

            override fun onExit(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onExit IDEO_FULL_CHARACTERS")
                ideoView.characters_view.visibility = GONE
            }
        }

        object IDEO_WAITING_PERMISSION : IdeoState() {
            override fun onEnter(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onEnter IDEO_WAITING_PERMISSION")
                // Shows the character list again after IDEO_FULL_CHARACTERS.onExit has just hidden
                // it, re-reading the list in the same way, so it stays visible behind the
                // permission request.
                ideoView.characters_view.visibility = VISIBLE
                ideoView.ideo_view_container.visibility = VISIBLE

                ideoView.characters_view.character = Constants.ideoChatRoom.character
                ideoView.characters_view.setCharacters(Constants.ideoChatRoom.characters)
            }

            override fun onExit(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onExit IDEO_WAITING_PERMISSION")
                ideoView.characters_view.visibility = GONE
            }
        }

        object IDEO_GO_PRIVACY : IdeoState() {
            override fun onEnter(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onEnter IDEO_GO_PRIVACY")
            }

            override fun onExit(ideoView: IdeoView) {
                Timber.tag(TAG)
                Timber.e("onExit IDEO_GO_PRIVACY")
                // The only way out is EVENT_BACK to IDEO_SHOW_FIRST_USE, whose onEnter makes the
                // container visible again and adds a new first-use view.
                ideoView.click_here_view.visibility = GONE
                ideoView.ideo_view_container.visibility = GONE
            }
        }

        object IDEO_CONVERSATION : IdeoState() {
            /**
             * Lives in the singleton state object, so every IdeoView shares it. It holds the entry
             * time in milliseconds while a conversation is open, and 0 otherwise.
             */
            var converstionId: Long = 0
                private set

            override fun onEnter(ideoView: IdeoView) {
                // A fresh id on every entry keeps late answers from the previous conversation
                // apart from this one.
                converstionId = System.currentTimeMillis()
                Timber.tag(TAG)
                Timber.e("onEnter IDEO_CONVERSATION, cid:$converstionId")
                // The greeting joins answerFirst, the clicked nickname and answerSecond with no
                // separator added. It is shown as the first answer under the new id.
                val qna: String = ideoView.answerFirst + ideoView.clickCharacter + ideoView.answerSecond
                ideoView.qrcode_button.visibility = GONE
                ideoView.conversation_view.visibility = VISIBLE
                ideoView.characters_view.visibility = GONE
                ideoView.conversation_view.setCharacter(Constants.ideoChatRoom.character)
                // History is cleared before the greeting is added, so re-entering from
                // IDEO_SCAN_HERE or the character list starts with an empty view.
                ideoView.conversation_view.clearHistory()

                ideoView.onSizeChange(ideoView.resources.displayMetrics.widthPixels)
                if (null != ideoView.listener) {
                    ideoView.listener!!.onHidePlayerController(true)
                }
                ideoView.conversation_view.onQnaInd(qna, converstionId)
                if (null != ideoView.listener) {
                    ideoView.listener!!.showPlayerControllerDim(true)
                }
            }

            override fun onExit(ideoView: IdeoView) {
                Timber.i("onExit IDEO_CONVERSATION  ")
                // Resetting to 0 means answers arriving after exit no longer match until the next
                // entry sets a new id.
                converstionId = 0
                Constants.ideoChatRoom.stopTts()
                ideoView.conversation_view.onSpeechStatus(false)
                ideoView.conversation_view.visibility = GONE
            }
        }
    }

    /**
     * Events without a payload are singleton objects matched by equality in handleEvent. The data
     * classes carry a payload and are matched with is, so two EVENT_TALK values with different
     * questions take the same branch.
     */
    sealed class IdeoEvent {
        object EVENT_GET_IDEO_CONFIG : IdeoEvent()
        object EVENT_GET_CONFIG_DONE : IdeoEvent()
        object EVENT_TO_CLICKHERE : IdeoEvent()
        object EVENT_TO_SCANHERE : IdeoEvent()
        object EVENT_TO_FULL_CHARACTERS : IdeoEvent()
        object EVENT_TO_WAITING_PERMISSSION : IdeoEvent()
        object EVENT_TO_CONVERSATION : IdeoEvent()
        object EVENT_QUIT_IDEO : IdeoEvent()
        object EVENT_BACK : IdeoEvent()
        object EVENT_USE_REMOTE_CONTROL : IdeoEvent()
        object EVENT_SHOW_FIRST_USE : IdeoEvent()
        object EVENT_GO_LOGIN_EMAIL : IdeoEvent()
        object EVENT_GO_PRIVACY : IdeoEvent()
        data class EVENT_CHARACTER_SELECTED(val character: String) :
            IdeoEvent()

        data class EVENT_TALK(val question: String) :
            IdeoEvent()

        data class EVENT_USER_CONNECT_REQ(val user: String) :
            IdeoEvent()

        /**
         * handleEvent compares this converstionId with IDEO_CONVERSATION.converstionId before the
         * answer is shown or spoken.
         */
        data class EVENT_QNA_IND(val answer: String, val converstionId: Long) :
            IdeoEvent()

        data class EVENT_QNA_IND_FAIL(val answer: String) :
            IdeoEvent()

        object EVENT_TTS_PLAY_END : IdeoEvent()
        object EVENT_TTS_FAIL : IdeoEvent()
        object EVENT_RESUME : IdeoEvent()
    }

    /**
     * Inner so that its branches can reach the view's private child views. A hook that needs
     * another transition must post it through transitionState. A nested handleEvent call would be
     * judged against the old state, and the outer call's assignment would then overwrite its
     * result.
     */
    inner class IdeoStateMachine {
        var currentState: IdeoState = IdeoState.IDEO_NONE
            private set
        /**
         * Read only by IDEO_SCAN_HERE, which returns on EVENT_BACK to the state it was entered
         * from.
         */
        private var prevState: IdeoState = IdeoState.IDEO_NONE

        fun handleEvent(event: IdeoEvent) {
            Timber.i("event : $event")
            // Starts as the current state. An event that the current state does not list leaves it
            // unchanged, so no hooks run.
            var nextState: IdeoState = currentState

            // processing the next state
            when (currentState) {
                IdeoState.IDEO_NONE -> when (event) {
                    IdeoEvent.EVENT_GET_IDEO_CONFIG -> nextState =
                        IdeoState.IDEO_GET_CONFIG
                    // Only EVENT_GET_IDEO_CONFIG leaves IDEO_NONE.
                    IdeoEvent.EVENT_QUIT_IDEO, IdeoEvent.EVENT_RESUME -> {}
                    else -> {}
                }

                IdeoState.IDEO_GET_CONFIG -> when (event) {
                    IdeoEvent.EVENT_GET_CONFIG_DONE -> nextState =
                        IdeoState.IDEO_IDLE
                    IdeoEvent.EVENT_QUIT_IDEO, IdeoEvent.EVENT_RESUME -> nextState =
                        IdeoState.IDEO_NONE
                    else -> {}
                }

                IdeoState.IDEO_IDLE -> when (event) {
                    IdeoEvent.EVENT_TO_CLICKHERE -> nextState =
                        IdeoState.IDEO_CLICK_HERE
                    IdeoEvent.EVENT_QUIT_IDEO, IdeoEvent.EVENT_RESUME -> nextState =
                        IdeoState.IDEO_NONE
                    IdeoEvent.EVENT_TO_FULL_CHARACTERS -> nextState =
                        IdeoState.IDEO_FULL_CHARACTERS
                    else -> {}
                }

                IdeoState.IDEO_CLICK_HERE -> when (event) {
                    // Both events open the character list. From this state, EVENT_TO_SCANHERE does
                    // not lead to IDEO_SCAN_HERE.
                    IdeoEvent.EVENT_TO_SCANHERE, IdeoEvent.EVENT_TO_FULL_CHARACTERS -> nextState =
                        IdeoState.IDEO_FULL_CHARACTERS
                    IdeoEvent.EVENT_SHOW_FIRST_USE -> nextState =
                        IdeoState.IDEO_SHOW_FIRST_USE
                    IdeoEvent.EVENT_QUIT_IDEO, IdeoEvent.EVENT_BACK, IdeoEvent.EVENT_RESUME -> nextState =
                        IdeoState.IDEO_NONE
                    IdeoEvent.EVENT_GO_LOGIN_EMAIL -> nextState =
                        IdeoState.IDEO_LOGIN_EMAIL
                    is IdeoEvent.EVENT_USER_CONNECT_REQ -> nextState =
                        IdeoState.IDEO_FULL_CHARACTERS

                    else -> {}
                }

                IdeoState.IDEO_SHOW_FIRST_USE -> when (event) {
                    IdeoEvent.EVENT_BACK -> nextState =
                        IdeoState.IDEO_CLICK_HERE
                    IdeoEvent.EVENT_QUIT_IDEO, IdeoEvent.EVENT_RESUME -> nextState =
                        IdeoState.IDEO_NONE
                    IdeoEvent.EVENT_GO_LOGIN_EMAIL -> nextState =
                        IdeoState.IDEO_LOGIN_EMAIL
                    IdeoEvent.EVENT_GO_PRIVACY -> nextState =
                        IdeoState.IDEO_GO_PRIVACY
                    IdeoEvent.EVENT_TO_FULL_CHARACTERS -> nextState =
                        IdeoState.IDEO_FULL_CHARACTERS
                    else -> {}
                }

                IdeoState.IDEO_LOGIN_EMAIL -> when (event) {
                    IdeoEvent.EVENT_QUIT_IDEO, IdeoEvent.EVENT_RESUME -> nextState =
                        IdeoState.IDEO_NONE
                    IdeoEvent.EVENT_BACK -> nextState =
                        IdeoState.IDEO_CLICK_HERE
                    IdeoEvent.EVENT_TO_FULL_CHARACTERS -> nextState =
                        IdeoState.IDEO_FULL_CHARACTERS
                    else -> {}
                }

                // Quit and resume are ignored here. Only EVENT_BACK, sent by onInterceptResume,
                // leaves this state.
                IdeoState.IDEO_GO_PRIVACY -> when (event) {
                    IdeoEvent.EVENT_BACK -> nextState =
                        IdeoState.IDEO_SHOW_FIRST_USE
                    else -> {}
                }

                IdeoState.IDEO_FULL_CHARACTERS -> when (event) {
                    IdeoEvent.EVENT_TO_WAITING_PERMISSSION -> nextState =
                        IdeoState.IDEO_WAITING_PERMISSION
                    IdeoEvent.EVENT_QUIT_IDEO -> nextState =
                        IdeoState.IDEO_NONE
                    IdeoEvent.EVENT_TO_SCANHERE -> nextState =
                        IdeoState.IDEO_SCAN_HERE
                    // This matches currentState, so the check at the end finds no change and no
                    // hooks run.
                    IdeoEvent.EVENT_TO_FULL_CHARACTERS -> nextState =
                        IdeoState.IDEO_FULL_CHARACTERS
                    IdeoEvent.EVENT_TO_CONVERSATION -> nextState =
                        IdeoState.IDEO_CONVERSATION
                    IdeoEvent.EVENT_BACK -> nextState =
                        IdeoState.IDEO_CLICK_HERE
                    is IdeoEvent.EVENT_CHARACTER_SELECTED -> {
                        // A character switch stays in this state and only refreshes the shown
                        // character.
                        characters_view.character = Constants.ideoChatRoom.character
                    }
                    else -> {}
                }

                IdeoState.IDEO_SCAN_HERE -> when (event) {
                    IdeoEvent.EVENT_QUIT_IDEO, IdeoEvent.EVENT_RESUME -> nextState =
                        IdeoState.IDEO_NONE
                    // For example, IDEO_FULL_CHARACTERS to IDEO_SCAN_HERE stores
                    // IDEO_FULL_CHARACTERS in prevState, so back returns there and runs its
                    // onEnter again.
                    IdeoEvent.EVENT_BACK -> nextState = prevState
                    is IdeoEvent.EVENT_USER_CONNECT_REQ -> nextState =
                        IdeoState.IDEO_FULL_CHARACTERS
                    else -> {}
                }

                IdeoState.IDEO_WAITING_PERMISSION -> when (event) {
                    // Back from the permission wait skips the character list and goes to
                    // IDEO_CLICK_HERE.
                    IdeoEvent.EVENT_BACK -> nextState =
                        IdeoState.IDEO_CLICK_HERE
                    IdeoEvent.EVENT_TO_CONVERSATION -> nextState =
                        IdeoState.IDEO_CONVERSATION
                    IdeoEvent.EVENT_TO_FULL_CHARACTERS -> nextState =
                        IdeoState.IDEO_FULL_CHARACTERS
                    else -> {}
                }

                IdeoState.IDEO_CONVERSATION -> when (event) {
                    IdeoEvent.EVENT_QUIT_IDEO -> nextState =
                        IdeoState.IDEO_NONE
                    IdeoEvent.EVENT_TO_SCANHERE -> nextState =
                        IdeoState.IDEO_SCAN_HERE
                    IdeoEvent.EVENT_TO_FULL_CHARACTERS, IdeoEvent.EVENT_BACK -> nextState =
                        IdeoState.IDEO_FULL_CHARACTERS
                    is IdeoEvent.EVENT_TALK -> {
                        // The question is shown, sent with the current id, and then a voice input
                        // is reported. The state stays IDEO_CONVERSATION.
                        conversation_view.onUserTalkInd(event.question)
                        Constants.ideoChatRoom.qna(
                            event.question,
                            IdeoState.IDEO_CONVERSATION.converstionId
                        )
                        Constants.ideoChatRoom.sendVoiceInputEvent()
                    }

                    is IdeoEvent.EVENT_CHARACTER_SELECTED -> {
                        conversation_view.setCharacter(Constants.ideoChatRoom.character)
                    }

                    is IdeoEvent.EVENT_QNA_IND -> {
                        // An answer tagged 4000 that arrives after re-entry has set the id to 5000
                        // is only logged.
                        if (event.converstionId == IdeoState.IDEO_CONVERSATION.converstionId) {
                            conversation_view.onQnaInd(
                                event.answer,
                                IdeoState.IDEO_CONVERSATION.converstionId
                            )
                            // Only matched answers are spoken, under the same id.
                            Constants.ideoChatRoom.tts(event.answer, event.converstionId)
                        } else {
                            Timber.i("event qna answer, but conversation id not same, ignore."
                                    + event.converstionId + "," + IdeoState.IDEO_CONVERSATION.converstionId + " ")
                        }
                    }

                    is IdeoEvent.EVENT_TTS_PLAY_END, is IdeoEvent.EVENT_QNA_IND_FAIL -> {}
                    is IdeoEvent.EVENT_TTS_FAIL -> {}
                    else -> {}
                }
            }
            // Hooks run only on a real change: the old state exits, the new one enters, and only
            // then are prevState and currentState updated. During onEnter, currentState still
            // names the old state.
            if (nextState != currentState) {
                currentState.onExit(this@IdeoView)
                nextState.onEnter(this@IdeoView)

                // save current state before we update the current state.
                prevState = currentState
                currentState = nextState
            }
        }
    }

    companion object {
        private val TAG: String = "IdeoView"

        // The scan-here back click as a static handler (the form app/ui/listeners' click dispatcher
        // calls).
        @JvmStatic
        fun onIdeoViewClick(ideoView: IdeoView, view: View) = ideoView.onScanBackClicked(view)
    }

    init {
        // Inflates the layout into this view and wires each child's back icon to a handler that
        // ends in onBackPressed. Because the view registers with the chat room here as well as on
        // attach, callbacks can arrive before attachment, and runOnUiThread drops them until a
        // handler exists.
        inflate(context, R.layout.ideo_view, this)
        ideo_view_container = findViewById(R.id.ideo_view_container)
        scan_here_view = findViewById(R.id.scan_here_view)
        scan_here_view.setBackIconListener({ v -> onScanBackClicked(v) })
        click_here_view = findViewById(R.id.click_here_view)
        click_here_view.setListener(this)
        characters_view = findViewById(R.id.characters_view)
        characters_view.setListener(this)
        characters_view.setBackIconListener({ v -> onCharactersBackClicked(v) })
        conversation_view = findViewById(R.id.conversation_view)
        conversation_view.setListener(this)
        conversation_view.setBackIconListener({ v -> onConversationBackClicked(v) })
        qrcode_button = findViewById(R.id.qrcode_button)
        answerFirst = getResources().getString(R.string.introduce_sound_start)
        answerSecond = getResources().getString(R.string.introduce_sound_end)
        Constants.ideoChatRoom.listener = this
    }
}
