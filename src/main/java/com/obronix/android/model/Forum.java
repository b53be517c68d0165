/*
 * Maps one forum question from JSON into plain public fields: the author's id, display name and
 * image, the subject and question text, and counts of answers, views and up and down votes.
 */
package com.obronix.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Forum {

    private static final String TAG = Forum.class.getCanonicalName();

    public long id = 0;
    public long author = 0;
    public String author_name = "";
    public String author_image = "";
    public String subject = "";
    public String question = "";
    public int answers = 0;
    public int views = 0;
    public int votes_up = 0;
    public int votes_down = 0;
    public int created_at = 0;

    /**
     * Every key is required, so a missing one throws JSONException; the counts and created_at are
     * read with getInt, and votes_up and votes_down are stored separately rather than combined
     * into one score.
     */
    public static Forum parseJSON(JSONObject object) throws JSONException {
        Forum newObject = new Forum();
        newObject.id = object.getLong("id");
        newObject.author = object.getLong("author");
        newObject.author_name = object.getString("author_name");
        newObject.author_image = object.getString("author_image");
        newObject.subject = object.getString("subject");
        newObject.question = object.getString("question");
        newObject.answers = object.getInt("answers");
        newObject.views = object.getInt("views");
        newObject.votes_up = object.getInt("votes_up");
        newObject.votes_down = object.getInt("votes_down");
        newObject.created_at = object.getInt("created_at");
        return newObject;
    }

}
