/*
 * Maps one instructor profile from JSON: id, username, first and last name, profile image, and
 * counts of courses and students.
 */
package com.obronix.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Instructor {

    private static final String TAG = Instructor.class.getCanonicalName();

    public long id = 0;
    public String username = "";
    public String first_name = "";
    public String last_name = "";
    public String profile_image = "";
    public int courses = 0;
    public int students = 0;

    /**
     * Requires all seven keys; any missing one throws JSONException instead of leaving a field at
     * its default, so the defaults above only show on instances made directly with new.
     */
    public static Instructor parseJSON(JSONObject object) throws JSONException {
        Instructor newObject = new Instructor();
        newObject.id = object.getLong("id");
        newObject.username = object.getString("username");
        newObject.first_name = object.getString("first_name");
        newObject.last_name = object.getString("last_name");
        newObject.profile_image = object.getString("profile_image");
        newObject.courses = object.getInt("courses");
        newObject.students = object.getInt("students");
        return newObject;
    }

}
