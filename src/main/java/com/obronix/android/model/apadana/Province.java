/*
 * Holds a province's id, slug, name and country text, with a list of cities that starts empty.
 */
package com.obronix.android.model.apadana;

import java.util.ArrayList;

public class Province {

    public int id = 0;
    public String country = "";
    public String slug = "";
    public String name = "";
    public ArrayList<City> cities = new ArrayList<>();

}
