package com.albelor.affittieservizi.areaprivata.extra;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Keeps the device's current push token in the preferences, where the logins read it to send it to
 * url_reg_token.
 */
public class firebaseToken {

    public void onTokenRefresh(Context context) {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("TOKEN", "Refreshed token");
        SharedPreferences prefs = context.getSharedPreferences("immobiliare_store_data", Context.MODE_PRIVATE);
        prefs.edit().putString("google_device_token", refreshedToken).commit();
    }
}
