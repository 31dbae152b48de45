/*
 * Holds the signed-in user's profile, notification flags, posts and any server error, with a
 * setter only for user_image. Utils.hasAPIError(User) treats a null user or a non-blank error as a
 * failure. A null or blank error therefore both mean success.
 */
package cc.grizzly.knips.api.objects;

import java.util.ArrayList;

/**
 * The signed-in user as the API sends it. error is empty, not null, when the server reports none.
 */
public class User {
    private int id;
    private String screenname;
    private String email;
    private String user_image;
    private String gender;
    private String birthday;
    /**
     * Kept as a String, not a boolean, exactly as toString prints it.
     */
    private String verification_verified;
    private boolean notify_like;
    private boolean notify_comment;
    /**
     * Returned as is by getPosts, so callers share this list.
     */
    private ArrayList<Post> posts;
    private String error = "";
    private String error_description;

    public int getId() {
        return id;
    }

    public String getScreenname() {
        return screenname;
    }

    public String getEmail() {
        return email;
    }

    public String getUser_image() {
        return user_image;
    }

    public void setUser_image(String user_image) {
        this.user_image = user_image;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getVerification_verified() {
        return verification_verified;
    }

    public boolean isNotify_like() {
        return notify_like;
    }

    public boolean isNotify_comment() {
        return notify_comment;
    }

    public ArrayList<Post> getPosts() {
        return posts;
    }

    public String getError() {
        return error;
    }

    public String getError_description() {
        return error_description;
    }

    @Override
    public String toString() {
        // Leaves out the email, image and gender, printing only id, screenname and the
        // verification value.
        return "User{id=" + id + ", screenname='" + screenname + "', verified=" + verification_verified + '}';
    }
}
