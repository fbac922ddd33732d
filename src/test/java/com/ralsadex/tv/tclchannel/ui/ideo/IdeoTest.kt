package com.ralsadex.tv.tclchannel.ui.ideo

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.ttsplayer.ElevenLabsTtsPlayer
import com.ralsadex.tv.tclchannel.ttsplayer.IdeoTtsPlayer
import com.ralsadex.tv.tclchannel.ttsplayer.ResembleTtsPlayer
import com.ralsadex.tv.tclchannel.ui.foryou.vod.VodActivity
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity
import devicekeystore.DeviceKeyStore
import stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** IDEO: the detail page with its tutorial, and the chat with the characters in the player. */
@RunWith(RobolectricTestRunner::class)
class IdeoTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // one stand-in server for the whole test JVM; the app's base URLs follow this setting
            if (System.getProperty("tclchannel.server") == null) {
                System.setProperty("tclchannel.server", StubServer.start(0).baseUrl())
            }
        }
    }

    @Before
    fun device() {
        // the device's part: its keystore, its id, a speech recognizer, and the microphone allowed
        DeviceKeyStore.install()
        val app = IdeoApp.appContext
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5eed1d0c0ffee001")
        val recognizer = ComponentName("com.example.speech", "com.example.speech.RecognizerService")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        shadowOf(IdeoApp.singleStance).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    @Test
    fun anIdeoProgramOpensItsDetailAndTutorial() {
        val intent = Intent(IdeoApp.appContext, VodActivity::class.java)
            .setData(Uri.parse("vod-ocean"))
            .putExtra("key_ideo", true)
        val activity = Robolectric.buildActivity(VodActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<IdeoFragment>().single()

        waitFor("the IDEO logo") { activity.findViewById<View>(R.id.ideo_logo).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tutorial_container).visibility)
        activity.findViewById<View>(R.id.ideo_icon).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(fragment.childFragmentManager.findFragmentByTag("showTutorialVideo") is TutorialVideo)
    }

    private fun ttsPlayer(): IdeoTtsPlayer? {
        val field = IdeoChatRoom::class.java.getDeclaredField("ideoTtsPlayer")
        field.isAccessible = true
        return field.get(Constants.ideoChatRoom) as IdeoTtsPlayer?
    }

    /**
     * Long-presses OK, says [question] and waits for the character's answer on screen; gives the
     * answer and the TTS player speaking it.
     */
    private fun ask(activity: PlayerActivity, question: String): Pair<String, IdeoTtsPlayer?> {
        val press = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS)
        activity.dispatchKeyEvent(press)
        shadowOf(Looper.getMainLooper()).idle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(question))
        })
        val answer = activity.findViewById<TextView>(R.id.tv_answer)
        waitFor("the answer to \"$question\"") { answer.text.isNotEmpty() }
        // the answer is shown and handed to the TTS player in the same step
        val player = ttsPlayer()
        assertEquals(question, activity.findViewById<TextView>(R.id.tv_question).text.toString())
        return answer.text.toString() to player
    }

    /** Focuses a character's avatar and presses OK on it. */
    private fun choose(avatar: AvatarView) {
        avatar.requestFocus()
        avatar.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun choosingACharacterAndAskingByVoiceShowsAndSpeaksTheAnswer() {
        // the characters' first use is behind the viewer
        Utils.savePrefIntValue(IdeoApp.appContext, Constants.PREF_KEY_FIRSTIDEO, 1)
        val program = NetworkUtils.tclChannelApiService.getVodListByBundleIds(bundleIds = listOf("vod-ocean"))
            .execute().body()!!.single()
        val intent = Intent(IdeoApp.appContext, PlayerActivity::class.java)
            .putExtra("key_program", program)
            .putExtra("key_playing_type", 2)
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<IdeoPlayerFragment>().single()

        // pausing the movie brings the characters of this scene
        fragment.doPause(true)
        val clickHere = activity.findViewById<ClickHereView>(R.id.click_here_view)
        waitFor("the click-here avatar") { clickHere.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.click_here_avatar).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val characters = activity.findViewById<CharactersView>(R.id.characters_view)
        assertEquals(View.VISIBLE, characters.visibility)
        val avatars = activity.findViewById<android.view.ViewGroup>(R.id.characters_container)
        val byVendor = (0 until avatars.childCount).map { avatars.getChildAt(it) as AvatarView }
            .associateBy { it.character!!.tts!!.vendor }

        // the whale (vendor 3) speaks through Resemble
        choose(byVendor.getValue(3))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.conversation_view).visibility)
        val (whale, whaleVoice) = ask(activity, "How big is a blue whale?")
        assertTrue(whale, whale.contains("whale", ignoreCase = true))
        assertTrue(whaleVoice is ResembleTtsPlayer)

        // back to the characters: the octopus (another vendor) speaks through ElevenLabs
        fragment.ideo_view!!.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        choose(byVendor.entries.first { it.key != 3 }.value)
        val (octopus, octopusVoice) = ask(activity, "How many hearts do you have?")
        assertTrue(octopus, octopus.contains("hearts"))
        assertTrue(octopusVoice is ElevenLabsTtsPlayer)
    }
}
