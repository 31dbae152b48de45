/*
 * Registers the app with Google Cloud Messaging and caches the registration ID in the default
 * shared preferences, next to the app versionCode it was obtained under. initGCM must run first,
 * because it is the only place mPrefs is assigned: it checks Play Services, reuses a stored ID if
 * it matches the current version, and otherwise registers on an AsyncTask. The result goes to
 * GCMCallback. storeID and deleteRegistration write and clear the two keys that getRegistrationId
 * reads back.
 */
package cc.grizzly.knips.helper.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Toast;

import cc.grizzly.knips.helper.Global;
import cc.grizzly.uitls.BasicUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMHelper {


    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String FIRST_START = "first_start";
    private final Context mActivity;
    private GoogleCloudMessaging mGcm;
    private SharedPreferences mPrefs;
    private String mRegid;
    private GCMCallback mCallback;
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";


    public GCMHelper(ActionBarActivity activity, GCMCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }


    /**
     * Registration starts only when Play Services is available and no ID is stored for the current
     * versionCode.
     */
    public void initGCM(boolean debug) {
        mPrefs = BasicUtils.getDefaultSharedPreferences(mActivity);
        if (checkPlayServices()) {
            mGcm = GoogleCloudMessaging.getInstance(mActivity);
            mRegid = getRegistrationId();
            if (mRegid.equals("")) {
                registerInBackground();
            }
        }
    }

    /**
     * Removes both keys, so the next initGCM finds no ID and registers again.
     */
    public void deleteRegistration() {
        mPrefs.edit().remove(PROPERTY_REG_ID).apply();
        mPrefs.edit().remove(PROPERTY_APP_VERSION).apply();
    }

    /**
     * The "not able to receive" toast shows only on the first failing start, because FIRST_START
     * is switched off once shown. A success never touches the flag.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            boolean first_start = mPrefs.getBoolean(FIRST_START, true);
            if (first_start) {
                Toast.makeText(mActivity,"Sorry Device is not able to receive Push Notifications", Toast.LENGTH_LONG).show();
                mPrefs.edit().putBoolean(FIRST_START, false).apply();
            }
            return false;
        }
        return true;
    }

    private String getRegistrationId() {
        String registrationId = mPrefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals("")) {
            return "";
        }
        // When no version was stored it defaults to Integer.MIN_VALUE, so the comparison fails for
        // any ordinary versionCode. For example, stored 12 against current 13 returns "", which
        // forces a new registration after an update.
        int registeredVersion = mPrefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(mActivity);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    public static int getAppVersion(Context ctx) {
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Saves the ID with the current versionCode. Without that version, getRegistrationId would
     * discard the ID on the next start.
     */
    public void storeID(String regId) {
        mPrefs.edit().putString(PROPERTY_REG_ID, regId).apply();
        mPrefs.edit().putInt(PROPERTY_APP_VERSION, getAppVersion(mActivity)).apply();

    }

    private void registerInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.d(Global.TAG, "Register GCM");
                try {

                    if (mGcm == null) {
                        mGcm = GoogleCloudMessaging.getInstance(mActivity);
                    }
                    // register blocks, which is why it runs in doInBackground. Both callback
                    // methods are therefore called on the background thread, and nothing here
                    // stores the new ID.
                    mRegid = mGcm.register(SENDER_ID);
                    mCallback.onFinished(mRegid);
                } catch (IOException ex) {
                    mCallback.onError(ex.getMessage());
                }
                return null;
            }
        }.execute();
    }


    public interface GCMCallback {
        void onFinished(String regid);

        void onError(String error);
    }

}
