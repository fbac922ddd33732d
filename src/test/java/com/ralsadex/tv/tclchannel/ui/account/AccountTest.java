/*
 * Drives the account jobs end to end under Robolectric: each UI test starts the app through
 * AccountSteps.start, walks the screens by remote-control keys, and checks the result both on
 * screen and in the login state held by Utils and Constants. The server is started once before any
 * test in the class. AccountSteps.get and the private post reach it over HTTP for what happens
 * outside the TV, such as reading mails, opening an activation link, confirming a QR login or
 * changing the key pair. The private helpers chain the shared step sequences; signUp calls start
 * itself, so callers must not start the app first.
 */
package com.ralsadex.tv.tclchannel.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.Utils;
import com.ralsadex.tv.tclchannel.launcher.AppHost;
import com.ralsadex.tv.tclchannel.launcher.StartIfNeededShadow;
import com.ralsadex.tv.tclchannel.ui.MainActivity;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The account jobs, each run from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartIfNeededShadow.class)
public class AccountTest {
    /**
     * An account the server already knows: sign-ins with DEMO_PASSWORD are expected to succeed,
     * and a different password is expected to be refused.
     */
    private static final String DEMO = "demo@example.com";
    private static final String DEMO_PASSWORD = "demo1234";

    /**
     * AccountSteps.get and post also call startServer, using its result as the base URL for
     * relative paths.
     */
    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    /**
     * host is the AppHost that steps drives, so waits and key presses made here and in steps act
     * on the same running app.
     */
    private final AccountSteps steps = new AccountSteps();
    private final AppHost host = steps.host;

    /**
     * Expected texts come from the app's own resources, so assertions compare against exactly what
     * the screens show.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** From the main screen to the email sign-in screen (User, Sign in, a different email). */
    private void openEmailSignIn(MainActivity main) {
        // Ends in waitForEmailScreen, which, with both fields empty, also waits for the QR code to
        // show, so callers can use the email screen at once.
        steps.menu(main, R.id.user_IB);
        steps.userRow(main, 0);
        steps.press(R.id.ll_sign_in);
        assertTrue(host.waitFor(AccountSignInActivity.class, 3000));
        steps.press(R.id.btn_different_email);
        steps.waitForEmailScreen();
    }

    /** Sets the date picker that the birth-date screen opens, and confirms it. */
    private void pickBirthDate(int yearsAgo) {
        // find walks the front window depth-first and returns the first DatePicker, so this waits
        // until the picker dialog is up.
        assertTrue(steps.waitUntil(() -> AccountSteps.find(host.frontWindow(), DatePicker.class) != null, 3000));
        Calendar date = Calendar.getInstance();
        AccountSteps.find(host.frontWindow(), DatePicker.class)
                .updateDate(date.get(Calendar.YEAR) - yearsAgo, date.get(Calendar.MONTH), 1);
        // button1 is the dialog's positive button; it is focused and then OK is pressed, as a
        // remote would.
        Button ok = host.frontWindow().findViewById(android.R.id.button1);
        steps.focus(ok);
        host.key("DPAD_CENTER");
    }

    /** Signs up a new account through the sign-up screens, up to the activation-mail screen. */
    private JsonElement signUp(String email) {
        MainActivity main = steps.start();
        steps.menu(main, R.id.user_IB);
        steps.userRow(main, 0);
        steps.press(R.id.ll_sign_up);
        assertTrue(host.waitFor(AccountSignUpActivity.class, 3000));

        // Email and password are each typed on AddressSignUpActivity, which returns to
        // AccountSignUpActivity; each waitFor makes sure the screen has changed before the next
        // press.
        steps.press(R.id.register_email_input);
        assertTrue(host.waitFor(AddressSignUpActivity.class, 3000));
        steps.type(R.id.register_input, email);
        steps.press(R.id.continue_textview_register);
        assertTrue(host.waitFor(AccountSignUpActivity.class, 3000));
        steps.press(R.id.register_password_input);
        assertTrue(host.waitFor(AddressSignUpActivity.class, 3000));
        steps.type(R.id.register_input, "Secret123");
        steps.press(R.id.continue_textview_register);
        assertTrue(host.waitFor(AccountSignUpActivity.class, 3000));

        // A birth date 10 years ago is refused, 30 years ago is taken.
        steps.press(R.id.register_date_pick);
        assertTrue(host.waitFor(AddressSignUpActivity.class, 3000));
        pickBirthDate(10);
        assertTrue(steps.waitForText(string(R.string.birth_not_eighteen), 3000));
        // After the refusal the age dialog is dismissed and register_input is pressed to reopen
        // the date picker on the same screen.
        steps.press(R.id.btn_age_okay);
        steps.press(R.id.register_input);
        pickBirthDate(30);
        assertTrue(host.waitFor(AccountSignUpActivity.class, 3000));
        // After the accepted date the sign-up screen still holds the email typed earlier.
        assertEquals(email, steps.text(R.id.register_email_input));

        steps.press(R.id.register_continue_textview);
        // Continue submits the sign-up; the activation mail is then read from the server as the
        // last mail to this address whose subject contains Activate.
        assertTrue(host.waitFor(ResendEmailActivity.class, 10000));
        JsonElement mail = AccountSteps.lastMail(email, "Activate");
        assertNotNull(mail);
        return mail;
    }

