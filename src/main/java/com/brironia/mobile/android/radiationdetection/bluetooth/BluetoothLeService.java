/*
 * Owns one GATT connection and turns its callbacks into broadcasts: connect closes any earlier
 * link and opens a new one, and the connection callback starts service discovery. Reads, writes,
 * descriptor writes and MTU requests share one busy flag. beginOperation takes it; the matching
 * callback, or a refused start, releases it; a disconnect or close clears it. A command written to
 * the poll characteristic is followed by a read of that same characteristic for the answer, and a
 * finished MTU exchange calls BluetoothConnectionManager's writeCoverFinal.
 */
package com.brironia.mobile.android.radiationdetection.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Service managing the GATT connection to a RadEye. Every value received from the
 * device is broadcast with ACTION_DATA_AVAILABLE.
 */
public class BluetoothLeService extends Service {

    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Receivers must match these action strings exactly; the EXTRA keys name what broadcastUpdate
     * puts on ACTION_DATA_AVAILABLE intents.
     */
    public final static String ACTION_GATT_CONNECTED = "com.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * Raw bytes of the value; left out when the value is null or empty.
     */
    public final static String EXTRA_VALUE = "com.bluetooth.le.EXTRA_DATA1";
    /**
     * The same bytes as uppercase two-digit hex joined by spaces, e.g. {0x0A, 0xFF} gives "0A FF".
     */
    public final static String EXTRA_HEX_VALUE = "com.bluetooth.le.EXTRA_DATA2";
    public final static String EXTRA_UUID = "com.bluetooth.le.EXTRA_DATA3";

