/*
 * Manages a single Bluetooth LE link to a sensor device. It binds BluetoothLeService, scans and
 * connects, and saves the connected device in shared preferences and the database.
 * startBluetoothService binds the service, and onServiceConnected then calls connectDevice with
 * the stored address. connectionResult receives GATT action strings and updates the static
 * deviceConnected flag and the listeners. Commands to the device go through a queue:
 * addCommandToQueue sends the head, removeLastFromQueue drops an answered command and sends the
 * next, and a 4-second countdown resends the head when no answer arrives. connectionListener must
 * be set before checkForPermission, notCompatible or connectDevice is used.
 */
package com.brironia.mobile.android.radiationdetection.bluetooth;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.beans.SecondaryDetails;
import com.brironia.mobile.android.radiationdetection.main.MainActivity;
import com.brironia.mobile.android.radiationdetection.receivers.FrequentUpdateTimer;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;
import com.brironia.mobile.android.radiationdetection.storage.DataBaseSource;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends the newer ScanCallback and implements the legacy LeScanCallback so the instance can act
 * as either kind of scan callback. Each callback is forwarded to bluetoothListener; scanLeDevice
 * passes this object to the legacy startLeScan, so onLeScan is the callback that scan produces.
 */
public class BluetoothConnectionManager extends ScanCallback implements BluetoothAdapter.LeScanCallback {

    /*autoConnectionEnableFlag this flag is used to check whether autoconnect 
    is enabled or not.*/
    public static boolean autoConnectionEnableFlag = true;

    //Blutooth Variables
    final
    BluetoothManager bluetoothManager;
    /**
     * Request code sent with the enable-Bluetooth intent so the host screen can match the result
     * it gets back.
     */
    final static int REQUEST_ENABLE_BT = 1;
    static final int SCAN_PERIOD = 10000;
    /**
     * Lazily created singleton, kept for the life of the process once getInstance builds it.
     */
    private static BluetoothConnectionManager bluetoothConnectionManager;
    /**
     * One-shot latch for updateAlarm. Within this class it is only ever set to true, so the
     * incomplete-data postfill runs at most once.
     */
    static boolean updateIncompleteStoredAlarm = false;
    public static Fragment currentHomeFragment;
    AlarmManager alarmMgr;
    PendingIntent alarmIntent;
    Context context;
    Handler mHandler;
    ScanCallback mLeScanCallback;
    /**
     * Tracks whether scanLeDevice last started or stopped a scan.
     */
    boolean mScanning = false;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until onServiceConnected delivers the bound service, and null again after
     * onServiceDisconnected; most callers check for null before using it.
     */
    BluetoothLeService mBluetoothLeService;
    /**
     * mDeviceAddress is the target or connected peripheral. onServiceConnected reads it to connect
     * once binding completes.
     */
    String mDeviceAddress, mDeviceName;
    Intent gattServiceIntent;
    /**
     * Static, so it is shared by every reference to the manager. It becomes true only on the GATT
     * connected action and is cleared on disconnect, on disconnect() and on stopBluetoothService.
     */
    static boolean deviceConnected = false;
    iBluetoothScanListener bluetoothListener;
    private iBluetoothConnectionListener connectionListener;
    public void setBluetoothScanListener(iBluetoothScanListener listener)
    {
       this.bluetoothListener = listener;
    }
    public void setBluetoothConnectionListener(iBluetoothConnectionListener listener)
    {
        this.connectionListener = listener;
    }




    /**
     * The adapter can be null on hardware without Bluetooth, which isEnabled guards against. The
     * Handler binds to the looper of the thread that builds the singleton.
     */
    private BluetoothConnectionManager(final Context context) {
        this.context = context;
        bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mHandler = new Handler();

    }

    /**
     * A first call with a null context returns null and creates nothing. Once an instance exists,
     * the context passed in later is ignored.
     */
    public static BluetoothConnectionManager getInstance(Context context) {

        if (bluetoothConnectionManager == null && context != null) {
            bluetoothConnectionManager = new BluetoothConnectionManager(context);
        }

        return bluetoothConnectionManager;
    }

   
    /**
     * Disconnects first, then picks the message for the failing side. A type other than the two
     * known strings passes a null message to the dialog.
     */
    public void notCompatible(String type) {
        disconnect();
        String errorString = null;
        if (type.equalsIgnoreCase("cover_version")) {
            errorString = context.getString(R.string.cover_unsupported);
        } else if (type.equalsIgnoreCase("device_version")) {
            errorString = context.getString(R.string.device_unsupported);
        }

        this.connectionListener.notCompatibleDialog(errorString);
    }

