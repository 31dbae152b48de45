/*
 * Holds a topic's fields as received, with setters only for id and partner_logo. PostAdapter only
 * checks whether it has a Topic at all: a non-null topic turns on ad slots in the post grid.
 * Utils.toTheEnd turns enddate into minutes and text. Utils.hasAPIError has overloads only for
 * User and Post, so a topic's error fields are read by callers directly.
 */
package cc.grizzly.knips.api.objects;

import java.util.ArrayList;

/**
 * A topic (mission) as the API sends it; type "banner" marks a banner row of the topic list.
 */
public class Topic {
    private int id;
    private String type;
    private String title;
    private String status;
    /**
     * Parsed by Utils.toTheEnd as yyyy-MM-dd HH:mm:ss in the device's time zone. A null or
     * unreadable value counts as ending now, so the topic shows as ended.
     */
    private String enddate;
    private String description;
    private String teaser;
    private String awards;
    private String terms;
    /**
     * A plain int count, separate from the posts list below, which may hold fewer entries.
     */
    private int num_posts;
    private String cover;
    private String cover_dirty;
    private String cover_dirty_small;
    private String partner_logo;
    private String partner_url;
    private String banner_url;
    private String banner_link;
    /**
     * getPosts returns this list itself, so a caller's changes show in the topic.
     */
    private ArrayList<Post> posts;
    /**
     * Non-blank when the server answered with a failure instead of a topic; error_description
     * carries its text.
     */
    private String error;
    private String error_description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public String getEnddate() {
        return enddate;
    }

    public String getDescription() {
        return description;
    }

    public String getTeaser() {
        return teaser;
    }

    public String getAwards() {
        return awards;
    }

    public String getTerms() {
        return terms;
    }

    public int getNum_posts() {
        return num_posts;
    }

    public String getCover() {
        return cover;
    }

    public String getCover_dirty() {
        return cover_dirty;
    }

    public String getCover_dirty_small() {
        return cover_dirty_small;
    }

    public String getPartner_logo() {
        return partner_logo;
    }

    public void setPartner_logo(String partner_logo) {
        this.partner_logo = partner_logo;
    }

    public String getPartner_url() {
        return partner_url;
    }

    public String getBanner_url() {
        return banner_url;
    }

    public String getBanner_link() {
        return banner_link;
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
}
