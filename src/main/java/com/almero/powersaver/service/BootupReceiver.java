/*
 * Restores saved power saver settings after boot. It gives the shared PowerSaver instance this
 * receiver's context, then calls restoreSetting only when the intent action is
 * ACTION_BOOT_COMPLETED.
 */
package com.almero.powersaver.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.almero.powersaver.util.PowerSaver;

/**
 * Restores the power saver settings once the device has finished booting.
 */
public class BootupReceiver extends BroadcastReceiver {

    private static final String TAG = "PowerSaver";

    private String packageName = "com.almero.powersaver";
    private String serviceName = "com.almero.powersaver.service.ScreenService";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "ACTION_BOOT_COMPLETED");

        PowerSaver powerSaver = PowerSaver.getInstance();
        // The context is set before the action check, so the shared instance receives it for any
        // intent delivered here.
        powerSaver.setContext(context);

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            powerSaver.restoreSetting();
        }
	}
}
