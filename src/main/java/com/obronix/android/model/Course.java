/*
 * Turns one JSON object into a Course through the static parseJSON factory. Parsing stores only
 * the instructor's id, so the linked Instructor object is attached afterwards with setInstructor.
 */
package com.obronix.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Course {

    private static final String TAG = Course.class.getCanonicalName();

    public long id = 0;
    public long instructor = 0;
    public String name = "";
    public String short_description = "";
    public String description = "";
    public String categories = "";
    public String image = "";
    public String demo = "";
    public String ratings = "";
    public String badge = "";
    public String content = "";
    public double rating = 0;
    public int price = 0;
    public int featured_price = 0;
    public int reviewers = 0;
    public int students = 0;
    public int views = 0;
    public int likes = 0;
    public int time = 0;
    public int lectures = 0;
    public int length = 0;
    public boolean isLiked = false;
    public boolean isSubscribed = false;
    /**
     * Stays null after parseJSON; only setInstructor fills it, and nothing ties it to the numeric
     * instructor id above.
     */
    public Instructor instructorObject = null;

    /**
     * Reads every field with the throwing getters, so any missing key raises JSONException and no
     * Course is returned; a caller gets either a fully filled object or none.
     */
    public static Course parseJSON(JSONObject object) throws JSONException {
        Course newObject = new Course();
        newObject.id = object.getLong("id");
        newObject.instructor = object.getLong("instructor");
        newObject.name = object.getString("name");
        newObject.short_description = object.getString("short_description");
        newObject.description = object.getString("description");
        newObject.categories = object.getString("categories");
        newObject.image = object.getString("image");
        newObject.demo = object.getString("demo");
        newObject.ratings = object.getString("ratings");
        newObject.badge = object.getString("badge");
        newObject.content = object.getString("content");
        // Rating is read as a double, while every price, count and length below is read as an int.
        newObject.rating = object.getDouble("rating");
        newObject.price = object.getInt("price");
        newObject.featured_price = object.getInt("featured_price");
        newObject.reviewers = object.getInt("reviewers");
        newObject.students = object.getInt("students");
        newObject.views = object.getInt("views");
        newObject.likes = object.getInt("likes");
        newObject.time = object.getInt("time");
        newObject.lectures = object.getInt("lectures");
        newObject.length = object.getInt("length");
        // The JSON keys are "liked" and "subscribed", without the "is" prefix the fields carry.
        newObject.isLiked = object.getBoolean("liked");
        newObject.isSubscribed = object.getBoolean("subscribed");
        return newObject;
    }

    /**
     * Stores the given reference as is, so passing null clears the link.
     */
    public void setInstructor(Instructor instructor) {
        instructorObject = instructor;
    }

}
