/*
 * Tests the like, comment, report and idea actions against the shared API server, driving
 * PostDetailFragment's menu items and comment panel directly and waiting on the counts it shows
 * rather than on the network calls. Most tests first sign in through signedInMain, then open a
 * single post with openPost, act, and check both the screen and what the server recorded. The
 * report and expireSession helpers are steps shared by several tests. Because the server replies
 * asynchronously, every check after an action goes through waitFor or waitForToast.
 */
package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import cc.grizzly.knips.session.Session;
import cc.grizzly.knips.session.Token;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * Like, comment, report and idea, for a signed-in and verified user; a guest is sent
 * to register and an unverified user is asked to verify.
 */
public class ActionsTest extends KnipsTest {

    /**
     * Builds the slider with a one-post list and returns the fragment on its current page.
     */
    private static PostDetailFragment openPost(int id, String votes) {
        PostSliderActivity slider = PostDetailTest.openPosts("[{\"id\":" + id + "}]");
        TextView shown = (TextView) slider.findViewById(R.id.photo_votes);
        // The expected vote count appearing is the sign that the post has loaded from the server;
        // acting before that would act on an empty post.
        waitFor("the post", () -> votes.equals(shown.getText().toString()));
        return PostDetailTest.shown(slider);
    }

    private static String votes(PostDetailFragment post) {
        return ((TextView) post.getView().findViewById(R.id.photo_votes)).getText().toString();
    }

    @Test
    public void likeTogglesAndTheVotesFollowTheServer() throws Exception {
        signedInMain("anna@example.org", "annaberg");
        PostDetailFragment post = openPost(1, "5");
        // The first tap moves the count from 5 to 6 and sets liked to 1; the second tap on the
        // same item takes the like back, giving 5 and 0, so the action toggles.
        post.onOptionsItemSelected(new RoboMenuItem(R.id.action_like));
        waitFor("the like", () -> "6".equals(votes(post)));
        assertEquals(1, post.getPost().getLiked());
        post.onOptionsItemSelected(new RoboMenuItem(R.id.action_like));
        waitFor("the like taken back", () -> "5".equals(votes(post)));
        assertEquals(0, post.getPost().getLiked());
    }

