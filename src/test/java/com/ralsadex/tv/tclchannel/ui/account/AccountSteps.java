package com.ralsadex.tv.tclchannel.ui.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.ui.MainActivity;
import com.ralsadex.tv.tclchannel.ui.player.PlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The user's part in the account, parental and settings jobs: remote-control keys on the app's
 * screens, plus what a person does outside the TV (opening a mail link, scanning the QR code),
 * done against the stand-in server.
 */
public final class AccountSteps {
    public static final long SPLASH_MS = 60000;

    public final AppHost host = new AppHost();

    public boolean waitUntil(BooleanSupplier condition, long maxMs) {
        for (long waited = 0; waited <= maxMs; waited += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            host.waitMs(100);
        }
        return false;
    }

    public boolean waitForText(String text, long maxMs) {
        return waitUntil(() -> host.texts().contains(text), maxMs);
    }

    /** First start: Agree, then Enter, through the splash to the main screen (no full-screen start). */
    public MainActivity start() {
        System.setProperty("stubserver.appstart", "normal");
        try {
            host.launch(null);
            press(R.id.argee);
            assertTrue(host.describe(), waitForText("Enter", 30000));
            press(R.id.argee);
            waitUntil(() -> host.top() instanceof MainActivity || host.top() instanceof PlayerActivity, SPLASH_MS);
            if (host.top() instanceof PlayerActivity) {
                host.key("BACK");
            }
            boolean main = host.waitFor(MainActivity.class, 10000);
            assertTrue(host.describe(), main);
            return (MainActivity) host.top();
        } finally {
            System.clearProperty("stubserver.appstart");
        }
    }

    public Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_FL);
    }

    /** Opens the side menu and selects the entry with the given icon. */
    public void menu(MainActivity main, int iconId) {
        for (int i = 0; i < 10 && !main.isMenuHasFocus(); i++) {
            host.key("DPAD_LEFT");
        }
        assertTrue(main.isMenuHasFocus());
        String[] directions = iconId == R.id.user_IB ? new String[] {"DPAD_UP", "DPAD_DOWN"} : new String[] {"DPAD_DOWN", "DPAD_UP"};
        for (String direction : directions) {
            for (int i = 0; i < 6 && host.focused().getId() != iconId; i++) {
                host.key(direction);
            }
        }
        assertTrue(host.focused().getId() == iconId);
        host.key("DPAD_CENTER");
        host.waitMs(500);
    }

    /** The shown view with the given id in the front window (a dialog, or the activity). */
    public View view(int id) {
        View window = host.frontWindow();
        return window == null ? null : window.findViewById(id);
    }

    /** Moves the focus to a view and presses OK on it. */
    public void press(int id) {
        View view = view(id);
        assertNotNull("no view " + id, view);
        focus(view);
        host.key("DPAD_CENTER");
    }

    public void focus(View view) {
        view.requestFocus();
        host.settle();
    }

    /** Focuses an input field and types into it. */
    public void type(int id, String text) {
        View view = view(id);
        assertNotNull(view);
        focus(view);
        if (view instanceof android.widget.EditText) {
            // The user empties a prefilled field first.
            ((android.widget.EditText) view).getText().clear();
        }
        host.type(text);
    }

    public String text(int id) {
        View view = view(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** On the user screen, moves to row 0 (account) or 1 (kids mode) of the list. */
    public void userRow(MainActivity main, int row) {
        UserFragment user = (UserFragment) content(main);
        ViewGroup list = user.requireView().findViewById(R.id.vertical_gridview);
        assertTrue(waitUntil(() -> list.getChildCount() > row, 3000));
        focus(list.getChildAt(row).findViewById(R.id.ll_account_text));
        host.waitMs(300);
    }

    /**
     * Waits for EmailInputActivity. With both fields empty it asks the server for a QR code and
     * then focuses it, so a user picks another field only once the code shows.
     */
    public void waitForEmailScreen() {
        assertTrue(host.waitFor(EmailInputActivity.class, 3000));
        if (text(R.id.user_email_input).isEmpty() && text(R.id.user_password_input).isEmpty()) {
            assertTrue(host.describe(), waitUntil(() -> view(R.id.right_qr_scan) != null && view(R.id.right_qr_scan).isShown(), 10000));
        }
    }

    /** Email sign-in on EmailInputActivity: the email and password screens, then Continue. */
    public void signInWithEmail(String email, String password) {
        waitForEmailScreen();
        press(R.id.user_email_input);
        assertTrue(host.waitFor(InputConfirmActivity.class, 3000));
        type(R.id.confirm_password_input, email);
        press(R.id.continue_textview_confirm);
        assertTrue(host.waitFor(EmailInputActivity.class, 3000));
        signInWithPassword(password);
    }

    /** On EmailInputActivity with the email filled in: the password screen, then Continue. */
    public void signInWithPassword(String password) {
        press(R.id.user_password_input);
        assertTrue(host.waitFor(InputConfirmActivity.class, 3000));
        type(R.id.confirm_password_input, password);
        press(R.id.continue_textview_confirm);
        assertTrue(host.waitFor(EmailInputActivity.class, 3000));
        press(R.id.continue_textview);
    }

    /** From the main screen: User, Sign in, "use a different email", then the email sign-in. */
    public MainActivity signIn(MainActivity main, String email, String password) {
        menu(main, R.id.user_IB);
        userRow(main, 0);
        press(R.id.ll_sign_in);
        assertTrue(host.waitFor(AccountSignInActivity.class, 3000));
        press(R.id.btn_different_email);
        signInWithEmail(email, password);
        assertTrue(waitUntil(() -> host.top() instanceof MainActivity
                && com.ralsadex.tv.tclchannel.Utils.Companion.isLoginByEmail(), 15000));
        host.waitMs(500);
        return (MainActivity) host.top();
    }

    /** Presses the digits of a PIN on the on-screen keyboard. */
    public void pin(String digits) {
        for (char digit : digits.toCharArray()) {
            int id = host.top().getResources().getIdentifier("num" + digit, "id", host.top().getPackageName());
            press(id);
        }
        host.waitMs(600);
    }

    // ---- outside the TV: the stand-in server --------------------------------------------------

    public static String get(String url) {
        try {
            String base = AppHost.startServer();
            HttpURLConnection connection = (HttpURLConnection) new URL(url.startsWith("http") ? url : base + url).openConnection();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The mails the stand-in server has sent to an address. */
    public static JsonArray mails(String to) {
        return JsonParser.parseString(get("stub/mail?to=" + to)).getAsJsonArray();
    }

    /** The last mail to an address whose subject contains the given words. */
    public static JsonElement lastMail(String to, String subject) {
        JsonElement last = null;
        for (JsonElement mail : mails(to)) {
            if (mail.getAsJsonObject().get("subject").getAsString().contains(subject)) {
                last = mail;
            }
        }
        return last;
    }

    public static String newEmail() {
        return "u" + (System.nanoTime() % 100000000L) + "@example.com";
    }
}