    /**
     * Bluetooth is only enabled after the fine-location check passes; checkForPermission also
     * tells the listener whether a permission request is needed.
     */
    public void startConnection() {
        if(this.checkForPermission())
            this.enableBluetooth();
    }


    public boolean isDeviceConnected() {

        return deviceConnected;
    }

    /**
     * This function is used to connect to the saved ble
     * device. This will check for any ble saved in the shared preferences.
     *
     * @return boolean
     */

    public boolean previousBLEDevice() {
        CustomSharedPreference preference = CustomSharedPreference.getInstance();
        String lastDeviceAddress = preference.getStringFromPref("peripheraladdress");
        // Returns true once a reconnect has been attempted, not when it succeeds; a missing or
        // empty saved address returns false.
        if (lastDeviceAddress != null && lastDeviceAddress.length() != 0) {
            this.reconnectStoredPeripherals(lastDeviceAddress);
            return true;
        }
        return false;
    }

    /**
     * Get the Address of the bluetooth device(Sensor Pod)
     *
     * @return address of currently connected device.
     */
    public String getmDeviceAddress() {
        return mDeviceAddress;
    }

    public boolean hasPermission() {
        // Fine location is checked because the platform requires a location permission for BLE
        // scanning.
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Try to reconnect the last device on which you were already connected.
     *
     * @param deviceAddress
     */
    private void reconnectStoredPeripherals(String deviceAddress) {

        this.connectDevice(deviceAddress);
    }

    //Resends the first queued command when no response arrives in time
    CountDownTimer countDownTimer = new CountDownTimer(4000, 1000) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {

            // An empty string is never enqueued, so this adds nothing and only resends the current
            // head through peekCommand; with an empty queue it does nothing.
            addCommandToQueue("");
        }
    };

    /**
     * Start the countdown timer
     */
    public void startCountdownTimer() {
        // Cancelling before starting gives each sent command a fresh 4-second window.
        this.countDownTimer.cancel();
        this.countDownTimer.start();
    }

    /**
     * Cancel the countdown timer
     */
    public void cancelCountdownTimer() {
        this.countDownTimer.cancel();
    }

    //Queue runner that writes the queued commands one after another
    Thread queueRunner = new Thread(new Runnable() {
        // Writes the head command and removes it only when the write reports success, then sleeps
        // 700 ms. A failing command is therefore retried every 700 ms, and the loop ends only when
        // the list is empty.
        @Override
        public void run() {
            if (commandList.size() >= 1) {
                while (commandList.peek() != null) {
                    boolean success = getmBluetoothLeService().writeCustomCharacteristic(commandList.peek());
                    if (success) {
                        commandList.removeFirst();
                    }
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }
    });
    /**
     * FIFO of pending commands with no duplicates, since addCommandToQueue checks contains. The
     * head is the command currently awaiting a response.
     */
    private LinkedList<String> commandList = new LinkedList<>();


    /**
     * Starts the queue runner thread if it is not already running.
     */
    private void startQueueRunner() {
        // The isAlive check keeps the thread from being started while it is still draining the
        // queue.
        if (!queueRunner.isAlive()) {
            Log.e("starting thread", "start thread");
            queueRunner.start();
        }

    }

    /**
     * Start writing the preferred cover settings by requesting
     * an MTU change. Desired cover settings is retrieved
     * from class - GattAttributes.
     */

    public void writePreferredCoverSettings() {
        // Only requests the MTU change and does nothing while the service is unbound.
        // writeCoverFinal performs the actual write of GattAttributes.desiredCoverSettings.
        final BluetoothLeService mService = getmBluetoothLeService();
        if(mService != null){
            getmBluetoothLeService().changeMTU();
        }
    }

    public void writeCoverFinal() {
        final byte[] value = GattAttributes.desiredCoverSettings;
        final BluetoothLeService mService = getmBluetoothLeService();
        if(mService != null){
            getmBluetoothLeService().writePreferredCoverCharacteristic(value);
        }
    }




    /**
     * This utility method is used to convert int array to byte array.
     *
     * @param intarray
     * @return byte[]
     */
    public byte[] convertIntegersToBytes(int[] intarray) {
        // Packs each int little-endian into four bytes. For example {0x01020304} becomes {0x04,
        // 0x03, 0x02, 0x01}. Null input returns null and an empty array returns an empty array.
        byte[] byteCoverValue = null;
        if (intarray != null) {
            byteCoverValue = new byte[intarray.length * 4];
            int j = 0;

            for (int i = 0; i < intarray.length; i++) {
                int value = intarray[i];
                for (int k = 0; k < 4; k++) {
                    int shift = k * 8;

                    // The mask keeps only the low byte after the shift, so sign-extended bits drop
                    // out: -1 yields four 0xFF bytes.
                    int t = (value >> shift) & 0xFF;

                    byteCoverValue[j] = (byte) t;
                    j++;
                }
            }
        }
        return byteCoverValue;
    }

    public void readCoverChar() {
        // Needs the service to be bound, since getmBluetoothLeService is used without a null check
        // here.
        this.getmBluetoothLeService().readCustomCharacteristic();
    }

    /**
     * This method sets a alarm after the expiration of the particular timer.
     * The timerDuration can be monitored and changed
     *
     */
    public void setAlarm() {

        /* The interval for the next alarm is set to 30 seconds.*/

        /*The alarm is only set if a device is connected.*/



        if (isDeviceConnected()) {

            // One-shot alarm 30 seconds ahead, and only while connected.
            long timerDuration = 30000;

            alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, FrequentUpdateTimer.class);
            // Request code 0 with the same intent yields the same PendingIntent each time, so
            // AlarmManager.set replaces any alarm still pending instead of adding a second one.
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device to deliver the broadcast to FrequentUpdateTimer.
            alarmMgr.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + timerDuration, alarmIntent);
            //We need to write the cover settings after every alarm timer interval.
            writePreferredCoverSettings();
        }
    }

