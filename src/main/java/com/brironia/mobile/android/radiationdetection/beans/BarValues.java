/*
 * Supplies tick labels for a bar display together with the numeric positions of those ticks. Each
 * public getter picks a label array by display kind, unit and marker mode, stores the matching
 * numeric array in intervalValues, and returns the labels. Callers then read getIntervalValues, so
 * the two calls must be made in that order on the same object. Each label array has the same
 * length as its numeric array and pairs with it index by index, with empty strings marking ticks
 * that carry no label.
 */
package com.brironia.mobile.android.radiationdetection.beans;

public class BarValues {
    
    private String[] levelvalues = {"", "1", "", "3", "", "5", "", "7", "", "9"};
    private double[] levelIntegers = {0.0,1,2,3,4,5,6,7,8,9};

    private String[] doseRatevalueR_REM_PRD = {"1µ", "10µ" , "100µ" , "1m" , "10m" , "0.1"};
    private double[] doseRateIntegersR_REM_PRD = {1.0,10.0, 100.0, 1000.0, 10000.0, 100000.0};

    private String[] doseRatevalueR_REM_PRDER = { "10µ" ,"", "1m", "", "100m", "", "10"};
    private double[] doseRateIntegersR_REM_PRDER = {10.0, 100.0, 1000.0, 10000.0, 100000.0, 1000000.0, 10000000.0};

    private String[] doseRatevalueR_REM_SPRDER = {"", "0.1m", "1m" , "10m" , "0.1" , "1", "10", "100", "1k"};
    private double[] doseRateIntegersR_REM_SPRDER = {10.0,100.0, 1000.0, 10000.0, 100000.0, 1000000.0, 10000000.0, 100000000.0, 1000000000.0};

    private String[] doseRatevalueSV_GY_PRD = {"10n" ,"100n" , "1µ" , "10µ" , "100µ" , "1m"};
    private double[] doseRateIntegersSV_GY_PRD = {10.0, 100.0, 1000.0, 10000.0, 100000.0, 1000000.0};

    private String[] doseRatevalueSV_GY_SPRDER = { "", "1µ", "10µ", "100µ", "1m", "10m", "100m", "1", "10"};
    private double[] doseRateIntegersSV_GY_SPRDER = {100.0, 1000.0, 10000.0, 100000.0, 1000000.0, 10000000.0, 100000000.0, 1000000000.0, 10000000000.0};

    private String[] doseRatevalueSV_GY_PRDER = { "0.1µ" , "", "10µ" ,"", "1m", "" , "0.1" };
    private double[] doseRateIntegersSV_GY_PRDER = {0.1, 1.0, 10.0, 100.0, 1000.0, 10000.0, 100000.0};

    private String[] crossModeValue = {"CPS", "10", "100", "1k", "10k", "100k"};
    private double[] crossModeIntegers = {0.0, 10, 100, 1000, 10000, 100000};

    private String[] countRateValueCPS = {"CPS" , "10" , "100"   , "1k"  , "10k" , "100k"};
    private double[] countRateIntegersCPS = {0.0,10.0, 100.0, 1000.0, 10000.0, 100000.0};

    private String[] countRateValueCPM_PRD = { "10", "100"   , "1k"  , "10k" , "100k" , "1M" , "10M" };
    private double[] countRateIntegersCPM_PRD = {10.0, 100.0, 1000.0, 10000.0, 100000.0, 1000000.0, 10000000.0};

    private String[] countRateValueCPM_SPRDER = { "" , "100",   "1k" , "10k" , "100k" , "1000k" , ""};
    private double[] countRateIntegersCPM_SPRDER = {60.0,100.0, 1000.0, 10000.0, 100000.0, 1000000.0, 6000000.0};


    /**
     * Holds the numeric array chosen by the last label getter. It is null until one has been
     * called and is left unchanged when getDoseRateValues returns null.
     */
    private double[] intervalValues;

