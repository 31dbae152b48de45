/*
 * Hosts a camera preview built on the CWAC camera library, with a shutter button, pinch-to-zoom,
 * tap-to-focus, a flash mode cycle and an option to pick an existing image instead. Settings
 * arrive through the arguments Bundle from newInstance, are read in onCreate and are fed to the
 * inner CameraHost, which configures the preview, chooses a picture size and receives the captured
 * JPEG bytes. Both a captured photo and a picked image are scaled to a height of 1024 (portrait or
 * square) or 768 (landscape) and handed to the attached activity through Contract.onPictureTaken.
 * The shutter button doubles as a busy flag: it is disabled while a capture runs and re-enabled on
 * the UI thread once a result or failure comes back.
 */
package cc.grizzly.knips.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.grizzly.knips.R;
import cc.grizzly.knips.helper.Utils;
import cc.grizzly.uitls.BasicUtils;
import cc.grizzly.uitls.FileUtils;

import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

/**
 * Extends the library CameraFragment, so takePicture, autoFocus, zoomTo and getCameraView are
 * inherited, while this class supplies the layout around the preview, the touch handling and the
 * host.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CameraFragment extends com.commonsware.cwac.camera.CameraFragment {

    private static final String TAG = CameraActivity.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back in onCreate and in
     * CameraHost.useFrontFacingCamera.
     */
    public static final String KEY_USE_FFC = "USE_FFC";
    public static final String KEY_FLASH_MODE = "FLASH_MODE";
    public static final String KEY_FOCUS_MODE = "FOCUS_MODE";
    public static final String KEY_COLOR = "COLOR";

    // photo mode definitions
    private static final int IDLE = 0;
    /**
     * States of the touch listener: PINCH is entered when a second finger goes down and is the
     * only state in which ACTION_MOVE zooms; lifting one of two fingers moves to TOUCH and lifting
     * the last finger returns to IDLE.
     */
    private static final int TOUCH = 1;
    private static final int PINCH = 2;

    // minimum width for the taken image
    private static final int MIN_WIDTH = 1000;

    // maximum zoom level
    private int mMaxZoom = 2;

    // Remember some things for zooming
    private float mDist;
    /**
     * Starts at -1 so the very first pinch move is treated as zooming in; it is never reset, so a
     * later pinch compares against the last scale of the previous one.
     */
    private float mLastScale = -1.0f;
    /**
     * Current zoom level requested from the camera; it only changes in steps of FASTZOOM starting
     * from 0, so it is always even.
     */
    private int mLastZoom = 0;

    /**
     * Mode strings handed to the camera parameters; set from the arguments, forced to off for the
     * front camera, and cycled by the flash menu item.
     */
    private String mFlashMode = null;
    private String mFocusMode = null;

    /**
     * Switch one level more to zoom, fast zoom
     */
    private static final int FASTZOOM = 2;

    private boolean mUseFrontFacingCamera;

    /**
     * Updated by the host's autofocus callbacks; lifting the last finger triggers autoFocus only
     * when this is true.
     */
    private boolean mAutoFocusAvailable;

    private int touchState = IDLE;

    /**
     * Rotation in degrees, always -90, 0 or 90, applied to the shutter button and the action bar
     * icons.
     */
    private int mOrientation;

    private OrientationEventListener mOrientationListener;

    private View mView;

    private RelativeLayout mTakePictureLayout;

    private MenuItem mFlashMenuItem;

    private ImageView mBtnTakePicture;

    private MenuItem mSwitchCameraMenuItem;

    private MenuItem mGalleryMenuItem;

    /**
     * Spinner shown while capturing or while downloading a remote image; saveImage or the download
     * thread cancels it.
     */
    private ProgressDialog mProgressBar;

    /**
     * The attached activity, cast in onAttach and cleared in onDetach; captured and picked images
     * are delivered through it.
     */
    private Contract mContractor;

    /**
     * Used by CameraHost: mFile caches the first photo path the library resolves, mDir is returned
     * as the photo directory, and mFilename gets a .jpg suffix on demand.
     */
    private File mDir;
    private File mFile;
    private String mFilename;
    private int mColor;

    /**
     * Builds the fragment with its arguments; a null or empty flash or focus mode is stored as
     * auto, so onCreate always reads a non-null mode string.
     */
    public static CameraFragment newInstance(boolean startWithFrontFacingCamera, String flashMode, String focusMode, int color) {
        CameraFragment frag = new CameraFragment();
        Bundle bundle = new Bundle();

        bundle.putBoolean(KEY_USE_FFC, startWithFrontFacingCamera);
        bundle.putString(KEY_FLASH_MODE, (flashMode == null || flashMode.equals("")) ? "auto" : flashMode);
        bundle.putString(KEY_FOCUS_MODE, (focusMode == null || focusMode.equals("")) ? "auto" : focusMode);
        bundle.putInt(KEY_COLOR, color);

        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // enable the fragments options menu
        setHasOptionsMenu(true);

        // The default of true only applies when the key is missing, which newInstance never leaves
        // out.
        mUseFrontFacingCamera = getArguments().getBoolean(KEY_USE_FFC, true);
        mFlashMode = getArguments().getString(KEY_FLASH_MODE);
        mFocusMode = getArguments().getString(KEY_FOCUS_MODE);
        mColor = getArguments().getInt(KEY_COLOR);

        // The front camera is treated as having no flash, so its mode is forced off whatever was
        // passed in; the flash menu item is hidden for it as well.
        if (mUseFrontFacingCamera) {
            mFlashMode = "off";
        }
        // activate the host and set our custom host
        CameraHost host = new CameraHost(getActivity());
        // The builder wraps the custom host so its overrides stay in effect while the preview is
        // full-bleed and front camera frames are mirrored.
        SimpleCameraHost.Builder builder = new SimpleCameraHost.Builder(host);
        setHost(builder.useFullBleedPreview(true).mirrorFFC(true).build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The superclass creates the camera preview view; it is kept in mView and placed inside
        // the container of the inflated layout, so the fragment's own layout surrounds the
        // preview.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout _view = (RelativeLayout) inflater.inflate(R.layout.sc_camera_fragment,
                container, false);

        FrameLayout _container = (FrameLayout) _view.findViewById(R.id.camera_container);
        _container.addView(mView);

        mTakePictureLayout = (RelativeLayout) _view.findViewById(R.id.add_button_layout);

        mBtnTakePicture = (ImageView) _view.findViewById(R.id.btn_take_picture);
        // A click only disables the button and calls takePicture; the disabled state is exactly
        // what takePicture checks before capturing.
        mBtnTakePicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onTakePictureClick();
            }
        });

        // Touches are handled on the whole root layout, so pinches and taps anywhere over the
        // preview reach MyOnTouchListener.
        _view.setOnTouchListener(MyOnTouchListener);

        return _view;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // Makes sure the shutter starts enabled, so the first click passes the busy check.
        resetButtons();

        // The listener is only created here; onResume enables it and onPause disables it, so it
        // gets sensor updates only while the fragment is resumed.
        mOrientationListener = new OrientationEventListener(mView.getContext(),
                SensorManager.SENSOR_DELAY_NORMAL) {

            public void onOrientationChanged(int orientation) {
                try {
                    // The device angle in degrees collapses into three icon rotations: 46 to 135
                    // gives -90, 226 to 315 gives 90, and everything else, including upright,
                    // upside down and the unknown value -1 reported when the device lies flat,
                    // gives 0. For example 100 degrees maps to -90.
                    if (orientation > 45 && orientation <= 135) {
                        mOrientation = -90;
                    } else if (orientation > 225 && orientation <= 315) {
                        mOrientation = 90;
                    } else {
                        mOrientation = 0;
                    }
                    // Every icon is rebuilt on each sensor update; any failure here, such as the
                    // menu items still being null before onCreateOptionsMenu has run, is swallowed
                    // by the catch below.
                    setCorrectFlashIcon();

                    mGalleryMenuItem.setIcon(Utils.getRotatedDrawable(getResources()
                            .getDrawable(R.drawable.ic_action_gallery), mOrientation));
                    mSwitchCameraMenuItem.setIcon(Utils.getRotatedDrawable(getResources()
                            .getDrawable(R.drawable.ic_action_switch_camera), mOrientation));

                    mBtnTakePicture.setRotation(mOrientation);

                    ((ActionBarActivity) getActivity()).getSupportActionBar()
                            .setHomeAsUpIndicator(
                            Utils.getRotatedDrawable(getResources()
                                    .getDrawable(R.drawable.ic_menu_back), mOrientation));

                } catch (Exception e) {
                }
            }
        };

        // Places the shutter layout for the current orientation once the views exist.
        setLayoutParams(getResources().getConfiguration());
    }

    @Override
    public void onResume() {
        super.onResume();
        mOrientationListener.enable();
    }

    /**
     * In landscape the shutter layout becomes a full-height column on the right edge with right
     * padding; in portrait a full-width row on the bottom edge with bottom padding. The camera
     * display orientation is recomputed only when isCameraActive reports an open camera.
     */
    private void setLayoutParams(Configuration newConfig) {
        int paddingRight = BasicUtils.getDensityPixel(getActivity(), 10);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams _params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            _params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            mTakePictureLayout.setLayoutParams(_params);
            mTakePictureLayout.setPadding(0, 0, paddingRight, 0);
        } else {

            RelativeLayout.LayoutParams _params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            _params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            mTakePictureLayout.setLayoutParams(_params);
            mTakePictureLayout.setPadding(0, 0, 0, paddingRight);
        }

        if (getCameraView().isCameraActive()) {
            getCameraView().setCameraDisplayOrientation();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repositions the shutter layout whenever the fragment receives a configuration change.
        setLayoutParams(newConfig);
    }

    /**
     * Disabling first is required: takePicture only captures while the button is disabled, and the
     * disabled button also blocks a second click from starting another capture.
     */
    void onTakePictureClick() {
        mBtnTakePicture.setEnabled(false);
        takePicture();
    }

    /**
     * Re-enables the shutter after a result or failure; does nothing before the view exists, and
     * any error is ignored.
     */
    void resetButtons() {
        try {
            if (mBtnTakePicture != null) {
                mBtnTakePicture.setEnabled(true);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement Contract; otherwise this cast throws ClassCastException on
        // attach.
        mContractor = (Contract) activity;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContractor = null;
    }

    /**
     * Captures only when the button is already disabled, which is the case when reached through
     * onTakePictureClick or through the retry below. A back camera capture carries the chosen
     * flash and focus mode; a front camera capture sets only the flash mode. An
     * IllegalStateException from the library schedules another attempt after 10 ms on a Handler of
     * the calling thread, and because the button stays disabled, each attempt passes the check
     * again.
     */
    @Override
    public void takePicture() {
        if (!mBtnTakePicture.isEnabled()) {
            mBtnTakePicture.setEnabled(false);

            try {
                if (!mUseFrontFacingCamera) {
                    super.takePicture(new PictureTransaction(getHost()).flashMode(mFlashMode)
                            .focusMode(mFocusMode).mirrorFFC(true));
                } else {
                    super.takePicture(new PictureTransaction(getHost()).flashMode(mFlashMode)
                            .mirrorFFC(true));
                }
                // Shown only after the capture call returned without throwing;
                // CameraHost.saveImage cancels it when the picture arrives.
                mProgressBar = new ProgressDialog(getActivity());
                mProgressBar.setMessage(getString(R.string.taking_image));
                mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressBar.setIndeterminate(true);
                mProgressBar.setCancelable(false);
                mProgressBar.show();

            } catch (IllegalStateException e) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        takePicture();
                    }
                }, 10);
            }

        }
    }

    /**
     * Sets the flash menu icon for the current mode, rotated by mOrientation; an unknown mode
     * leaves the icon unchanged, and any error, such as a null menu item or mode, is swallowed.
     */
    private void setCorrectFlashIcon() {
        try {
            if (mFlashMode.equals("auto")) {
                Drawable d = getResources().getDrawable(R.drawable.ic_action_flash_automatic);
                mFlashMenuItem.setIcon(Utils.getRotatedDrawable(d, mOrientation));

            } else if (mFlashMode.equals("on")) {
                Drawable d = getResources().getDrawable(R.drawable.ic_action_flash_on);
                mFlashMenuItem.setIcon(Utils.getRotatedDrawable(d, mOrientation));

            } else if (mFlashMode.equals("off")) {
                Drawable d = getResources().getDrawable(R.drawable.ic_action_flash_off);
                mFlashMenuItem.setIcon(Utils.getRotatedDrawable(d, mOrientation));
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any existing items so only camera_menu remains and the three item references
        // below point at the items actually shown.
        menu.clear();
        inflater.inflate(R.menu.camera_menu, menu);

        mFlashMenuItem = menu.findItem(R.id.action_switch_flash);
        mGalleryMenuItem = menu.findItem(R.id.action_pick_image);
        mSwitchCameraMenuItem = menu.findItem(R.id.action_switch_camera);
        // With the front camera there is no flash to choose, so the item is hidden instead of
        // getting an icon.
        if (mUseFrontFacingCamera) {
            mFlashMenuItem.setVisible(false);
        } else {
            setCorrectFlashIcon();
        }

        // Switching is offered only when the device reports at least two cameras.
        if (Camera.getNumberOfCameras() < 2) {
            menu.findItem(R.id.action_switch_camera).setVisible(false);
        } else {
            menu.findItem(R.id.action_switch_camera).setVisible(true);
        }
    }

    /**
     * Request code of the image chooser started from the pick image menu item and matched in
     * onActivityResult.
     */
    private static final int REQUEST_IMAGE_CHOOSER = 4;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 0 is RESULT_CANCELED and is ignored; any other code with a data URI
        // goes on to load the chosen image.
        switch (requestCode) {
            case REQUEST_IMAGE_CHOOSER:
                if (resultCode != 0) {
                    try {
                        if (data.getData() != null) {
                            String path = null;
                            final Uri uri = data.getData();
                            // A URI whose text contains http is treated as remote and downloaded
                            // with Picasso on a new thread, since Picasso's blocking get() must
                            // not run on the main thread; anything else is resolved to a file path
                            // and decoded right here.
                            if (uri.toString().contains("http")) {
                                // 1. remote image
                                mProgressBar = new ProgressDialog(getActivity());
                                mProgressBar.setMessage(getString(R.string.loading_image));
                                mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                mProgressBar.setIndeterminate(true);
                                mProgressBar.setCancelable(false);
                                mProgressBar.show();
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            // On success selectImage runs on this worker thread,
                                            // so Contract.onPictureTaken is called off the UI
                                            // thread in this path; selectImage posts its own
                                            // button reset to the UI thread.
                                            Bitmap bmp = Picasso.with(getActivity()).load(uri).get();
                                            selectImage(bmp);
                                            mProgressBar.cancel();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Crashlytics.logException(e);
                                            // toasts need the UI thread
                                            getActivity().runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    mProgressBar.cancel();
                                                    Toast.makeText(getActivity(),
                                                            getString(R.string.loading_image_failed),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                }).start();

                            } else {
                                // 2. normal local filesystem stuff
                                path = FileUtils.getPath(getActivity(), data.getData());
                                // decodeFile returns null when the file cannot be decoded;
                                // selectImage then throws, and the catch below shows the error
                                // dialog.
                                Bitmap bmp = BitmapFactory.decodeFile(path);
                                selectImage(bmp);
                            }
                        }

                    } catch (Throwable t) {
                        t.printStackTrace();
                        // Local loading failures end in the error dialog, while failures of the
                        // remote download are reported by a toast instead.
                        createErrorDialog();
                    }
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Scales a picked bitmap and hands it to the activity with isGallery true. Portrait and square
     * images get height 1024 and width 1024*w/h; landscape images get height 768 and width
     * 768*w/h, using integer division. So 3000x4000 becomes 768x1024, 4000x3000 becomes 1024x768
     * and 2000x2000 becomes 1024x1024. The source is recycled right after scaling, so the caller
     * must not use it again.
     */
    private void selectImage(Bitmap bmp) {
        int scaledwidth = (1024 * bmp.getWidth()) / bmp.getHeight();
        int scaledheight = (768 * bmp.getWidth()) / bmp.getHeight();

        int new_w = scaledwidth;
        int new_h = 1024;
        if (bmp.getHeight() < bmp.getWidth()) {
            new_w = scaledheight;
            new_h = 768;
        }

        boolean isGallery = true;
        Bitmap img = Bitmap.createScaledBitmap(bmp, new_w, new_h, false);

        bmp.recycle();

        mContractor.onPictureTaken(img, isGallery);

        // The button is disabled and then re-enabled on the UI thread, because this method may run
        // on the download thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mBtnTakePicture.setEnabled(false);
                resetButtons();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mOrientationListener.disable();
    }

    /**
     * Host handed to the library: it answers the library's questions about files, picture size,
     * camera choice and preview parameters and receives the captured image, reading and writing
     * the outer fragment's fields.
     */
    class CameraHost extends SimpleCameraHost {

        public CameraHost(Context _ctxt) {
            super(_ctxt);
        }

        @Override
        protected File getPhotoPath() {
            // The first resolved path is cached in mFile, so every later capture of this fragment
            // reuses the same file.
            if(mFile==null){
                mFile = super.getPhotoPath();
            }
            return mFile;
        }

        @Override
        protected File getPhotoDirectory() {
            return mDir;
        }

        @Override
        protected String getPhotoFilename() {
            // Appends .jpg only when it is missing, so repeated calls do not add it twice; the
            // suffixed name is written back to mFilename.
            if(!mFilename.endsWith(".jpg")){
                mFilename = mFilename +".jpg";
            }
            return mFilename;
        }

        @Override
        public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            Camera.Size result = sizes.get(sizes.size() - 1);

            for (Camera.Size size : sizes) {
                // take the last listed size that is at least "MIN_WIDTH" wide
                if (size.width >= MIN_WIDTH) {
                    result = size;
                }
            }
            return result;
        }

        @Override
        public boolean useFrontFacingCamera() {
            // Reads the argument directly, without the default of true that onCreate uses, so a
            // missing argument means the back camera here.
            if (getArguments() != null) {
                return getArguments().getBoolean(KEY_USE_FFC);
            }
            return false;
        }

        @Override
        public boolean useSingleShotMode() {
            return true;
        }

        @Override
        public void saveImage(PictureTransaction xact, byte[] image) {
            mProgressBar.cancel();
            try {
                System.gc();

                boolean isGallery = false;
                // Convert to Bitmap
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);

                float rotation = 0;
                Matrix mat = new Matrix();
                mat.postRotate(rotation);

                // A 3264x2448 capture is wider than tall, so new_w is 768*3264/2448 = 1024 and
                // new_h is 768.
                int scaledwidth = (1024 * bitmap.getWidth()) / bitmap.getHeight();
                int scaledheight = (768 * bitmap.getWidth()) / bitmap.getHeight();

                int new_w = scaledwidth;
                int new_h = 1024;
                if (bitmap.getHeight() < bitmap.getWidth()) {
                    new_w = scaledheight;
                    new_h = 768;
                }

                Bitmap img = Bitmap.createScaledBitmap(bitmap, new_w, new_h, false);
                bitmap.recycle();
                // With a rotation of 0 this yields an unrotated copy of the scaled image; the
                // scaled intermediate is then recycled and only actual_image is passed on.
                final Bitmap actual_image = Bitmap.createBitmap(img, 0, 0, img.getWidth(),
                        img.getHeight(), mat, true);
                img.recycle();

                // Compress the image data
                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                actual_image.compress(Bitmap.CompressFormat.JPEG, 90, blob);

                blob.close();
                mContractor.onPictureTaken(actual_image, isGallery);
                // Button changes are posted to the UI thread; disabling and then resetting leaves
                // the button enabled for the next shot.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mBtnTakePicture.setEnabled(false);
                        resetButtons();

                    }
                });

            } catch (Exception e) {
                handleException(e);
            }
        }

        @Override
        public void handleException(Exception e) {
            try {
                Toast.makeText(getActivity(), getString(R.string.failure), Toast.LENGTH_LONG).show();
            } catch (Throwable t) {
                e.printStackTrace();
            }
            resetButtons();
            super.handleException(e);
        }

        @Override
        public void autoFocusAvailable() {
            mAutoFocusAvailable = true;
        }

        @Override
        public void autoFocusUnavailable() {
            mAutoFocusAvailable = false;
        }

        @Override
        public void onCameraFail(FailureReason reason) {
            Toast.makeText(getActivity(), "Sorry, but you cannot use the camera now!",
                    Toast.LENGTH_LONG).show();
            super.onCameraFail(reason);
        }

        @Override
        public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
            if (!doesZoomReallyWork() || parameters.getMaxZoom() <= 0) {
                mMaxZoom = -1;
            } else {
                mMaxZoom = parameters.getMaxZoom();
            }
            if (!mUseFrontFacingCamera) {
                Camera.Size imageSize = parameters.getPictureSize();
                parameters.setPictureSize(imageSize.width, imageSize.height);
                parameters.setFocusMode(mFocusMode);
                parameters.setFlashMode(mFlashMode);
            }
            return super.adjustPreviewParameters(parameters);
        }

        @Override
        public boolean mirrorFFC() {
            return true;
        }
    }

    /**
     * Listener which determines touches and pinches on the camera preview.
     */
    private View.OnTouchListener MyOnTouchListener = new View.OnTouchListener() {

        // The masked action drops the pointer index bits, so a second finger going down arrives as
        // ACTION_POINTER_DOWN. Returning true for every event keeps the rest of the gesture coming
        // to this listener.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // set photo mode to pinch
                    touchState = PINCH;
                    // Records the distance between the first two pointers as the reference for
                    // this pinch.
                    float x = event.getX(0) - event.getX(1);
                    float y = event.getY(0) - event.getY(1);
                    mDist = FloatMath.sqrt(x * x + y * y);
                    break;
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the last finger is treated as a tap to focus, so a pinch also ends
                    // with an autofocus when it is available.
                    if (mAutoFocusAvailable) {
                        autoFocus();
                    }
                    // set photo mode to idle/none
                    touchState = IDLE;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // set photo mode to touch
                    touchState = TOUCH;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each move event changes zoom by a fixed FASTZOOM step, with the direction
                    // taken from whether the scale shrank or grew since the last event; the size
                    // of the change is ignored. With mMaxZoom 5, spreading moves go 0, 2, 4, 6,
                    // and level 6 is above the maximum so it is not sent. Shrinking moves subtract
                    // 2 while the level is at least 2, down to 0.
                    if (touchState == PINCH) {
                        x = event.getX(0) - event.getX(1);
                        y = event.getY(0) - event.getY(1);
                        float newDist = FloatMath.sqrt(x * x + y * y);
                        float scale = newDist / mDist;
                        if (scale < 0.1) {
                            scale = 0.1f;
                        }
                        // zoom out
                        if (mLastScale > scale) {
                            if (mLastZoom >= FASTZOOM) {
                                mLastZoom = mLastZoom - FASTZOOM;
                            }
                        } else {
                            // zoom in
                            if (mLastZoom < mMaxZoom) {
                                mLastZoom = mLastZoom + FASTZOOM;
                            }
                        }
                        mLastScale = scale;
                        // Only levels inside 0 to mMaxZoom reach zoomTo, so with mMaxZoom -1
                        // nothing is sent; a zoom the library rejects is printed and ignored.
                        if (mLastZoom <= mMaxZoom && mLastZoom >= 0) {
                            try {
                                zoomTo(mLastZoom).go();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Shows the error layout in a dialog whose own OK text view cancels it; used when a picked
     * image cannot be loaded.
     */
    public void createErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater i = getActivity().getLayoutInflater();
        View _view = i.inflate(R.layout.dialog_photo_error, null);
        TextView ok = (TextView) _view.findViewById(R.id.button_ok);
        builder.setView(_view);
        final AlertDialog mDialog = builder.create();
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });
        mDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection

        switch (item.getItemId()) {

            // Opens a chooser for any image type; the result comes back to onActivityResult under
            // REQUEST_IMAGE_CHOOSER.
            case R.id.action_pick_image:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.pick_image)), REQUEST_IMAGE_CHOOSER);
                break;
            // Cycles flash auto, on, off, auto, pairing on with continuous-picture focus and the
            // other two with auto focus, and updates the rotated icon. The activity is told the
            // focus mode first and then the flash mode. The item does nothing for the front
            // camera.
            case R.id.action_switch_flash:
                if (!mUseFrontFacingCamera) {
                    if (mFlashMode.equals("auto")) {
                        mFlashMode = "on";
                        mFocusMode = "continuous-picture";
                        Drawable d = getResources().getDrawable(R.drawable.ic_action_flash_on);
                        mFlashMenuItem.setIcon(Utils.getRotatedDrawable(d, mOrientation));

                    } else if (mFlashMode.equals("on")) {
                        mFlashMode = "off";
                        mFocusMode = "auto";
                        Drawable d = getResources().getDrawable(R.drawable.ic_action_flash_off);
                        mFlashMenuItem.setIcon(Utils.getRotatedDrawable(d, mOrientation));

                    } else if (mFlashMode.equals("off")) {
                        mFlashMode = "auto";
                        mFocusMode = "auto";
                        Drawable d = getResources().getDrawable(
                                R.drawable.ic_action_flash_automatic);
                        mFlashMenuItem.setIcon(Utils.getRotatedDrawable(d, mOrientation));
                    }
                    mContractor.startSwitchingFocusMode(mFocusMode);
                    mContractor.startSwitchingFlashMode(mFlashMode);
                }
                break;

            // Camera switching is delegated to the activity, which must therefore be a
            // CameraActivity.
            case R.id.action_switch_camera:
                getCameraActivity().startSwitchingCamera();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public CameraActivity getCameraActivity() {
        return (CameraActivity) getActivity();
    }

    /**
     * must implement by {@link CameraActivity}
     */
    interface Contract {

        /**
         * Callbacks the activity implements: camera switching, mode changes from the flash item,
         * and delivery of the final bitmap, with isGallery true for a picked image and false for a
         * capture.
         */
        public void startSwitchingCamera();

        public void startSwitchingFlashMode(String flashMode);

        public void startSwitchingFocusMode(String focusMode);

        public void onPictureTaken(Bitmap img, boolean isGallery);

    }
}
