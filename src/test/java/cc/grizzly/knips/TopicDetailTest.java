/*
 * Tests the topic slider opened from the main list. The running topic's grid lists five photos
 * newest first and re-sorts by likes, a tapped photo opens in the post slider, and the share
 * action sends the topic's link. A finished topic's camera button shows a trophy that switches the
 * grid to the winners. fragment finds the slider's resumed detail page among the manager's
 * fragments, and openTopic taps a row's image in the main list. The last test checks how adapter
 * positions map to post positions around full-width slots.
 */
package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import cc.grizzly.knips.adapter.PostAdapter;

import org.junit.Test;

/**
 * A topic's photos, newest or most liked, a photo opened from the grid, the share link, and
 * the winners of a finished topic.
 */
public class TopicDetailTest extends KnipsTest {

    /**
     * Returns null until a detail fragment is resumed, so callers wait on it instead of reading it
     * once.
     */
    static TopicDetailFragment fragment(TopicDetailSliderActivity slider) {
        for (Fragment f : slider.getSupportFragmentManager().getFragments()) {
            if (f instanceof TopicDetailFragment && f.isResumed()) return (TopicDetailFragment) f;
        }
        return null;
    }

    static TopicDetailSliderActivity openTopic(KnipsMainActivity main, int row) {
        tapItem((RecyclerView) main.findViewById(R.id.missions_recycler_view), row, R.id.mission_item_image);
        return startNext(main, TopicDetailSliderActivity.class);
    }

    @Test
    public void runningTopicShowsItsPhotosSortsThemOpensOneAndSharesItsLink() {
        TopicDetailSliderActivity slider = openTopic(startMain(), 0);
        waitFor("the fragment", () -> fragment(slider) != null);
        RecyclerView grid = (RecyclerView) fragment(slider).getView().findViewById(R.id.mission_item_recycler_view);
        PostAdapter posts = (PostAdapter) grid.getAdapter();
        waitFor("the recent photos", () -> posts.getItemCount() == 5);
        assertEquals(4, posts.getItem(0).getId());
        assertEquals(0, posts.getItem(2).getId());

        // The most-liked button re-sorts the same adapter; the checks run right after the click
        // without waiting.
        slider.findViewById(R.id.most_liked_button).performClick();
        assertEquals(2, posts.getItem(0).getId());
        assertEquals(1, posts.getItem(3).getId());

        // In the liked order, grid position 3 holds post 1, so the slider must open post 1.
        tapItem(grid, 3, 0);
        PostSliderActivity post = startNext(slider, PostSliderActivity.class);
        assertEquals(1, PostDetailTest.shown(post).getPost().getId());

        slider.findViewById(R.id.mission_share_layout).performClick();
        // The started activity is a chooser; the share intent itself is its EXTRA_INTENT extra.
        Intent share = shadowOf(slider).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/thema/1"));
    }

    @Test
    public void finishedTopicShowsItsWinnersUnderTheTrophy() {
        TopicDetailSliderActivity slider = openTopic(startMain(), 3);
        waitFor("the fragment", () -> fragment(slider) != null);
        // For a finished topic, the camera button's view shows the trophy drawable, and tapping it
        // shows the winners.
        ImageView trophy = (ImageView) fragment(slider).getView().findViewById(R.id.camera_button);
        waitFor("the trophy", () -> shadowOf(trophy.getDrawable()).getCreatedFromResId() == R.drawable.trophy);
        trophy.performClick();
        PostAdapter posts = (PostAdapter) ((RecyclerView) fragment(slider).getView().findViewById(R.id.mission_item_recycler_view)).getAdapter();
        assertEquals(9, posts.getItem(0).getId());
        assertEquals(7, posts.getItem(1).getId());
        assertEquals(8, posts.getItem(3).getId());
    }

    @Test
    public void gridPositionsSkipTheFullWidthSlots() {
        TopicDetailFragment fragment = new TopicDetailFragment();
        // These cases imply full-width slots at positions 2, 7 and 12. Each position maps to
        // itself minus the slots before it; for example, 8 has slots 2 and 7 before it and maps to
        // 6.
        int[][] cases = {{0, 0}, {1, 1}, {3, 2}, {6, 5}, {8, 6}, {11, 9}, {13, 10}, {20, 17}};
        for (int[] c : cases) {
            assertEquals("position " + c[0], c[1], fragment.getCorrectPosition(c[0]));
        }
    }
}
