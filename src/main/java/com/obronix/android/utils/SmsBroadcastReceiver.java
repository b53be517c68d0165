package com.obronix.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.obronix.android.info.Config;

/**
 * Relays a code SMS from the SMS Retriever API to the app as a local broadcast.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()))
            return;
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS)
            return;

        Intent relay = new Intent(Config.OBRONIX_INTENT_SMS_RETREIVED);
        relay.putExtra("message", extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
        LocalBroadcastManager.getInstance(context).sendBroadcast(relay);
    }
}
