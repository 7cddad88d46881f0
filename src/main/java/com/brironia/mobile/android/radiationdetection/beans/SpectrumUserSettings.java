package com.brironia.mobile.android.radiationdetection.beans;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The device's user settings saved with a spectrum (213 bytes). The app reads none of them,
 * so the block is kept as it came.
 */
public class SpectrumUserSettings implements Serializable {

    private final byte[] settings;

    public SpectrumUserSettings(byte[] value) {
        // Copied so that later changes to the caller's array do not alter the stored settings.
        settings = Arrays.copyOf(value, value.length);
    }
}
