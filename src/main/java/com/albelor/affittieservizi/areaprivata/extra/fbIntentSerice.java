package com.albelor.affittieservizi.areaprivata.extra;

import android.app.IntentService;
import android.content.Intent;

/**
 * Refreshes the push token in the background when Login starts.
 */
public class fbIntentSerice extends IntentService {

    public fbIntentSerice() {
        super("fbIntentSerice");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new firebaseToken().onTokenRefresh(getApplicationContext());
    }
}
