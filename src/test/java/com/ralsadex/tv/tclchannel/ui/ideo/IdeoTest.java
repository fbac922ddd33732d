package com.ralsadex.tv.tclchannel.ui.ideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.Utils;
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils;
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApiService;
import com.ralsadex.tv.tclchannel.network.model.ideo.IdeoQna;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.testing.MainScreen;
import com.ralsadex.tv.tclchannel.ttsplayer.IdeoTtsPlayer;
import com.ralsadex.tv.tclchannel.ttsplayer.ResembleTtsPlayer;
import com.ralsadex.tv.tclchannel.ui.foryou.vod.VodActivity;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

/** IDEO: the detail page with its tutorial, and the chat with the characters in the player. */
@RunWith(RobolectricTestRunner.class)
public class IdeoTest {

    @BeforeClass
    public static void startServer() {
        // one stand-in server for the whole test JVM, on the device's VM (see AppHost)
        AppHost.startServer();
    }

    private final MainScreen screen = new MainScreen();
    private final AppHost host = screen.host;

    @After
    public void close() {
        host.close();
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    @Test
    public void anIdeoProgramOpensItsDetailAndTutorial() throws Exception {
        // the device's part: its keystore, its id, a speech recognizer, and the microphone allowed
        AppHost.device();
        Intent intent = new Intent(IdeoApp.Companion.getAppContext(), VodActivity.class)
                .setData(Uri.parse("vod-ocean"))
                .putExtra("key_ideo", true);
        VodActivity activity = Robolectric.buildActivity(VodActivity.class, intent).setup().get();
        IdeoFragment fragment = (IdeoFragment) activity.getSupportFragmentManager().getFragments().get(0);

        waitFor("the IDEO logo", () -> activity.findViewById(R.id.ideo_logo).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial_container).getVisibility());
        activity.findViewById(R.id.ideo_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(fragment.getChildFragmentManager().findFragmentByTag("showTutorialVideo") instanceof TutorialVideo);
    }

    private static IdeoTtsPlayer ttsPlayer() throws ReflectiveOperationException {
        Field field = IdeoChatRoom.class.getDeclaredField("ideoTtsPlayer");
        field.setAccessible(true);
        return (IdeoTtsPlayer) field.get(Constants.Companion.getIdeoChatRoom());
    }

    /** The avatar on the character list whose TTS vendor is (or, with false, is not) 3. */
    private static AvatarView avatar(PlayerActivity activity, boolean vendor3) {
        ViewGroup avatars = activity.findViewById(R.id.characters_container);
        for (int i = 0; i < avatars.getChildCount(); i++) {
            AvatarView avatar = (AvatarView) avatars.getChildAt(i);
            if ((avatar.getCharacter().getTts().getVendor() == 3) == vendor3) {
                return avatar;
            }
        }
        throw new AssertionError("no such character");
    }

    /** Focuses a character's avatar (as the remote's arrows do) and presses OK on it. */
    private static void choose(AvatarView avatar) {
        assertTrue(avatar.requestFocusFromTouch());
        avatar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Long-presses OK, says the question and waits for the character's answer on screen; gives the
     * answer and the TTS player speaking it.
     */
    private Object[] ask(PlayerActivity activity, String question) throws Exception {
        host.hold("DPAD_CENTER");
        assertTrue(host.say(question));
        TextView answer = activity.findViewById(R.id.tv_answer);
        waitFor("the answer to \"" + question + "\"", () -> answer.getText().length() > 0);
        // the answer is shown and handed to the TTS player in the same step
        IdeoTtsPlayer player = ttsPlayer();
        assertEquals(question, ((TextView) activity.findViewById(R.id.tv_question)).getText().toString());
        return new Object[] {answer.getText().toString(), player};
    }

    @Test
    public void choosingACharacterAndAskingByVoiceShowsAndSpeaksTheAnswer() throws Exception {
        // the app started as a new viewer starts it, so that the device's user is signed in
        screen.start();
        // the characters' first use is behind the viewer
        Utils.Companion.savePrefIntValue(IdeoApp.Companion.getAppContext(), Constants.PREF_KEY_FIRSTIDEO, 1);
        List<String> ids = new ArrayList<>();
        ids.add("vod-ocean");
        Program program = NetworkUtils.Companion.getTclChannelApiService()
                .getVodListByBundleIds("null null", TCLChannelApiService.Companion.getQueryMap(), ids)
                .execute().body().get(0);
        Intent intent = new Intent(IdeoApp.Companion.getAppContext(), PlayerActivity.class)
                .putExtra("key_program", program)
                .putExtra("key_playing_type", 2);
        host.start(intent);
        PlayerActivity activity = (PlayerActivity) host.top();
        IdeoPlayerFragment fragment = (IdeoPlayerFragment) activity.getSupportFragmentManager().getFragments().get(0);

        // pausing the movie brings the characters of this scene
        fragment.doPause(true);
        ClickHereView clickHere = activity.findViewById(R.id.click_here_view);
        waitFor("the click-here avatar", () -> clickHere.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.click_here_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.characters_view).getVisibility());

        // what the device's speakers get: PCM written to an AudioTrack, files played by MediaPlayer
        AtomicInteger pcmBytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes.addAndGet(data.length));
        List<Object> playedFiles = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            playedFiles.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });

        // the whale (vendor 3) speaks through Resemble, which streams the WAV to an AudioTrack
        AvatarView whaleAvatar = avatar(activity, true);
        choose(whaleAvatar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.conversation_view).getVisibility());
        // the greeting keeps the space before the character's name
        assertEquals("Hi, I'm " + whaleAvatar.getCharacter().getNickName()
                        + ". Hold OK on the remote and ask me anything about this movie.",
                ((TextView) activity.findViewById(R.id.tv_answer)).getText().toString());
        Object[] whale = ask(activity, "How big is a blue whale?");
        assertTrue((String) whale[0], ((String) whale[0]).contains("whale"));
        assertTrue(whale[1] instanceof ResembleTtsPlayer);
        waitFor("the whale's voice", () -> pcmBytes.get() > 0);

        // back to the characters: the octopus (another vendor) speaks through ElevenLabs, which plays
        // the downloaded audio with MediaPlayer
        fragment.getIdeo_view().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        choose(avatar(activity, false));
        Object[] octopus = ask(activity, "How many hearts do you have?");
        assertTrue((String) octopus[0], ((String) octopus[0]).contains("three hearts"));
        waitFor("the octopus's voice", () -> !playedFiles.isEmpty());

        // a QnA config without a TTS address leaves the answer unspoken
        Constants.Companion.getIdeoChatRoom().setIdeoQna(new IdeoQna());
        Constants.Companion.getIdeoChatRoom().tts("And how old are you?", 3L);
    }
}
