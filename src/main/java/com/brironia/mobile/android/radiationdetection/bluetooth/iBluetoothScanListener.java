/*
 * Callback contract for a Bluetooth LE scan: found devices arrive one at a time, in batches, or as
 * raw advertisement records, alongside a request to enable Bluetooth and a report of whether it is
 * enabled.
 */
package com.brironia.mobile.android.radiationdetection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import java.util.List;

public interface iBluetoothScanListener {

    void onScanResult(int callbackType, ScanResult result);
    void onBatchScanResults(List<ScanResult> results);
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
    void requestBluetoothEnable(Intent enableBtIntent, int requestCode);
    void isEnabled(boolean enabled);

}