    private static final int PREFERRED_MTU = 512;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set by the connection callback and cleared there or in close; discoverServices refuses while
     * it is false.
     */
    private boolean mConnected = false;
    // One GATT operation at a time, as the platform allows: a request made while one is
    // pending is refused (the command queue's timer sends it again).
    private boolean mBusy = false;

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                Log.e(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Frees the slot so an operation cut off by the drop does not block beginOperation
                // on the next connection.
                mConnected = false;
                mBusy = false;
                Log.e(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged; no broadcast goes out for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.e(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Freed whatever the status, so a failed read also gives the link back.
            mBusy = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Freed first so that the follow-up read below can take the slot.
            mBusy = false;
            // The device answers a command in its poll characteristic: read the answer.
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(UUID.fromString(GattAttributes.RadEye_Char_RadEyePoll_UUID))
                    && beginOperation()) {
                // If the slot is taken or the read is refused, the answer to this command is not
                // read.
                started(gatt.readCharacteristic(characteristic));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications leave mBusy alone, as they answer no operation this service started.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mBusy = false;
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Freed before writeCoverFinal so any operation it starts can take the slot; this runs
            // whatever the status, so even a refused MTU change leads on to it.
            mBusy = false;
            Log.e(TAG, "MTU changed to " + mtu);
            BluetoothConnectionManager.getInstance(BluetoothLeService.this).writeCoverFinal();
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            // Three characters per byte: two hex digits and a space, with the trailing space
            // trimmed below.
            final StringBuilder stringBuilder = new StringBuilder(data.length * 3);
            for (byte byteChar : data) {
                // A negative byte prints in unsigned form, e.g. -1 gives FF.
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            intent.putExtra(EXTRA_VALUE, data);
            intent.putExtra(EXTRA_HEX_VALUE, stringBuilder.toString().trim());
        }
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Called once every client has unbound; the GATT link is then closed.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // connect refuses to run until this has set an adapter.
        return mBluetoothAdapter != null;
    }

    /**
     * Connects to the GATT server of the device with the given address. The result
     * arrives as ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // A malformed address makes getRemoteDevice throw IllegalArgumentException, which reaches
        // the caller.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }
        // Closing first means only one BluetoothGatt is held at a time, and both flags start
        // cleared.
        close();
        // autoConnect is false, so this is a direct attempt; its outcome comes to
        // onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * Starts the service discovery; once the link is up it is started again by the
     * connection callback.
     */
    public boolean discoverServices() {
        // False with no handle, before the link is up, or when the platform will not start
        // discovery.
        return mBluetoothGatt != null && mConnected && mBluetoothGatt.discoverServices();
    }

    /**
     * Only asks the link to drop; the handle is kept until close, and the flags are cleared in the
     * disconnect callback.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * After this every operation here returns false or does nothing until connect runs again.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnected = false;
        mBusy = false;
    }

    /**
     * Takes the link for one operation; false while another is pending.
     */
    private synchronized boolean beginOperation() {
        // Synchronized so two callers cannot both see the slot free and both take it.
        if (mBluetoothGatt == null || mBusy) {
            return false;
        }
        mBusy = true;
        return true;
    }

    /**
     * Gives the link back when the platform refused the operation just begun, as no
     * callback will come for it; returns whether it started.
     */
    private synchronized boolean started(boolean accepted) {
        // A refused start gets no callback, so the slot is freed here; e.g. a writeCharacteristic
        // that returns false leaves mBusy false, and writeCustomCharacteristic returns false.
        if (!accepted) {
            mBusy = false;
        }
        return accepted;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    private BluetoothGattCharacteristic getCharacteristic(String serviceUuid, String characteristicUuid) {
        // Null with no connection, or when the service or characteristic is not known, e.g. before
        // discovery has finished.
        if (mBluetoothGatt == null) return null;
        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUuid));
        if (service == null) return null;
        return service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /**
     * Enables or disables notification on a given characteristic, on the device side too;
     * while another operation is pending the descriptor is written a moment later.
     */
    public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
        if (mBluetoothGatt == null) return;
        // The local switch is set at once, even when the descriptor write below has to wait.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.Client_Characteristic_Configuration_UUID));
        // With no configuration descriptor only the local switch changes, and nothing is retried.
        if (descriptor != null && beginOperation()) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            started(mBluetoothGatt.writeDescriptor(descriptor));
        } else if (descriptor != null) {
            // Retries on the main thread after 1000 ms by calling this method again, which repeats
            // the local switch too; retries go on while the slot stays taken and stop once the
            // handle is gone.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setCharacteristicNotification(characteristic, enabled);
                }
            }, 1000);
        }
    }

    /**
     * Writes a text command to the device; the answer is read once the write completes.
     */
    public boolean writeCustomCharacteristic(String command) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(GattAttributes.RadEye_Service_UUID, GattAttributes.RadEye_Char_RadEyePoll_UUID);
        if (characteristic == null) {
            Log.e(TAG, "Poll characteristic not found");
            return false;
        }
        // The command is dropped, not queued, when the slot is taken.
        if (!beginOperation()) {
            return false;
        }
        // getBytes uses the platform default charset, UTF-8 on Android, so ASCII commands go out
        // byte for byte.
        characteristic.setValue(command.getBytes());
        return started(mBluetoothGatt.writeCharacteristic(characteristic));
    }

    public void readCustomCharacteristic() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(GattAttributes.RadEye_Service_UUID, GattAttributes.RadEye_Char_CoverSettings_UUID);
        if (characteristic != null && beginOperation()) {
            started(mBluetoothGatt.readCharacteristic(characteristic));
        }
    }

    /**
     * Reads the cover firmware ("cover_version") or the device model and version ("device_version").
     */
    public void readDeviceInformation(String which) {
        // Any other value, including null, selects the model number characteristic; the match
        // ignores case.
        String uuid = "cover_version".equalsIgnoreCase(which) ? GattAttributes.RadEye_Char_FirmwareRevision_UUID : GattAttributes.RadEye_Char_ModelNumber_UUID;
        BluetoothGattCharacteristic characteristic = getCharacteristic(GattAttributes.Device_Information_Service_UUID, uuid);
        if (characteristic != null && beginOperation()) {
            started(mBluetoothGatt.readCharacteristic(characteristic));
        }
    }

    /**
     * Requests a larger MTU; the cover settings are written once it has changed.
     */
    public void changeMTU() {
        // With no connection beginOperation fails, so mBluetoothGatt is never used while null.
        if (beginOperation()) {
            started(mBluetoothGatt.requestMtu(PREFERRED_MTU));
        }
    }

    public void writePreferredCoverCharacteristic(byte[] value) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(GattAttributes.RadEye_Service_UUID, GattAttributes.RadEye_Char_CoverSettings_UUID);
        if (characteristic != null && beginOperation()) {
            characteristic.setValue(value);
            started(mBluetoothGatt.writeCharacteristic(characteristic));
        }
    }
}
