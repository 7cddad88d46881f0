package com.brironia.mobile.android.radiationdetection.beans;

import java.io.Serializable;

/**
 * A nuclide the device identified in a spectrum, with its probability as the device reports it
 * (tenths of a percent).
 */
public class SpectrumNuclide implements Serializable {

    public String nuclideName;
    public float nuclideProbability;

    public SpectrumNuclide(String nuclideName, float nuclideProbability) {
        this.nuclideName = nuclideName;
        this.nuclideProbability = nuclideProbability;
    }

    @Override
    public String toString() {
        // Prints the probability as stored, with no conversion to percent. A stored 955 prints as
        // 955.0, meaning 95.5 %.
        return nuclideName + " " + nuclideProbability;
    }
}
