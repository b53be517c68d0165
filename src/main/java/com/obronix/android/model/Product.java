/*
 * Parses one product from JSON into public fields through the static parseJSON factory, keeping
 * nested data such as gallery and species as raw strings rather than parsing them further.
 */
package com.obronix.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {

    private static final String TAG = Product.class.getCanonicalName();

    public long id = 0;
    public String name = "";
    public String content = "";
    public String categories = "";
    public String image = "";
    public String tags = "";
    /**
     * The defaults are the text of an empty JSON array; parseJSON overwrites them with whatever
     * string the server sends.
     */
    public String gallery = "[]";
    public String species = "[]";
    public String unit_name = "";
    public double rating = 0;
    public int price = 0;
    public int featured_price = 0;
    public int views = 0;
    public int reviewers = 0;
    public int in_stock = 0;
    public int likes = 0;
    public int sale = 0;
    public int time = 0;
    public boolean isLiked = false;

    /**
     * Requires all nineteen keys; a missing one throws JSONException and no Product is returned.
     * Rating is read as a double, price, stock, sale and the other counts as ints, and the key
     * "liked" fills isLiked.
     */
    public static Product parseJSON(JSONObject object) throws JSONException {
        Product newObject = new Product();
        newObject.id = object.getLong("id");
        newObject.name = object.getString("name");
        newObject.content = object.getString("content");
        newObject.image = object.getString("image");
        newObject.categories = object.getString("categories");
        newObject.tags = object.getString("tags");
        newObject.gallery = object.getString("gallery");
        newObject.species = object.getString("species");
        newObject.unit_name = object.getString("unit_name");
        newObject.rating = object.getDouble("rating");
        newObject.price = object.getInt("price");
        newObject.featured_price = object.getInt("featured_price");
        newObject.views = object.getInt("views");
        newObject.reviewers = object.getInt("reviewers");
        newObject.in_stock = object.getInt("in_stock");
        newObject.likes = object.getInt("likes");
        newObject.sale = object.getInt("sale");
        newObject.time = object.getInt("time");
        newObject.isLiked = object.getBoolean("liked");
        return newObject;
    }

}
