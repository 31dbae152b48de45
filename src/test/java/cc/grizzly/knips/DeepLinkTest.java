/*
 * Checks that shared links reopen content in the app by resolving them through the package
 * manager, as Android does, and asserting that KnipsMainActivity's filter claims them. That
 * activity then starts the post or topic screen, which startNext builds. The post link is taken
 * from the app's own share intent, so the format the app shares is round-tripped. The path test
 * checks that /beitrag/<id>/comment asks for the comments to open.
 */
package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The links the app shares open the post or the topic in the app.
 */
public class DeepLinkTest extends KnipsTest {

    /**
     * Opens the link as Android does: the activity whose filter takes it gets the VIEW intent.
     */
    private static KnipsMainActivity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity matches the VIEW, BROWSABLE intent against the manifest filters; the
        // assertion fails if any other activity would take the link.
        ResolveInfo handler = context().getPackageManager().resolveActivity(view, 0);
        assertEquals(KnipsMainActivity.class.getName(), handler.activityInfo.name);
        // The resolved class is set on the intent so the activity built next receives the link the
        // way a resolved start would deliver it.
        view.setClassName(context(), handler.activityInfo.name);
        KnipsMainActivity main = Robolectric.buildActivity(KnipsMainActivity.class, view).setup().get();
        waitFor("the topics", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    @Test
    public void sharedPostAndTopicLinksOpenInTheApp() {
        PostSliderActivity shared = PostDetailTest.openPosts("[{\"id\":5}]");
        PostDetailTest.shown(shared).onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // The share menu starts a chooser whose EXTRA_INTENT wraps the real share intent; that
        // intent's EXTRA_TEXT is the link.
        Intent share = shadowOf(shared).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        KnipsMainActivity main = open(share.getStringExtra(Intent.EXTRA_TEXT));
        // The main activity must have started PostSliderActivity showing post 5, the post that was
        // shared.
        assertEquals(5, PostDetailTest.shown(startNext(main, PostSliderActivity.class)).getPost().getId());

        // A /thema/2 link opens the topic slider, which is done once its photo list holds the
        // topic's 2 photos.
        TopicDetailSliderActivity topic = startNext(open("https://web.example/thema/2"), TopicDetailSliderActivity.class);
        waitFor("the topic's photos", () -> TopicDetailTest.fragment(topic) != null && ((RecyclerView) TopicDetailTest.fragment(topic)
                .getView().findViewById(R.id.mission_item_recycler_view)).getAdapter().getItemCount() == 2);
    }

    @Test
    public void linkPathsChooseTheScreenAndBadIdsAreIgnored() {
        // The trailing /comment segment sets EXTRA_OPEN_COMMENTS on the post screen's intent.
        KnipsMainActivity main = open("https://web.example/beitrag/2/comment");
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(PostSliderActivity.class.getName(), post.getComponent().getClassName());
        assertTrue(post.getBooleanExtra(PostSliderActivity.EXTRA_OPEN_COMMENTS, false));

        open("https://web.example/beitrag/abc");
        open("https://web.example/thema/0");
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
