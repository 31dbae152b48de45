/*
 * Walks from the main activity's menu to the winners list, checks the titles of the two loaded
 * entries and the children under the first one, then follows a click on one child into the post
 * slider.
 */
package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import cc.grizzly.knips.adapter.PostWinnersAdapter;

import org.junit.Test;

/**
 * The winners screen, newest end date first, opens the tapped winner's photo.
 */
public class WinnersTest extends KnipsTest {

    @Test
    public void winnersAreNewestFirstAndOpenTheTappedWinner() {
        KnipsMainActivity main = startMain();
        menu(main, 1);
        waitFor("the winners screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WinnersFragment);
        RecyclerView list = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getView().findViewById(R.id.missions_recycler_view);
        // Reading items before the adapter holds both entries would fail, so this waits until the
        // count is exactly two.
        waitFor("the winners", () -> list.getAdapter().getItemCount() == 2);
        PostWinnersAdapter winners = (PostWinnersAdapter) list.getAdapter();
        assertEquals("Water", winners.getItem(0).getTitle());
        assertEquals("Winter Walks", winners.getItem(1).getTitle());

        tapItem(list, 0, 0);
        ViewGroup rows = (ViewGroup) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.winner_posts);
        assertEquals(3, rows.getChildCount());
        // The second of the three children must open the slider on post 7.
        rows.getChildAt(1).performClick();
        PostSliderActivity post = startNext(main, PostSliderActivity.class);
        assertEquals(7, PostDetailTest.shown(post).getPost().getId());
    }
}
