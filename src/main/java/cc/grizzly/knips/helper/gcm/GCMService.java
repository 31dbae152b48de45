/*
 * Handles incoming Cloud Messaging intents on the IntentService worker thread. Each data message
 * is parsed from its "message" JSON extra into a CloudMessage, and the user's per-category
 * preference decides whether to show it. Shown messages go to sendNotification, which may load the
 * icon on a separate thread before createNotification builds and posts a single notification. The
 * notification opens KnipsMainActivity at a rewritten deep link. Every path through onHandleIntent
 * calls completeWakefulIntent, including failures.
 */
package cc.grizzly.knips.helper.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cc.grizzly.knips.KnipsMainActivity;
import cc.grizzly.knips.R;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.uitls.BasicUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class GCMService extends IntentService{

    /**
     * Constant for the service
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Gives the anonymous Runnable and the Picasso calls the service as their Context.
     */
    private Context mContext = this;
    private SharedPreferences mPrefs;

    /**
     * Constructor, set name of Thread
     */
    public GCMService() {
        super("GCMService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Log.d(Global.TAG, "Notification received");
            Bundle bundle = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);
            mPrefs = BasicUtils.getDefaultSharedPreferences(this);
            // getExtras may return null, which the catch block below absorbs; it releases the
            // wake lock too.
            if (!bundle.isEmpty()) {
                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // The payload is a JSON string inside a bundle extra rather than separate
                    // extras, so one Gson call fills every CloudMessage field.
                    CloudMessage message = new Gson().fromJson(bundle.getString("message"), CloudMessage.class);
                    // Each preference defaults to true, so notifications appear until the user
                    // turns a category off. WINNERS_SELECTED, OTHER_EVENT and any unknown type
                    // fall to default and produce no notification.
                    switch (message.getType()) {
                        case CloudMessage.NEW_MOTTO:
                        case CloudMessage.MOTTO_ENDS:
                            if (mPrefs.getBoolean(Global.KEY_RECEIVE_NOTIFICATION_MISSIONS, true)) {
                                sendNotification(message);
                            }
                            break;
                        case CloudMessage.NEW_LIKE:
                            if (mPrefs.getBoolean(Global.KEY_RECEIVE_NOTIFICATION_LIKES, true)) {
                                sendNotification(message);
                            }
                            break;
                        case CloudMessage.NEW_COMMENT:
                            if (mPrefs.getBoolean(Global.KEY_RECEIVE_NOTIFICATION_COMMENTS, true)) {
                                sendNotification(message);
                            }
                            break;
                        default:
                            break;
                    }

                }
            }
            // Releases the wake lock held for this intent on the normal path. The catch block
            // repeats it so a parsing failure does not keep it held.
            GCMBroadcastReceiver.completeWakefulIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
            GCMBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Send Notification to the Adroid System
     *
     * @param message with usefull data
     */
    private void sendNotification(final CloudMessage message) {
        Log.d(Global.TAG, "GCMService: sendNotification");
        // Picasso's get() loads synchronously and cannot run on the main thread, so the icon is
        // fetched on a new thread, resized to 500x500. If the download fails, the same
        // notification is still built without it.
        if (message.getIcon_url() != null && !message.getIcon_url().equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap image = Picasso.with(mContext).load(message.getIcon_url()).resize(500, 500).get();
                        createNotification(message, image);
                    } catch (IOException e) {
                        e.printStackTrace();
                        createNotification(message, null);
                    }
                }
            }).start();
        } else {
            createNotification(message, null);
        }
    }

    /**
     * Create Notification output
     *
     * @param message from GCM
     */
    private void createNotification(CloudMessage message, Bitmap bitmap) {
        try {
            // Without a downloaded icon the app's launcher icon is the large icon.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_knips);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setLargeIcon(bitmap);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher_knips);
            Intent intent = new Intent(this, KnipsMainActivity.class);
            // A null deep link makes contains throw. The outer catch then logs it to Crashlytics
            // and no notification is posted.
            String deeplink = message.getDeep_link();
            // map the received deep link path onto the app's own route names
            if (deeplink.contains("post")) {
                deeplink = deeplink.replace("post", "beitrag");
            } else if (deeplink.contains("mission")) {
                deeplink = deeplink.replace("mission", "thema");
            }
            Log.d(Global.TAG, message.toString());
            Log.d(Global.TAG, deeplink);
            intent.setData(Uri.parse(deeplink));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with a fixed target means later notifications with the same link reuse
            // the same PendingIntent slot.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder.setContentTitle(message.getTitle());
            mBuilder.setContentText(message.getContent());
            // The LED blinks white, on for 2000 ms and off for 3000 ms.
            mBuilder.setLights(Color.WHITE, 2000, 3000);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(contentIntent);
            // Likes get an expanded picture: the icon bitmap as the big picture, the screen name
            // as the title, and content_long as the summary only when it is non-empty.
            if (message.getType() == CloudMessage.NEW_LIKE) {
                NotificationCompat.BigPictureStyle bigTextStyle = new NotificationCompat.BigPictureStyle();
                bigTextStyle.setBigContentTitle(message.getUser_screenname());
                if (bitmap != null) {
                    bigTextStyle.bigPicture(bitmap);
                }
                if (message.getContent_long() != null && !message.getContent_long().equals("")) {
                    bigTextStyle.setSummaryText(message.getContent_long());
                }
                // This second synchronous Picasso load runs on whichever background thread called
                // this method. Any Throwable is swallowed, so a missing or broken user image only
                // drops the large icon and leaves the notification in place.
                try {
                    Bitmap user_image = Picasso.with(mContext).load(message.getUser_image()).resize(150, 150).get();
                    bigTextStyle.bigLargeIcon(user_image);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                mBuilder.setStyle(bigTextStyle);
            } else if (message.getType() == CloudMessage.NEW_COMMENT) {
                // Comments expand to show content_long under the screen name, with the short
                // content kept as the summary line.
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(message.getUser_screenname());
                bigTextStyle.setSummaryText(message.getContent());
                if (message.getContent_long() != null && !message.getContent_long().equals("")) {
                    bigTextStyle.bigText(message.getContent_long());
                }
                mBuilder.setStyle(bigTextStyle);
            }
            // Every message is posted with the same NOTIFICATION_ID, so each new notification
            // replaces the one before it instead of stacking.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }


    }

}
