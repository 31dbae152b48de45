/*
 * Tests the settings screen. The local notification switches persist to preferences, and each of
 * the two mail switches changes only its own flag in the server account. A settings screen started
 * without a stored user loads the user from the server, and a picked profile image is scaled
 * before upload and then shown. Native graphics mode lets the test encode real JPEGs and decode
 * the image the server stores, so the sizes checked are real pixel sizes.
 */
package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import cc.grizzly.knips.api.objects.User;
import cc.grizzly.uitls.BasicUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

/**
 * The settings' switches and the profile image.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends KnipsTest {

    /**
     * Menu entry 8 of a signed-in main activity opens the settings screen.
     */
    private static SettingsActivity openSettings(String email, String screenname) throws Exception {
        KnipsMainActivity main = signedInMain(email, screenname);
        menu(main, 8);
        return startNext(main, SettingsActivity.class);
    }

    @Test
    public void switchesPersistAndMailSwitchesChangeOnlyTheirFlagOnTheServer() throws Exception {
        SettingsActivity settings = openSettings("ben@example.org", "benbauer");
        ((Switch) settings.findViewById(R.id.receive_notification_switch_like)).setChecked(false);
        // The like switch writes its preference right away, with no wait for the server.
        assertFalse(BasicUtils.getDefaultSharedPreferences(settings).getBoolean("key_receive_notification_likes", true));

        ((Switch) settings.findViewById(R.id.receive_notification_switch_comments_mail)).setChecked(false);
        waitFor("notify_comment off", () -> !server.account("ben@example.org").get("notify_comment").getAsBoolean());
        // notify_like is still true, so switching comment mails off left the other flag alone.
        assertTrue(server.account("ben@example.org").get("notify_like").getAsBoolean());
        // mUser is read by reflection so the next switch is flipped only after the activity has
        // stored the server's answer; flipping it earlier could send the old comment flag back.
        Field user = SettingsActivity.class.getDeclaredField("mUser");
        user.setAccessible(true);
        waitFor("the server's answer", () -> {
            try {
                return !((User) user.get(settings)).isNotify_comment();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        ((Switch) settings.findViewById(R.id.receive_notification_switch_like_mail)).setChecked(false);
        waitFor("notify_like off", () -> !server.account("ben@example.org").get("notify_like").getAsBoolean());
        // The comment flag stays off, which shows the like request was built from the updated
        // user.
        assertFalse(server.account("ben@example.org").get("notify_comment").getAsBoolean());
    }

    @Test
    public void settingsWithoutAStoredUserFetchItFromTheServer() throws Exception {
        signIn("ben@example.org", "knips123");
        // Built directly with only a token stored, the activity has no user object to show and
        // must fetch one.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView name = (TextView) settings.findViewById(R.id.profile_username);
        waitFor("the user", () -> "benbauer".equals(name.getText().toString()));
    }

    /**
     * Writes a blank JPEG of the given size and picks it through the image dialog. Returns the
     * width and height of the image the server ends up storing.
     */
    private static int[] uploadProfileImage(SettingsActivity settings, int width, int height) throws Exception {
        String before = server.account("anna@example.org").get("user_image").getAsString();
        File picked = new File(settings.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        settings.findViewById(R.id.profile_image).performClick();
        // The dialog entry at position 1 leads to the chooser whose result the next lines deliver
        // with the file's URI.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Compares against the image URL read before the pick, so an upload counts only once the
        // URL changes.
        waitFor("the new image on the server", () -> !before.equals(server.account("anna@example.org").get("user_image").getAsString()));
        try (InputStream in = new URL(server.account("anna@example.org").get("user_image").getAsString()).openStream()) {
            Bitmap sent = BitmapFactory.decodeStream(in);
            return new int[]{sent.getWidth(), sent.getHeight()};
        }
    }

    @Test
    public void pickedProfileImageIsResizedSentAndShown() throws Exception {
        SettingsActivity settings = openSettings("anna@example.org", "annaberg");
        ImageView shown = (ImageView) settings.findViewById(R.id.profile_image);
        int[] portrait = uploadProfileImage(settings, 600, 800);
        // 600x800 becomes 768x1024: the height is scaled to 1024 and the width by the same factor,
        // 600 times 1024/800 = 768.
        assertEquals(768, portrait[0]);
        assertEquals(1024, portrait[1]);
        waitFor("the image shown", () -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight() == 1024);
        int[] landscape = uploadProfileImage(settings, 800, 600);
        // 800x600 becomes 1024x768, so the longer side is set to 1024 whichever side it is.
        assertEquals(1024, landscape[0]);
        assertEquals(768, landscape[1]);
    }
}
