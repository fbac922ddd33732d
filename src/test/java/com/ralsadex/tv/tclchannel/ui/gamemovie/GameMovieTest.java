package com.ralsadex.tv.tclchannel.ui.gamemovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.testing.MainScreen;
import com.ralsadex.tv.tclchannel.ui.foryou.vod.VodActivity;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The game movie, from its card on the Home tab: its nodes, the choice dialog and the chosen branch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class GameMovieTest {
    @BeforeClass
    public static void server() {
        System.setProperty("stubserver.autoActivate", "true");
        AppHost.startServer();
    }

    private final MainScreen screen = new MainScreen();
    private final AppHost host = screen.host;

    /**
     * Home tab, the "Three Doors" card, its detail page once its first node is loaded, Watch Now,
     * and the first node played to its end: gives the player with the choice dialog shown.
     */
    private GameMoviePlayerFragment playUntilTheFirstChoice() throws Exception {
        screen.start();
        screen.openCard("Three Doors");
        GameMovieFragment detail = (GameMovieFragment) ((VodActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        Field content = GameMovieFragment.class.getDeclaredField("gameMovieContent");
        content.setAccessible(true);
        assertTrue("the first node", screen.waitUntil(() -> get(content, detail) != null, 10000));
        assertEquals(R.id.btn_play, host.focused().getId());
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), host.waitFor(PlayerActivity.class, 10000));
        GameMoviePlayerFragment player = (GameMoviePlayerFragment) ((PlayerActivity) host.top())
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // the first node (and its introduction) plays to its end, then its question and doors show
        assertTrue(host.describe(), screen.waitUntil(() -> host.texts().contains("Which door does she open?"), 30000));
        assertEquals("The red door", host.texts().get(host.texts().size() - 1));
        return player;
    }

    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> playedNodes(GameMoviePlayerFragment player) {
        List<String> ids = new ArrayList<>();
        for (GameMovieManager.RepeatNodeObject node : player.getGameMovieManager().getNodeList()) {
            ids.add(node.getNodeId());
        }
        return ids;
    }

    @Test
    public void aGameMovieShowsItsChoicesAndPlaysTheBranchPickedByKey() throws Exception {
        GameMoviePlayerFragment player = playUntilTheFirstChoice();
        host.key("DPAD_RIGHT");
        assertTrue(host.describe(), host.texts().contains("The green door"));
        host.key("DPAD_CENTER");
        assertTrue(host.describe(), screen.waitUntil(() -> !host.texts().contains("Which door does she open?"), 5000));
        // once the chosen door's picture has faded, its branch plays
        assertTrue(host.describe(), screen.waitUntil(() -> playedNodes(player).size() == 2, 20000));
        assertEquals("gm-green", playedNodes(player).get(1));
        assertEquals("The Garden", player.getGameMovieContent().getDetail().getName());
        assertTrue(player.getPlayerManager().getPlayer().getPlayWhenReady());
    }

    @Test
    public void whenTheCountdownEndsTheFocusedChoicePlays() throws Exception {
        GameMoviePlayerFragment player = playUntilTheFirstChoice();
        // no key: after 20 s the focused (default) red door is taken; its room is loaded and played,
        // and at its end its own question shows
        assertTrue(host.describe(), screen.waitUntil(() -> host.texts().contains("Take the key or leave it?"), 90000));
        assertEquals("gm-red", playedNodes(player).get(1));
        // rebuilt from its saved state, the player closes the old question
        host.recreate();
        assertFalse(host.describe(), host.texts().contains("Take the key or leave it?"));
    }
}
