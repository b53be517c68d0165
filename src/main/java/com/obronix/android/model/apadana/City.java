/*
 * Holds a city with its country and province as text and a list of neighborhoods that starts
 * empty.
 */
package com.obronix.android.model.apadana;

import java.util.ArrayList;

public class City {

    public String country = "";
    public String province = "";
    public int id = 0;
    public String slug = "";
    public String name = "";
    public ArrayList<Neighborhood> neighborhoods = new ArrayList<>();

}
