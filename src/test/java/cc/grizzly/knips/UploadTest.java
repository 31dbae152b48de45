/*
 * Tests the upload path under Robolectric with native graphics. A photo picked or taken in
 * CameraActivity is scaled and previewed, then accepted with a description and three ticked boxes.
 * The result, sent back to the topic slider, leads to a thanks dialog and a new post at the top of
 * the topic's grid. DeviceCamera stands in for the camera, so a test chooses the picture bytes and
 * can read the zoom level the app sets. Further tests check that the camera opens only for a
 * verified user, that pictures are scaled to 1024 on the longer side, that pinch zoom moves
 * between 0 and 4, and the preview's checks before it finishes.
 */
package cc.grizzly.knips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import cc.grizzly.knips.adapter.PostAdapter;
import cc.grizzly.knips.camera.CameraActivity;
import cc.grizzly.knips.camera.CameraFragment;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.uitls.BasicUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * A photo, picked or taken, goes through the preview to a new post of a running topic.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UploadTest.DeviceCamera.class)
public class UploadTest extends KnipsTest {

    /**
     * The camera device: a picture is the frame the test puts here; it zooms up to level 4.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static, so the test and the shadow share one frame; it is set before btn_take_picture is
         * clicked and keeps its value for later tests.
         */
        static byte[] frame;
        /**
         * The zoom level from the latest setParameters call, read by the pinch test.
         */
        static int zoom;

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Advertises zoom support with a maximum of 4, the top level the pinch test expects to
            // reach.
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "4");
            return parameters;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            super.setParameters(parameters);
            zoom = parameters.getZoom();
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
            // Hands the frame to the JPEG callback on the main looper instead of calling it
            // inline; the shutter and raw callbacks are never called.
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(frame, null));
        }
    }

    /**
     * Encodes a blank ARGB bitmap of the given size as a JPEG at quality 90; only the dimensions
     * matter to the tests.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Waits until the resumed detail fragment's grid has at least one item, so the camera button
     * belongs to a loaded topic.
     */
    private static TopicDetailFragment openTopic(TopicDetailSliderActivity slider) {
        waitFor("the topic", () -> TopicDetailTest.fragment(slider) != null
                && ((RecyclerView) TopicDetailTest.fragment(slider).getView().findViewById(R.id.mission_item_recycler_view)).getAdapter().getItemCount() > 0);
        return TopicDetailTest.fragment(slider);
    }



    /**
     * The next activity started for a result that is a camera, skipping the others.
     */
    private static Intent startedCamera(Activity from) {
        // Drains the queue of activities started for a result, so skipped intents are used up and
        // a second call sees only later ones.
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (CameraActivity.class.getName().equals(next.intent.getComponent().getClassName())) return next.intent;
        }
        return null;
    }

    private static CameraActivity camera() {
        // Starts CameraActivity directly with the cache directory as EXTRA_DIR and a short HTML
        // terms text.
        Intent intent = new Intent(context(), CameraActivity.class)
                .putExtra(CameraActivity.EXTRA_DIR, context().getCacheDir() + "/")
                .putExtra(CameraActivity.EXTRA_TERMS, "<p>Terms</p>");
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    private static CameraFragment cameraFragment(CameraActivity camera) {
        return (CameraFragment) camera.getFragmentManager().findFragmentById(R.id.camera_container);
    }

    private static void pick(CameraActivity camera, int width, int height) throws Exception {
        // The size is part of the file name, so picks of different sizes in one test write
        // separate files.
        File picked = new File(context().getCacheDir(), "picked-" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg(width, height));
        }
        // Choosing the pick option on the fragment starts the chooser; its result is then
        // delivered with the file's URI as data.
        cameraFragment(camera).onOptionsItemSelected(new RoboMenuItem(R.id.action_pick_image));
        Intent chooser = shadowOf(camera).getNextStartedActivity();
        shadowOf(camera).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private static int[] previewed(CameraActivity camera) {
        // The photo view may not exist yet, so it and a bitmap drawable are both required before
        // the size is read.
        waitFor("the preview", () -> camera.findViewById(R.id.photo) != null
                && ((ImageView) camera.findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.photo)).getDrawable()).getBitmap();
        return new int[]{b.getWidth(), b.getHeight()};
    }

    private static void accept(CameraActivity camera, String description) {
        // Every box is ticked each time, so the only things the preview test varies are the
        // description and the picture folder.
        for (int box : new int[]{R.id.accept_terms_checkbox, R.id.checkBox_anb, R.id.checkBox_privacy}) {
            ((CheckBox) camera.findViewById(box)).setChecked(true);
        }
        ((EditText) camera.findViewById(R.id.post_description)).setText(description);
        camera.findViewById(R.id.btn_accept).performClick();
    }

    @Test
    public void pickedPhotoBecomesANewPostOfTheTopic() throws Exception {
        KnipsMainActivity main = signedInMain("anna@example.org", "annaberg");
        TopicDetailSliderActivity slider = TopicDetailTest.openTopic(main, 0);
        TopicDetailFragment topic = openTopic(slider);
        topic.getView().findViewById(R.id.camera_button).performClick();
        Intent open = startedCamera(slider);
        // The intent captured from the slider starts the camera, so the same intent can later
        // serve as the request when the result is routed back.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, open).setup().get();

        pick(camera, 600, 800);
        previewed(camera);
        accept(camera, "Red leaves");
        assertTrue(camera.isFinishing());
        // The camera's result code and intent are handed back to the slider by hand, keyed by the
        // intent that started the camera.
        shadowOf(slider).receiveResult(open, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        waitFor("the thanks dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webview_upload) != null);
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        // The thanks dialog's web view loads the fixed upload page URL from Global.
        assertEquals(Global.UPLOAD_WEBVIEW_URL, shadowOf((android.webkit.WebView) thanks.findViewById(R.id.webview_upload)).getLastLoadedUrl());
        thanks.findViewById(R.id.button_ok).performClick();
        PostAdapter posts = (PostAdapter) ((RecyclerView) topic.getView().findViewById(R.id.mission_item_recycler_view)).getAdapter();
        waitFor("the new post", () -> posts.getItemCount() > 0 && "Red leaves".equals(posts.getItem(0).getDescription()));
        // Five posts from before plus the new one make six, with the new post first.
        assertEquals(6, posts.getItemCount());
    }

    @Test
    public void cameraNeedsAVerifiedUserAndOpensForOneVerifiedSince() throws Exception {
        KnipsMainActivity main = signedInMain("anna@example.org", "annaberg");
        String user = BasicUtils.getDefaultSharedPreferences(main).getString(Global.KEY_USER_OBJECT, "");
        // The stored user is marked unverified, yet the camera still opens, so a stale unverified
        // flag does not block a user the server counts as verified.
        BasicUtils.getDefaultSharedPreferences(main).edit().putString(Global.KEY_USER_OBJECT,
                user.replace("\"verification_verified\":\"true\"", "\"verification_verified\":\"false\"")).commit();
        TopicDetailSliderActivity slider = TopicDetailTest.openTopic(main, 0);
        openTopic(slider).getView().findViewById(R.id.camera_button).performClick();
        waitFor("the camera", () -> startedCamera(slider) != null);

        // Resets the shared singletons so the second sign-in in this test starts from a clean
        // state.
        resetSingletons();
        KnipsMainActivity unverified = signedInMain("clara@example.org", "clarakoch");
        // The latest dialog before the tap is kept, so the wait below can tell when a new one
        // appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        TopicDetailSliderActivity claras = TopicDetailTest.openTopic(unverified, 0);
        openTopic(claras).getView().findViewById(R.id.camera_button).performClick();
        waitFor("the resend dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_verify));
        // No camera intent is queued for the unverified user.
        assertEquals(null, startedCamera(claras));
    }

    @Test
    public void takenAndPickedPicturesAreScaledToHeight1024Or768() throws Exception {
        CameraActivity camera = camera();
        // 1600x1200 scales to 1024x768: 1600 to 1024 is a factor of 0.64, and 1200 times 0.64 is
        // 768.
        DeviceCamera.frame = jpeg(1600, 1200);
        camera.findViewById(R.id.btn_take_picture).performClick();
        assertTrue(Arrays.equals(new int[]{1024, 768}, previewed(camera)));

        camera = camera();
        // Here the longer side is vertical: 1200 goes to 1024, and 900 times 1024/1200 = 768.
        pick(camera, 900, 1200);
        assertTrue(Arrays.equals(new int[]{768, 1024}, previewed(camera)));
        camera = camera();
        // A 500x500 square is scaled up, so small pictures are enlarged to 1024 as well.
        pick(camera, 500, 500);
        assertTrue(Arrays.equals(new int[]{1024, 1024}, previewed(camera)));
    }

    /**
     * Builds a two-pointer event with both fingers at y 100 and the second finger distance pixels
     * right of the first, so distance is the pinch spread.
     */
    private static void touch(View view, int action, float distance) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + i * distance;
            coords[i].y = 100;
        }
        // Pointer count 2 and unit precision; the event goes straight into the view's touch
        // handling.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchZoomsInAndBackOutToTheNormalView() {
        View preview = cameraFragment(camera()).getView();
        // The pointer index is shifted into the action, which makes this a second finger going
        // down at index 1 and starts the pinch at a spread of 100.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
        touch(preview, MotionEvent.ACTION_MOVE, 200);
        touch(preview, MotionEvent.ACTION_MOVE, 300);
        // Spreading from 100 to 300 reaches the maximum of 4 that the shadow advertises.
        assertEquals(4, DeviceCamera.zoom);
        touch(preview, MotionEvent.ACTION_MOVE, 200);
        touch(preview, MotionEvent.ACTION_MOVE, 100);
        // Closing back to the starting spread of 100 returns the zoom to 0, the normal view.
        assertEquals(0, DeviceCamera.zoom);
    }

    @Test
    public void previewNeedsAllThreeBoxesAndADescriptionOfAtMost255() throws Exception {
        CameraActivity camera = camera();
        pick(camera, 400, 400);
        previewed(camera);
        // With no box ticked, accept shows a dialog and the activity stays open.
        camera.findViewById(R.id.btn_accept).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(camera.isFinishing());

        char[] text = new char[256];
        Arrays.fill(text, 'x');
        accept(camera, new String(text));
        // 256 characters are one too many; the toast names the rule and the activity stays open.
        waitForToast(camera.getString(R.string.description_too_long));
        assertFalse(camera.isFinishing());
        // A plain file is placed where the app's picture folder would be, so saving there fails
        // and an accept with a valid description must not finish.
        File folder = new File(Environment.getExternalStorageDirectory(), BasicUtils.getApplicationName(camera) + "/Pictures");
        // mkdirs makes the parent, and delete removes an earlier empty folder or file at that
        // spot, so createNewFile can succeed.
        folder.getParentFile().mkdirs();
        folder.delete();
        assertTrue(folder.createNewFile());
        accept(camera, new String(text, 0, 255));
        assertFalse(camera.isFinishing());
        assertTrue(folder.delete());
        accept(camera, new String(text, 0, 255));
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // A successful accept returns the saved picture's path under EXTRA_FILENAME, and that file
        // exists.
        assertTrue(new File(shadowOf(camera).getResultIntent().getStringExtra(CameraActivity.EXTRA_FILENAME)).isFile());
    }
}
