/*
 * Holds a neighborhood's id, slug and name, plus its country, province and city as text.
 */
package com.obronix.android.model.apadana;

public class Neighborhood {

    public String country = "";
    public String province = "";
    public String city = "";
    public int id = 0;
    public String slug = "";
    public String name = "";

}