    @Test
    public void signUpChecksTheAgeThenTheNewAccountSignsIn() {
        // newEmail builds the address from System.nanoTime, so each run signs up an address with
        // no existing account.
        String email = AccountSteps.newEmail();
        JsonElement mail = signUp(email);
        // OK on the resend screen leads on to the email sign-in screen.
        steps.press(R.id.btn_okay);
        assertTrue(host.waitFor(EmailInputActivity.class, 3000));

        // The user opens the link of the activation mail, then signs in.
        AccountSteps.get(mail.getAsJsonObject().get("link").getAsString());
        steps.signInWithEmail(email, "Secret123");
        assertTrue(steps.waitUntil(() -> host.top() instanceof MainActivity && Utils.Companion.isLoginByEmail(), 15000));
        // After activation and sign-in, the signed-in user's id is the email itself.
        assertEquals(email, Constants.Companion.getUSER().getUserId());
    }

    @Test
    public void aWrongPasswordShowsTheServersError() {
        openEmailSignIn(steps.start());
        steps.signInWithEmail(DEMO, "Wrong1234");
        String shown = string(R.string.msg_user_authenticate_bad_credentials);
        assertTrue(steps.waitForText(shown, 10000));
        // A refused sign-in leaves the app on the email screen, showing the resource text for bad
        // credentials and not logged in by email.
        assertTrue(host.top() instanceof EmailInputActivity);
        assertFalse(Utils.Companion.isLoginByEmail());
    }

    @Test
    public void resendSendsTheActivationMailAgain() {
        String email = AccountSteps.newEmail();
        signUp(email);
        steps.press(R.id.btn_resent);
        assertTrue(host.waitFor(EmailInputActivity.class, 10000));
        // The address is new, so exactly two mails exist: one from the sign-up and one from the
        // resend.
        assertEquals(2, AccountSteps.mails(email).size());
    }

    /**
     * Presses Send on the forgot-password screen. The app drops a send within 3 s of the last
     * accepted click (Utils.isFastDoubleClick), so it waits 3 s first.
     */
    private void sendAfterAPause() {
        host.waitMs(3000);
        steps.press(R.id.continue_textview_confirm);
    }

    @Test
    public void forgotPasswordSendsTheResetMail() {
        // The test expects the server to send a Reset mail to this address.
        String email = "kid.parent@example.com";
        openEmailSignIn(steps.start());
        steps.press(R.id.sign_in_forget_password_btn);
        assertTrue(host.waitFor(InputConfirmActivity.class, 3000));
        // InputConfirmActivity is reused here; its confirm button shows the comm_send text.
        assertEquals(string(R.string.comm_send), steps.text(R.id.continue_textview_confirm));
        steps.type(R.id.confirm_password_input, email);
        sendAfterAPause();
        // Success shows the recover title of the resend screen, and the server has logged a mail
        // whose subject contains Reset.
        assertTrue(steps.waitForText(string(R.string.re_send_it_title_recover), 10000));
        assertNotNull(AccountSteps.lastMail(email, "Reset"));
    }

    @Test
    public void forgotPasswordForAnUnknownEmailShowsItInline() {
        openEmailSignIn(steps.start());
        steps.press(R.id.sign_in_forget_password_btn);
        assertTrue(host.waitFor(InputConfirmActivity.class, 3000));
        steps.type(R.id.confirm_password_input, "nobody@example.com");
        sendAfterAPause();
        // For an address with no account, the not-belong message appears on screen.
        assertTrue(steps.waitForText(string(R.string.msg_user_email_not_belong_to_any_user), 10000));
    }

