/*
 * Routes Bluetooth LE broadcasts by their action string. Connect and disconnect set mConnected,
 * and service discovery walks every service and characteristic. Data-available broadcasts send
 * their payload to a new ParseDeviceData. After any action, including unrecognised ones, the
 * action is passed to the connection manager's connectionResult. During discovery each
 * cover-settings characteristic triggers setAlarm, and two seconds later notifications are turned
 * on for a status characteristic that supports notify. One lazily created instance keeps the
 * latest context, which parsing and the delayed step reuse.
 */
package com.brironia.mobile.android.radiationdetection.receivers;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;
import com.brironia.mobile.android.radiationdetection.bluetooth.GattAttributes;
import com.brironia.mobile.android.radiationdetection.bluetooth.ParseDeviceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class GattUpdateReceiver extends BroadcastReceiver {

    /**
     * Overwritten on every onReceive. parseReceivedData and enableStatusNotification use whichever
     * context arrived last.
     */
    Context context;
    /**
     * Set to true on connect and false on disconnect; it is not read anywhere in this class.
     */
    boolean mConnected;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";

    private static GattUpdateReceiver gattUpdateReceiver;
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    private GattUpdateReceiver() {
    }

    public static GattUpdateReceiver getInstance() {
        // Created on the first call and returned on every later call.
        if (gattUpdateReceiver == null) {
            gattUpdateReceiver = new GattUpdateReceiver();
        }
        return gattUpdateReceiver;
    }

    private long startTimeMillis = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        // If the EXTRA_DATA2 extra is absent, string concatenation appends the text "null" to this
        // empty string.
        String hexData = "";

        String action = intent.getAction();
        // Status received from the service
        if ("com.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            mConnected = true;
            Log.e("GattReceiver", "connected");

        } else if ("com.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            mConnected = false;
            Log.e("GattReceiver", "disconnected");

        } else if ("com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            // Collect all the supported services and characteristics.
            BluetoothConnectionManager manager = BluetoothConnectionManager.getInstance(context);
            // Assumes the manager's Bluetooth LE service object is non-null when discovery
            // completes.
            List<BluetoothGattService> gattServices = manager.getmBluetoothLeService()
                    .getSupportedGattServices();
            gatherGattServices(gattServices, context);
        } else if ("com.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

            hexData += intent.getStringExtra("com.bluetooth.le.EXTRA_DATA2");
            final byte[] data = intent.getByteArrayExtra("com.bluetooth.le.EXTRA_DATA1");
            String uuid = intent.getStringExtra("com.bluetooth.le.EXTRA_DATA3");
            Log.e("ACTION_DATA_AVAIL: ", hexData);
            parseReceivedData(uuid, data, hexData);

        }

        // Runs after the branches for every action, so connectionResult also sees actions that
        // matched none of them.
        BluetoothConnectionManager.getInstance(context).connectionResult(action);
    }

    private void parseReceivedData(String uuid, byte[] data, String hexData) {

        // A new parser is built for each payload, using the stored context.
        ParseDeviceData parseDevicedata = new ParseDeviceData(context);
        parseDevicedata.checkForData(uuid, data, hexData);
    }

    private void gatherGattServices(List<BluetoothGattService> gattServices, Context context1) {

        // A null list means no setAlarm call and no delayed notification step.
        if (gattServices == null)
            return;

        // These strings are the fallback names when GattAttributes.lookup does not recognise a
        // UUID.
        String unknownServiceString = context1.getResources().getString(R.string.unknown_service);
        String unknownCharaString = context1.getResources()
                .getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        // The lists run in parallel: entry i in each one belongs to service i.
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
                new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            String uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, GattAttributes.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                // The service's uuid variable is reused for the characteristic from here on.
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData
                        .put(LIST_NAME, GattAttributes.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                // Set up the alarm once the cover settings characteristic is found.
                if (gattCharacteristic.getUuid().equals(
                        UUID.fromString(GattAttributes.RadEye_Char_CoverSettings_UUID))) {
                    // Fires once for each matching characteristic, so the call repeats if several
                    // services expose it.
                    BluetoothConnectionManager.getInstance(context1).setAlarm();
                }
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
        // A Handler created with no arguments posts to the looper of the calling thread. The
        // two-second wait (2000 ms) puts the notification step after discovery handling returns.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                enableStatusNotification(mGattCharacteristics);
            }

        }, 2000);
    }

    public void enableStatusNotification(ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics) {

        if (mGattCharacteristics != null) {

            for (ArrayList<BluetoothGattCharacteristic> charas : mGattCharacteristics) {

                for (BluetoothGattCharacteristic characteristic : charas) {
                    final int charaProp = characteristic.getProperties();
                    final UUID uuid = characteristic.getUuid();
                    UUID statusUuid = UUID.fromString(GattAttributes.RadEye_Char_Status_UUID);

                    if (uuid.equals(statusUuid)) {

                        // Bitmask tests on the properties. For example, 0x12 (NOTIFY 0x10 | READ
                        // 0x02) passes both this check and the read check below.
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                            // If more than one status characteristic qualifies, the last one found
                            // is kept.
                            mNotifyCharacteristic = characteristic;
                            Log.e("CharStatus", "notify for char Status");

                            Log.e("GattUpdateReceiver: ", "Enable Notification for Status Char");

                            // Uses the context stored by the most recent onReceive, not the one
                            // from the discovery call.
                            BluetoothConnectionManager.getInstance(context).getmBluetoothLeService()
                                    .setCharacteristicNotification(characteristic, true);

                        }
                        // The read property is only logged here; no read request is made.
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                            Log.e("CharStatus", "read char Status");
                        }

                    }
                }
            }
        }
    }
}
