/*
 * Settings screen that shows the stored user's profile and saves the notification and bug-report
 * toggles into shared preferences. It also sends the two mail-notification flags to the server and
 * lets the user replace the profile image. onCreate reads the user from a JSON string in
 * preferences and wires either Switches or, on older SDKs, CheckBoxes to two listeners. onResume
 * obtains the Session, and checkSession then either fills the profile or asks for a token refresh.
 * An image comes from the camera or a picker started by onChangeProfileImage; onActivityResult
 * stores its path in mImagePath and calls onProfileImageUpload, which resizes, writes and uploads
 * it while a sliding panel shows progress.
 */
package cc.grizzly.knips;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cc.grizzly.knips.api.RestClient;
import cc.grizzly.knips.api.objects.User;
import cc.grizzly.knips.camera.CameraActivity;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.helper.Utils;
import cc.grizzly.knips.session.Session;
import cc.grizzly.uitls.BasicUtils;
import cc.grizzly.uitls.FileUtils;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Acts as the check listener for the local-only toggles, whose only effect is a preference write,
 * while the two mail toggles use the separate mMailNotificationChangeListener field, which also
 * sends a server request.
 */
public class SettingsActivity extends ActionBarActivity implements CheckBox.OnCheckedChangeListener {
    private Activity mActivity;
    private Toolbar mToolbar;

    private Handler mHandler;
    /**
     * Folder under external storage that the camera is told to save into; onProfileImageUpload
     * builds the same path again for the resized copies.
     */
    private File mSaveImageFolder;
    /**
     * Written by onActivityResult and read by onProfileImageUpload; reset to an empty string at
     * the start of every activity result, so an empty path means no usable image arrived.
     */
    private String mImagePath;
    private Animation mSlideUp, mSlideDown, mFadeInOut;

    private RestClient mRestClient;

    private TextView mProfileUserName, mProfileUserMail;
    private ImageView mProfileImage, mRotationImage;
    private SharedPreferences mPrefs;
    /**
     * Parsed from preferences in onCreate and may be null there; it is later replaced by server
     * replies from the user refresh and from updateUser, or patched after an image upload.
     */
    private User mUser;
    private RelativeLayout mUploadingLayout;
    private ProgressWheel mProgressWheel;
    private CheckBox mReceiveNotificationCheckboxCommentsMail, mReceiveNotificationCheckboxLikesMail;
    private Switch mReceiveNotificationSwitchCommentsMail, mReceiveNotificationSwitchLikesMail;

