/*
 * Hosts a camera screen that is started for a result: it reads its settings from intent extras,
 * shows a camera fragment, and swaps in a preview fragment once a picture is taken. It finishes
 * with either the saved file path and description or a cancel code. Camera settings such as
 * facing, flash and focus live in fields here, and the fragment reports changes back through the
 * Contract callbacks. setUpCamera rebuilds the fragment from those fields whenever the camera is
 * switched or a photo is rejected.
 */
package cc.grizzly.knips.camera;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import cc.grizzly.knips.R;
import cc.grizzly.knips.helper.KnipsLocationListener;
import cc.grizzly.uitls.BasicUtils;

import java.io.File;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CameraActivity extends ActionBarActivity implements CameraFragment.Contract {
    private static final String TAG = CameraActivity.class.getSimpleName();

    private static final String STATE_LOCK_TO_LANDSCAPE = "lock_to_landscape";

    // PUBLIC API
    public static final String EXTRA_START_WITH_FRONT_FACING_CAMERA = "start_with_front_facing_camera";
    public static final String EXTRA_FLASH_MODE = "flash_mode";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_TERMS = "terms";
    public static final String EXTRA_COLOR = "color";
    public static final String EXTRA_DIR = "dir";
    public static final String EXTRA_FILENAME = "filename";
    /**
     * Sent by the toolbar back arrow; it differs from RESULT_CANCELED, which onCancel returns, so
     * the caller can tell the two exits apart.
     */
    public static final int RESULT_CODE_CANCELLED = 4;

    private Fragment current = null;
    private KnipsLocationListener mKnipsLocationListener;

    private boolean isLockedToLandscape = false; // Default

    /**
     * Read once when the activity object is created; on a device with one camera, a front-facing
     * start is never used.
     */
    private boolean hasTwoCameras = Camera.getNumberOfCameras() > 1;
    private String mFlashMode;
    private int mColor;
    private String mFocusMode;
    private File mExtraDir;
    private boolean mStartFront;
    private String mTermsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be requested before setContentView, since window features cannot be added after the
        // content is set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sc_camera_activity);

        ActionBar actionBar = getSupportActionBar();

        Intent intent = getIntent();
        mStartFront = intent.getBooleanExtra(EXTRA_START_WITH_FRONT_FACING_CAMERA, false);
        // Falls back to the app colour resource when the caller passes no colour.
        mColor = intent.getIntExtra(EXTRA_COLOR, getResources().getColor(R.color.AppColor));
        mTermsText = intent.getStringExtra(EXTRA_TERMS);

        mExtraDir = intent.getStringExtra(EXTRA_DIR) == null ? null : new File(intent.getStringExtra(EXTRA_DIR));
        // A missing or empty flash extra becomes FLASH_MODE_AUTO, so mFlashMode is never null
        // after onCreate.
        mFlashMode = intent.getStringExtra(EXTRA_FLASH_MODE) == null || intent.getStringExtra(EXTRA_FLASH_MODE).equals("") ? Camera.Parameters.FLASH_MODE_AUTO : intent.getStringExtra(EXTRA_FLASH_MODE);
        mKnipsLocationListener = new KnipsLocationListener(this);

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(mColor));

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // With a single camera, a request for the front camera is dropped and the back camera is
        // used.
        if (!hasTwoCameras && mStartFront) { // If there's no front-facing camera made available by this device, set the boolean to false
            mStartFront = false;
        }

        setUpCamera();
    }

    protected void setUpCamera() {

        // Without a target directory there is nowhere to save, so the activity shows a failure
        // toast and cancels.
        if (mExtraDir != null) {
            // Pop all but one Fragment from the BackStack.
            for (int i = 0; i < getFragmentManager().getBackStackEntryCount() - 1; i++) {
                getFragmentManager().popBackStack();
            }

            String filename = BasicUtils.getApplicationName(this) + "_" + new Date().getTime() + ".jpg";
            final File file = new File(mExtraDir, filename);
            // remove an existing file with the same name
            if (file.exists()) file.delete();

            // Set proper value for focus mode, depending on flash mode.
            if (mFlashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                mFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            } else {
                mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            }

            current = CameraFragment.newInstance(mStartFront, mFlashMode, mFocusMode, mColor);

            if (current != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Recorded on the back stack, so the pop loop above can trim it on the next
                // rebuild.
                ft.addToBackStack(null);
                ft.replace(R.id.camera_container, current).commit();
            } else {
                Toast.makeText(this, getString(R.string.failure), 1).show();
                onCancel();
            }
        } else {
            Toast.makeText(this, getString(R.string.failure), 1).show();
            onCancel();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so current already holds the fragment built by setUpCamera and can
        // be given the saved orientation lock.
        isLockedToLandscape = savedInstanceState.getBoolean(STATE_LOCK_TO_LANDSCAPE);

        if (current != null) {
            CameraFragment fragment = (CameraFragment) current;
            fragment.lockToLandscape(isLockedToLandscape);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_LOCK_TO_LANDSCAPE, isLockedToLandscape);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The camera key takes a picture when a camera fragment exists. Otherwise it falls through
        // to the back case, which cancels and, having no break, also passes the event on to the
        // default handler.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                if (current != null) {
                    ((CameraFragment) current).takePicture();
                    return true;
                }
                // no camera fragment: fall through and cancel
            case KeyEvent.KEYCODE_BACK:
                onCancel();
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPictureTaken(Bitmap photo, boolean from_gallery) {
        // The preview replaces the camera in the same container and is added to the back stack,
        // while current still points to the camera fragment afterwards.
        PreviewFragment picturePreviewFragment = PreviewFragment.newInstance(photo, from_gallery);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(null);

        ft.replace(R.id.camera_container, picturePreviewFragment).commit();

        System.gc();
    }

    @Override
    public void startSwitchingCamera() {
        // Flips the facing and rebuilds the fragment with the new value; the current flash mode is
        // kept.
        mStartFront = !mStartFront;
        setUpCamera();
    }

    @Override
    public void startSwitchingFlashMode(String flashMode) {
        // Only stored; it takes effect the next time setUpCamera builds a fragment.
        mFlashMode = flashMode;
    }

    @Override
    public void startSwitchingFocusMode(String focusMode) {
        // Only stored; setUpCamera works out the focus mode again from the flash mode, so this
        // value is replaced on the next rebuild.
        mFocusMode = focusMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // Back arrow in toolbar
                // Returns RESULT_CODE_CANCELLED with no data, and the event still goes to the
                // superclass afterwards.
                setResult(RESULT_CODE_CANCELLED);
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.slide_down_grid);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Disconnects the location listener, then returns the file's absolute path and the description
     * under EXTRA_FILENAME and EXTRA_DESCRIPTION with RESULT_OK.
     */
    protected void onAccept(File file, String description) {
        mKnipsLocationListener.disconnect();

        Intent intent = new Intent();
        intent.putExtra(EXTRA_FILENAME, file.getAbsolutePath());
        intent.putExtra(EXTRA_DESCRIPTION, description);

        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.fadein, R.anim.slide_down_grid);
    }

    protected void onCancel() {
        // An empty intent is returned with RESULT_CANCELED, so callers see result data that is not
        // null but has no extras. The location listener is disconnected as on accept.
        mKnipsLocationListener.disconnect();
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
        overridePendingTransition(R.anim.fadein, R.anim.slide_down_grid);
    }

    /**
     * Discards the preview by building a fresh camera fragment with the current settings.
     */
    protected void onReject() {
        setUpCamera();
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public String getTermsText() {
        return mTermsText;
    }

    public void setTermsText(String termsText) {
        this.mTermsText = termsText;
    }
}
