package com.brironia.mobile.android.radiationdetection.beans;

/**
 * One surveyed reading of an event uploaded to RadResponder (e.g. the dose rate and its unit).
 */
public class RadResponderFieldSurvey {

    private String measurement;
    private float value;
    private String unit;

    /**
     * All fields are set once here; the class has no setters or getters.
     */
    public RadResponderFieldSurvey(String measurement, float value, String unit) {
        this.measurement = measurement;
        this.value = value;
        this.unit = unit;
    }
}
