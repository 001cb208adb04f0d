package com.belrorio.batterynotifier.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.belrorio.batterynotifier.receivers.BatteryReceiver;

/**
 * Keeps a BatteryReceiver registered for ACTION_BATTERY_CHANGED while it runs: that broadcast
 * never reaches a receiver declared in the manifest.
 */
public class BatteryService extends Service {
    private BatteryReceiver mBatteryReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBatteryReceiver = new BatteryReceiver();
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBatteryReceiver);
    }
}