    @Test
    public void qrLoginCompletesWhenTheCodeIsConfirmed() throws Exception {
        openEmailSignIn(steps.start());
        assertTrue(steps.waitUntil(() -> steps.view(R.id.right_qr_scan).isShown(), 10000));
        // The phone scans the code and confirms the sign-in as the demo user.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) steps.view(R.id.QR_scan)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // Requesting that URL with username appended confirms the sign-in as DEMO, as a phone
        // would; the TV must then reach the main screen signed in within 15 s.
        AccountSteps.get(url + "&username=" + DEMO);
        assertTrue(steps.waitUntil(() -> host.top() instanceof MainActivity && Utils.Companion.isLoginByEmail(), 15000));
        assertEquals(DEMO, Constants.Companion.getUSER().getUserId());
    }

    @Test
    public void continueSignsInWithTheDeviceAccount() {
        // The TV is signed in to Google with an address that has an account on the server.
        System.setProperty("launcher.account", DEMO);
        MainActivity main;
        try {
            main = steps.start();
        } finally {
            System.clearProperty("launcher.account");
        }
        steps.menu(main, R.id.user_IB);
        steps.userRow(main, 0);
        steps.press(R.id.ll_sign_in);
        assertTrue(host.waitFor(AccountSignInActivity.class, 3000));
        // The sign-in screen offers the device account's address, and Continue carries it into the
        // email field, so only the password is typed.
        assertEquals(DEMO, steps.text(R.id.user_email));
        steps.press(R.id.btn_continue);
        assertTrue(host.waitFor(EmailInputActivity.class, 3000));
        assertEquals(DEMO, steps.text(R.id.user_email_input));
        steps.signInWithPassword(DEMO_PASSWORD);
        assertTrue(steps.waitUntil(() -> host.top() instanceof MainActivity && Utils.Companion.isLoginByEmail(), 15000));
        assertEquals(DEMO, Constants.Companion.getUSER().getUserId());
    }

    @Test
    public void theUserScreenShowsTheSignedInAccount() {
        MainActivity main = steps.signIn(steps.start(), DEMO, DEMO_PASSWORD);
        steps.menu(main, R.id.user_IB);
        steps.userRow(main, 0);
        assertTrue(steps.waitUntil(() -> steps.view(R.id.user_sign_email) != null, 3000));
        // The user screen shows the address masked: the first letter of the name is kept, the rest
        // of the name is replaced with asterisks, and the domain is kept.
        assertEquals("d***@example.com", steps.text(R.id.user_sign_email));
        assertTrue(steps.view(R.id.ll_sign_out).isShown());
    }

    @Test
    public void signOutReturnsToTheDeviceUser() {
        MainActivity main = steps.signIn(steps.start(), DEMO, DEMO_PASSWORD);
        steps.menu(main, R.id.user_IB);
        steps.userRow(main, 0);
        steps.press(R.id.ll_sign_out);
        assertTrue(steps.waitForText(string(R.string.account_signout_tip_content), 3000));
        steps.press(R.id.btn_okay);
        // The wait also requires USER to be non-null, since sign-out replaces it with the device
        // user, whose id is the device id.
        assertTrue(steps.waitUntil(() -> !Utils.Companion.isLoginByEmail() && Constants.Companion.getUSER() != null, 15000));
        assertEquals(IdeoApp.Companion.getDeviceId(), Constants.Companion.getUSER().getUserId());
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void aStaleKeyIsFetchedAgainAndTheSignInRetried() {
        openEmailSignIn(steps.start());
        // The server changes its key pair: the first try gets 406, the app fetches the key again.
        post("stub/pubkey/rotate");
        steps.signInWithEmail(DEMO, DEMO_PASSWORD);
        assertTrue(steps.waitUntil(() -> host.top() instanceof MainActivity && Utils.Companion.isLoginByEmail(), 15000));
    }

    @Test
    public void serverMessagesAreShownAsTheirTexts() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Checks the message mapping directly, without the UI: a known server text maps to its
        // resource string, and an unmatched text falls back to the generic server error.
        assertEquals(string(R.string.msg_user_authenticate_account_locked),
                AccountManager.getSignInErrorMsg(context, "401: Account locked for 600 seconds"));
        assertEquals(string(R.string.msg_user_authenticate_server_error),
                AccountManager.getSignInErrorMsg(context, "something else"));
        assertEquals(string(R.string.msg_user_register_email_already_exist),
                AccountManager.getSignUpErrorMsg(context, "Email already exist: a@b.c"));
    }

    /**
     * Sends a POST with an empty body, since the output stream is opened and closed without
     * writing, and requires a status below 400; an IOException becomes an IllegalStateException,
     * which fails the test.
     */
    private static void post(String path) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                    new java.net.URL(AppHost.startServer() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().close();
            assertTrue(connection.getResponseCode() < 400);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
