/*
 * Stand-in for a RadEye detector with its Bluetooth LE cover, played on Robolectric's
 * Bluetooth shadows. It advertises under its name while in range, accepts the GATT
 * connection, notifies Status frames built from its state with the blocks chosen by the
 * cover settings, answers the text commands written to its poll characteristic from its
 * state, and hands the spectrum commands to its SpectrumMemory.
 */
package radeye;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.brironia.mobile.android.radiationdetection.bluetooth.GattAttributes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class RadEye {

    // Full status bit of the first alarm threshold
    public static final int ALARM_1 = 1 << 16;
    // Dose units (status bits 28-31)
    public static final int UNIT_SV = 0;
    public static final int UNIT_R = 2;
    // Bar and display mode (status bits 5-8): dose rate
    public static final int MODE_DOSE_RATE = 2;

    private static final int[] BLOCK_SIZES = {2, 4, 4, 4, 2, 2, 4, 4, 4, 4, 4, 2};

    public final String name;
    public final String address;

    // Identity and firmware
    public String coverFirmware = "0.80";
    public String modelNumber;

    // Readings, in the device's units (dose and dose rate in micro units)
    public int doseRate = 12;
    public int dose = 3;
    public int countRate = 250;
    public int neutronCountRate = 2;
    public int level = 1;
    public int temperature = 21;
    public int batteryVoltage = 28;
    public boolean nimhBattery = false;
    public boolean fahrenheit = false;
    public int doseUnit = UNIT_SV;
    public boolean countsPerMinute = false;
    public int displayMode = MODE_DOSE_RATE;
    public int fullStatus = 0;
    public int autoStatus = 0;

    // Alarm thresholds
    public int doseRateThreshold1 = 500;
    public int doseRateThreshold2 = 2000;
    public int doseThreshold1 = 1000;
    public int doseThreshold2 = 5000;
    public int countRateThreshold1 = 1000;
    public int countRateThreshold2 = 5000;
    public int neutronThreshold1 = 20;
    public int neutronThreshold2 = 50;
    public int levelThreshold1 = 5;
    public int levelThreshold2 = 8;
    public int sigma = 0;
    // SPRD AR1 reply: with the sigma fields, or the form that ends in the level threshold
    public boolean sigmaInAr1 = true;
    // What follows each text reply
    public String lineEnding = "";

    public final SpectrumMemory spectra = new SpectrumMemory();

    // What the cover was told to notify, and how often
    private int statusMask = 0x0003;
    private int intervalMillis = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic status;
    private final BluetoothGattCharacteristic poll;
    private final BluetoothGattCharacteristic cover;
    private final BluetoothGattCharacteristic modelNumberCharacteristic;
    private final BluetoothGattCharacteristic firmwareRevision;
    private boolean inRange = false;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying = false;

    public RadEye(String name, String address) {
        this.name = name;
        this.address = address;
        this.modelNumber = name + " E3.10 B1.02";
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);

        status = characteristic(GattAttributes.RadEye_Char_Status_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
        status.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattAttributes.Client_Characteristic_Configuration_UUID),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        poll = characteristic(GattAttributes.RadEye_Char_RadEyePoll_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ);
        cover = characteristic(GattAttributes.RadEye_Char_CoverSettings_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ);
        modelNumberCharacteristic = characteristic(GattAttributes.RadEye_Char_ModelNumber_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
        firmwareRevision = characteristic(GattAttributes.RadEye_Char_FirmwareRevision_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /**
     * Switches the detector on next to the phone: it advertises every second until it
     * is connected or leaves.
     */
    public void comeIntoRange() {
        inRange = true;
        advertise();
    }

    /**
     * Takes the detector away: an open connection drops.
     */
    public void leaveRange() {
        inRange = false;
        notifying = false;
        if (gatt != null && shadowOf(gatt).isConnected()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    private void advertise() {
        if (!inRange || isConnected()) {
            return;
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // The scan record passed here is the bare bytes of the name, unlike a real
            // advertisement, whose record is a series of length-type-data structures; the signal
            // strength is a fixed -60.
            callback.onLeScan(device, -60, name.getBytes());
        }
        handler.postDelayed(this::advertise, 1000);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        app = shadowGatt.getGattCallback();
        if (!inRange) {
            // Nobody answers: the phone's stack gives up after its connection timeout.
            BluetoothGattCallback caller = app;
            handler.postDelayed(() -> {
                if (!shadowGatt.isClosed()) {
                    caller.onConnectionStateChange(newGatt, BluetoothGatt.GATT_CONNECTION_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, 30000);
            return;
        }
        gatt = newGatt;
        notifying = false;
        statusMask = 0x0003;
        BluetoothGattService radEyeService = new BluetoothGattService(UUID.fromString(GattAttributes.RadEye_Service_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        radEyeService.addCharacteristic(status);
        radEyeService.addCharacteristic(poll);
        radEyeService.addCharacteristic(cover);
        BluetoothGattService information = new BluetoothGattService(UUID.fromString(GattAttributes.Device_Information_Service_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        information.addCharacteristic(modelNumberCharacteristic);
        information.addCharacteristic(firmwareRevision);
        shadowGatt.addDiscoverableService(radEyeService);
        shadowGatt.addDiscoverableService(information);
        shadowGatt.allowCharacteristicNotification(status);
        modelNumberCharacteristic.setValue(modelNumber.getBytes());
        firmwareRevision.setValue(coverFirmware.getBytes());
        shadowGatt.setGattCallback(new Radio());
        handler.post(() -> shadowGatt.notifyConnection(address));
    }

    /**
     * The device's side of the link: sees what the phone does, and the phone's callback
     * hears the outcome later, as over the air.
     */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic == poll) {
                characteristic.setValue(answer(new String(characteristic.getValue())));
            } else if (characteristic == cover) {
                ByteBuffer settings = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
                statusMask = settings.getInt();
                intervalMillis = settings.getInt();
            }
            handler.post(() -> app.onCharacteristicWrite(g, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> app.onCharacteristicRead(g, characteristic, value, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (enable && !notifying) {
                notifying = true;
                handler.post(RadEye.this::notifyStatus);
            } else if (!enable) {
                notifying = false;
            }
            handler.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> app.onMtuChanged(g, mtu, status));
        }
    }

    private void notifyStatus() {
        if (!notifying || !isConnected()) {
            notifying = false;
            return;
        }
        byte[] frame = statusFrame();
        status.setValue(frame);
        app.onCharacteristicChanged(gatt, status, frame);
        handler.postDelayed(this::notifyStatus, intervalMillis);
    }

    /**
     * A Status frame: the header announces the blocks that follow, in bit order.
     */
    public byte[] statusFrame() {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int mask = statusMask & 0x0FFF;
        write(frame, mask, 2);
        int[] blocks = {autoStatus, fullStatus, doseRate, dose, temperature | (batteryVoltage << 8), 0, countRate,
                doseUnit << 28 | (countsPerMinute ? 1 << 24 : 0) | (countsPerMinute ? 2 : 0), neutronCountRate, level, 0, displayMode << 5};
        for (int bit = 0; bit < blocks.length; bit++) {
            if ((mask & (1 << bit)) != 0) {
                write(frame, blocks[bit], BLOCK_SIZES[bit]);
            }
        }
        return frame.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, int value, int size) {
        for (int i = 0; i < size; i++) {
            out.write(value >> (8 * i));
        }
    }

    private boolean isSpectroscopic() {
        return name.contains("SPRD");
    }

    /**
     * The reply the detector puts in its poll characteristic for a command.
     */
    byte[] answer(String command) {
        byte[] spectrumAnswer = spectra.answer(command);
        if (spectrumAnswer != null) {
            return spectrumAnswer;
        }
        String payload;
        switch (command) {
            case "uR":
                payload = Integer.toString(doseUnit);
                break;
            case "fR":
                int config = (fahrenheit ? 1 << 6 : 0) | 1 << 5;
                payload = isSpectroscopic() ? "0000 " + Integer.toHexString(config | (nimhBattery ? 2 : 0)).toUpperCase(Locale.US)
                        : Integer.toHexString(config).toUpperCase(Locale.US);
                break;
            case "z":
                payload = Integer.toString(countRate);
                break;
            case "jR":
                payload = nimhBattery ? "2" : "0";
                break;
            case "AR0":
            case "AR3":
                payload = isSpectroscopic() && command.equals("AR3") ? doseThreshold1 + " " + doseThreshold2 + " 0 0"
                        : Integer.toString(countRateThreshold1);
                break;
            case "AR1":
                payload = isSpectroscopic() ? countRateThreshold1 + " " + countRateThreshold2 + " " + neutronThreshold1 + " "
                        + neutronThreshold2 + " " + (sigmaInAr1 ? sigma + " " + countRateThreshold1 : levelThreshold1) : Integer.toString(levelThreshold1);
                break;
            case "AR2":
                payload = isSpectroscopic() ? doseRateThreshold1 / 100f + " " + doseRateThreshold2 / 100f + " 0 0"
                        : Integer.toString(levelThreshold2);
                break;
            case "AR4":
                payload = Integer.toString(countRateThreshold2);
                break;
            case "AR5":
                payload = Integer.toString(doseRateThreshold1);
                break;
            case "AR6":
                payload = Integer.toString(doseRateThreshold2);
                break;
            case "AR7":
                payload = Integer.toString(doseThreshold1);
                break;
            case "AR8":
                payload = Integer.toString(doseThreshold2);
                break;
            case "AR9":
                payload = Integer.toString(sigma);
                break;
            default:
                return "?".getBytes();
        }
        return (command + "#" + payload + lineEnding).getBytes();
    }
}