    private boolean mPasswordChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to portrait, so rotating the device does not recreate the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_settings);

        //setup toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.White));
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_menu_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mPrefs = BasicUtils.getDefaultSharedPreferences(SettingsActivity.this);
        // The stored JSON is the only source of the user at this point; the mail toggles and
        // setUpSettingsActivity both test mUser for null before using it.
        mUser = new Gson().fromJson(mPrefs.getString(Global.KEY_USER_OBJECT, ""), User.class);

        mActivity = this;
        //set standard folder, where the images are saved
        mSaveImageFolder = new File(Environment.getExternalStorageDirectory() + "/" + BasicUtils.getApplicationName(this) + "/Profile/");

        mRestClient = RestClient.getInstance(mActivity);


        mProfileImage = (ImageView) findViewById(R.id.profile_image);
        mProfileUserName = (TextView) findViewById(R.id.profile_username);
        mProfileUserMail = (TextView) findViewById(R.id.profile_email);

        mUploadingLayout = (RelativeLayout) findViewById(R.id.uploading_layout);
        mRotationImage = (ImageView) findViewById(R.id.rotating_button);
        mProgressWheel = (ProgressWheel) findViewById(R.id.post_progress_wheel);

        // The app color tints both the toolbar and the upload panel; MULTIPLY blends it into the
        // panel's existing background drawable rather than replacing it.
        int color = getResources().getColor(R.color.AppColor);
        mToolbar.setBackgroundColor(color);
        Drawable background = mUploadingLayout.getBackground();
        background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        // setBackground is only called above Lollipop; at or below Lollipop the older
        // setBackgroundDrawable call sets the same tinted drawable.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP)
            mUploadingLayout.setBackground(background);
        else
            mUploadingLayout.setBackgroundDrawable(background);

        mProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChangeProfileImage();
            }
        });


        mSlideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down_grid);
        mSlideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_grid);
        mFadeInOut = AnimationUtils.loadAnimation(mActivity, R.anim.fadeinout);


        // Above Ice Cream Sandwich the layout's Switch views are used, otherwise its CheckBox
        // views; both branches bind the same two listeners, which match either id, so each
        // preference key is handled the same way on every SDK.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Switch receiveNotificationSwitchMissions = (Switch) findViewById(R.id.receive_notification_switch_missions);
            Switch receiveNotificationSwitchLikes = (Switch) findViewById(R.id.receive_notification_switch_like);
            Switch receiveNotificationSwitchComments = (Switch) findViewById(R.id.receive_notification_switch_comments);
            mReceiveNotificationSwitchLikesMail = (Switch) findViewById(R.id.receive_notification_switch_like_mail);
            mReceiveNotificationSwitchCommentsMail = (Switch) findViewById(R.id.receive_notification_switch_comments_mail);
            Switch reportBugsSwitch = (Switch) findViewById(R.id.report_bugs_switch);
            // Listeners are attached before setChecked, so restoring a state that differs from the
            // view's default already goes through the listener.
            mReceiveNotificationSwitchCommentsMail.setOnCheckedChangeListener(mMailNotificationChangeListener);
            mReceiveNotificationSwitchLikesMail.setOnCheckedChangeListener(mMailNotificationChangeListener);
            // Mail flags come from the user object, not from preferences, and show as off when no
            // user is stored.
            mReceiveNotificationSwitchCommentsMail.setChecked(mUser != null && mUser.isNotify_comment());
            mReceiveNotificationSwitchLikesMail.setChecked(mUser != null && mUser.isNotify_like());

            receiveNotificationSwitchMissions.setOnCheckedChangeListener(this);
            receiveNotificationSwitchLikes.setOnCheckedChangeListener(this);
            receiveNotificationSwitchComments.setOnCheckedChangeListener(this);
            reportBugsSwitch.setOnCheckedChangeListener(this);

            // Local toggles default to on when their key was never written.
            receiveNotificationSwitchMissions.setChecked(mPrefs.getBoolean(Global.KEY_RECEIVE_NOTIFICATION_MISSIONS, true));
            receiveNotificationSwitchLikes.setChecked(mPrefs.getBoolean(Global.KEY_RECEIVE_NOTIFICATION_LIKES, true));
            receiveNotificationSwitchComments.setChecked(mPrefs.getBoolean(Global.KEY_RECEIVE_NOTIFICATION_COMMENTS, true));
            reportBugsSwitch.setChecked(mPrefs.getBoolean(Global.KEY_REPORT_BUGS, true));
        } else {
            CheckBox receiveNotificationSwitchMissions = (CheckBox) findViewById(R.id.receive_notification_checkbox_missions);
            CheckBox receiveNotificationSwitchLikes = (CheckBox) findViewById(R.id.receive_notification_checkbox_like);
            CheckBox receiveNotificationSwitchComments = (CheckBox) findViewById(R.id.receive_notification_checkbox_comments);
            mReceiveNotificationCheckboxLikesMail = (CheckBox) findViewById(R.id.receive_notification_checkbox_like_mail);
            mReceiveNotificationCheckboxCommentsMail = (CheckBox) findViewById(R.id.receive_notification_checkbox_comments_mail);
            CheckBox reportBugsCheckbox = (CheckBox) findViewById(R.id.report_bugs_checkbox);
            receiveNotificationSwitchMissions.setOnCheckedChangeListener(this);
            receiveNotificationSwitchLikes.setOnCheckedChangeListener(this);
            receiveNotificationSwitchComments.setOnCheckedChangeListener(this);
            reportBugsCheckbox.setOnCheckedChangeListener(this);
            mReceiveNotificationCheckboxCommentsMail.setOnCheckedChangeListener(mMailNotificationChangeListener);
            mReceiveNotificationCheckboxLikesMail.setOnCheckedChangeListener(mMailNotificationChangeListener);
            mReceiveNotificationCheckboxCommentsMail.setChecked(mUser != null && mUser.isNotify_comment());
            mReceiveNotificationCheckboxLikesMail.setChecked(mUser != null && mUser.isNotify_like());

            // Same restore as the Switch branch: missing keys read as on.
            receiveNotificationSwitchMissions.setChecked(mPrefs.getBoolean(Global.KEY_RECEIVE_NOTIFICATION_MISSIONS, true));
            receiveNotificationSwitchLikes.setChecked(mPrefs.getBoolean(Global.KEY_RECEIVE_NOTIFICATION_LIKES, true));
            receiveNotificationSwitchComments.setChecked(mPrefs.getBoolean(Global.KEY_RECEIVE_NOTIFICATION_COMMENTS, true));
            reportBugsCheckbox.setChecked(mPrefs.getBoolean(Global.KEY_REPORT_BUGS, true));
        }

        // The server-side mail flags are mirrored into prefs under their own keys each time the
        // screen opens with a stored user.
        if (mUser != null) {
            mPrefs.edit().putBoolean(Global.KEY_RECEIVE_NOTIFICATION_COMMENTS_MAIL, mUser.isNotify_comment()).apply();
            mPrefs.edit().putBoolean(Global.KEY_RECEIVE_NOTIFICATION_LIKES_MAIL, mUser.isNotify_like()).apply();
        }

        mHandler = new Handler();
        // Posted to the main looper, so the styled title is set after onCreate has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Utils.setStyledTitle(mActivity, mToolbar, getString(R.string.settings));
            }
        });
    }

    /**
     * Fills the header from mUser, loads the image URL with Picasso and writes mUser back under
     * the user key, keeping preferences in step with the last server reply. Any exception, such as
     * one from a null mUser, is sent to Crashlytics instead of being thrown.
     */
    private void updateInfos() {
        try {
            mProfileUserName.setText(mUser.getScreenname());
            mProfileUserMail.setText(mUser.getEmail());

            Picasso.with(this).load(mUser.getUser_image()).into(mProfileImage);
            mPrefs.edit().putString(Global.KEY_USER_OBJECT, new Gson().toJson(mUser, User.class)).apply();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Handles both mail toggles: it saves the new state in preferences, then sends both flags to
     * the server, taking the untouched one from mUser.
     */
    private CompoundButton.OnCheckedChangeListener mMailNotificationChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Flags go out as "1" or "0". Example: with like on and comment off, turning comments
            // on sends notify_comment=1 and notify_like=1.
            int notify_like = mUser.isNotify_like() ? 1 : 0, notify_comment = mUser.isNotify_comment() ? 1 : 0;
            switch (compoundButton.getId()) {
                case R.id.receive_notification_switch_comments_mail:
                case R.id.receive_notification_checkbox_comments_mail:
                    mPrefs.edit().putBoolean(Global.KEY_RECEIVE_NOTIFICATION_COMMENTS_MAIL, b).apply();
                    notify_comment = b ? 1 : 0;
                    break;
                case R.id.receive_notification_switch_like_mail:
                case R.id.receive_notification_checkbox_like_mail:
                    mPrefs.edit().putBoolean(Global.KEY_RECEIVE_NOTIFICATION_LIKES_MAIL, b).apply();
                    notify_like = b ? 1 : 0;
                    break;
            }
            HashMap<String, String> options = new HashMap<>();
            options.put("notify_comment", String.valueOf(notify_comment));
            options.put("notify_like", String.valueOf(notify_like));
            // On success the reply replaces mUser in memory only; it reaches preferences the next
            // time updateInfos runs.
            mRestClient.getService().updateUser(Session.getInstance().getAccessToken(), options, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    mUser = user;
                }

                // A failed request is ignored, so the preference keeps the new state while mUser
                // keeps the old flags.
                @Override
                public void failure(RetrofitError retrofitError) {

                }
            });
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Maps each Switch or CheckBox id to one preference key; ids that match no case are
        // ignored.
        switch (compoundButton.getId()) {
            case R.id.report_bugs_checkbox:
            case R.id.report_bugs_switch:
                mPrefs.edit().putBoolean(Global.KEY_REPORT_BUGS, b).apply();
                break;
            case R.id.receive_notification_checkbox_like:
            case R.id.receive_notification_switch_like:
                mPrefs.edit().putBoolean(Global.KEY_RECEIVE_NOTIFICATION_LIKES, b).apply();
                break;
            case R.id.receive_notification_checkbox_comments:
            case R.id.receive_notification_switch_comments:
                mPrefs.edit().putBoolean(Global.KEY_RECEIVE_NOTIFICATION_COMMENTS, b).apply();
                break;
            case R.id.receive_notification_checkbox_missions:
            case R.id.receive_notification_switch_missions:
                mPrefs.edit().putBoolean(Global.KEY_RECEIVE_NOTIFICATION_MISSIONS, b).apply();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared on every result so a path from an earlier pick is never uploaded again.
        mImagePath = "";

        // A cancelled camera or picker starts no upload.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                // The camera sends the image path back in its filename extra.
                case Global.UPLOAD_PROFILE_IMAGE_TAKE:
                    try {
                        // If data is null the call throws, and the Throwable handler below shows
                        // the error toast instead.
                        mImagePath = data.getStringExtra(CameraActivity.EXTRA_FILENAME);
                        onProfileImageUpload();
                        break;
                    } catch (Throwable e) {
                        Toast.makeText(mActivity, getString(R.string.error_profile_image), Toast.LENGTH_SHORT).show();
                        break;
                    }
                // The gallery chooser. If it returns no Uri, the path stays empty and
                // onProfileImageUpload shows the failure toast.
                case Global.UPLOAD_PROFILE_IMAGE_SELECT:
                    // As the last case, a caught error here simply leaves the switch.
                    try {
                        if (data.getData() != null)
                            mImagePath = FileUtils.getPath(this, data.getData());
                        onProfileImageUpload();
                        break;
                    } catch (Throwable e) {
                        Toast.makeText(mActivity, getString(R.string.error_profile_image), Toast.LENGTH_SHORT).show();
                    }
            }

        }
        // Called after the upload has been started, for any request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The back arrow, the home item and the back key all end here with RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled by onBackPressed but leaves the return value false; only other items go
        // to super.
        boolean retValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    private void onChangeProfileImage() {
        AlertDialog.Builder getImageFrom = new AlertDialog.Builder(this);
        getImageFrom.setTitle(getResources().getString(R.string.upload_profile_image));
        final CharSequence[] opsChars = {getResources().getString(R.string.take_image), getResources().getString(R.string.pick_image)};
        getImageFrom.setItems(opsChars, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The camera entry only acts on Honeycomb and later; below that, choosing it just
                // closes the dialog.
                if (which == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The camera reports back with UPLOAD_PROFILE_IMAGE_TAKE and the saved file
                    // name in its result extra.
                    Utils.openCamera(mActivity, mSaveImageFolder, getResources().getColor(R.color.AppColor), Global.UPLOAD_PROFILE_IMAGE_TAKE, "profile");
                } else if (which == 1) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // ACTION_GET_CONTENT restricted to images, wrapped in a chooser; the result
                    // comes back with UPLOAD_PROFILE_IMAGE_SELECT.
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.pick_image)), Global.UPLOAD_PROFILE_IMAGE_SELECT);
                }
                dialog.dismiss();
            }
        }).

                show();
    }

    /**
     * Registered with the Session in onResume; each status call from it runs checkSession again.
     */
    private Session.StatusCallback mCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session) {
            checkSession(session);
        }
    };

    private Session mSession;

    @Override
    protected void onResume() {
        super.onResume();
        // The Session is fetched on every resume with the app's client id and secret, then checked
        // right away.
        mSession = Session.getInstance(this, mCallback, getString(R.string.client_id), getString(R.string.client_secret));
        checkSession(mSession);
    }

    /**
     * Shows the stored user at once if there is one; otherwise it fetches the user from the server
     * first.
     */
    public void setUpSettingsActivity() {
        if (mUser != null) {
            updateInfos();
        } else {
            Toast.makeText(this, getString(R.string.updating_user), Toast.LENGTH_LONG).show();
            try {
                Utils.updateAppUser(Session.getInstance(), mRestClient, new Callback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        // The reply carries an error field; only an empty one counts as success,
                        // and the user is then stored and shown.
                        if (user.getError().equals("")) {
                            mUser = user;
                            mPrefs.edit().putString(Global.KEY_USER_OBJECT, new Gson().toJson(mUser, User.class)).apply();
                            updateInfos();
                        } else {
                            // A server-side error is logged with its description and the screen
                            // keeps its empty header.
                            Log.d(Global.TAG, user.getError_description());
                            Crashlytics.log(user.getError_description());
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.d(Global.TAG, retrofitError.toString());
                        Crashlytics.logException(retrofitError);
                    }
                });
            } catch (Exception e) {
                // Exceptions thrown while starting the request are printed and the screen stays
                // without user data.
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the given session, then sets up the screen if it is active; an inactive session
     * starts an asynchronous token refresh instead.
     */
    public void checkSession(Session session) {
        mSession = session;
        if (mSession.isSessionActive()) {
            setUpSettingsActivity();
        } else {
            mSession.refreshTokenAsync();
        }
    }

    private void onProfileImageUpload() {
        // Both a non-empty path and an active session are required; otherwise the else branch logs
        // which one failed and shows a failure toast.
        if (!mImagePath.equals("") && mSession.isSessionActive()) {
            // run the animation
            mRotationImage.startAnimation(mFadeInOut);
            // The panel slides up with the icon pulsing; the callbacks below stop the pulse and
            // slide the panel away.
            mUploadingLayout.startAnimation(mSlideUp);
            mUploadingLayout.setVisibility(View.VISIBLE);
            mProgressWheel.setVisibility(View.VISIBLE);
            //resize image
            File photo = new File(mImagePath);
            // Same folder as mSaveImageFolder, created here if missing.
            File folder = new File(Environment.getExternalStorageDirectory() + "/" + BasicUtils.getApplicationName(this) + "/Profile/");
            boolean create = true;
            if (!(folder.exists() && folder.isDirectory())) {
                create = folder.mkdirs();
            }
            // If the folder cannot be created, resizing is skipped and the original file at
            // mImagePath is uploaded.
            if (create) {
                //get bitmap
                Bitmap bitmap = BitmapFactory.decodeFile(mImagePath);
                //resize
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                Bitmap tmp;
                // Both widths keep the aspect ratio and are computed before the branch. Example:
                // 3000x4000 gives 1024*3000/4000 = 768 wide by 1024 high; integer division
                // truncates, so 1000x3000 gives 341 wide.
                int
                        scaled_width = (bitmap.getWidth() * 1024) / bitmap.getHeight(),
                        scaled_width_landscape = (bitmap.getWidth() * 768) / bitmap.getHeight(),
                        new_height = 1024,
                        new_width = scaled_width;
                // Wider than tall targets 768 high: 4000x3000 becomes 1024x768. A square image is
                // not landscape here, so 2000x2000 becomes 1024x1024; smaller images are scaled up
                // the same way.
                if (height < width) {
                    new_height = 768;
                    new_width = scaled_width_landscape;
                }
                // Unfiltered scaling, which is faster but rougher than filtered scaling.
                tmp = Bitmap.createScaledBitmap(bitmap, new_width, new_height, false);
                //compress and write the resized image
                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                // JPEG at quality 100, so only the resize reduces the file size.
                tmp.compress(Bitmap.CompressFormat.JPEG, 100, blob);
                byte[] image = blob.toByteArray();

                // A random UUID name keeps each upload from overwriting an earlier copy in the
                // folder.
                photo = new File(folder + "/" + UUID.randomUUID().toString() + ".jpg");
                try {
                    blob.close();
                    FileOutputStream fos = new FileOutputStream(photo.getPath());
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    bos.write(image);
                    bos.flush();
                    // The file descriptor is synced before closing so the bytes are on storage
                    // before the upload reads the file.
                    fos.getFD().sync();
                    bos.close();

                } catch (Exception e) {
                    // A write failure is only logged; photo already points at the new file, and
                    // that file is what gets uploaded.
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                // Both bitmaps are freed once the bytes are written, since nothing below uses
                // them.
                bitmap.recycle();
                tmp.recycle();

            }
            // upload the profile image
            final TypedFile typedFile = new TypedFile("application/octet-stream", photo);
            // The access token goes in the options map next to the file, sent as a generic
            // octet-stream.
            ArrayMap<String, String> options = new ArrayMap<>();
            options.put("access_token", Session.getInstance().getAccessToken());
            mRestClient.getService().uploadProfileImage(options, typedFile, new Callback<User>() {

                @Override
                public void success(User user, Response response) {
                    // Only the new image URL is copied into mUser; updateInfos then reloads the
                    // picture and saves the user.
                    mUser.setUser_image(user.getUser_image());
                    updateInfos();
                    // A check icon replaces the pulsing arrow, and the panel slides away after
                    // 4000 ms with the arrow restored for the next upload.
                    mRotationImage.setImageResource(R.drawable.check);
                    mRotationImage.setAnimation(null);
                    mProgressWheel.setVisibility(View.GONE);

                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mUploadingLayout.startAnimation(mSlideDown);
                            mUploadingLayout.setVisibility(View.GONE);
                            mRotationImage.setImageResource(R.drawable.arrow_up);
                        }
                    }, 4000);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Failure shows an X at once, then after 2000 ms a toast, closes the panel and
                    // restores the arrow.
                    retrofitError.printStackTrace();
                    Log.e(Global.TAG, retrofitError.getMessage());
                    mRotationImage.setImageResource(R.drawable.x);
                    mRotationImage.setAnimation(null);
                    mProgressWheel.setVisibility(View.GONE);
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, getString(R.string.uploading_profile_image_failed), Toast.LENGTH_LONG).show();
                            mUploadingLayout.startAnimation(mSlideDown);
                            mUploadingLayout.setVisibility(View.GONE);
                            mRotationImage.setImageResource(R.drawable.arrow_up);
                        }
                    }, 2000);
                }

            });
        } else {
            // Logs each failed precondition separately; the failure toast shows in every case.
            if (mImagePath == null) {
                Log.d(Global.TAG, "Imagepath is null");
                Crashlytics.log("image path is null. SettingsActivity");
            }
            if (!mSession.isSessionActive()) {
                Log.d(Global.TAG, "Session not active");
                Crashlytics.log("Session not active. SettingsActivity");
            }
            Toast.makeText(this, getString(R.string.failure), Toast.LENGTH_SHORT).show();
        }
    }
}
