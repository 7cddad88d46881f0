/*
 * Broadcast receiver that ignores the intent's contents. On each delivery it logs at error level
 * and calls setAlarm on the shared Bluetooth connection manager built from the receiving context.
 */
package com.brironia.mobile.android.radiationdetection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;

public class FrequentUpdateTimer extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("FrequentUpdateTimer", "resetCoverSetting");
        BluetoothConnectionManager.getInstance(context).setAlarm();
    }
}
