package com.brironia.mobile.android.radiationdetection.bluetooth;

import java.util.HashMap;

/**
 * The GATT services and characteristics of the RadEye cover, with their names.
 */
public class GattAttributes {

    /**
     * Display names keyed by the exact UUID strings below; keys are case-sensitive, so a lookup
     * must use this lower-case form.
     */
    private static HashMap<String, String> attributes = new HashMap<>();

    public static String RadEye_Service_UUID = "7a4f0001-5e3c-4b8a-9d61-2c0e8b1f4a90";
    public static String RadEye_Char_Status_UUID = "7a4f0002-5e3c-4b8a-9d61-2c0e8b1f4a90";
    public static String RadEye_Char_RadEyePoll_UUID = "7a4f0003-5e3c-4b8a-9d61-2c0e8b1f4a90";
    public static String RadEye_Char_CoverSettings_UUID = "7a4f0004-5e3c-4b8a-9d61-2c0e8b1f4a90";
    /**
     * These four follow the Bluetooth base UUID, with the 16-bit assigned number in the first
     * block.
     */
    public static String Device_Information_Service_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    public static String RadEye_Char_ModelNumber_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    public static String RadEye_Char_FirmwareRevision_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    /**
     * Not put into the names map, so lookup returns the caller's default for it.
     */
    public static String Client_Characteristic_Configuration_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Cover settings written after each MTU change: the status blocks the cover is to
     * notify (a mask of the Status header bits, little-endian int) and the notification
     * interval in milliseconds (little-endian int).
     */
    public static byte[] desiredCoverSettings = {(byte) 0xDF, 0x0B, 0, 0, (byte) 0xE8, 0x03, 0, 0};

    static {
        attributes.put(RadEye_Service_UUID, "RadEye Service");
        attributes.put(RadEye_Char_Status_UUID, "Status");
        attributes.put(RadEye_Char_RadEyePoll_UUID, "RadEye Poll");
        attributes.put(RadEye_Char_CoverSettings_UUID, "Cover Settings");
        attributes.put(Device_Information_Service_UUID, "Device Information Service");
        attributes.put(RadEye_Char_ModelNumber_UUID, "Model Number String");
        attributes.put(RadEye_Char_FirmwareRevision_UUID, "Firmware Revision String");
    }

    /**
     * Returns defaultName for any UUID not in the map, and for a null UUID too.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
