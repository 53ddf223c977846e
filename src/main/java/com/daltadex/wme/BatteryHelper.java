package com.daltadex.wme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Receives ACTION_BATTERY_CHANGED while a connection has a received SDP; MediaConnection
 * registers it in setReceivedSDP and unregisters it in destroy.
 */
public class BatteryHelper extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 marks a level or scale the intent lacks; the log then shows -1 rather than a made-up
        // percentage.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        Log.i("BatteryHelper", "battery level=" + level + "/" + scale + ", plugged=" + plugged);
    }
}
