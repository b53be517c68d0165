/*
 * Parses one JSON object into an Example whose course and instructor are kept as ids; the full
 * Course and Instructor objects are linked later through setCourse and setInstructor and stay null
 * until then.
 */
package com.obronix.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Example {

    private static final String TAG = Example.class.getCanonicalName();

    public long id = 0;
    public long course = 0;
    public long instructor = 0;
    public String name = "";
    public String description = "";
    public String image = "";
    public String attachment = "";
    public int price = 0;
    public int featured_price = 0;
    public boolean isSubscribed = false;
    public Course courseObject = null;
    public Instructor instructorObject = null;

    /**
     * A missing key makes the getters throw JSONException, so no partly filled Example is
     * returned; the key "subscribed" feeds isSubscribed.
     */
    public static Example parseJSON(JSONObject object) throws JSONException {
        Example newObject = new Example();
        newObject.id = object.getLong("id");
        newObject.course = object.getLong("course");
        newObject.instructor = object.getLong("instructor");
        newObject.name = object.getString("name");
        newObject.description = object.getString("description");
        newObject.image = object.getString("image");
        newObject.attachment = object.getString("attachment");
        newObject.price = object.getInt("price");
        newObject.featured_price = object.getInt("featured_price");
        newObject.isSubscribed = object.getBoolean("subscribed");
        return newObject;
    }

    /**
     * Replaces the linked course without checking that its id matches the course field.
     */
    public void setCourse(Course course) {
        courseObject = course;
    }

    public void setInstructor(Instructor instructor) {
        instructorObject = instructor;
    }

}
