/*
 * Tests how the main activity starts. A guest sees the server's five topics with the splash gone
 * and the topic JSON cached in preferences. A stored token also puts the user into the drawer.
 * With the server stopped, the list comes from that cache. count treats a missing list or adapter
 * as zero, so waits can begin before the view exists.
 */
package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cc.grizzly.knips.helper.Global;
import cc.grizzly.uitls.BasicUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;

import apiserver.ApiServer;

/**
 * The start, as a guest or with a stored token, and the topic list with its offline cache.
 */
public class TopicsTest extends KnipsTest {

    private static RecyclerView topics(KnipsMainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.missions_recycler_view);
    }

    private static int count(RecyclerView list) {
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void guestStartListsTheServersTopicsWithTheBanner() {
        KnipsMainActivity activity = Robolectric.buildActivity(KnipsMainActivity.class).setup().get();
        waitFor("topics", () -> count(topics(activity)) == 5);
        assertEquals(View.GONE, activity.findViewById(R.id.splash_screen).getVisibility());
        // View type 1 at position 1 is the banner the test name refers to.
        assertEquals(1, topics(activity).getAdapter().getItemViewType(1));
        // The fetched topics are cached as JSON under KEY_MISSIONS; finding a server topic's title
        // shows the cache holds the server's data.
        assertTrue(BasicUtils.getDefaultSharedPreferences(activity).getString(Global.KEY_MISSIONS, "").contains("Autumn Light"));
    }

    @Test
    public void storedTokenShowsTheUserInTheDrawer() throws Exception {
        signIn("anna@example.org", "knips123");
        KnipsMainActivity activity = Robolectric.buildActivity(KnipsMainActivity.class).setup().get();
        TextView name = (TextView) activity.findViewById(R.id.user_screenname);
        waitFor("user in the drawer", () -> "annaberg".equals(name.getText().toString()));
        waitFor("topics", () -> count(topics(activity)) == 5);
    }

    @Test
    public void unreachableServerShowsTheCachedTopics() throws Exception {
        // A single running topic is stored as the cache; seeing exactly one row shows the list
        // came from it rather than from the server.
        BasicUtils.getDefaultSharedPreferences(context()).edit().putString(Global.KEY_MISSIONS,
                "[{\"id\":7,\"type\":\"mission\",\"title\":\"Cached\",\"status\":\"running\",\"enddate\":\"2030-01-01 00:00:00\"}]").commit();
        // The port is kept so the finally block can restart the server on it for the tests after
        // this one.
        int port = new URL(server.url()).getPort();
        server.stop();
        try {
            KnipsMainActivity activity = Robolectric.buildActivity(KnipsMainActivity.class).setup().get();
            waitFor("cached topic", () -> count(topics(activity)) == 1);
        } finally {
            server = ApiServer.start(port);
        }
    }
}
