/*
 * Runs full-screen playback. It reads a Program, an optional Drm and routing flags from the
 * launching Intent, picks one player fragment by the kind of content, and places it in the
 * fragment container. Key events, pause and resume interception, back navigation and
 * speech-recognizer callbacks are then passed to that fragment, mostly behind a program != null
 * check, because the fragment is assigned only when a program was supplied. onNewIntent removes
 * the current fragment, may write playback history, and runs the same intent parsing again.
 * onResume blocks playback with a dialog once the DRM has expired.
 */
package com.ralsadex.tv.tclchannel.ui.player

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_CHANNEL_DOWN
import android.view.KeyEvent.KEYCODE_CHANNEL_UP
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_INFO
import androidx.fragment.app.FragmentTransaction
import com.google.gson.Gson
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.ConfigManger
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.MainActivity
import com.ralsadex.tv.tclchannel.ui.PlayableActivity
import com.ralsadex.tv.tclchannel.ui.account.CommNoticeDialog
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.foryou.home.HomeFragment
import com.ralsadex.tv.tclchannel.ui.foryou.tvseries.TvSeriesPlayerFragment
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMoviePlayerFragment
import com.ralsadex.tv.tclchannel.ui.ideo.IdeoPlayerFragment
import com.ralsadex.tv.tclchannel.ui.ideo.IdeoSpeechRecognizer
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * Also serves as the IdeoSpeechRecognizer listener. Each recognizer callback goes to the Ideo
 * fragment's view, and only when that fragment is the one in use.
 */
class PlayerActivity : PlayableActivity(), IdeoSpeechRecognizer.Listener {
    /**
     * Holds at most one notice dialog. A new dialog dismisses the previous one, and onDestroy
     * dismisses whichever is left.
     */
    private var showingDialog: Dialog? = null
    /**
     * Assigned only in initBaseOnIntent, and only when program is non-null. The program != null
     * checks elsewhere are what show it has been assigned.
     */
    private lateinit var playerFragment: AbstractPlayerFragment
    private var program: Program? = null
    private var drm: Drm? = null
    /**
     * Passed unchanged to every fragment factory. It is re-read from key_playing_type with the
     * same default of 2.
     */
    private var playingType = 2
    /**
     * Read only in onCreate, so onNewIntent keeps the first value. In onBackPressed, 2 returns to
     * the main screen, other positive values depend on the shortcut configuration, and 0 or less
     * means normal back handling. In backMainActivity, 1 stops the intent data from being
     * forwarded.
     */
    private var fromDeepLink = 0
    private var canSwitchChannel = "-1"
    /**
     * Read only in onCreate, so later intents handled by onNewIntent keep the first value.
     */
    private var gameMovieContentString: String? = null
    /**
     * True only when the int extra key_remainder_dlg equals 1.
     */
    private var fromRemainderDialog = false
    private var fromBanner = false
    /**
     * Overwritten only when the extra is present, so a later intent without it keeps the previous
     * value.
     */
    private var programIndexInfo: String? = null
    /**
     * Created only in the Ideo branch of initBaseOnIntent. It stays null for other content, which
     * makes its callers no-ops.
     */
    private var ideoSpeechRecognizer: IdeoSpeechRecognizer? = null

    private var fromRetentionDialog = false
    private var channelRecommendType: String? = null
    private var watchNextFilm: String = ""
    /**
     * One-shot flag: onResume acts on it once and then clears it.
     */
    private var needSetHomeFragmentResponse = false

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy. The reference is weak, so this static field
         * does not keep a finished activity alive. Only this class can write it.
         */
        var playerActivity: WeakReference<PlayerActivity>? = null
            private set

