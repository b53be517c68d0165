/*
 * Turns one story entry from JSON into a Story: the author's details, a media item with its type,
 * a link described by link_type and link_content, view and click counts, a seen flag, and creation
 * and expiry times.
 */
package com.obronix.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Story {

    private static final String TAG = Story.class.getCanonicalName();

    public long id = 0;
    public long course = 0;
    public long author = 0;
    public String author_name = "";
    public String author_image = "";
    public String type = "";
    public String media = "";
    public String link_type = "";
    public String link_content = "";
    public boolean isSeen = false;
    public int views = 0;
    public int clicks = 0;
    public int created_at = 0;
    public int expires_at = 0;

    /**
     * Each key is required, so a missing one throws JSONException. The seen flag comes from the
     * key "is_seen", and created_at and expires_at are read as ints with no conversion.
     */
    public static Story parseJSON(JSONObject object) throws JSONException {
        Story newObject = new Story();
        newObject.id = object.getLong("id");
        newObject.course = object.getLong("course");
        newObject.author = object.getLong("author");
        newObject.author_name = object.getString("author_name");
        newObject.author_image = object.getString("author_image");
        newObject.type = object.getString("type");
        newObject.media = object.getString("media");
        newObject.link_type = object.getString("link_type");
        newObject.link_content = object.getString("link_content");
        newObject.isSeen = object.getBoolean("is_seen");
        newObject.views = object.getInt("views");
        newObject.clicks = object.getInt("clicks");
        newObject.created_at = object.getInt("created_at");
        newObject.expires_at = object.getInt("expires_at");
        return newObject;
    }

}
