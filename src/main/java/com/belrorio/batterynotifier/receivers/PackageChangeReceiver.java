/*
 * On a package-replaced broadcast for this app's own package, restarts the app's BatteryService
 * through Globals.startGenericService; all other actions are ignored.
 */
package com.belrorio.batterynotifier.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrorio.batterynotifier.util.Globals;

public class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            // A package data string has the form package:com.belrorio.batterynotifier, so a
            // substring check matches it. The else branch tests the scheme-specific part for an
            // exact match and starts the same service.
            if (intent.getDataString().contains(context.getPackageName())) {
                Globals.startGenericService(context, "com.belrorio.batterynotifier", "com.belrorio.batterynotifier.services.BatteryService", null, Intent.FLAG_ACTIVITY_NEW_TASK);
                Log.d(PackageChangeReceiver.class.getSimpleName(), "Package has been replaced");
            } else if (intent.getData().getSchemeSpecificPart().equals(context.getPackageName())) {
                Globals.startGenericService(context, "com.belrorio.batterynotifier", "com.belrorio.batterynotifier.services.BatteryService", null, Intent.FLAG_ACTIVITY_NEW_TASK);
                Log.d(PackageChangeReceiver.class.getSimpleName(), "Package has been replaced");
            }
        }
    }
}
