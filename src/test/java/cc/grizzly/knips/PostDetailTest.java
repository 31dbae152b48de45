/*
 * Tests the post screen: the author, description, votes, comments and photo of a post, the comment
 * panel toggle, the shared link, the ad on return and after recreation, and the pager's filtering.
 * openPosts and shown are package-level helpers that ActionsTest and DeepLinkTest also use to open
 * a post and reach its fragment. The data comes from the shared API server, so the checks wait for
 * the shown counts before reading the other views.
 */
package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * A photo with its author, description, votes and comments; the comment panel and the link
 * that is shared.
 */
public class PostDetailTest extends KnipsTest {

    /**
     * Asks the pager's adapter for the item at the current page and casts it to the post fragment.
     */
    static PostDetailFragment shown(PostSliderActivity slider) {
        ViewPager pager = (ViewPager) slider.findViewById(R.id.post_pager);
        return (PostDetailFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /**
     * Starts the slider from a JSON array of posts that carry only ids; the screen loads the rest
     * itself.
     */
    static PostSliderActivity openPosts(String postsJson) {
        Intent intent = new Intent(context(), PostSliderActivity.class)
                .putExtra(PostSliderActivity.EXTRA_POST_LIST, postsJson)
                .putExtra(PostSliderActivity.EXTRA_START_FROM_INTENT, 1);
        return Robolectric.buildActivity(PostSliderActivity.class, intent).setup().get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void postShowsItsAuthorVotesAndCommentsTogglesThemAndSharesItsLink() {
        PostSliderActivity slider = openPosts("[{\"id\":2}]");
        PostDetailFragment post = shown(slider);
        TextView comments = (TextView) slider.findViewById(R.id.photo_num_comments);
        // The comment count reading 2 marks post 2 as loaded before the other fields are read.
        waitFor("the comments", () -> "2".equals(comments.getText().toString()));
        assertEquals("clarakoch", ((TextView) slider.findViewById(R.id.photo_user)).getText().toString());
        // The description is shown inside quotation marks.
        assertEquals("\"Golden hour\"", ((TextView) slider.findViewById(R.id.photo_description)).getText().toString());
        assertEquals("9", ((TextView) slider.findViewById(R.id.photo_votes)).getText().toString());
        assertEquals(2, post.mCommentsAdapter.getItemCount());
        ImageView photo = (ImageView) slider.findViewById(R.id.full_screen_image);
        waitFor("the photo", () -> photo.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // This test runs in native graphics mode, so the photo is a real decoded bitmap; its
        // height over its width must be 4/3, about 1.333, within 0.01.
        assertEquals(4 / 3.0, shown.getHeight() / (double) shown.getWidth(), 0.01);

        // The comment menu item toggles the panel: the first tap shows it and the second hides it.
        post.onOptionsItemSelected(new RoboMenuItem(R.id.action_comment));
        assertTrue(post.commentsVisible());
        post.onOptionsItemSelected(new RoboMenuItem(R.id.action_comment));
        assertFalse(post.commentsVisible());

        post.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = shadowOf(slider).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared link ends with /beitrag/2, the path form that DeepLinkTest opens.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/beitrag/2"));
    }

    @Test
    public void pageKeepsOneAdOnReturnAndSurvivesTheSystemRecreatingIt() {
        // Passing a topic instead of EXTRA_START_FROM_INTENT gives the screen an ad view.
        Intent intent = new Intent(context(), PostSliderActivity.class)
                .putExtra(PostSliderActivity.EXTRA_POST_LIST, "[{\"id\":2}]")
                .putExtra(PostSliderActivity.EXTRA_TOPIC, "{\"id\":1,\"title\":\"Autumn Light\",\"status\":\"running\"}");
        ActivityController<PostSliderActivity> slider = Robolectric.buildActivity(PostSliderActivity.class, intent).setup();
        ViewGroup ad = (ViewGroup) slider.get().findViewById(R.id.ad_view);
        waitFor("the ad", () -> ad.getChildCount() > 0);
        View first = ad.getChildAt(0);
        // Pause and resume load a new ad. Once the last child differs from the first ad, exactly
        // one child must remain, so the new ad replaced the old one instead of being added beside
        // it.
        slider.pause().resume();
        waitFor("the ad of the reload", () -> ad.getChildAt(ad.getChildCount() - 1) != first);
        assertEquals(1, ad.getChildCount());

        // After recreation, the rebuilt screen must load post 2 again, which shows 9 votes.
        slider.recreate();
        waitFor("the recreated post", () -> "9".equals(((TextView) slider.get().findViewById(R.id.photo_votes)).getText().toString()));
    }

    @Test
    public void pagerDropsPostsWithoutAnId() {
        // The ids 0 and -1 are dropped, leaving 2 pages, and the first page shown is post 5.
        PostSliderActivity slider = openPosts("[{\"id\":0},{\"id\":5},{\"id\":-1},{\"id\":6}]");
        ViewPager pager = (ViewPager) slider.findViewById(R.id.post_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(5, shown(slider).getPost().getId());
    }
}