    /**
     * Level scale with labels on the odd ticks only, at positions 0 to 9.
     */
    public String[] getLevelvalues() {
        setIntervalValues(levelIntegers);
        return levelvalues;
    }
    private void setIntervalValues(double[] intValues){
        this.intervalValues=intValues;

    }
    /**
     * Returns the stored array itself, not a copy, so changes made by a caller alter later
     * results.
     */
    public double[] getIntervalValues(){
        return intervalValues;

    }
    /**
     * Chooses by marker mode first and then by unit family: R/h, rem/h and their µ forms, or Sv/h,
     * Gy/h and their µ forms, all matched ignoring case. Any mode other than prd-er and sprd-er
     * uses the PRD tables. A null unit, or a unit outside both families, returns null. markerMode
     * must not be null. Example: unit "µSv/h" with mode "PRD" uses the SV_GY_PRD arrays, so tick 2
     * is labelled "1µ" at position 1000.0.
     */
    public String[] getDoseRateValues(String unit,String markerMode) {

        if(unit!=null) {
            if (markerMode.equalsIgnoreCase("prd-er")) {
                if(unit.equalsIgnoreCase("R/h")||unit.equalsIgnoreCase("rem/h")||unit.equalsIgnoreCase("µrem/h")||unit.equalsIgnoreCase("µR/h")){
                    setIntervalValues(doseRateIntegersR_REM_PRDER);
                    return  doseRatevalueR_REM_PRDER;
                }
                else if(unit.equalsIgnoreCase("sv/h")||unit.equalsIgnoreCase("µsv/h")||unit.equalsIgnoreCase("Gy/h")||unit.equalsIgnoreCase("µGy/h")){
                    setIntervalValues(doseRateIntegersSV_GY_PRDER);
                    return  doseRatevalueSV_GY_PRDER;
                }
            }
            else if (markerMode.equalsIgnoreCase("sprd-er")) {
                if(unit.equalsIgnoreCase("R/h")||unit.equalsIgnoreCase("rem/h")||unit.equalsIgnoreCase("µrem/h")||unit.equalsIgnoreCase("µR/h")){
                    setIntervalValues(doseRateIntegersR_REM_SPRDER);
                    return  doseRatevalueR_REM_SPRDER;
                }
                else if(unit.equalsIgnoreCase("sv/h")||unit.equalsIgnoreCase("µsv/h")||unit.equalsIgnoreCase("Gy/h")||unit.equalsIgnoreCase("µGy/h")){
                    setIntervalValues(doseRateIntegersSV_GY_SPRDER);
                    return  doseRatevalueSV_GY_SPRDER;
                }
            }
            else{
                if(unit.equalsIgnoreCase("R/h")||unit.equalsIgnoreCase("rem/h")||unit.equalsIgnoreCase("µrem/h")||unit.equalsIgnoreCase("µR/h")){
                    setIntervalValues(doseRateIntegersR_REM_PRD);
                    return  doseRatevalueR_REM_PRD;
                }
                else if(unit.equalsIgnoreCase("sv/h")||unit.equalsIgnoreCase("µsv/h")||unit.equalsIgnoreCase("Gy/h")||unit.equalsIgnoreCase("µGy/h")){
                    setIntervalValues(doseRateIntegersSV_GY_PRD);
                    return  doseRatevalueSV_GY_PRD;
                }
            }
        }
        return null;
    }
    /**
     * The cross-mode labels and positions match the CPS count-rate scale.
     */
    public String[] getCrossModeValue() {
        setIntervalValues(crossModeIntegers);
        return crossModeValue;
    }

    /**
     * A null unit is treated as empty, so only "cps" in any case picks the CPS scale and every
     * other unit gets a CPM scale. Mode sprd-er picks the SPRDER CPM arrays, while sprd and any
     * other mode use the PRD CPM arrays. markerMode is read only when the unit is not cps.
     * Example: unit "CPM" with mode "sprd-er" labels tick 1 "100" at position 100.0 and leaves the
     * ticks at 60.0 and 6000000.0 without labels.
     */
    public String[] getCountRateValue(String unit,String markerMode) {
        if(unit==null){
            unit = "";
        }

        if (unit.equalsIgnoreCase("cps")) {
            setIntervalValues(countRateIntegersCPS);
            return countRateValueCPS;
        } else {

            if (markerMode.equalsIgnoreCase("sprd-er")) {
                setIntervalValues(countRateIntegersCPM_SPRDER);
                return countRateValueCPM_SPRDER;
            } else if (markerMode.equalsIgnoreCase("sprd")) {
                setIntervalValues(countRateIntegersCPM_PRD);
                return countRateValueCPM_PRD;
            } else {
                setIntervalValues(countRateIntegersCPM_PRD);
                return countRateValueCPM_PRD;
            }
        }
    }
}
