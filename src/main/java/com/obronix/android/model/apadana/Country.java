/*
 * Holds a country's id, slug and name, with its provinces in a list that starts empty.
 */
package com.obronix.android.model.apadana;

import java.util.ArrayList;

public class Country {

    public int id = 0;
    public String slug = "";
    public String name = "";
    public ArrayList<Province> provinces = new ArrayList<>();

}
