/*
 * Builds course category nodes from JSON; parseJSON fills one node and setChildren later attaches
 * its subcategories, so the caller assembles the tree.
 */
package com.obronix.android.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CoursesCategory {

    private static final String TAG = CoursesCategory.class.getCanonicalName();

    public long id = 0;
    public long parent = 0;
    public String slug = "";
    public String name = "";
    public String image = null;
    public ArrayList<CoursesCategory> children = new ArrayList<>();

    public static CoursesCategory parseJSON(JSONObject object) throws JSONException {
        CoursesCategory newObject = new CoursesCategory();
        newObject.id = object.getLong("id");
        newObject.slug = object.getString("slug");
        newObject.name = object.getString("name");
        newObject.image = object.getString("image");
        // Prefixing "0" lets an empty parent string parse as 0 and leaves digits unchanged, e.g.
        // "12" becomes "012" and then 12; text that is not plain digits, such as "-3", throws
        // NumberFormatException.
        newObject.parent = Long.parseLong("0" + object.getString("parent"));
        return newObject;
    }

    public void setChildren(ArrayList<CoursesCategory> items) {
        children = items;
    }

}
