package com.albelor.affittieservizi.areaprivata.extra;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background service that MainActivity and Login keep running (started again when they are
 * destroyed). It does no more than stay alive.
 */
public class SensorService extends Service {

    public SensorService() {
    }

    public SensorService(Context applicationContext) {
        super();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
