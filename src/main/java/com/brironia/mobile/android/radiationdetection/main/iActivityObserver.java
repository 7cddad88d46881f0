/*
 * Callbacks a screen registers through iCommonActivityMessenger.addAsObserver to hear about device
 * connection, alarms, new data and toolbar changes.
 */
package com.brironia.mobile.android.radiationdetection.main;

import android.bluetooth.BluetoothDevice;
import android.view.View;

public interface iActivityObserver {

     void connectionStatus(BluetoothDevice bluetoothDevice, boolean status);
     void updateAlarms(String alarmType, String alarmText, String displayMode, Boolean isCountRate);
     void newDataAvailable();
     void updateToolbarView(View view);

}
