package com.brironia.mobile.android.radiationdetection.beans;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The detector's calibration saved with a spectrum (300 bytes, little-endian):
 * bytes 0-15 the energy polynomial, 4 floats a0..a3 (energy of channel i = a0 + a1 i + a2 i^2 + a3 i^3),
 * 16-31 serial number, 32-47 hardware version, 48-63 detector version (ASCII, NUL-padded),
 * 64-299 reserved.
 */
public class SpectrumCalibrationData implements Serializable {

    private static final int TEXT_LENGTH = 16;

    public String serialNumber;
    public String hardwareVersion;
    public String detectorVersion;
    private ArrayList<Float> energyPolynom = new ArrayList<Float>();

    public SpectrumCalibrationData(byte[] value) {
        // value must hold at least 64 bytes unless each text field ends in a NUL earlier. A
        // shorter array throws IndexOutOfBoundsException.
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4; i++) {
            // Absolute reads by byte offset, so the buffer position never moves. Coefficient i
            // sits at 4*i, so a3 is at bytes 12-15.
            energyPolynom.add(buffer.getFloat(4 * i));
        }
        serialNumber = text(value, 16);
        hardwareVersion = text(value, 32);
        detectorVersion = text(value, 48);
    }

    private static String text(byte[] value, int offset) {
        int end = offset;
        // Stops at the first NUL or after 16 bytes, so a field that fills all 16 bytes needs no
        // terminator.
        while (end < offset + TEXT_LENGTH && value[end] != 0) {
            end++;
        }
        // trim also drops leading and trailing spaces and control characters.
        return new String(value, offset, end - offset, StandardCharsets.US_ASCII).trim();
    }

    public ArrayList<Float> getEnergyPolynom() {
        return energyPolynom;
    }
}
