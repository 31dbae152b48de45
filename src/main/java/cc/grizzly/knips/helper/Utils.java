/*
 * Static helpers with no shared state, used by the screens. The two toTheEnd overloads chain: the
 * text form branches on the minute count of the numeric one. updateAppUser builds the users/me
 * call from the session token and hands the RestClient's answer to the caller's callback. Both
 * openCamera variants send the same intent, built by cameraIntent, and differ only in whether the
 * activity or a fragment receives the result.
 */
package cc.grizzly.knips.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.widget.Toast;

import cc.grizzly.knips.R;
import cc.grizzly.knips.api.RestClient;
import cc.grizzly.knips.api.objects.Post;
import cc.grizzly.knips.api.objects.User;
import cc.grizzly.knips.camera.CameraActivity;
import cc.grizzly.knips.session.Session;
import cc.grizzly.uitls.BasicUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import retrofit.Callback;

/**
 * Small helpers shared by the screens: connectivity, validation, end dates, the camera and the
 * app user.
 */
public class Utils {

    /**
     * The API's format of a topic's end date.
     */
    private static final String END_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * A null user counts as an error, as does any error text with non-space characters. A blank
     * string such as "  " counts as none.
     */
    public static boolean hasAPIError(User user) {
        return user == null || !isNullOrBlank(user.getError());
    }

    public static boolean hasAPIError(Post post) {
        return post == null || !isNullOrBlank(post.getError());
    }

    public static boolean isNullOrBlank(String s) {
        // trim removes characters up to U+0020, so tabs and newlines alone also count as blank.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network both read as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isValidEmailAddress(String email) {
        // Checks null first, since the pattern's matcher is not given null; the whole string must
        // match.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void showOnlineWarning(Context context) {
        Toast.makeText(context, context.getString(R.string.not_connection), Toast.LENGTH_LONG).show();
    }

    public static void showNoConnectionError(Context context) {
        Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Minutes from now to the end date: negative once it has passed, so a larger value is a later
     * end. An unreadable date counts as now.
     */
    public static int toTheEnd(String enddate) {
        try {
            // Locale.US keeps parsing the same on devices with any locale. A null date makes parse
            // throw NullPointerException, which is caught below like a ParseException.
            long end = new SimpleDateFormat(END_DATE_FORMAT, Locale.US).parse(enddate).getTime();
            // Division truncates toward zero: 90 s left gives 1, and 30 s past gives 0, the same
            // as an unreadable date.
            return (int) ((end - System.currentTimeMillis()) / 60000);
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * The time left as text: days, else hours, else that the topic has ended.
     */
    public static String toTheEnd(Context context, String enddate) {
        int minutes = toTheEnd(enddate);
        // 1440 minutes or more shows whole days, so 3000 minutes gives 2.
        if (minutes >= 24 * 60) {
            return context.getString(R.string.days_left, minutes / (24 * 60));
        } else if (minutes > 0) {
            // From 1 to 1439 minutes shows hours, at least 1: 45 minutes gives 1 and 150 gives 2.
            // Zero or less falls through to ended.
            return context.getString(R.string.hours_left, Math.max(1, minutes / 60));
        }
        return context.getString(R.string.topic_ended);
    }

    public static Drawable getRotatedDrawable(Drawable drawable, int degrees) {
        // A drawable without an intrinsic size reports -1, and createBitmap rejects sizes below 1.
        // Such drawables are drawn into a 1 by 1 bitmap instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap with the matrix sizes the result to hold the rotated image, so an angle
        // other than a multiple of 90 gives a larger bitmap. The last argument turns on filtering.
        return new BitmapDrawable(Resources.getSystem(), Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public static void setStyledTitle(Activity activity, Toolbar toolbar, String title) {
        // 20 dp is converted to pixels because returnStyledText applies the size as an absolute
        // pixel span.
        toolbar.setTitle(BasicUtils.returnStyledText(activity, title, Global.DEFAULT_FONT_FILE,
                BasicUtils.getDensityPixel(activity, 20)));
    }

    /**
     * Loads the signed-in user from users/me; throws when there is no session token.
     */
    public static void updateAppUser(Session session, RestClient restClient, Callback<User> callback) throws Exception {
        // Fails before any request is made, so the callback is never called in that case.
        if (session == null || session.getAccessToken() == null) {
            throw new Exception("Utils: no active session");
        }
        HashMap<String, String> options = new HashMap<>();
        // The token is the only option sent with getMe.
        options.put("access_token", session.getAccessToken());
        restClient.getService().getMe(options, callback);
    }

    public static void openCamera(Activity activity, File dir, int color, int requestCode, String terms) {
        activity.startActivityForResult(cameraIntent(activity, dir, color, terms), requestCode);
    }

    public static void openCamera(Activity activity, Fragment fragment, File dir, int color, int requestCode, String terms) {
        fragment.startActivityForResult(cameraIntent(activity, dir, color, terms), requestCode);
    }

    private static Intent cameraIntent(Activity activity, File dir, int color, String terms) {
        Intent intent = new Intent(activity, CameraActivity.class);
        // The directory path is passed with a trailing slash added.
        intent.putExtra(CameraActivity.EXTRA_DIR, dir.getAbsolutePath() + "/");
        intent.putExtra(CameraActivity.EXTRA_COLOR, color);
        intent.putExtra(CameraActivity.EXTRA_TERMS, terms);
        return intent;
    }
}
