/*
 * Checks the exit dialog that BACK opens on the main screen, through MainScreen, which starts the
 * app and sends keys. dialog finds the fragment by its tag and counts it only once its view
 * exists; openDialog retries BACK because presses that come too soon are dropped; showDialog also
 * waits for three channel tiles. After each test the host is closed and kids mode is turned off.
 */
package com.ralsadex.tv.tclchannel.ui.exitretention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.profile.DeviceProfile;
import com.ralsadex.tv.tclchannel.testing.MainScreen;
import com.ralsadex.tv.tclchannel.ui.MainActivity;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The exit dialog job, run from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ExitRetentionTest {
    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    private final MainScreen screen = new MainScreen();

    /**
     * Kids mode is set on DeviceProfile's companion, so it is reset here to keep the next test
     * from inheriting it.
     */
    @After
    public void close() {
        screen.host.close();
        DeviceProfile.Companion.setKidsMode(false);
    }

    private ExitRetentionDialog dialog() {
        Fragment f = screen.main.getSupportFragmentManager().findFragmentByTag("exitRetentionDialog");
        // Returns null until the fragment exists and has a view, so callers can poll it with
        // waitUntil.
        return f instanceof ExitRetentionDialog && f.getView() != null ? (ExitRetentionDialog) f : null;
    }

    private ExitRetentionDialog openDialog() {
        // MainActivity drops a back within 3 s of the last accepted click (Utils.isFastDoubleClick).
        for (int i = 0; i < 5 && dialog() == null; i++) {
            screen.host.key("BACK");
            screen.waitUntil(() -> dialog() != null, 3000);
        }
        assertTrue(dialog() != null);
        return dialog();
    }

    private RetentionGridView showDialog() {
        RetentionGridView grid = openDialog().requireView().findViewById(R.id.retention_result_gridview);
        // The channel tiles fill in later, so the grid is polled until it holds exactly three
        // children.
        assertTrue(screen.waitUntil(() -> grid.getChildCount() == 3, 5000));
        return grid;
    }

    @Test
    public void backShowsTheExitDialogAChannelPlaysAndConfirmExits() {
        screen.start();
        RetentionGridView grid = showDialog();
        assertTrue(screen.host.texts().contains("Before you go, see what is on now"));

        screen.press(grid.getChildAt(0));
        assertTrue(screen.host.waitFor(PlayerActivity.class, 10000));
        // The player's intent carries the chosen program, a flag marking it as started from the
        // retention dialog, and index info that begins with Retention:.
        Program program = screen.host.top().getIntent().getParcelableExtra("key_program");
        assertNotNull(program.getBundleId());
        assertTrue(screen.host.top().getIntent().getBooleanExtra("key_from_retention_dialog", false));
        assertTrue(screen.host.top().getIntent().getStringExtra("key_program_indexinfo").startsWith("Retention:"));

        // BACK from the player returns to the main screen, and a new BACK reopens the dialog for
        // the confirm step.
        screen.host.key("BACK");
        assertTrue(screen.host.waitFor(MainActivity.class, 5000));
        showDialog();
        screen.press(dialog().requireView().findViewById(R.id.exit_confirm_layout));
        // Confirming finishes the app, so host.top() becomes null once no activity is left.
        assertTrue(screen.waitUntil(() -> screen.host.top() == null, 5000));
    }

    @Test
    public void leftFromTheButtonsGoesToTheFirstChannel() {
        screen.start();
        RetentionGridView grid = showDialog();
        View cancel = dialog().requireView().findViewById(R.id.exit_cancel_layout);
        assertTrue(cancel.requestFocus());
        // LEFT from Cancel is expected to move focus into the first channel tile.
        screen.host.key("DPAD_LEFT");
        assertTrue(grid.getChildAt(0).hasFocus());
    }

    @Test
    public void inKidsModeLeftAndRightOnTheButtonsKeepTheDialog() {
        screen.start();
        // Kids mode shows no channels, so LEFT and RIGHT on the buttons only move between them.
        DeviceProfile.Companion.setKidsMode(true);
        View confirm = openDialog().requireView().findViewById(R.id.exit_confirm_layout);
        assertTrue(confirm.requestFocus());
        for (String key : new String[] {"DPAD_RIGHT", "DPAD_LEFT", "DPAD_RIGHT", "DPAD_LEFT"}) {
            screen.host.key(key);
        }
        // After the four keys the dialog must still be shown and hold the focus.
        assertTrue(dialog() != null && dialog().requireView().hasFocus());
    }
}