    /**
     * Cancel the wake up timer.
     *
     */

    public void cancelAlarm() {
        //If the alarm has been set, cancel it.
        if (alarmMgr != null && alarmIntent != null) {
            // Uses the PendingIntent saved by the last setAlarm, so nothing is cancelled if
            // setAlarm never ran while connected.
            alarmMgr.cancel(alarmIntent);
        }
    }

    /**
     * Add a command to the end of the queue if it is not empty and not
     * already queued, then send the first queued command to the sensor.
     *
     * @param command

     */
    public void addCommandToQueue(String command) {
        // Empty and already-queued commands are skipped. Every call still resends the head: with
        // [A] queued, adding B gives [A, B] and A is sent again.
        if (StringUtils.isNotEmpty(command) && !commandList.contains(command)) {
            commandList.addLast(command);
        }
        if (commandList.size() >= 1) {
            peekCommand();

        }

    }

    /**
     * Store the incomplete data once all display and secondary values are present.
     */
    private void updateAlarm() {
        // Returns at once after the first successful postfill.
        if(updateIncompleteStoredAlarm)
            return;

        DisplayDetails displayDetails = DisplayDetails.getInstance();
        if (displayDetails != null) {
            SecondaryDetails secondaryDetails = SecondaryDetails.getInstance();
            if (secondaryDetails != null) {
                // The postfill runs only when both detail singletons exist and report complete
                // values.
                if (displayDetails.isHasAllDisplayValues() && secondaryDetails.hasAllSecondaryValues()) {
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The database is opened, filled and closed on a background thread so
                            // the caller is not blocked by storage work.
                            DataBaseSource source = DataBaseSource.getInstance(context);
                            source.open();
                            source.postfillData(DisplayDetails.getInstance());
                            source.close();
                        }
                    })).start();
                    // Set right after the thread starts and before it finishes, so a second call
                    // cannot launch another postfill.
                    BluetoothConnectionManager.updateIncompleteStoredAlarm = true;
                }
            }
        }


    }

    /**
     * Send the first element in the queue as the
     * next command to the sensor.
     */
    private void peekCommand() {
        if (this.commandList != null && this.commandList.size() > 0) {
            BluetoothLeService bleService = this.getmBluetoothLeService();
            if (bleService != null) {
                // The two version names are read as device information rather than written, and
                // they start no countdown, so a lost answer to them is not resent by the timer.
                if (this.commandList.peek().equalsIgnoreCase("cover_version")) {
                    bleService.readDeviceInformation("cover_version");
                } else if (this.commandList.peek().equalsIgnoreCase("device_version")) {
                    bleService.readDeviceInformation("device_version");
                } else {

                    // The timer starts before the write so that a lost response causes a resend
                    // after 4 seconds.
                    this.startCountdownTimer();
                    bleService.writeCustomCharacteristic(commandList.peek());
                }
            }
        }
    }

    /**
     * Remove the given command from the queue and send the next
     * element after a successful URE retrieval.
     *
     * @param uniqueId
     */
    public void removeLastFromQueue(String uniqueId) {
        // The timer is cancelled first so the answered command is not resent by a pending timeout.
        cancelCountdownTimer();
        if (this.commandList != null) {
            if (this.commandList.size() > 0) {
                // Removes only the first equal element. An id that is not queued leaves the list
                // unchanged, but the head is still sent again.
                this.commandList.remove(uniqueId);
                this.peekCommand();
                //Update incomplete stored storedAlarm to be triggered
                if (this.commandList.size() == 0) {
                    this.updateAlarm();
                }
            }
        }

    }

    /**
     * Remove all elements in the current commandlist.
     */
    public void clearAllQueue() {
        if (this.commandList != null) {
            if (this.commandList.size() > 0) {
                this.commandList.clear();
            }
        }
    }

    public boolean isEnabled() {
        // Returns false on hardware without an adapter as well as when Bluetooth is switched off.
        if (mBluetoothAdapter == null)
            return false;
        else if (!mBluetoothAdapter.isEnabled())
            return false;
        else
            return true;
    }

    public void stopScanning() {
        scanLeDevice(false);
    }

    public void startScanning() {

        scanLeDevice(true);

    }

    void enableBluetooth() {
        // When Bluetooth is already on, only the scan listener is told. Otherwise the enable
        // request goes to the connection listener if one is set, else to the scan listener, and
        // nothing happens when neither is set.
        if (this.mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if(this.bluetoothListener != null){
                this.bluetoothListener.isEnabled(true);
            }
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (this.connectionListener != null) {
                this.connectionListener.requestBluetoothEnable(enableBtIntent, REQUEST_ENABLE_BT);
            }
            else if (this.bluetoothListener != null) {
                this.bluetoothListener.requestBluetoothEnable(enableBtIntent,REQUEST_ENABLE_BT);
            }
        }
    }

    /**
     * Uses the legacy startLeScan and stopLeScan with this object as the callback. Stopping also
     * reports false to the scan listener, and both branches need a non-null adapter.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {


            mScanning = true;
            mBluetoothAdapter.startLeScan(this);
        } else {
            mScanning = false;


            mBluetoothAdapter.stopLeScan(this);
            if(bluetoothListener != null)
                bluetoothListener.isEnabled(false);
        }
    }

    /**
     * This is a callback from the bluetooth api. The call is forwarded to the scan listener.
     *
     * @param callbackType
     * @param result
     */
    @Override
    public void onScanResult(int callbackType, ScanResult result) {

        // Needs bluetoothListener to be set before scanning starts; the same holds for the other
        // two scan callbacks.
        bluetoothListener.onScanResult(callbackType, result);


    }

    /**
     *
     * This is a callback from the bluetooth api. The call is forwarded to the scan listener.
     *
     * @param results
     */
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        bluetoothListener.onBatchScanResults(results);


    }

    /**
     * This is a callback from the bluetooth api. The call is forwarded to the scan listener.
     *
     * @param device
     * @param rssi
     * @param scanRecord
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        bluetoothListener.onLeScan(device, rssi, scanRecord);

    }


    /**
     * Read the address and name of the given device and connect to it.
     *
     * @param BTdevice
     */
    public void connect(BluetoothDevice BTdevice) {
        // Unlike connectDevice called alone, this also records the device name.
        this.mDeviceAddress = BTdevice.getAddress();
        this.mDeviceName = BTdevice.getName();
        connectDevice(this.mDeviceAddress);
    }

    /**
     * Remove the bond with the device at the given address.
     *
     * @param address
     */
    public void unpairDevice(String address) {
        // Any failure is logged and swallowed: an invalid address, a missing hidden method or an
        // error inside the invoked method.
        if (this.mBluetoothAdapter != null && StringUtils.isNotEmpty(address)) {
            try {


                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

                //removeBond is a hidden API and is called through reflection
                Method m = device.getClass()
                        .getMethod("removeBond");
                m.invoke(device);

            } catch (Exception e) {
                Log.e("TAG", "Unable to remove the bond", e);
            }
        }
    }

    /**
     * Reset all data while creating connection.
     *
     */
    private void deviceConnectionResetData() {
        // Clears both detail singletons, flags the parser's first call and drops pending commands,
        // so nothing from a previous device carries over to the new one.
        SecondaryDetails.getInstance();
        SecondaryDetails.clearInstance();
        DisplayDetails.getInstance();
        DisplayDetails.clearInstance();
        ParseDeviceData.firsttimeCall = true;
        commandList.clear();
    }

    /**
     * connect to BLEDevice.
     *
     * @param deviceAddress
     */
    public void connectDevice(String deviceAddress) {

        // The address is stored before anything else, so when the service is not yet bound,
        // onServiceConnected can connect to it later.
        this.mDeviceAddress = deviceAddress;

        deviceConnectionResetData();

        //Stop any ongoing discovery before connecting.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        // Registered on every connect attempt so bonding prompts during the connection reach
        // mBondStateReceiver.
        registerBondstateReceiver();

        // Without a bound service only the reset and the stored address take effect; service
        // discovery is requested right after the connect call.
        if (mBluetoothLeService != null && this.mDeviceAddress != null) {
            mBluetoothLeService.connect(this.mDeviceAddress);
            BluetoothLeService mService = getmBluetoothLeService();
            if(mService != null)
                mService.discoverServices();
            this.connectionListener.onConnectionInitiated();
            autoConnectionEnableFlag = false;
        }
    }

    private void pairDevice() {
        try {
            Log.e("Bluetooth bond receiver", "register");
            this.registerBondstateReceiver();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The context passed to onReceive is the one the receiver was registered with, so the
     * manager's context must be a MainActivity. Bonding pauses the home status countdown and
     * prompts the user, and bonded restarts it. A missing state extra reads as -1 and is ignored.
     */
    BroadcastReceiver mBondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                if (state >= 0) {
                    if (state == BluetoothDevice.BOND_NONE) {
                        Log.e("onreceive", "BOND_NONE");

                    } else if (state == BluetoothDevice.BOND_BONDING) {
                        ((MainActivity) context).cancelHomeStatusCountDownTimer();
                        Toast.makeText(context, "Please complete the bonding process.", Toast.LENGTH_LONG).show();
                        Log.e("onreceive", "BOND_BONDING");

                    } else if (state == BluetoothDevice.BOND_BONDED) {

                        Log.e("onreceive", "BOND_BONDED");
                        ((MainActivity) context).startHomeStatusCountDownTimer();

                    }
                }
            }
        }
    };

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; it
     * is swallowed so disconnect can run repeatedly.
     */
    private void unRegisterBondstateReceiver() {
        try {

            Log.e("Bluetooth bond receiver", "unregister");
            try {
                context.unregisterReceiver(mBondStateReceiver);

            } catch (IllegalArgumentException e) {
            }
        } catch (Exception e) {
        }

    }

    private void registerBondstateReceiver() {
        try {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(mBondStateReceiver, filter);
            Log.e("pairdevice", "called");
        } catch (Exception e) {
        }
    }

    /**
     * Binding is asynchronous, so the connect happens here once the service arrives. A failed
     * initialize only shows a message, and connectDevice is still called with the stored address,
     * which only resets data while that address is null.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e("TAG", "Unable to initialize Bluetooth");
                Toast.makeText(context, context.getResources().getString(R.string.bl_not_working), Toast.LENGTH_SHORT).show();
            }
            Log.e("TAG", "Initialized Bluetooth");
            Log.e("BLConnectionManager", "service connected");
            BluetoothConnectionManager.this.connectDevice(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Disconnects the GATT link through the service before dropping the reference.
            if(mBluetoothLeService != null)
                mBluetoothLeService.disconnect();
            mBluetoothLeService = null;
            Log.e("BLConnectionManager", "service disconnected");
        }
    };

    /**
     * Reports true to the listener when permission is missing, so it can ask for it.
     */
    public boolean checkForPermission() {
        boolean success = this.hasPermission();
        this.connectionListener.btPermissionRequired(!success);
        return success;
    }

    public void connectionResult(String action) {
        // Scanning is stopped for every action, including disconnects and data updates.
        this.stopScanning();
        if (action.equals("com.bluetooth.le.ACTION_GATT_CONNECTED")) {
            deviceConnected = true;

            if (mBluetoothAdapter != null) {
                // The device is looked up again by the stored address so its current name is saved
                // and passed to onConnected.
                BluetoothDevice mBLEDevice = mBluetoothAdapter.getRemoteDevice(this.getmDeviceAddress());
                if (mBLEDevice != null) {
                    this.mDeviceName = mBLEDevice.getName();
                    storeDeviceInfo();
                    if(this.connectionListener != null){
                        this.connectionListener.onConnected(mBLEDevice);
                    }
                }
            }

        } else if (action.equals("com.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
            deviceConnected = false;
            if(this.connectionListener != null)
               this.connectionListener.onConnectionFailed();

        } else if ("com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

        } else if ("com.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            // Each data-available action saves the device again in preferences and the database.
            storeDeviceInfo();
        }
    }

    public void storeDeviceInfo() {
        // Refreshes the name from the adapter when an address is known, then saves the pair in
        // both stores.
        if (mDeviceAddress != null && mBluetoothAdapter != null) {
            mDeviceName = mBluetoothAdapter.getRemoteDevice(mDeviceAddress)
                    .getName();
        }
        this.storeDeviceinSP(mDeviceName, mDeviceAddress);
        this.storeConnectedDeviceinDB(mDeviceName, mDeviceAddress);
    }

    /**
     * Order matters: "SPRD-ER" is tested before "PRD-ER" and "SPRD" before "PRD" because the
     * longer names contain the shorter ones. "X SPRD-ER 2" yields SPRD-ER and "PRD-ER9" yields
     * PRD-ER. A name matching none stores a null type, and a null name stores only the name, not
     * the address or type.
     */
    public void storeDeviceinSP(String deviceName, String deviceAddress) {
        this.mDeviceName = deviceName;
        this.mDeviceAddress = deviceAddress;

        CustomSharedPreference.getInstance()
                .storeStringInPref("peripheralname", deviceName);
        if (deviceName != null) {
            String peripheralType = null;
            if (deviceName.contains("SPRD-ER")) {
                peripheralType = "SPRD-ER";
            } else if (deviceName
                    .contains("PRD-ER")) {

                peripheralType = "PRD-ER";
            } else if (deviceName.contains("SPRD-GN")) {
                peripheralType = "SPRD-GN";
            } else if (deviceName.contains("SPRD")) {
                peripheralType = "SPRD";
            } else if (deviceName.contains("PRD")) {
                peripheralType = "PRD";
            }
            CustomSharedPreference.getInstance().
                    storeStringInPref("peripheraladdress", deviceAddress);
            CustomSharedPreference.getInstance().
                    storeStringInPref("peripheraltype", peripheralType);
        }
    }

    /**
     * Failures are logged rather than thrown, and the source is closed in finally whether or not
     * the insert succeeds.
     */
    private void storeConnectedDeviceinDB(String devicename, String deviceAddress) {
        DataBaseSource source = DataBaseSource.getInstance(context);

        try {
            source.open();
            source.addDeviceinDB(devicename, deviceAddress);
        } catch (Exception e) {
            Log.e("BLConnectionManager", "Unable to store the connected device", e);
        } finally {
            source.close();
        }
    }

    public BluetoothLeService getmBluetoothLeService() {
        return mBluetoothLeService;
    }

    /**
     * The bond receiver is always unregistered, but the flag is cleared and the listener told only
     * while a service is bound.
     */
    public void disconnect(){
        unRegisterBondstateReceiver();
        BluetoothLeService mService = getmBluetoothLeService();
        if(mService != null){
            mService.disconnect();
            deviceConnected = false;
            connectionListener.onDisconnected();
        }
    }

    public void startBluetoothService() {
       // Any earlier binding is released first. Binding through the application context keeps the
       // service bound beyond any single activity, and BIND_AUTO_CREATE creates the service if it
       // is not running.
       this.stopBluetoothService();
        gattServiceIntent = new Intent(this.context, BluetoothLeService.class);
        this.context.getApplicationContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopBluetoothService() {
        // gattServiceIntent marks an active binding and is cleared afterward, so a second stop
        // does not unbind again; deviceConnected is cleared either way.
        if (mServiceConnection != null && gattServiceIntent != null)
            this.context.getApplicationContext().unbindService(mServiceConnection);
        gattServiceIntent = null;
        deviceConnected = false;
    }



}
