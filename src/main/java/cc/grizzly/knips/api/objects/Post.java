/*
 * Holds a post's fields, of which only id, votes and liked can be changed after creation. Equality
 * and the hash rest on id alone. As a result, every Post left with id 0, such as PostAdapter's ad
 * placeholders, equals every other one. The error and error_description fields carry a server
 * failure in place of a post, and Utils.hasAPIError reads error.
 */
package cc.grizzly.knips.api.objects;

/**
 * A photo posted to a topic. Two posts are equal when their ids are, so pages that overlap add no
 * duplicates.
 */
public class Post {
    private int id;
    private String content;
    private String description;
    private double ration;
    private int votes;
    private int liked;
    private boolean off_topic;
    private String user_screenname;
    private User user;
    private String error;
    private String error_description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public double getRation() {
        return ration;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public boolean isOff_topic() {
        return off_topic;
    }

    public String getUser_screenname() {
        return user_screenname;
    }

    public User getUser() {
        return user;
    }

    public String getError() {
        return error;
    }

    public String getError_description() {
        return error_description;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) is false. A subclass instance with the
        // same id also counts as equal.
        return o instanceof Post && ((Post) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returns the id so that equal posts hash alike in sets and maps.
        return id;
    }

    @Override
    public String toString() {
        // Only id, votes and liked are printed, the fields that change after creation.
        return "Post{id=" + id + ", votes=" + votes + ", liked=" + liked + '}';
    }
}
