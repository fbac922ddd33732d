/*
 * A Robolectric test on a 960x540 landscape configuration. It opens the main screen, goes to the
 * User tab, focuses the first row's account text and presses Sign in. On the sign-in screen it
 * checks that selection follows focus across the privacy and terms links. It then checks that OK
 * on terms opens WebViewActivity with a terms URL, that BACK returns, and that Continue opens
 * EmailInputActivity for email login.
 */
package app.ui.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.testing.MainScreen;
import com.ralsadex.tv.tclchannel.ui.account.AccountSignInActivity;
import com.ralsadex.tv.tclchannel.ui.account.EmailInputActivity;
import com.ralsadex.tv.tclchannel.ui.account.InputConfirmActivity;
import com.ralsadex.tv.tclchannel.ui.account.UserFragment;
import com.ralsadex.tv.tclchannel.ui.policy.WebViewActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The merged listeners a screen registers run that screen's handlers: the sign-in screen (User,
 * Sign in) sets AccountSignInClickListener, AccountFocusListener and MultiScreenFocusListener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ListenersTest {
    @BeforeClass
    public static void server() {
        // Started once for the class, before any screen opens.
        AppHost.startServer();
    }

    /**
     * JUnit builds a new instance for each test method, so every test gets its own screen.
     */
    private final MainScreen screen = new MainScreen();

    @After
    public void close() {
        // Closing the host after each test makes the next test start from a fresh screen.
        screen.host.close();
    }

    private View view(int id) {
        // Looks in whichever activity is on top, so after each navigation it finds the new
        // screen's views.
        return screen.host.top().findViewById(id);
    }

    private AccountSignInActivity openSignIn() {
        screen.start();
        UserFragment user = (UserFragment) screen.open(R.id.user_IB);
        ViewGroup rows = user.requireView().findViewById(R.id.vertical_gridview);
        // The rows fill in asynchronously. This waits up to 3000 ms and fails if no row appears.
        assertTrue(screen.waitUntil(() -> rows.getChildCount() > 0, 3000));
        assertTrue(rows.getChildAt(0).findViewById(R.id.ll_account_text).requestFocus());
        // Gives focus-driven changes 300 ms to settle before the Sign in press.
        screen.host.waitMs(300);
        screen.press(view(R.id.ll_sign_in));
        assertTrue(screen.host.waitFor(AccountSignInActivity.class, 3000));
        return (AccountSignInActivity) screen.host.top();
    }

    @Test
    public void theSignInScreensListenersRunItsHandlers() {
        openSignIn();
        // Focus mirrors into the selected state of both links (AccountFocusListener 0,
        // MultiScreenFocusListener 0).
        View privacy = view(R.id.tv_privacy_button);
        View terms = view(R.id.tv_term_of_use);
        assertTrue(privacy.requestFocus());
        assertTrue(privacy.isSelected());
        assertTrue(terms.requestFocus());
        assertTrue(terms.isSelected());
        // Moving focus to the terms link also clears the privacy link's selection, so selection
        // tracks focus instead of only being set.
        assertFalse(privacy.isSelected());

        // OK on the terms opens the terms page (AccountSignInClickListener 1).
        screen.host.key("DPAD_CENTER");
        // DPAD_CENTER goes to the focused view, which is the terms link here.
        assertTrue(screen.host.waitFor(WebViewActivity.class, 3000));
        // The page URL travels in the "key_type" extra, with spaces form-encoded as "+".
        assertTrue(screen.host.top().getIntent().getStringExtra("key_type").contains("Terms+of+Use"));
        screen.host.key("BACK");
        assertTrue(screen.host.waitFor(AccountSignInActivity.class, 3000));

        // Continue goes on to the email sign-in with the device account (AccountSignInClickListener 0).
        screen.press(view(R.id.btn_continue));
        assertTrue(screen.host.waitFor(EmailInputActivity.class, 3000));
        Intent intent = screen.host.top().getIntent();
        // -1 as the default makes a missing "key_login" extra fail the comparison.
        assertEquals(InputConfirmActivity.Companion.getTYPE_EMAIL(), intent.getIntExtra("key_login", -1));
    }
}
