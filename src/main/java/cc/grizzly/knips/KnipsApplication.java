package cc.grizzly.knips;

import android.app.Application;

import cc.grizzly.knips.api.objects.User;
import cc.grizzly.knips.helper.AdHelper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class KnipsApplication extends Application
{
    AdHelper mAdHelper;

    private User mUser;

    public User getAppUser() {
        return mUser;
    }

    public void setUser(User usr) {
        this.mUser = usr;
    }

    /**
     * Synchronized so that the contains-check and the put happen as one step and each TrackerName
     * gets exactly one Tracker, even when called from several threads.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            // Only APP_TRACKER is built from the property id; GLOBAL_TRACKER and ECOMMERCE_TRACKER
            // are both built from the same XML config but are still cached as separate Tracker
            // instances.
            if(trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            }
            else {
                t = analytics.newTracker(R.xml.global_tracker);
            }

            // Screen views are then reported as activities start, without explicit calls.
            t.enableAutoActivityTracking(true);
            t.setAppName(getString(R.string.app_name));

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /*
The following line should be changed to include the correct property id.
*/
    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    public static int GENERAL_TRACKER = 0; //declare other global trackers as necessary


    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     *
     * A single tracker is usually enough for most purposes. In case you do need multiple trackers,
     * storing them all in Application object helps ensure that they are created only once per
     * application instance.
     */
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }

    /**
     * Filled lazily by getTracker; read it only through that method so entries exist.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();


}
