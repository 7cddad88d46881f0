/*
 * Holds the current display settings shared across the app: display mode, bar type and intervals,
 * thresholds, unit, battery state, secondary details and a link to alarm state. getInstance
 * returns one instance until clearInstance drops it, and the next getInstance then builds a fresh
 * object with default values. Setters only store values. The one derived result is
 * isHasAllDisplayValues, which checks that the key fields are filled.
 */
package com.brironia.mobile.android.radiationdetection.beans;

import org.apache.commons.lang3.StringUtils;

public class DisplayDetails {

    /**
     * Shared instance; it is null after clearInstance until the next getInstance call.
     */
    private static DisplayDetails displayDetails;

    public static final String DISPLAY_COUNT = "Count Rate";
    public static final String DISPLAY_DOSE = "Dose Rate";
    public static final String DISPLAY_LEVEL = "Level";

    public static final String BATTERY_TYPE_NIMH = "NiMH";
    public static final String BATTERY_TYPE_ALKALINE = "Alkaline";

    /**
     * String fields start empty rather than null, so an unset value reads as empty in the
     * StringUtils checks.
     */
    private String displayMode = "";
    private String barType = "";
    private float threshold1;
    private float threshold2;
    private String displayUnit = "";
    private float batteryvalue;
    private String batteryType = "";
    private boolean hdrdModeActive;
    private SecondaryDetails detailsSection;
    private String[] barIntervals;
    private boolean hasAlarms;
    private AlarmInfo alarmInfo;
    private boolean isSimplifiedMode = false;
    private boolean hasAllDisplayValues = false;

    private DisplayDetails() {

    }

    public static DisplayDetails getInstance() {
        if (displayDetails == null) {
            displayDetails = new DisplayDetails();
        }
        return displayDetails;
    }

    public boolean isSimplifiedMode() {
        return isSimplifiedMode;
    }

    public void setSimplifiedMode(boolean simplifiedMode) {
        isSimplifiedMode = simplifiedMode;
    }

    /**
     * Code still holding the old instance keeps using it, and only later getInstance calls see the
     * new one.
     */
    public static void clearInstance() {
        displayDetails = null;
    }

    public String getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(String displayMode) {
        this.displayMode = displayMode;
    }

    public String getBarType() {
        return barType;
    }

    public void setBarType(String barType) {
        this.barType = barType;
    }

    public float getThreshold1() {
        return threshold1;
    }

    public void setThreshold1(float threshold1) {
        this.threshold1 = threshold1;
    }

    public float getThreshold2() {
        return threshold2;
    }

    public void setThreshold2(float threshold2) {
        this.threshold2 = threshold2;
    }

    public String getDisplayUnit() {
        return displayUnit;
    }

    public void setDisplayUnit(String displayUnit) {
        this.displayUnit = displayUnit;
    }

    public String[] getBarIntervals() {
        return barIntervals;
    }

    public void setBarIntervals(String[] barIntervals) {
        this.barIntervals = barIntervals;
    }

    public float getBatteryvalue() {
        return batteryvalue;
    }

    public void setBatteryvalue(float batteryvalue) {
        this.batteryvalue = batteryvalue;
    }

    public String getBatteryType() {
        return batteryType;
    }

    public void setBatteryType(String batteryType) {
        this.batteryType = batteryType;
    }

    public boolean getHDRDModeActive() {

        return hdrdModeActive;
    }

    public void setHdrdModeActive(boolean hdrdMode) {
        this.hdrdModeActive = hdrdMode;
    }

    public SecondaryDetails getDetailsSection() {
        return detailsSection;
    }

    public void setDetailsSection(SecondaryDetails detailsSection) {
        this.detailsSection = detailsSection;
    }

    public boolean isHasAlarms() {
        return hasAlarms;
    }

    public void setHasAlarms(boolean hasAlarms) {
        this.hasAlarms = hasAlarms;
    }

    /**
     * Computed on every call rather than read from the stored hasAllDisplayValues field. It is
     * true only when displayMode and barType are non-empty and a details section is set. Example:
     * after setDisplayMode and setBarType but before setDetailsSection, it returns false.
     */
    public boolean isHasAllDisplayValues() {

        if (StringUtils.isNotEmpty(displayMode) && StringUtils.isNotEmpty(barType) && StringUtils.isNotEmpty(displayMode) && detailsSection != null) {
            return true;
        } else {
            return false;
        }

    }

    public void setHasAllDisplayValues(boolean hasAllDisplayValues) {
        this.hasAllDisplayValues = hasAllDisplayValues;
    }

    public AlarmInfo getAlarmInfo() {
        return alarmInfo;
    }

    public void setAlarmInfo(AlarmInfo alarmInfo) {
        this.alarmInfo = alarmInfo;
    }
}