        /**
         * Returns true only when a live activity exists, it has a program, and its fragment is a
         * LiveTVPlayerFragment. Checking the program first means the lateinit fragment is never
         * read before it is assigned.
         */
        fun isLivetvPlaying(): Boolean {
            val ref = playerActivity
            if (ref == null) return false
            if (ref.get() == null) return false

            val activity = ref.get()
            // get() is called again, and the referent may have been cleared since the previous
            // check, so activity is null-checked again here.
            val fragment = if (activity != null && activity.program != null) activity.playerFragment else null
            if (fragment is LiveTVPlayerFragment<*>) {
                Timber.i(" is live tv  in full screen.")
                return true
            }
            return false
        }
    }

    /**
     * Starts MainActivity in a new task. For channel programs it adds the bundle id as param2, and
     * the channel id as chl_ui_id when one is available. Callers usually finish this activity
     * afterwards through super.onBackPressed.
     */
    private fun backMainActivity() {
        playerFragment.clearPlayerListenerCallback()
        if (program != null && program!!.isChannel) {
            val openIntent = Intent(this@PlayerActivity, MainActivity::class.java)
            openIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            openIntent.data = intent.data
            // When launched from a reminder, the bundle id comes from Constants.playingChannel,
            // and the program's own bundle id is used only if that is null. The channel id is
            // added only when playingChannel provides one.
            if (fromRemainderDialog) {
                var streamFavoriteId = Constants.playingChannel?.bundleId
                var channelUid = Constants.playingChannel?.id
                if (streamFavoriteId == null) {
                    streamFavoriteId = program?.bundleId
                }
                Timber.tag("PlayerActivity")
                Timber.i("onBackPressed from reminder, bundleId=$streamFavoriteId")
                if (streamFavoriteId != null) {
                    openIntent.putExtra("param2", streamFavoriteId)
                }
                if (channelUid != null) {
                    openIntent.putExtra("chl_ui_id", channelUid)
                }
            } else {
                val bundleId = program?.bundleId
                if (bundleId != null) {
                    Timber.tag("PlayerActivity")
                    Timber.i("onBackPressed, bundleId=$bundleId")
                    openIntent.putExtra("param2", bundleId)
                }
            }
            startActivity(openIntent)
        } else {
            val openIntent = Intent(this@PlayerActivity, MainActivity::class.java)
            openIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // When fromDeepLink is exactly 1, the intent data is not passed on to the main screen.
            if (fromDeepLink != 1) {
                openIntent.data = intent.data
            }
            Timber.i("start main screen.")
            startActivity(openIntent)
        }
    }

    /**
     * Called from onCreate and onNewIntent. It refreshes the intent-derived fields, then chooses a
     * fragment in this order: game movie, Ideo Q&A (only if voice input is supported), live TV,
     * series, and finally VOD. For example, a program that is both a game movie and a series gets
     * GameMoviePlayerFragment, because that check comes first.
     */
    private fun initBaseOnIntent() {
        // Also read in onCreate. Reading it again here lets onNewIntent pick up a new value.
        canSwitchChannel = intent.getStringExtra("key_switch") ?: "-1"
        program = intent.getParcelableExtra("key_program") as Program?
        drm = intent.getParcelableExtra("Key_drm") as Drm?
        fromRemainderDialog = intent.getIntExtra("key_remainder_dlg", 0) == 1
        fromRetentionDialog = intent.getBooleanExtra("key_from_retention_dialog", false)
        fromBanner = intent.getBooleanExtra("key_from_banner", false)
        channelRecommendType = intent.getStringExtra(Constants.KEY_CHNNEL_RECOMMEND_TYPE)
                ?: Constants.DEF_CHNNEL_RECOMMEND_TYPE

        Timber.tag("PlayerActivity")
        Timber.i("init from intent : drm%s ", drm)
        Timber.tag("PlayerActivity")
        Timber.e("desc.ready:" + program?.desc?.isNotEmpty() + ",link.ready:" + program?.isConvertedUrl + " ")
        Timber.e("program:" + Gson().toJson(program) + ", game: " + gameMovieContentString)
        playingType = intent.getIntExtra("key_playing_type", 2)
        val indexInfo = intent.getStringExtra("key_program_indexinfo")
        needSetHomeFragmentResponse = intent.getBooleanExtra("key_set_hometab_resp", false)
        if (indexInfo != null) {
            programIndexInfo = indexInfo
        }

        watchNextFilm = intent.getStringExtra("key_program_extra_info2") ?: ""

        // Without a program, no fragment is assigned. A dialog that cannot be cancelled is shown
        // instead, and its only button finishes the activity.
        if (program == null) {
            val dialog = CommNoticeDialog(this)
            dialog.setContentView(R.layout.dialog_common)
            dialog.setTitle(R.string.sign_age_alert)
            dialog.setNoticeContent(getString(R.string.string_program_is_null))
            dialog.setBtnView(getString(R.string.dialog_back), R.id.btn_okay) {
                dialog.dismiss()
                finish()
            }
            dialog.setCancelable(false)
            dialog.show()
            // The earlier dialog is dismissed after the new one is shown, so the screen always has
            // a notice up.
            showingDialog?.dismiss()
            showingDialog = dialog
        } else {
            if (program!!.isGameMovie) {
                Timber.i("is game movie")
                // These first two branches use commit(), which throws IllegalStateException after
                // the activity state has been saved. The last branch uses commitAllowingStateLoss,
                // which does not throw in that case.
                playerFragment = GameMoviePlayerFragment.newInstance(program!!, playingType, programIndexInfo, drm, gameMovieContentString)
                val fragmentManager: FragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentManager.replace(R.id.fragment_container, playerFragment)
                fragmentManager.commit()
            }
            else if (program!!.isIdeoQna && IdeoApp.isSupportVoiceInput) {
                Timber.i("is ideo media, " + program!!.bundleId + ", " + program!!.isIdeoQna)
                playerFragment = IdeoPlayerFragment.newInstance(program!!, playingType, programIndexInfo, drm)
                val fragmentManager = supportFragmentManager.beginTransaction()
                fragmentManager.replace(R.id.fragment_container, playerFragment)
                fragmentManager.commit()
                // Any earlier recognizer is destroyed before a new one is created, so a repeated
                // Ideo intent does not leave two recognizers listening.
                ideoSpeechRecognizer?.destory()
                ideoSpeechRecognizer = IdeoSpeechRecognizer(this)
            } else {
                val fragmentManager: FragmentTransaction
                if (Utils.isTVProgram(program!!)) {
                    playerFragment = LiveTVPlayerFragment.newInstance(program!!, playingType, programIndexInfo, fromDeepLink, canSwitchChannel, fromBanner, drm, channelRecommendType)
                    fragmentManager = supportFragmentManager.beginTransaction()
                } else {
                    if (program!!.isSeries) {
                        // key_s_e_index may be missing, in which case the series fragment receives
                        // null.
                        playerFragment = TvSeriesPlayerFragment.newInstance(program!!, playingType, programIndexInfo, fromDeepLink, canSwitchChannel, drm, intent.getIntArrayExtra("key_s_e_index"))
                        fragmentManager = supportFragmentManager.beginTransaction()
                    } else {
                        playerFragment = VODPlayerFragment.newInstance(program!!, playingType, programIndexInfo, fromDeepLink, canSwitchChannel, drm, watchNextFilm)
                        fragmentManager = supportFragmentManager.beginTransaction()
                    }
                }
                fragmentManager.replace(R.id.fragment_container, playerFragment)
                fragmentManager.commitAllowingStateLoss()
            }
        }
    }


    /**
     * Lists the nine keys that are offered to the fragment's onKeyEvent: info, back, channel up
     * and down, and the four arrows plus center.
     */
    private fun isTvDpadKey(keyCode: Int): Boolean {
        return if (keyCode == KEYCODE_INFO || keyCode == KEYCODE_BACK || keyCode == KEYCODE_CHANNEL_UP
                || keyCode == KEYCODE_CHANNEL_DOWN || keyCode == KEYCODE_DPAD_UP || keyCode == KEYCODE_DPAD_DOWN
                || keyCode == KEYCODE_DPAD_LEFT || keyCode == KEYCODE_DPAD_RIGHT
                || keyCode == KEYCODE_DPAD_CENTER) {
            true
        } else {
            false
        }
    }

    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val action = event.action
        val keyCode = event.keyCode
        if (playerFragment.interceptKeyEvent(event)) {
            return true;
        }
        if (keyCode == KEYCODE_DPAD_CENTER) {
            // A long-press center in the Ideo speech screen starts recognition. The matching
            // release is handled in onKeyUp.
            if (event.flags and KeyEvent.FLAG_LONG_PRESS != 0) {
                if (playerFragment is IdeoPlayerFragment && inSpeechScreen()) {
                    ideoSpeechRecognizer?.onDpadCenterKeyDwon();
                    return true;
                }
            }
            // Of all the fragments, only the VOD fragment gets center through onKeyEvent. The
            // others receive it through the default dispatch.
            if (playerFragment is VODPlayerFragment && program != null) {
                if (playerFragment.onKeyEvent(keyCode, event)) {
                    return true
                }
            }
            return super.dispatchKeyEvent(event)
        }

        // Actions other than down and up, such as ACTION_MULTIPLE, go straight to the default
        // dispatch.
        if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP) {
            if (isTvDpadKey(keyCode) && program != null) {
                if (playerFragment.onKeyEvent(keyCode, event)) {
                    return true
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Returns true only for the Ideo fragment, and only when its view reports the speech screen.
     * If the view is null, the result is false.
     */
    override fun inSpeechScreen(): Boolean {
        if (program != null) {
            if (playerFragment is IdeoPlayerFragment) {
                return ((playerFragment as IdeoPlayerFragment).ideo_view?.inSpeechScreen() == true)
            }
        }
        return false;
    }

    /**
     * The fragment gets the first chance to handle pause, and the base class runs only if the
     * fragment declines. onResume interception below works the same way.
     */
    override fun interceptOnPause(): Boolean {
        if (program != null && playerFragment.interceptOnPause()) {
            return true
        }
        return super.interceptOnPause()
    }

    override fun interceptOnResume(): Boolean {
        if (program != null && playerFragment.interceptOnResume()) {
            return true
        }
        return super.interceptOnResume()
    }

    /**
     * The Ideo fragment can consume back first. After that, the route depends on fromDeepLink and
     * the reminder flag: go to the main screen, exit the app, show the next film, or simply
     * finish.
     */
    override fun onBackPressed() {
        Timber.tag("PlayerActivity")
        Timber.i("onBackPressed : fromDeepLink:" + fromDeepLink + " " + Constants.chooseVideoMode + " " + playerFragment.dataRequestComplete)
        //Add Special process for case Ideo Player -> Only intercept backPressed() for Ideo Player.
        if (program != null) {
            if (playerFragment is IdeoPlayerFragment) {
                val inten = (playerFragment as IdeoPlayerFragment).onBackPressed()
                if (inten == true)
                    return;
            }
        }
        // fromDeepLink 2 and reminder launches always open the main screen and then finish this
        // activity.
        if (fromDeepLink == 2 || fromRemainderDialog) {
            Timber.tag("PlayerActivity")
            Timber.i("onBackPressed() , fromDeepLink == 2. remainder:$fromRemainderDialog")
            backMainActivity()
            super.onBackPressed()
        } else if (fromDeepLink > 0) {   // >0
            var needSetMainAsDefault = false
            val configManger = ConfigManger.getConfigManger()
            if (configManger != null && 1 == configManger.getTabShortCutType(ConfigManger.getConfigManger()?.cachedConfiguration)) {
                needSetMainAsDefault = true
            }
            Timber.tag("PlayerActivity")
            if (needSetMainAsDefault) {
                Timber.i("from deep link ,back to main isChannel")
                backMainActivity()
            } else {
                Timber.i("from deep link ,back to exit app")
                IdeoApp.singleStance.exitApp()
                return
            }
            super.onBackPressed()
        } else {  // <= 0
            // With fromDeepLink at 0 or below, the first back press can show the next film instead
            // of closing. For example, a movie with chooseVideoMode on and its data loaded shows
            // the next film, then clears both flags. A second back press then fails this check and
            // finishes through the last branch.
            if (Constants.chooseVideoMode && playerFragment.dataRequestComplete) {
                Timber.tag("PlayerActivity")
                Timber.i("onBackPressed , will show nextFilm")
                // The next film is offered only for a non-series, or for the last episode of a
                // season, and never for a game movie.
                if (program != null && (!program!!.isSeries || playerFragment.isSeasonLastEpisode()) && !program!!.isGameMovie) {
                    val hadShowedNextFilm = playerFragment.hadShowedNextFilm()
                    Timber.tag("PlayerActivity")
                    if (hadShowedNextFilm) {
                        Timber.i("onBackPressed , had showed next film.")
                        if (Constants.chooseVideoMode) {
                            Constants.chooseVideoMode = false
                            playerFragment.removeObservers()
                        }
                        playerFragment.clearPlayerListenerCallback()
                        super.onBackPressed()
                    } else {
                        Timber.i("onBackPressed ,  show nextFilm")
                        //showing new film mode
                        playerFragment.showNextFilm(program)
                        //reset the chooseVideoMode to false
                        Constants.chooseVideoMode = false
                        playerFragment.dataRequestComplete = false
                    }
                } else {
                    if (Constants.chooseVideoMode) {
                        Constants.chooseVideoMode = false
                        playerFragment.removeObservers()
                    }
                    playerFragment.clearPlayerListenerCallback()
                    super.onBackPressed()
                }
            } else {
                if (Constants.chooseVideoMode) {
                    Constants.chooseVideoMode = false
                    playerFragment.removeObservers()
                }
                // When launched from the retention dialog, the shared player is also released
                // before the activity finishes.
                if (fromRetentionDialog) {
                    PlayerManager.getInstance().releasePlayer()
                }
                playerFragment.clearPlayerListenerCallback()
                super.onBackPressed()
            }
        }
    }

    /**
     * fromDeepLink and gameMovieContentString are read before initBaseOnIntent, because it passes
     * the first to fragments and logs the second. The static reference is published only after the
     * fragment is chosen.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        Timber.d("oncrate ... activity ..... #" + hashCode())
        fromDeepLink = intent.getIntExtra("key_deeplink", 0)
        canSwitchChannel = intent.getStringExtra("key_switch") ?: "-1"
        gameMovieContentString = intent.getStringExtra("key_game_movie_content")
        initBaseOnIntent()
        playerActivity = WeakReference(this)
        IdeoApp.checkHbTimerIsReady()
    }

    /**
     * Dismisses any notice, destroys the recognizer and clears the static reference. After this,
     * isLivetvPlaying returns false.
     */
    override fun onDestroy() {
        super.onDestroy()
        showingDialog?.dismiss()
        ideoSpeechRecognizer?.destory()
        ideoSpeechRecognizer = null
        playerActivity = null
        Timber.i("onDestory.   " + hashCode())
    }

    /**
     * Does nothing when no recognizer exists, which is the case for all non-Ideo content.
     */
    fun onDoRequestPermission() {
        ideoSpeechRecognizer?.requestRecordAudioPermission(this);
    }

    /**
     * A recognizer error is handled like the end of listening, so the speech status indicator is
     * turned off.
     */
    override fun onError(errorCode: Int) {
        onStopListening();
    }

    /**
     * Pairs with the long-press center in dispatchKeyEvent. Releasing center in the speech screen
     * tells the recognizer the key is up.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KEYCODE_DPAD_CENTER) {
            if (playerFragment is IdeoPlayerFragment && inSpeechScreen()) {
                ideoSpeechRecognizer?.onDpadCenterKeyUp();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Handles a new intent when this activity is reused. setIntent ensures initBaseOnIntent reads
     * the new extras. commitNow removes the old fragment synchronously before the new one replaces
     * it. History is written unless key_save_curr_his is false. fromDeepLink and
     * gameMovieContentString are not re-read.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        Timber.i("onNewIntent ... extra == null: " + (intent == null))
        if (intent != null) {
            Timber.i("remove previous fagment. " + playerFragment.hashCode())
            val supportFragmentManager = supportFragmentManager
            val ft = supportFragmentManager.beginTransaction()
            ft.remove(playerFragment)
            ft.disallowAddToBackStack()
            ft.commitNow()
            val shouldSaveHis = intent.getBooleanExtra("key_save_curr_his", true)
            Timber.i("onNewIntent, save his $shouldSaveHis ")
            if (shouldSaveHis) {
                PlayerManager.getInstance().onPauseWriteHistory()
            }
            initBaseOnIntent()
        }
        if (intent == null) {
            Timber.i("intent is null,ignore.")
        }
    }

    public override fun onPause() {
        super.onPause()
        Timber.i("onPause  " + hashCode())
    }

    /**
     * Passes the permission result to the Ideo view. This is ignored for other fragments or when
     * the view is null.
     */
    override fun onPermissionResult(requestCode: Int) {
        if (program != null) {
            if (playerFragment is IdeoPlayerFragment) {
                (playerFragment as IdeoPlayerFragment).ideo_view?.onPermissionResult(requestCode)
            }
        }
    }

    /**
     * The recognizer sees the permission result before the base class does. This is a no-op when
     * there is no recognizer.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        ideoSpeechRecognizer?.onRequestPermissionsResult(requestCode, this, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Recognized speech text goes to the Ideo view as the user's utterance.
     */
    override fun onResults(result: String) {
        if (program != null) {
            if (playerFragment is IdeoPlayerFragment) {
                (playerFragment as IdeoPlayerFragment).ideo_view?.onUserTalkInd(result)
            }
        }
    }


    /**
     * Runs on every resume: it resets TalkBack status, applies the one-shot home-tab flag, and
     * checks DRM expiry again, so an expiry that happens while paused is caught when the screen
     * comes back.
     */
    public override fun onResume() {
        Timber.i("onResume")
        super.onResume()
        TalkBackManager.resetTalkBackStatus()

        if (needSetHomeFragmentResponse) {
            HomeFragment.setHasResponseGotoNextScreen()
            needSetHomeFragmentResponse = false
        }

        // check drm expired date
        if (drm != null && Utils.isDrmExpired(drm!!)) {
            // Playback is stopped before the dialog appears. The dialog's only button finishes the
            // activity, and it cannot be cancelled.
            val player = PlayerManager.getInstance().getPlayer()
            if (player != null) {
                player.stop()
            }
            val msg = getString(R.string.drm_expiry_invalidate)
            val dialog = CommNoticeDialog(this)
            dialog.setContentView(R.layout.dialog_common)
            dialog.setTitle(R.string.sign_age_alert)
            dialog.setNoticeContent(msg)
            dialog.setBtnView(getString(R.string.dialog_back), R.id.btn_okay) {
                dialog.dismiss()
                finish()
            }
            dialog.setCancelable(false)
            showingDialog?.dismiss()
            showingDialog = dialog
            dialog.show()
        }
    }

    /**
     * Turns the Ideo view's speech indicator on. onStopListening and onError turn it off.
     */
    override fun onStartListening() {
        if (program != null) {
            if (playerFragment is IdeoPlayerFragment) {
                (playerFragment as IdeoPlayerFragment).ideo_view?.onSpeechStatus(true)
            }
        }
    }

    public override fun onStop() {
        super.onStop()
        Timber.i("onStop   " + hashCode())
    }

    override fun onStopListening() {
        if (program != null) {
            if (playerFragment is IdeoPlayerFragment) {
                (playerFragment as IdeoPlayerFragment).ideo_view?.onSpeechStatus(false)
            }
        }
    }
}
