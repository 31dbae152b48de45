/*
 * Exercises the main activity's drawer and back button, and ContentFragment on its own. The first
 * test reads the fragment in R.id.container and the URL the shadow WebView last loaded. It checks
 * that back first returns to the topics and only then shows the close dialog. The second test
 * hosts a privacy page in a plain FragmentActivity and checks that the page still loads its
 * address after the system recreates it.
 */
package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cc.grizzly.knips.helper.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The drawer switches the screen, a page loads its address, and back returns to the topics
 * before it asks to close the app.
 */
public class DrawerTest extends KnipsTest {

    @Test
    public void drawerOpensAPageAndBackLeadsToTopicsThenTheCloseDialog() {
        KnipsMainActivity activity = startMain();
        // Drawer item 3 puts the contact page into the container.
        menu(activity, 3);
        waitFor("the contact page", () -> container(activity) instanceof ContentFragment);
        WebView page = (WebView) container(activity).getView().findViewById(R.id.webview);
        assertEquals(Global.CONTACT_URL, shadowOf(page).getLastLoadedUrl());

        activity.onBackPressed();
        waitFor("the topics", () -> container(activity) instanceof TopicsFragment);
        // The first back only swaps in the topics, so no dialog has been shown yet.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // From the topics, back opens the close dialog instead of leaving the activity.
        activity.onBackPressed();
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(close.isShowing());
        assertTrue(close.findViewById(R.id.button_ok) != null);
    }

    @Test
    public void pageKeepsItsAddressWhenTheSystemRecreatesIt() {
        // A bare FragmentActivity isolates the fragment from the main activity's own handling.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ContentFragment.newInstance(ContentFragment.TYPE_PRIVACY)).commitNow();
        // After recreation, only the type given to newInstance can lead the rebuilt page back to
        // the privacy address.
        host.recreate();
        WebView page = (WebView) host.get().findViewById(R.id.webview);
        assertEquals(Global.PRIVACY_URL, shadowOf(page).getLastLoadedUrl());
    }

    private static Fragment container(KnipsMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
