/*
 * Drives LoginActivity through Robolectric by typing into its fields and clicking its buttons,
 * then waits with inherited KnipsTest helpers. The helpers wait for the next activity, the user it
 * loads, a toast's text or a condition. The expected screennames and messages depend on what the
 * server answers for these exact inputs. Each test builds its own activity with login(). The
 * social sign-in test clears the token and singletons in between, so its second activity does not
 * start from the first sign-in.
 */
package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.webkit.WebView;

import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.session.Token;
import cc.grizzly.uitls.BasicUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Registering, logging in, the forgotten password, and Facebook and Google sign-in,
 * against the API server.
 */
public class AccountTest extends KnipsTest {

    private static LoginActivity login() {
        // setup runs the activity through create, start and resume, so its views exist before the
        // test touches them.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(LoginActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Every call fills all fields, picks spinner index 1 and ticks both consent boxes. Only the
     * four arguments change between calls, so each server reply can be traced to them.
     */
    private static void register(LoginActivity a, String screenname, String email, String phone, String password) {
        ((Spinner) a.findViewById(R.id.gender_spinner)).setSelection(1);
        type(a, R.id.register_firstname, "Erik");
        type(a, R.id.register_lastname, "Stein");
        type(a, R.id.register_username, screenname);
        type(a, R.id.register_email, email);
        type(a, R.id.register_phone, phone);
        type(a, R.id.register_postal, "1010");
        type(a, R.id.register_password, password);
        type(a, R.id.register_password_repeat, password);
        ((CheckBox) a.findViewById(R.id.checkBox_anb)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.checkBox_privacy)).setChecked(true);
        a.findViewById(R.id.register_button).performClick();
    }

    private static void logIn(LoginActivity a, String email, String password) {
        type(a, R.id.login_email, email);
        type(a, R.id.login_password, password);
        a.findViewById(R.id.login_button).performClick();
    }


    @Test
    public void newAccountIsRegisteredAndSignedIn() {
        LoginActivity a = login();
        // The new screenname must come back as the main screen's user, which shows registration
        // also signs in.
        register(a, "erikstein", "erik@example.org", "0664 123", "secret1");
        awaitUser(awaitNext(a, KnipsMainActivity.class), "erikstein");
    }

    @Test
    public void serverFieldErrorsComeBackAsTheAppsMessages() {
        LoginActivity a = login();
        register(a, "abc", "erik@", "", "1234");
        // All four fields are invalid at once, and the expected toast joins the four messages in
        // this order, each followed by a newline, including the last.
        waitForToast(a.getString(R.string.short_screenname) + "\n" + a.getString(R.string.no_phonenumber) + "\n"
                + a.getString(R.string.invalid_email) + "\n" + a.getString(R.string.short_password) + "\n");
        // An existing screenname must map to user_exists_user.
        register(a, "annaberg", "anna@example.org", "1", "secret1");
        waitForToast(a.getString(R.string.user_exists_user));
        // A fresh screenname with an existing address must map to user_exists_email instead.
        register(a, "erikstein2", "anna@example.org", "1", "secret1");
        waitForToast(a.getString(R.string.user_exists_email));
    }

    @Test
    public void loginStoresTheTokenOpensTheUserAndRemembersTheName() {
        LoginActivity a = login();
        logIn(a, "anna@example.org", "wrong");
        waitForToast(a.getString(R.string.wrong_credentials));
        logIn(a, "anna@example.org", "knips123");
        KnipsMainActivity main = awaitNext(a, KnipsMainActivity.class);
        // A token must be stored once login succeeds.
        assertNotNull(Token.readToken(context()));
        awaitUser(main, "annaberg");
        waitFor("the remembered name", () -> "anna@example.org".equals(
                BasicUtils.getDefaultSharedPreferences(context()).getString(Global.KEY_USERNAME, null)));
        // A fresh LoginActivity must prefill the email from the remembered KEY_USERNAME
        // preference.
        assertEquals("anna@example.org", ((EditText) login().findViewById(R.id.login_email)).getText().toString());
    }

    @Test
    public void loginErrorsBecomeTheirMessages() {
        LoginActivity a = login();
        // An empty password must yield invalid_request, and the second address must yield
        // account_suspended.
        logIn(a, "anna@example.org", "");
        waitForToast(a.getString(R.string.invalid_request));
        logIn(a, "dora@example.org", "knips123");
        waitForToast(a.getString(R.string.account_suspended));
    }

    @Test
    public void forgottenPasswordNeedsAnAddressAndSendsTheReset() {
        LoginActivity a = login();
        a.findViewById(R.id.forgot_text).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = (EditText) dialog.findViewById(R.id.forgot_email);
        // An address without @ must be refused with insert_email. The dialog stays open, so the
        // same EditText is then reused for a valid address.
        email.setText("anna at example");
        dialog.findViewById(R.id.button_send).performClick();
        waitForToast(a.getString(R.string.insert_email));
        email.setText("anna@example.org");
        dialog.findViewById(R.id.button_send).performClick();
        waitForToast(a.getString(R.string.email_sent_password));
    }

    @Test
    public void facebookAndGoogleSignInThroughTheServer() throws Exception {
        LoginActivity a = login();
        a.findViewById(R.id.login_by_fb).performClick();
        awaitUser(awaitNext(a, KnipsMainActivity.class), "facebookuser");

        Token.deleteToken(context());
        // Clearing the stored token and the singletons makes the second activity start signed out.
        resetSingletons();
        LoginActivity b = login();
        b.findViewById(R.id.login_by_google).performClick();
        Dialog google = ShadowDialog.getLatestDialog();
        assertTrue(google.isShowing());
        WebView browser = (WebView) google.findViewById(R.id.oauth_webview);
        // Calls the dialog's WebViewClient directly with a finished page whose URL fragment
        // carries an access token. The test expects the app to sign in with that token and open
        // the main screen.
        shadowOf(browser).getWebViewClient().onPageFinished(browser, "http://localhost/#access_token=g-123&token_type=Bearer");
        awaitUser(awaitNext(b, KnipsMainActivity.class), "googleuser");
    }
}
