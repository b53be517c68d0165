/*
 * Parses one message from JSON and marks it as sent or received by comparing its sender with the
 * current member id from MemberUtils.
 */
package com.obronix.android.model.apadana;

import android.content.Context;

import com.obronix.android.utils.MemberUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    public static int TYPE_SENT = 1;
    public static int TYPE_RECEIVED = 0;

    public long id = 0;
    public int type = TYPE_RECEIVED;
    public int created_at = 0;
    public String subject = "";
    public String message = "";
    public String status = "";

    public static Message parseJSON(Context context, JSONObject object) throws JSONException {
        Message newObject = new Message();
        newObject.id = object.getLong("id");
        // The sender is compared as text with the member id turned into a string, e.g. sender "42"
        // and an id of 42 give TYPE_SENT; any other sender, or a different form such as "42.0",
        // gives TYPE_RECEIVED.
        newObject.type = object.getString("sender").equals(MemberUtils.getId(context) + "") ? TYPE_SENT : TYPE_RECEIVED;
        newObject.subject = object.getString("subject");
        newObject.message = object.getString("message");
        newObject.status = object.getString("status");
        newObject.created_at = object.getInt("created_at");
        return newObject;
    }

}
