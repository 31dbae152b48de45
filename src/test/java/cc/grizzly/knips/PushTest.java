/*
 * Drives push handling end to end under Robolectric. After sign-in, the first test waits until the
 * server account holds the same registration id the app stored locally, with a device type of AND.
 * It then sends a push through the receiver into GCMService and inspects the notification that
 * gets posted. The push helper imitates delivery by broadcasting the receive intent with a JSON
 * message, catching the service start the receiver asks for and running that service by hand. The
 * second test switches the likes category off in preferences, so only the comment push may produce
 * a notification.
 */
package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cc.grizzly.knips.helper.gcm.GCMHelper;
import cc.grizzly.knips.helper.gcm.GCMService;
import cc.grizzly.uitls.BasicUtils;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The device's push registration, and a push from the receiver through GCMService to a
 * notification that opens its post.
 */
public class PushTest extends KnipsTest {

    /**
     * This is the system notification service; its shadow lists the notifications posted so far in
     * the test.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Delivers a push as the device does: to the manifest's receiver, which starts the service.
     */
    private static void push(int type, String deepLink) {
        // The package name is added as the category, and the message extra holds the push as JSON:
        // type number, title, text, screen name and the deep link the notification should open.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context().getPackageName())
                .putExtra("message", "{\"type\":" + type + ",\"title\":\"Knips\",\"content\":\"benbauer likes your photo\","
                        + "\"user_screenname\":\"benbauer\",\"deep_link\":\"" + deepLink + "\"}");
        context().sendBroadcast(push);
        // The receiver only asks for the service to start and does not do the work itself, so the
        // test waits for the started-service intent to appear and then takes it off the queue.
        waitFor("the service", () -> shadowOf((Application) context()).peekNextStartedService() != null);
        Intent started = shadowOf((Application) context()).getNextStartedService();
        assertEquals(GCMService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a requested service on its own, so the service is built with
        // the captured intent and startCommand is called to make it handle the push.
        Robolectric.buildService(GCMService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void signedInDeviceRegistersAndAPushOpensItsPost() throws Exception {
        signedInMain("anna@example.org", "annaberg");
        waitFor("the push key on the server", () -> {
            JsonElement key = server.account("anna@example.org").get("push_key");
            return key != null && !key.isJsonNull() && key.getAsString().equals(
                    BasicUtils.getDefaultSharedPreferences(context()).getString(GCMHelper.PROPERTY_REG_ID, null));
        });
        assertEquals("AND", server.account("anna@example.org").get("push_device").getAsString());

        // Type 3 is the like category, the one the second test switches off; the tap intent of the
        // notification must lead to post 2.
        push(3, "https://web.example/post/2");
        waitFor("the notification", () -> shadowOf(notifications()).getAllNotifications().size() == 1);
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertNotNull(shown.getLargeIcon());
        // The intent saved behind the notification's PendingIntent is replayed into a fresh main
        // activity, which must forward to the slider showing post 2.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        KnipsMainActivity main = Robolectric.buildActivity(KnipsMainActivity.class, tap).setup().get();
        PostSliderActivity post = awaitNext(main, PostSliderActivity.class);
        assertEquals(2, PostDetailTest.shown(post).getPost().getId());
    }

    @Test
    public void pushOfACategorySwitchedOffPostsNothing() {
        BasicUtils.getDefaultSharedPreferences(context()).edit().putBoolean("key_receive_notification_likes", false).commit();
        push(3, "https://web.example/post/2");
        push(4, "https://web.example/post/2/comment");
        waitFor("the comment's notification", () -> shadowOf(notifications()).getAllNotifications().size() == 1);
        // Only the type 4 push produced a notification. Its link was sent with a post path but
        // arrives as a beitrag path, with the id and the comment suffix kept.
        assertTrue(shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getData().toString().endsWith("/beitrag/2/comment"));
    }
}
