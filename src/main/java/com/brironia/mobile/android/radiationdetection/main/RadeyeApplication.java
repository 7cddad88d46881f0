/*
 * Starts crash reporting when the application process starts. It then registers one shared
 * GattUpdateReceiver on the application for the four Bluetooth LE GATT broadcast actions, so these
 * events are received whichever activity is open.
 */
package com.brironia.mobile.android.radiationdetection.main;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.crashlytics.android.Crashlytics;
import com.brironia.mobile.android.radiationdetection.receivers.GattUpdateReceiver;

import io.fabric.sdk.android.Fabric;

public class RadeyeApplication extends Application {
    private BroadcastReceiver broadcastReceiver = GattUpdateReceiver.getInstance();
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Each action gets its own IntentFilter registration for the same receiver instance.
        registerReceiver(broadcastReceiver, new IntentFilter( "com.bluetooth.le.ACTION_GATT_CONNECTED" ));
        registerReceiver(broadcastReceiver, new IntentFilter( "com.bluetooth.le.ACTION_GATT_DISCONNECTED" ));
        registerReceiver(broadcastReceiver, new IntentFilter( "com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" ));
        registerReceiver(broadcastReceiver, new IntentFilter( "com.bluetooth.le.ACTION_DATA_AVAILABLE" ));


    }
}
