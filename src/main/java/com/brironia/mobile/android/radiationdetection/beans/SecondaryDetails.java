/*
 * Keeps one process-wide snapshot of the device's latest reading, shared by every caller of
 * getInstance: the instance is created on first use and dropped by clearInstance, after which the
 * next getInstance starts from zero values and empty units. Callers fill it field by field; the
 * three dose unit setters put the micro sign in front, while count rate and temperature units are
 * stored as given. hasAllSecondaryValues tells whether the unit fields it checks have been filled.
 */
package com.brironia.mobile.android.radiationdetection.beans;

import org.apache.commons.lang3.StringUtils;

/**
 * The latest detailed reading of the connected device: values, thresholds and units.
 * The device reports dose and dose rate values in micro units, so the dose units
 * are kept with their "µ" prefix (e.g. "µSv/h"), as the display code expects.
 */
public class SecondaryDetails {

    /**
     * Null until the first getInstance call, and null again after clearInstance.
     */
    private static SecondaryDetails secondaryDetails;

    /**
     * The micro sign (U+00B5) that the dose unit setters put in front of their argument.
     */
    private static final String MICRO = "\u00b5";

    /**
     * Readings default to 0 until set, so a fresh or cleared instance reports zeros rather than
     * missing values.
     */
    private float doseRate;
    private float dose;
    private float countRate;
    private float countRateN;
    private int level;
    private int temperature;
    private int voltage;
    private int sigma;
    private boolean tempDisplayed;
    /**
     * Each quantity has two thresholds stored as given; this class does not require threshold1 to
     * be below threshold2.
     */
    private float doseRateThreshold1;
    private float doseRateThreshold2;
    private float doseThreshold1;
    private float doseThreshold2;
    private float countRateThreshold1;
    private float countRateThreshold2;
    private float countRateNThreshold1;
    private float countRateNThreshold2;
    private int levelThreshold1;
    private int levelThreshold2;
    /**
     * Units start as empty strings, not null, so hasAllSecondaryValues can test them with
     * isNotEmpty from the start.
     */
    private String doseRateUnit = "";
    private String doseUnit = "";
    private String accumulatedDoseUnit = "";
    private String countRateUnit = "";
    private String countRateNUnit = "";
    private String temperatureUnit = "";
    private double[] intervalIntegers;

    /**
     * Private, so instances come only from getInstance.
     */
    private SecondaryDetails() {

    }

    /**
     * Returns the same object on every call until clearInstance; the first call creates it with
     * all defaults.
     */
    public static SecondaryDetails getInstance() {
        if (secondaryDetails == null) {
            secondaryDetails = new SecondaryDetails();
        }
        return secondaryDetails;
    }

    /**
     * Code still holding the old instance keeps it; only later getInstance calls see the fresh
     * one.
     */
    public static void clearInstance() {
        secondaryDetails = null;
    }

    /**
     * An event can be stored once the units of every reading are known.
     */
    public boolean hasAllSecondaryValues() {
        // Accumulated dose and count rate N units are not part of the check. Because the dose
        // setters add the micro sign, even setDoseRateUnit("") makes doseRateUnit non-empty and
        // passes here.
        return StringUtils.isNotEmpty(doseRateUnit) && StringUtils.isNotEmpty(doseUnit)
                && StringUtils.isNotEmpty(countRateUnit) && StringUtils.isNotEmpty(temperatureUnit);
    }

    public float getDoseRate() {
        return doseRate;
    }

    public void setDoseRate(float doseRate) {
        this.doseRate = doseRate;
    }

    public float getDose() {
        return dose;
    }

    public void setDose(float dose) {
        this.dose = dose;
    }

    public float getCountRate() {
        return countRate;
    }

    public void setCountRate(float countRate) {
        this.countRate = countRate;
    }

    public float getCountRateN() {
        return countRateN;
    }

