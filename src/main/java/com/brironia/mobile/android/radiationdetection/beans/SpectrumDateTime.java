package com.brironia.mobile.android.radiationdetection.beans;

import java.io.Serializable;

/**
 * A date and time as the device stores it in a spectrum (8 bytes):
 * byte 0 second, 1 minute, 2 hour, 3 day, 4 month (1-12), 5-6 year (little-endian), 7 reserved.
 */
public class SpectrumDateTime implements Serializable {

    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;

    public SpectrumDateTime(byte[] value) {
        // & 0xFF keeps each byte unsigned, so 200 stays 200 instead of -56. No field is
        // range-checked.
        second = value[0] & 0xFF;
        minute = value[1] & 0xFF;
        hour = value[2] & 0xFF;
        day = value[3] & 0xFF;
        month = value[4] & 0xFF;
        // The year is built low byte first: bytes 0x34, 0x12 give 0x1234 = 4660.
        year = (value[5] & 0xFF) | (value[6] & 0xFF) << 8;
    }
}
