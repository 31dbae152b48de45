/*
 * Holds one push notification payload, filled by GCMService through Gson from the JSON string in
 * the intent's "message" extra. Because Gson matches JSON keys to field names, the snake_case
 * field names are the keys the payload must use. The int constants are the values type may take,
 * and GCMService routes and styles notifications by them.
 */
package cc.grizzly.knips.helper.gcm;

/**
 * CloudMessage - received gcm data
 */
public class CloudMessage {
    /**
     * Types of Cloud Notification
     */
    public static final int NEW_MOTTO = 0;
    public static final int MOTTO_ENDS = 1;
    public static final int WINNERS_SELECTED = 2;
    public static final int NEW_LIKE = 3;
    public static final int NEW_COMMENT = 4;
    public static final int OTHER_EVENT = 5;
    /**
     * Deeplink for in app navigation
     */
    private String deep_link;
    /**
     * icon url for notification icon
     */
    private String icon_url;
    /**
     * user nickname from creator
     */
    private String user_screenname;
    /**
     * title of the notification
     */
    private String title;
    /**
     * body of the notification
     */
    private String content;
    /**
     * notification content for style big text notification
     */
    private String content_long;
    /**
     * Cloud Notification type (NEW_MOTTO,MOTTO_ENDS,WINNERS_SELECTED,NEW_LIKE,NEW_COMMENT,OTHER_EVENT)
     */
    private int type;
    /**
     * The Image url from the user, who liked your photo
     */
    private String user_image;

    public String getDeep_link() {
        return deep_link;
    }

    public void setDeep_link(String deep_link) {
        this.deep_link = deep_link;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getUser_screenname() {
        return user_screenname;
    }

    public void setUser_screenname(String user_screenname) {
        this.user_screenname = user_screenname;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent_long() {
        return content_long;
    }

    public void setContent_long(String content_long) {
        this.content_long = content_long;
    }

    /**
     * An int field that Gson does not set stays 0, so a payload with no type is read as NEW_MOTTO
     * and goes through the missions preference check in GCMService.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUser_image() {
        return user_image;
    }

    public void setUser_image(String user_image) {
        this.user_image = user_image;
    }

    /**
     * GCMService logs this string before building each notification, so every field appears,
     * including nulls as "null".
     */
    @Override
    public String toString() {
        return "CloudMessage{" +
                "deep_link='" + deep_link + '\'' +
                ", icon_url='" + icon_url + '\'' +
                ", title='" + title + '\'' +
                ", user_screenname='" + user_screenname + '\'' +
                ", user_image='" + user_image + '\'' +
                ", content='" + content + '\'' +
                ", content_long='" + content_long + '\'' +
                ", type=" + type +
                '}';
    }
}