    public void setCountRateN(float countRateN) {
        this.countRateN = countRateN;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public int getSigma() {
        return sigma;
    }

    public void setSigma(int sigma) {
        this.sigma = sigma;
    }

    public void setTempDisplayed(boolean tempDisplayed) {
        this.tempDisplayed = tempDisplayed;
    }

    public float getDoseRateThreshold1() {
        return doseRateThreshold1;
    }

    public void setDoseRateThreshold1(float doseRateThreshold1) {
        this.doseRateThreshold1 = doseRateThreshold1;
    }

    public float getDoseRateThreshold2() {
        return doseRateThreshold2;
    }

    public void setDoseRateThreshold2(float doseRateThreshold2) {
        this.doseRateThreshold2 = doseRateThreshold2;
    }

    public float getDoseThreshold1() {
        return doseThreshold1;
    }

    public void setDoseThreshold1(float doseThreshold1) {
        this.doseThreshold1 = doseThreshold1;
    }

    public float getDoseThreshold2() {
        return doseThreshold2;
    }

    public void setDoseThreshold2(float doseThreshold2) {
        this.doseThreshold2 = doseThreshold2;
    }

    public float getCountRateThreshold1() {
        return countRateThreshold1;
    }

    public void setCountRateThreshold1(float countRateThreshold1) {
        this.countRateThreshold1 = countRateThreshold1;
    }

    public float getCountRateThreshold2() {
        return countRateThreshold2;
    }

    public void setCountRateThreshold2(float countRateThreshold2) {
        this.countRateThreshold2 = countRateThreshold2;
    }

    public float getCountRateNThreshold1() {
        return countRateNThreshold1;
    }

    public void setCountRateNThreshold1(float countRateNThreshold1) {
        this.countRateNThreshold1 = countRateNThreshold1;
    }

    public float getCountRateNThreshold2() {
        return countRateNThreshold2;
    }

    public void setCountRateNThreshold2(float countRateNThreshold2) {
        this.countRateNThreshold2 = countRateNThreshold2;
    }

    public int getLevelThreshold1() {
        return levelThreshold1;
    }

    public void setLevelThreshold1(int levelThreshold1) {
        this.levelThreshold1 = levelThreshold1;
    }

    public int getLevelThreshold2() {
        return levelThreshold2;
    }

    public void setLevelThreshold2(int levelThreshold2) {
        this.levelThreshold2 = levelThreshold2;
    }

    public String getDoseRateUnit() {
        return doseRateUnit;
    }

    public void setDoseRateUnit(String doseRateUnit) {
        // Example: "Sv/h" is stored as "µSv/h"; a null argument becomes "µnull" by string
        // concatenation.
        this.doseRateUnit = MICRO + doseRateUnit;
    }

    public String getDoseUnit() {
        return doseUnit;
    }

    public void setDoseUnit(String doseUnit) {
        // Same prefixing as the dose rate unit, e.g. "Sv" becomes "µSv".
        this.doseUnit = MICRO + doseUnit;
    }

    public void setAccumulatedDoseUnit(String accumulatedDoseUnit) {
        // Prefixed like the other dose units, though hasAllSecondaryValues ignores this field.
        this.accumulatedDoseUnit = MICRO + accumulatedDoseUnit;
    }

    public String getCountRateUnit() {
        return countRateUnit;
    }

    public void setCountRateUnit(String countRateUnit) {
        // Stored unprefixed, unlike the dose units.
        this.countRateUnit = countRateUnit;
    }

    public String getCountRateNUnit() {
        return countRateNUnit;
    }

    public void setCountRateNUnit(String countRateNUnit) {
        this.countRateNUnit = countRateNUnit;
    }

    public String getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(String temperatureUnit) {
        // hasAllSecondaryValues stays false until this gets a non-empty value.
        this.temperatureUnit = temperatureUnit;
    }

    public double[] getIntervalIntegers() {
        return intervalIntegers;
    }

    public void setIntervalIntegers(double[] intervalIntegers) {
        // Keeps the caller's array itself, so later changes to it show through
        // getIntervalIntegers.
        this.intervalIntegers = intervalIntegers;
    }
}