    @Test
    public void likeAsksAGuestToRegisterAndAnUnverifiedUserToVerify() throws Exception {
        // Without signing in, the like only opens a dialog holding a register button.
        PostDetailFragment post = openPost(1, "5");
        post.onOptionsItemSelected(new RoboMenuItem(R.id.action_like));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_register));

        signedInMain("clara@example.org", "clarakoch");
        // The previous dialog is kept so the wait can tell when a new one has opened, because the
        // verify dialog appears only after the app hears back.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        PostDetailFragment unverified = openPost(1, "5");
        unverified.onOptionsItemSelected(new RoboMenuItem(R.id.action_like));
        waitFor("the resend dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_verify));
        // The count still reads 5, so the unverified user's like was not counted.
        assertEquals("5", votes(unverified));
    }

    @Test
    public void sentCommentIsListedAndCounted() throws Exception {
        signedInMain("anna@example.org", "annaberg");
        PostDetailFragment post = openPost(3, "2");
        TextView count = (TextView) post.getView().findViewById(R.id.photo_num_comments);
        // Waiting for 0 ensures the comments have loaded, so a later 1 counts exactly the comment
        // sent here.
        waitFor("the comment count", () -> "0".equals(count.getText().toString()));
        post.openComments();
        ((EditText) post.getView().findViewById(R.id.comment_content_edit)).setText("Lovely colours");
        post.getView().findViewById(R.id.comment_send).performClick();
        waitFor("the comment", () -> "1".equals(count.getText().toString()));
        // The sent comment is the post's only one, so it is item 0 of the adapter.
        assertEquals("Lovely colours", post.mCommentsAdapter.getItem(0).getComment());
    }

    @Test
    public void commentsNeedOneTo200Characters() throws Exception {
        signedInMain("anna@example.org", "annaberg");
        PostDetailFragment post = openPost(4, "7");
        EditText text = (EditText) post.getView().findViewById(R.id.comment_content_edit);
        TextView count = (TextView) post.getView().findViewById(R.id.photo_num_comments);
        waitFor("the comment count", () -> "0".equals(count.getText().toString()));
        // Text of only spaces is rejected like empty text, with the insert_comment toast.
        text.setText("   ");
        post.getView().findViewById(R.id.comment_send).performClick();
        waitForToast(post.getString(R.string.insert_comment));
        // 201 letters give the comment_too_long toast, while the first 200 of them are sent and
        // counted, so 200 is the largest length accepted.
        char[] letters = new char[201];
        Arrays.fill(letters, 'a');
        text.setText(new String(letters));
        post.getView().findViewById(R.id.comment_send).performClick();
        waitForToast(post.getString(R.string.comment_too_long));
        text.setText(new String(letters, 0, 200));
        post.getView().findViewById(R.id.comment_send).performClick();
        waitFor("the comment of 200 characters", () -> "1".equals(count.getText().toString()));
    }

    /**
     * Reports the post with the description, once the report dialog has opened.
     */
    private static void report(PostDetailFragment post, String description) {
        // The report dialog opens asynchronously; comparing against the dialog shown before tells
        // when it has arrived.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        post.onOptionsItemSelected(new RoboMenuItem(R.id.action_report_abuse));
        waitFor("the report dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) report.findViewById(R.id.report_description)).setText(description);
        report.findViewById(R.id.button_report).performClick();
        // The abuse_reported toast shows the server has answered, so callers can then check what
        // it stored.
        waitForToast(post.getString(R.string.abuse_reported));
    }

    @Test
    public void reportReachesTheServer() throws Exception {
        signedInMain("anna@example.org", "annaberg");
        PostDetailFragment post = openPost(3, "2");
        report(post, "Not my photo");
        // The description must be among the reports the server holds for post 3.
        assertTrue(server.reports(3).contains("Not my photo"));
    }

    /**
     * Moves the stored token's expiry 1000 ms into the past, writes it back, and has Session read
     * it again, so the next call made with it sees an expired token.
     */
    private static void expireSession() {
        Token token = Session.getInstance().getToken();
        token.setExpires_at(System.currentTimeMillis() - 1000);
        Token.writeToken(context(), token);
        Session.getInstance().readToken();
    }

    @Test
    public void expiredSessionIsRenewedBeforeTheCommentAndTheReportAreSent() throws Exception {
        signedInMain("anna@example.org", "annaberg");
        PostDetailFragment post = openPost(5, "3");
        TextView count = (TextView) post.getView().findViewById(R.id.photo_num_comments);
        waitFor("the comment count", () -> "0".equals(count.getText().toString()));
        post.openComments();
        ((EditText) post.getView().findViewById(R.id.comment_content_edit)).setText("Still here");
        // The token expires after the text is typed and just before the send; the count reaching 1
        // shows the comment still arrived.
        expireSession();
        post.getView().findViewById(R.id.comment_send).performClick();
        waitFor("the comment", () -> "1".equals(count.getText().toString()));

        // The session is expired again, because the comment above left a fresh token behind.
        expireSession();
        report(post, "Blurred");
        assertTrue(server.reports(5).contains("Blurred"));
    }

    @Test
    public void ideaMustNotBeBlankAndReachesTheServer() throws Exception {
        KnipsMainActivity main = signedInMain("anna@example.org", "annaberg");
        // Drawer item 2 opens the idea dialog. A single space is rejected with insert_idea, while
        // a real topic gives idea_sent and reaches the server's list of ideas.
        menu(main, 2);
        AlertDialog idea = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) idea.findViewById(R.id.idea_topic);
        text.setText(" ");
        idea.findViewById(R.id.button_send).performClick();
        waitForToast(main.getString(R.string.insert_idea));
        text.setText("Bicycles");
        idea.findViewById(R.id.button_send).performClick();
        waitForToast(main.getString(R.string.idea_sent));
        assertTrue(server.ideas().contains("Bicycles"));
    }
}
