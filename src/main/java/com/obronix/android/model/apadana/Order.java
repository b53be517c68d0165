/*
 * Holds one order parsed from JSON, with amounts as ints and details kept as raw text, and maps
 * its status code to a display string through getStatus.
 */
package com.obronix.android.model.apadana;

import android.content.Context;

import com.obronix.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Order {

    public long id = 0;
    public String details = "{}";
    public String description = "";
    public String send_method = "";
    public String address = "";
    public String status = "";
    public int price = 0;
    public int discount = 0;
    public int send_price = 0;
    public int tax = 0;
    public int created_at = 0;

    /**
     * Checks the known codes in turn: "waiting", "pending", "payed" and "completed" each get their
     * own string, e.g. "payed" returns R.string.payed; any other value, including the empty
     * default, falls through to the cancelled label.
     */
    public String getStatus(Context context) {
        return status.equals("waiting") ? context.getString(R.string.waiting_for_payment) :
                status.equals("pending") ? context.getString(R.string.pending_payment) :
                        status.equals("payed") ? context.getString(R.string.payed) :
                                status.equals("completed") ? context.getString(R.string.completed) :
                                        context.getString(R.string.cancelled);
    }

    /**
     * Every key is required, so a missing one throws JSONException; status is stored as the raw
     * code that getStatus later translates.
     */
    public static Order parseJSON(JSONObject object) throws JSONException {
        Order newObject = new Order();
        newObject.id = object.getLong("id");
        newObject.details = object.getString("details");
        newObject.description = object.getString("description");
        newObject.send_method = object.getString("send_method");
        newObject.address = object.getString("address");
        newObject.status = object.getString("status");
        newObject.price = object.getInt("price");
        newObject.discount = object.getInt("discount");
        newObject.send_price = object.getInt("send_price");
        newObject.tax = object.getInt("tax");
        newObject.created_at = object.getInt("created_at");
        return newObject;
    }

}
