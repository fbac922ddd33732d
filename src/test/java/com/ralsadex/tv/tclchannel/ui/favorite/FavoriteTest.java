/*
 * Checks the favourites page of the main screen. Favourites are added outside the UI: a VOD and a
 * channel are fetched from the API with the signed-in user's token and passed to
 * ProgramGuideManager.addFavChannel, the same path that other pages use. The page then shows
 * FavoriteNormalFragment with those entries, or FavoriteEmptyFragment with trending items when
 * there are none. ids turns the page's mixed list into comparable keys for assertions, and the
 * host is closed after each test.
 */
package com.ralsadex.tv.tclchannel.ui.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils;
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApiService;
import com.ralsadex.tv.tclchannel.network.model.Channel;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.network.model.user.LoggedInUser;
import com.ralsadex.tv.tclchannel.testing.MainScreen;
import com.ralsadex.tv.tclchannel.ui.callback.ICallback;
import com.ralsadex.tv.tclchannel.ui.live.ProgramGuideManager;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The favourites jobs, each run from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class FavoriteTest {
    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    private final MainScreen screen = new MainScreen();

    @After
    public void close() {
        screen.host.close();
    }

    private Fragment page() {
        // The favorite_main container holds either the normal or the empty page, so callers check
        // its type with instanceof.
        return screen.main.getSupportFragmentManager().findFragmentById(R.id.favorite_main);
    }

    private static List<String> ids(LinkedList<FavoriteFragment.HybridObject> list) {
        List<String> ids = new ArrayList<>();
        // A null list, which occurs before data arrives, gives an empty result, so size checks can
        // be polled from the start.
        if (list != null) {
            for (FavoriteFragment.HybridObject item : list) {
                // The key is the program's bundle id, else the channel's, else offline: plus the
                // item id, so every entry yields a string.
                ids.add(item.getProgram() != null ? item.getProgram().getBundleId()
                        : item.getChannel() != null ? item.getChannel().getBundleId() : "offline:" + item.getId());
            }
        }
        return ids;
    }

    /** Adds a favourite the way the VOD page and the live tab do, through ProgramGuideManager. */
    private void addFavourites() throws IOException {
        TCLChannelApiService api = NetworkUtils.Companion.getTclChannelApiService();
        LoggedInUser user = Constants.Companion.getUSER();
        // The authorization value is the token type, a space, then the access token of the current
        // user.
        String auth = user.getTokenType() + " " + user.getAccessToken();
        // body().get(0) takes the first result for the single requested bundle id.
        Program vod = api.getVodListByBundleIds(auth, TCLChannelApiService.Companion.getQueryMap(),
                Collections.singletonList("vod-heist")).execute().body().get(0);
        Channel channel = api.getChannelListByBundleIds(auth, TCLChannelApiService.Companion.getQueryMap(),
                Collections.singletonList("ch-sports")).execute().body().get(0);
        // One flag per addition, set by its callback; the test waits until both are set.
        boolean[] done = new boolean[2];
        ProgramGuideManager.Companion.getInstance().addFavChannel(vod, true, callback(done, 0));
        // The pause keeps the channel clearly the later addition, which the newest-first check
        // below relies on.
        screen.host.waitMs(500);
        ProgramGuideManager.Companion.getInstance().addFavChannel(channel, true, callback(done, 1));
        assertTrue(screen.waitUntil(() -> done[0] && done[1], 5000));
    }

    private static ICallback callback(boolean[] done, int index) {
        return new ICallback() {
            @Override
            public void onSuccess() {
                done[index] = true;
            }

            @Override
            public void onFail(Exception exception, int code) {
                // Any failed addition fails the test, with the code in the message.
                throw new AssertionError("adding a favourite failed: " + code, exception);
            }
        };
    }

    @Test
    public void favouritesListWhatWasAddedPreviewTheFocusedOneAndPlayIt() throws IOException {
        screen.start();
        addFavourites();
        screen.open(R.id.favorite_IB);
        assertTrue(screen.waitUntil(() -> page() instanceof FavoriteNormalFragment, 10000));
        FavoriteNormalFragment normal = (FavoriteNormalFragment) page();
        // The list fills asynchronously, so the test polls until both favourites are present.
        assertTrue(screen.waitUntil(() -> ids(normal.getMHybridListData().getValue()).size() == 2, 10000));
        // Newest first: the channel was added last.
        assertEquals("ch-sports", ids(normal.getMHybridListData().getValue()).get(0));
        assertTrue(ids(normal.getMHybridListData().getValue()).contains("vod-heist"));

        // The channel is first, so the second tile is the VOD; focusing it puts its title in the
        // preview.
        View second = normal.getMGridView().getChildAt(1);
        assertTrue(second.requestFocus());
        screen.host.settle();
        TextView title = normal.requireView().findViewById(R.id.movie_name);
        assertTrue(screen.waitUntil(() -> "The Quiet Heist".contentEquals(title.getText()), 5000));

        // The preview counts down ("Play Fullscreen in N", the config's home-tab timeout), then plays.
        assertTrue(screen.waitUntil(() -> screen.host.texts().stream().anyMatch(t -> t.startsWith("Play Fullscreen in")), 5000));
        // The long wait lets the preview countdown run out before the player starts.
        assertTrue(screen.host.waitFor(PlayerActivity.class, 70000));
        Program played = screen.host.top().getIntent().getParcelableExtra("key_program");
        assertEquals("vod-heist", played.getBundleId());
        assertEquals(2, screen.host.top().getIntent().getIntExtra("key_playing_type", 0));
    }

    @Test
    public void withNoFavouritesTheEmptyPageShowsTrending() {
        screen.start();
        screen.open(R.id.favorite_IB);
        assertTrue(screen.waitUntil(() -> page() instanceof FavoriteEmptyFragment, 10000));
        FavoriteEmptyFragment empty = (FavoriteEmptyFragment) page();
        FavoriteVerticalGridView grid = empty.requireView().findViewById(R.id.favorite_gridview);
        // Waits until the empty page's grid adapter holds exactly 8 items; with items shown, the
        // empty tip container stays hidden.
        assertTrue(screen.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 8, 10000));
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, empty.requireView().findViewById(R.id.trending_empty_tip_container).getVisibility());
    }
}
