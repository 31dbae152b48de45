/*
 * Signs a user in, opens the profile from the drawer header and checks that its grid holds three
 * photos. It then taps the second photo and checks that the post slider opens on post 7.
 */
package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

/**
 * The drawer header opens the profile with the user's photos; a photo opens in the slider.
 */
public class ProfileTest extends KnipsTest {

    @Test
    public void profileListsTheUsersPhotosAndOpensTheTappedOne() throws Exception {
        KnipsMainActivity main = signedInMain("anna@example.org", "annaberg");
        main.findViewById(R.id.menu_header).performClick();
        ProfileActivity profile = startNext(main, ProfileActivity.class);
        RecyclerView photos = (RecyclerView) profile.findViewById(R.id.photos_recycler_view);
        assertEquals(3, photos.getAdapter().getItemCount());
        // Position 1 of the three-item grid is tapped; the slider that opens must show post id 7.
        tapItem(photos, 1, 0);
        PostSliderActivity post = startNext(profile, PostSliderActivity.class);
        assertEquals(7, PostDetailTest.shown(post).getPost().getId());
    }
}
