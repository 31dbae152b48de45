/*
 * Builds and fires one ad request through the ad SDK's view. sendRequest adds profile-targeting
 * keys for platform, device type, login state, user data and the caller's extra pairs, then calls
 * execute. The extra values go through removeChars first, so they arrive lowercase, with umlauts
 * spelled out and spaces as hyphens.
 */
package cc.grizzly.knips.helper;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cc.grizzly.knips.api.objects.User;

import com.adition.android.sdk.AditionView;

import java.util.HashMap;
import java.util.Map;

public class AdHelper {

    public static void sendRequest(Activity activity, User user, HashMap<String, String> profileTargeting) {
        final AditionView aditionView = new AditionView(activity, Global.AD_CONTENT_ID, Global.AD_NETWORK_ID, true);

        try {
            aditionView.addProfileTargetingKey("os", "android");

            // A WebView is created only to read its default user agent and is destroyed at once. A
            // user agent containing "Mobile" counts as a phone; any other counts as a tablet.
            WebView mWebView = new WebView(activity);
            WebSettings mWebSettings = mWebView.getSettings();
            String UA = mWebSettings.getUserAgentString();
            mWebView.destroy();
            if (UA.contains("Mobile")) {
                aditionView.addProfileTargetingKey("devicetype", "phone");
            } else {
                aditionView.addProfileTargetingKey("devicetype", "tablet");
            }

            if(user!=null) {
                aditionView.addProfileTargetingKey("user", "1");
                // Any gender value other than "f" is sent as male.
                if (user.getGender().equals("f")) {
                    aditionView.addProfileTargetingKey("usergender", "female");
                } else {
                    aditionView.addProfileTargetingKey("usergender", "male");
                }

                aditionView.addProfileTargetingKey("userid", user.getId() + "");
                // The first four characters of the birthday are used as the year, and "0000" means
                // no year is sent. A birthday shorter than four characters throws; the outer catch
                // takes it, so execute is never reached and no request goes out.
                final String substring = user.getBirthday().substring(0, 4);
                if (!substring.equals("0000")) {
                    aditionView.addProfileTargetingKey("birthday_year", substring);
                }
            } else {
                aditionView.addProfileTargetingKey("user", "0");
            }

            for (Map.Entry<String, String> entry : profileTargeting.entrySet()) {

                // Each pair has its own try, so a failing entry, such as one with a null value, is
                // dropped and the others are still added.
                try {
                    String myVal = removeChars(entry.getValue());
                    aditionView.addProfileTargetingKey(entry.getKey(), myVal);
                } catch (Exception e) { }
            }

            aditionView.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lowercases before replacing, so uppercase umlauts are folded too. For example, "Große Stadt"
     * becomes "große stadt", then "grosse stadt", then "grosse-stadt".
     */
    public static String removeChars(String t) {
        return t.toLowerCase().replace("ä", "ae").replace("ü", "ue").replace("ö", "oe").replace("ß", "ss").replace(" ", "-");
    }
}
