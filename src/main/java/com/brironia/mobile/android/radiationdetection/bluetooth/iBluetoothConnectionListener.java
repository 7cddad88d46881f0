/*
 * Callback contract for one Bluetooth connection's lifecycle, from initiation through data arrival
 * to disconnect, plus requests for permission, enabling Bluetooth and reporting an incompatible
 * device.
 */
package com.brironia.mobile.android.radiationdetection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

public interface iBluetoothConnectionListener {

    void onConnectionInitiated();
    void onConnected(BluetoothDevice device);
    void onConnectionFailed();
    void onDataDiscovered(Object data);
    void onDisconnected();
    void btPermissionRequired(boolean isRequired);
    void requestBluetoothEnable(Intent enableBtIntent, int requestCode);
    void notCompatibleDialog(String message);

}
