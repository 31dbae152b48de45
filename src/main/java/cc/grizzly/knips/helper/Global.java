/*
 * Constants shared across the app: a log tag, shared-preference and request keys, web and REST
 * addresses, menu position ids, request and result codes, action codes, upload codes, and the ad
 * and login service ids. All members are static, so they are read without an instance.
 * DEFAULT_PADDING and PROFILE_IMAGE_SIZE are not final, so any code can change them at runtime,
 * and every reader then sees the new value.
 */
package cc.grizzly.knips.helper;

public class Global {

    public static final String TAG = "Knips";

    public static final String KEY_USER_OBJECT = "key_user_object";
    public static final String KEY_CM_DEVICE = "key_cm_device";
    public static final String KEY_CM_ID = "key_cm_id";
    public static final String KEY_USERNAME = "key_username";
    /**
     * The string value of each key is what gets written and read. This one and the two mail notify
     * keys have no key_ prefix, and changing any value stops saved data from being found under the
     * old name.
     */
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_FIRST_START = "first_start";
    public static final String KEY_COMMENT_CONTENT = "comment";
    public static final String KEY_GREETINGS = "greetings";
    public static final String KEY_RECEIVE_NOTIFICATION_MISSIONS = "key_receive_notification_missions";
    public static final String KEY_RECEIVE_NOTIFICATION_LIKES = "key_receive_notification_likes";
    public static final String KEY_RECEIVE_NOTIFICATION_COMMENTS = "key_receive_notification_comments";
    public static final String KEY_RECEIVE_NOTIFICATION_LIKES_MAIL = "notify_like";
    public static final String KEY_RECEIVE_NOTIFICATION_COMMENTS_MAIL = "notify_comment";
    public static final String KEY_REPORT_BUGS = "key_report_bugs";
    public static final String KEY_POST_ID = "post_id";

    public static final String KEY_MISSIONS = "key_missions";
    public static final String KEY_WINNERS = "key_winners";

    /**
     * Both bases end in a slash, so whatever is appended to them becomes a new path segment.
     */
    public static final String DEFAULT_SHARE_URL = "https://web.example/beitrag/";
    public static final String DEFAULT_SHARE_URL_TOPIC = "https://web.example/thema/";

    // API REST: the base address comes from the system property knips.api
    public static final String DEFAULT_REST_ENDPOINT = System.getProperty("knips.api", "https://api.example/");
    /**
     * These three are concatenated once, when the class loads, so the knips.api property must be
     * set before Global is first used. The default ends in a slash; a custom value needs one too,
     * or the paths run together.
     */
    public static final String DEFAULT_REGISTER_ENDPOINT = DEFAULT_REST_ENDPOINT + "oauth/register";
    public static final String DEFAULT_REGISTER_EXTERNAL_ENDPOINT = DEFAULT_REST_ENDPOINT + "oauth/registerByExternalOAuth";
    public static final String DEFAULT_OAUTH_ENDPOINT = DEFAULT_REST_ENDPOINT + "oauth/token";

    public static int DEFAULT_PADDING = 20;
    public static int PROFILE_IMAGE_SIZE = 100;

    /**
     * Menu position ids run from 0 to 10, continuing after CONTACT with IMPRESSUM through LOGIN.
     * DialogHelper also uses LOGIN as the request code when it starts LoginActivity.
     */
    public static final int TOPICS = 0;
    public static final int WINNERS = 1;
    public static final int IDEAS = 2;

    public static final int TIPS_TRICKS = 3;
    public static final String TIPS_AND_TRICKS_URL = "https://web.example/tippsundtricks?nomenu=true";

    public static final int CONTACT = 4;

    public static final String CONTACT_URL = "https://web.example/kontakt?nomenu=true";
    public static final String IMPRESS_URL = "https://web.example/impressum?nomenu=true";
    public static final String ANB_URL = "https://web.example/agbs?nomenu=true";
    public static final String PRIVACY_URL = "https://web.example/datenschutz?nomenu=true";

    public static final int IMPRESSUM = 5;
    public static final int ANB = 6;
    public static final int PRIVACY = 7;
    public static final int SETTINGS = 8;
    public static final int LOGOUT = 9;
    public static final int LOGIN = 10;

    public static final String UPLOAD_WEBVIEW_URL = "https://web.example/danke?nomenu=true";

    public static final String DEFAULT_FONT_FILE = "RobotoLight.ttf";

    /**
     * RETURN_FROM_PLAY_ERROR is negative, so it never equals the other return codes, which run
     * from 0 to 3.
     */
    public static final int RETURN_FROM_POST_IMAGE = 0;
    public static final int RETURN_FROM_SETTINGS = 1;
    public static final int RETURN_FROM_PROFILE = 2;
    public static final int RETURN_FROM_TOPIC_DETAIL = 3;
    public static final int RETURN_FROM_PLAY_ERROR = -1;

    public static final int ACTION_ABUSE = 0;
    public static final int ACTION_COMMENT = 1;
    public static final int ACTION_LIKE = 2;
    public static final int ACTION_UPLOAD = 3;
    public static final int ACTION_IDEA = 4;
    public static final long MAX_FILE_AGE = 24;

    public static final int UPLOAD_IMAGE_SELECT = 4;
    public static final int UPLOAD_PROFILE_IMAGE_SELECT = 4;
    public static final int UPLOAD_PROFILE_IMAGE_TAKE = 3;


    /**
     * LoginHelper passes SERVICE_GOOGLE to its RegisterCallback to name the login service.
     */
    public static final String SERVICE_FACEBOOK = "facebook";
    public static final String SERVICE_GOOGLE = "google";

    /**
     * AdHelper reads these two when it builds the ad view.
     */
    public static final String AD_CONTENT_ID = "YOUR_AD_CONTENT_ID";
    public static final String AD_NETWORK_ID = "YOUR_AD_NETWORK_ID";

}
