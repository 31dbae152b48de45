package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cc.grizzly.knips.api.RestClient;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.helper.KnipsLocationListener;
import cc.grizzly.knips.helper.http.HttpUtils;
import cc.grizzly.knips.session.Session;
import cc.grizzly.knips.session.Token;
import cc.grizzly.uitls.BasicUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Base of the app's tests: one API server for the JVM, on a free port of 127.0.0.1, whose address
 * is set as knips.api before any app class reads Global; app singletons are dropped before each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KnipsTest {
    protected static ApiServer server;

    static {
        try {
            server = ApiServer.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("knips.api", server.url());
    }

    @Before
    public void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{RestClient.class, Session.class, KnipsLocationListener.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * * Runs the main looper, letting the clock move on, until the condition holds, for ten seconds at
     * most.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Starts the app from its launcher, as a user who has seen the drawer before, and waits for
     * the topic list.
     */
    protected static KnipsMainActivity startMain() {
        BasicUtils.getDefaultSharedPreferences(context()).edit().putBoolean("navigation_drawer_learned", true).commit();
        KnipsMainActivity activity = Robolectric.buildActivity(KnipsMainActivity.class).setup().get();
        waitFor("topics", () -> {
            RecyclerView topics = (RecyclerView) activity.findViewById(R.id.missions_recycler_view);
            return topics != null && topics.getAdapter() != null && topics.getAdapter().getItemCount() > 0;
        });
        return activity;
    }

    /**
     * Signs the user in and starts the app, which loads and keeps the user.
     */
    protected static KnipsMainActivity signedInMain(String email, String screenname) throws Exception {
        signIn(email, "knips123");
        KnipsMainActivity main = startMain();
        awaitUser(main, screenname);
        return main;
    }

    /**
     * Waits for the drawer's header to show the user whose screen name starts so.
     */
    protected static void awaitUser(KnipsMainActivity main, String screenname) {
        TextView name = (TextView) main.findViewById(R.id.user_screenname);
        waitFor(screenname + " in the drawer", () -> name.getText().toString().startsWith(screenname));
    }

    /**
     * Taps the drawer's item at the position.
     */
    protected static void menu(KnipsMainActivity main, int position) {
        ((ListView) main.findViewById(R.id.navigation_drawer_list)).performItemClick(null, position, position);
    }

    /**
     * Taps the view of the list's item at the position, scrolling to it first.
     */
    protected static void tapItem(RecyclerView list, int position, int viewId) {
        list.scrollToPosition(position);
        waitFor("item " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? item : item.findViewById(viewId)).performClick();
    }

    /**
     * Starts the activity that the given one started last, as Android would.
     */
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    protected static void waitForToast(String text) {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits until the activity starts another one, and starts that one as Android would.
     */
    protected static <T extends Activity> T awaitNext(Activity from, Class<T> type) {
        waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return startNext(from, type);
    }

    /**
     * Signs the user in with the server and stores the token as the app does.
     */
    protected static Token signIn(String email, String password) throws Exception {
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", "password"));
        form.add(new BasicNameValuePair("username", email));
        form.add(new BasicNameValuePair("password", password));
        JSONObject json = new JSONObject(HttpUtils.createRequestOK(form, Global.DEFAULT_OAUTH_ENDPOINT));
        Token token = new Token(json.getLong("expires_in"), json.getString("token_type"),
                json.getString("refresh_token"), json.getString("access_token"));
        Token.writeToken(context(), token);
        return token;
    }
}
