/*
 * Carries a named reading with its value, unit, two threshold values and a latitude/longitude pair
 * through plain getters and setters with no logic, so any comparison of the value against the
 * thresholds happens in the code that reads it.
 */
package com.brironia.mobile.android.radiationdetection.beans;

/**
 * One row of the details list on the home screen.
 */
public class ExpandablesInfo {

    private String typeName;
    /**
     * Numbers default to 0.0 when never set, which cannot be told apart from a real zero reading.
     */
    private double typeValue;
    private String typeUnit;
    private double threshold1;
    private double threshold2;
    /**
     * Coordinates are unparsed strings, null until set.
     */
    private String lat;
    private String lng;

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public double getTypeValue() {
        return typeValue;
    }

    public void setTypeValue(double typeValue) {
        this.typeValue = typeValue;
    }

    public String getTypeUnit() {
        return typeUnit;
    }

    public void setTypeUnit(String typeUnit) {
        this.typeUnit = typeUnit;
    }

    public double getThreshold1() {
        return threshold1;
    }

    public void setThreshold1(double threshold1) {
        this.threshold1 = threshold1;
    }

    public double getThreshold2() {
        return threshold2;
    }

    public void setThreshold2(double threshold2) {
        this.threshold2 = threshold2;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }
}
