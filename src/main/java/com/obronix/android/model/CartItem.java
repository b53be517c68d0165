/*
 * Holds one cart entry as plain public fields; type starts as "course", and the course, example
 * and product references stay null until a caller sets them.
 */
package com.obronix.android.model;

public class CartItem {

    private static final String TAG = CartItem.class.getCanonicalName();

    public long id = 0;
    public int price = 0;
    public int count = 0;
    public String type = "course";
    public String name = "";
    public String image = "";
    public String description = "";
    public String specie = "";
    public String unit_name = "";
    public Course course;
    public Example example;
    public Product product;

}
