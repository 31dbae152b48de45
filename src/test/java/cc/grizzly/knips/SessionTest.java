/*
 * Exercises the stored token and the session against the test API server. It covers refresh of an
 * expired token at start, clearing after a failed refresh, a result arriving while paused, an
 * offline start, the expiry margin, logout, the guest's path to the login and the e-mail
 * verification dialogs. Tests write tokens straight to storage with Token.writeToken. Where the
 * running app must notice the change, they call Session.getInstance().readToken so the singleton
 * loads the stored token again. Menu entry 8 leads to settings, 9 to logout and 2 to the
 * verification resend.
 */
package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.session.Session;
import cc.grizzly.knips.session.Token;
import cc.grizzly.uitls.BasicUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.ApiServer;

/**
 * The token's life, logout, the guest's way to the login, and e-mail verification.
 */
public class SessionTest extends KnipsTest {



    @Test
    public void expiredTokenIsRefreshedOnStart() throws Exception {
        Token old = signIn("anna@example.org", "knips123");
        // An expiry one second in the past forces the refresh path on the next start.
        old.setExpires_at(System.currentTimeMillis() - 1000);
        Token.writeToken(context(), old);
        awaitUser(startMain(), "annaberg");
        Token now = Token.readToken(context());
        assertNotEquals(old.getAccess_token(), now.getAccess_token());
        assertFalse(now.isExpired());
    }

    @Test
    public void failedRefreshClearsTheSession() {
        // The first argument is seconds until expiry; the refresh token here is one the server
        // rejects, so the refresh fails and the stored token must be removed.
        Token bad = new Token(3600L, "bearer", "no-such-refresh-token", "no-such-token");
        bad.setExpires_at(System.currentTimeMillis() - 1000);
        Token.writeToken(context(), bad);
        startMain();
        waitFor("the token to be cleared", () -> Token.readToken(context()) == null);
    }

    @Test
    public void userAnswerArrivingWhilePausedKeepsAValidSessionAndEndsARejectedOne() throws Exception {
        signIn("anna@example.org", "knips123");
        ActivityController<KnipsMainActivity> controller = Robolectric.buildActivity(KnipsMainActivity.class).setup();
        KnipsMainActivity main = controller.get();
        awaitUser(main, "annaberg");
        menu(main, 8);
        Intent settings = shadowOf(main).getNextStartedActivity();
        // Removing the stored username gives a visible sign that handling the result fetched the
        // user again.
        BasicUtils.getDefaultSharedPreferences(main).edit().remove("key_username").commit();
        // The result is delivered while the activity is paused; the user request's answer must
        // still be applied and must not end the session.
        controller.pause();
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        waitFor("the user again", () -> BasicUtils.getDefaultSharedPreferences(main).contains("key_username"));
        assertFalse(main.isFinishing());
        assertTrue(Token.readToken(context()) != null);

        // An access token the server rejects. readToken makes the session use it before the second
        // result triggers another user request.
        Token.writeToken(context(), new Token(3600L, "bearer", "r", "no-such-token"));
        Session.getInstance().readToken();
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        // With the rejected token the activity finishes, and the stored token is cleared.
        waitFor("the rejected session to end", () -> main.isFinishing());
        assertNull(Token.readToken(context()));
    }

    @Test
    public void offlineStartWithASessionStillShowsTheTopics() throws Exception {
        signIn("anna@example.org", "knips123");
        // For a URL ending in :8080/ the whole match is replaced by 8080, which keeps the port so
        // the server can be restarted on the same address.
        int port = Integer.parseInt(server.url().replaceAll(".*:(\\d+)/", "$1"));
        server.stop();
        try {
            KnipsMainActivity main = Robolectric.buildActivity(KnipsMainActivity.class).setup().get();
            waitFor("the splash to go", () -> main.findViewById(R.id.splash_screen).getVisibility() == View.GONE);
        } finally {
            // Restarted in finally, so later tests find the server on its old port even when the
            // wait above fails.
            server = ApiServer.start(port);
        }
    }

    @Test
    public void tokenCountsAsExpiredAMinuteEarly() {
        // A token with 59 seconds left already counts as expired, while one with 61 seconds left
        // does not.
        assertTrue(new Token(59L, "bearer", "r", "a").isExpired());
        assertFalse(new Token(61L, "bearer", "r", "a").isExpired());
    }

    @Test
    public void logoutClearsPreferencesAndTokenAndRestartsAsGuest() throws Exception {
        signIn("anna@example.org", "knips123");
        KnipsMainActivity main = startMain();
        awaitUser(main, "annaberg");
        menu(main, 9);
        assertNull(Token.readToken(context()));
        assertFalse(BasicUtils.getDefaultSharedPreferences(context()).contains(Global.KEY_USER_OBJECT));
        // Logout restarts the main activity; the new instance must come up as a guest with the
        // not-registered text in the drawer.
        KnipsMainActivity guest = startNext(main, KnipsMainActivity.class);
        waitFor("the guest's topics", () -> guest.findViewById(R.id.missions_recycler_view) != null);
        assertEquals(guest.getString(R.string.user_not_registered), ((TextView) guest.findViewById(R.id.user_email)).getText().toString());
    }

    @Test
    public void guestsSignedInActionLeadsToTheLogin() {
        KnipsMainActivity main = startMain();
        menu(main, 8);
        // For a guest, the settings entry shows a dialog offering registration instead of opening
        // settings.
        AlertDialog register = ShadowAlertDialog.getLatestAlertDialog();
        register.findViewById(R.id.button_register).performClick();
        startNext(main, LoginActivity.class);
    }

    @Test
    public void unverifiedUserIsAskedToVerifyAndCanHaveTheMailResent() throws Exception {
        signIn("clara@example.org", "knips123");
        KnipsMainActivity main = startMain();
        awaitUser(main, "clarakoch");
        AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(verify.isShowing());
        // The verify dialog offers no cancel button.
        assertNull(verify.findViewById(R.id.button_cancel));
        verify.findViewById(R.id.button_verify).performClick();

        menu(main, 2);
        // The resend dialog is recognised by being a newer latest dialog than the verify dialog.
        waitFor("the resend dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != verify);
        AlertDialog resend = ShadowAlertDialog.getLatestAlertDialog();
        resend.findViewById(R.id.button_verify).performClick();
        waitForToast(main.getString(R.string.email_sent_verification));

        // With a token the server rejects, the next menu call must still show the resend dialog,
        // now for the user kept from before.
        Token.writeToken(context(), new Token(3600L, "bearer", "r", "no-such-token"));
        Session.getInstance().readToken();
        menu(main, 2);
        waitFor("the resend dialog for the kept user", () -> ShadowAlertDialog.getLatestAlertDialog() != resend);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_verify));
    }
}
