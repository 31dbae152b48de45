/*
 * Holds one comment's id, text, creation string and author, readable only through getters.
 */
package cc.grizzly.knips.api.objects;

/**
 * A comment on a post with its author.
 */
public class Comment {
    private int id;
    private String comment;
    private String created;
    private User user;

    public int getId() {
        return id;
    }

    public String getComment() {
        return comment;
    }

    public String getCreated() {
        return created;
    }

    public User getUser() {
        return user;
    }
}
