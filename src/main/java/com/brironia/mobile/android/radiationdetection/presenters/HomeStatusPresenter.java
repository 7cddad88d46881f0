/*
 * Drives the home status screen. It reads the current DisplayDetails snapshot and its
 * SecondaryDetails, turns them into display text, bar scale labels, bar and threshold positions, a
 * battery icon, an expandable details list and alarm states, and pushes each result into
 * HomeStatusFragment. populateData is the main entry, and its call order matters: getBarIntervals,
 * reached through computeBarIntervals, stores interval values on SecondaryDetails that
 * computeHorizontalBar then reads. The device type stored under the preference key
 * "peripheraltype" selects the scales, list rows, battery thresholds and dose-rate scaling.
 * storeInDB uses manual clicks, alarms and a stored autolog interval to decide when to start a
 * StoreEventLoader, and it cancels any loader that is still running.
 */
package com.brironia.mobile.android.radiationdetection.presenters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.adapters.DetailsListAdapter;
import com.brironia.mobile.android.radiationdetection.beans.AlarmInfo;
import com.brironia.mobile.android.radiationdetection.beans.BarValues;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.beans.ExpandablesInfo;
import com.brironia.mobile.android.radiationdetection.beans.SecondaryDetails;
import com.brironia.mobile.android.radiationdetection.fragments.HomeStatusFragment;
import com.brironia.mobile.android.radiationdetection.fragments.iFragment;
import com.brironia.mobile.android.radiationdetection.loader.StoreEventLoader;
import com.brironia.mobile.android.radiationdetection.loader.StoreEvents;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds one fragment and at most one active loader at a time. The bar type and unit state lives in
 * static fields on HomeStatusFragment and is read and written from here.
 */
public class HomeStatusPresenter implements iPresenter {

    /**
     * Cast once in the constructor; every UI update in this class goes through this reference.
     */
    HomeStatusFragment homeStatusFragment;
    /**
     * Most recently started loader, kept so storeInDB can cancel it while it is still RUNNING
     * before starting another.
     */
    StoreEventLoader operations;
    /**
     * Latitude and longitude pair. SharedFunctions.getLatLng() replaces it each time a details
     * list is built, so its two initial nulls are only present before the first build.
     */
    String[] locationInfo = new String[2];
    private Handler storeEventHandler = null;
    private Runnable storeEventRunnable = null;
    private StoreEvents storeEvents = null;

    /**
     * The cast means any iFragment other than HomeStatusFragment throws ClassCastException here.
     */
    public HomeStatusPresenter(iFragment fragment) {
        homeStatusFragment = (HomeStatusFragment) fragment;
    }
    @Override
    public void initialise() {
        homeStatusFragment.setViews();
        homeStatusFragment.setActionBar();
        homeStatusFragment.initData();
        homeStatusFragment.setAdapter(this);
        homeStatusFragment.setListeners();
        homeStatusFragment.updateUI();
    }

    /**
     * Rebuilds the scale under the bar: a thin base line along the bottom, then a short tick and a
     * text label for each value, spaced evenly across the graph's current width. It returns false
     * without touching the graph for an empty array, and true otherwise. Example: width 400 and
     * five labels give a step of 400 / 4 = 100, so ticks and labels sit at left margins 0, 100,
     * 200 and 300, and the fifth is pinned to the right edge instead.
     */
    public boolean createCustomScaleAfterInfo(Context context, RelativeLayout graph, String[] valuestoPopulate) {

        // getWidth() is 0 before the layout has been measured, which would place every non-final
        // tick at margin 0.
        int graphW = graph.getWidth();
        int tempW = 0;

        int scaleLen = valuestoPopulate.length;
        if (scaleLen == 0) {
            return false;
        }

        // Clears the previous scale so repeated calls do not stack views.
        graph.removeAllViews();

        int xPos = 0;
        int divisions = 0;
        divisions = scaleLen - 1;
        // Integer division rounds the step down, so leftover pixels end up before the right-pinned
        // last label.
        xPos = graphW / (scaleLen - 1);

        ArrayList<TextView> tv = new ArrayList<TextView>();

        graph.invalidate();

        // add scale
        RelativeLayout.LayoutParams horizontalBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 5);
        // A 5-pixel base line spanning the full width at the bottom of the graph.
        horizontalBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        View base = new View(context);
        base.setLayoutParams(horizontalBar);
        base.setBackgroundColor(context.getResources().getColor(R.color.lightgray, context.getTheme()));
        graph.addView(base);

        for (int i = 0; i < scaleLen; i++) {
            RelativeLayout liContainer = new RelativeLayout(context);
            View dividerBar = new View(context);

            TextView ts = new TextView(context);
            ts.setSingleLine(true);
            RelativeLayout.LayoutParams liparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            liparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            // The last label and tick are anchored to the right edge with margin 0 rather than
            // placed at the running offset, so the scale ends flush with the graph.
            if (i == divisions) {
                liparams.addRule(RelativeLayout.LEFT_OF, dividerBar.getId());
                liparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                tempW = 0;
            } else
                liparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

            liparams.leftMargin = tempW;

            liContainer.setLayoutParams(liparams);

            // Each tick is 5 by 40 pixels and bottom-aligned, so it rises from the base line.
            RelativeLayout.LayoutParams divparams = new RelativeLayout.LayoutParams(5, 40);

            if (i == divisions) {
                divparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            } else {
                divparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            }

            divparams.leftMargin = tempW;
            divparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            dividerBar.setLayoutParams(divparams);
            dividerBar.setBackgroundColor(context.getResources().getColor(R.color.lightgray, context.getTheme()));

            RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            textparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            // These params place the text inside its own container; the container carries the
            // horizontal offset.
            textparams.addRule(RelativeLayout.ABOVE, dividerBar.getId());

            ts.setLayoutParams(textparams);
            ts.setText(valuestoPopulate[i]);
            ts.setTextColor(context.getResources().getColor(R.color.black, context.getTheme()));
            ts.setTextSize(11);

            liContainer.addView(ts, textparams);

            graph.addView(dividerBar, divparams);

            graph.addView(liContainer, liparams);
            tv.add(ts);
            // Advance the offset for the next label; on the last iteration it was already reset to
            // 0 before use.
            tempW += xPos;
        }

        return true;
    }

    /**
     * Returns the scale label strings for the given bar type. As a side effect it stores the
     * numeric interval values from the same BarValues onto secondaryDetails, where
     * computeHorizontalBar reads them. Count Rate uses the count-rate unit, Dose Rate uses
     * selectedUnit1, and Level uses neither. Any other bar type returns null but still calls
     * setIntervalIntegers with what the fresh BarValues reports. A leading "0" count-rate label
     * becomes the upper-cased unit, e.g. "0","10","100" with unit "cpm" gives "CPM","10","100".
     */
    public String[] getBarIntervals(SecondaryDetails secondaryDetails, String barType, String selectedUnit1, boolean addMarks) {

        CustomSharedPreference preference = CustomSharedPreference.getInstance();
        // The device type selects which scale table BarValues returns.
        String deviceType = preference.getStringFromPref("peripheraltype");

        String[] intervals = null;
        BarValues barValues = new BarValues();
        if (barType.equalsIgnoreCase("Count Rate")) {

            if (addMarks) {
                intervals = barValues.getCountRateValue(secondaryDetails.getCountRateUnit(), deviceType);
                if (intervals[0].equalsIgnoreCase("0")) {
                    intervals[0] = secondaryDetails.getCountRateUnit().toUpperCase();
                }
            } else {
                intervals = barValues.getCountRateValue(secondaryDetails.getCountRateUnit(), deviceType);
                if (intervals[0].equalsIgnoreCase("0")) {
                    intervals[0] = secondaryDetails.getCountRateUnit().toUpperCase();
                }
            }

        } else if (barType.equalsIgnoreCase("Dose Rate")) {
            intervals = barValues.getDoseRateValues(selectedUnit1, deviceType);

        } else if (barType.equalsIgnoreCase("Level")) {
            intervals = barValues.getLevelvalues();
        }
        // Runs after the branch for every bar type, so the stored interval values belong to the
        // same BarValues as the labels just fetched.
        secondaryDetails.setIntervalIntegers(barValues.getIntervalValues());
        return intervals;
    }

    /**
     * Builds five rows for the SPRD-type device: cumulative dose, dose rate, gamma count rate,
     * neutron count rate and temperature. Each row carries its value, unit and two thresholds;
     * only the temperature row also carries the location.
     */
    private List<ExpandablesInfo> getSPRDList(Context context, SecondaryDetails secondaryDetails) {

        List<ExpandablesInfo> expandablesInfoList = new ArrayList<>();

        //Cumulative dose
        ExpandablesInfo pdr_cum_dose = new ExpandablesInfo();
        pdr_cum_dose.setTypeName(context.getString(R.string.cumulativedose_sprd));
        pdr_cum_dose.setThreshold1(secondaryDetails.getDoseThreshold1());
        pdr_cum_dose.setThreshold2(secondaryDetails.getDoseThreshold2());
        pdr_cum_dose.setTypeValue(secondaryDetails.getDose());
        pdr_cum_dose.setTypeUnit(secondaryDetails.getDoseUnit());
        expandablesInfoList.add(pdr_cum_dose);
        //Dose rate
        ExpandablesInfo pdr_dose_rate = new ExpandablesInfo();
        pdr_dose_rate.setTypeName(context.getString(R.string.doserate_Sprd));
        pdr_dose_rate.setThreshold1(secondaryDetails.getDoseRateThreshold1());
        pdr_dose_rate.setThreshold2(secondaryDetails.getDoseRateThreshold2());
        pdr_dose_rate.setTypeValue(secondaryDetails.getDoseRate());
        pdr_dose_rate.setTypeUnit(secondaryDetails.getDoseRateUnit());
        expandablesInfoList.add(pdr_dose_rate);
        //Count Rate -Gamma
        ExpandablesInfo pdr_countrate_gamma = new ExpandablesInfo();
        pdr_countrate_gamma.setTypeName(context.getString(R.string.countrate_gamma_sprd));
        pdr_countrate_gamma.setThreshold1(secondaryDetails.getCountRateThreshold1());
        pdr_countrate_gamma.setThreshold2(secondaryDetails.getCountRateThreshold2());
        pdr_countrate_gamma.setTypeValue(secondaryDetails.getCountRate());
        pdr_countrate_gamma.setTypeUnit(secondaryDetails.getCountRateUnit());
        expandablesInfoList.add(pdr_countrate_gamma);
        //Count Rate - Neutron
        ExpandablesInfo pdr_countrate_neutron = new ExpandablesInfo();
        // The neutron row reads the separate N-suffixed count-rate value, unit and thresholds.
        pdr_countrate_neutron.setTypeName(context.getString(R.string.countrate_neutron_sprd));
        pdr_countrate_neutron.setThreshold1(secondaryDetails.getCountRateNThreshold1());
        pdr_countrate_neutron.setThreshold2(secondaryDetails.getCountRateNThreshold2());
        pdr_countrate_neutron.setTypeValue(secondaryDetails.getCountRateN());
        pdr_countrate_neutron.setTypeUnit(secondaryDetails.getCountRateNUnit());
        expandablesInfoList.add(pdr_countrate_neutron);

        //Temperature
        ExpandablesInfo pdr_temperature = new ExpandablesInfo();
        pdr_temperature.setTypeName(context.getString(R.string.temperature_sprd));
        // Overwrites the shared locationInfo field, and the row takes the pair as it is at this
        // moment.
        locationInfo = SharedFunctions.getLatLng();
        pdr_temperature.setLat(locationInfo[0]);
        pdr_temperature.setLng(locationInfo[1]);
        String unit = secondaryDetails.getTemperatureUnit();
        // Only "F" and "C", in any case, set a value. "F" passes the stored temperature through
        // SharedFunctions.CtoF and "C" uses it as stored. An empty, null or other unit leaves the
        // row's value unset.
        if (StringUtils.isNotEmpty(unit)) {
            if (unit.equalsIgnoreCase("F")) {
                pdr_temperature.setTypeValue(SharedFunctions.CtoF(secondaryDetails.getTemperature()));
            } else if (unit.equalsIgnoreCase("C")) {
                pdr_temperature.setTypeValue(secondaryDetails.getTemperature());
            }
        }
        // defaultString turns a null unit into "", so the unit shown is "°F", "°C" or just "°".
        pdr_temperature.setTypeUnit("\u00B0" + StringUtils.defaultString(unit));
        expandablesInfoList.add(pdr_temperature);

        return expandablesInfoList;
    }

    /**
     * Builds four rows using the non-SPRD string resources: cumulative dose, dose rate, count rate
     * and temperature. There is no neutron row.
     */
    private List<ExpandablesInfo> getPRDList(Context context, SecondaryDetails secondaryDetails) {
        List<ExpandablesInfo> expandablesInfoList = new ArrayList<>();

        //Cumulative dose
        ExpandablesInfo pdr_cum_dose = new ExpandablesInfo();
        pdr_cum_dose.setTypeName(context.getString(R.string.cumulativedose));
        pdr_cum_dose.setThreshold1(secondaryDetails.getDoseThreshold1());
        pdr_cum_dose.setThreshold2(secondaryDetails.getDoseThreshold2());
        pdr_cum_dose.setTypeValue(secondaryDetails.getDose());
        pdr_cum_dose.setTypeUnit(secondaryDetails.getDoseUnit());
        expandablesInfoList.add(pdr_cum_dose);
        //Dose rate
        ExpandablesInfo pdr_dose_rate = new ExpandablesInfo();
        pdr_dose_rate.setTypeName(context.getString(R.string.doserate));
        pdr_dose_rate.setThreshold1(secondaryDetails.getDoseRateThreshold1());
        pdr_dose_rate.setThreshold2(secondaryDetails.getDoseRateThreshold2());
        pdr_dose_rate.setTypeValue(secondaryDetails.getDoseRate());
        pdr_dose_rate.setTypeUnit(secondaryDetails.getDoseRateUnit());
        expandablesInfoList.add(pdr_dose_rate);
        //Count Rate
        ExpandablesInfo pdr_countrate = new ExpandablesInfo();
        pdr_countrate.setTypeName(context.getString(R.string.countrate));
        pdr_countrate.setThreshold1(secondaryDetails.getCountRateThreshold1());
        pdr_countrate.setThreshold2(secondaryDetails.getCountRateThreshold2());
        pdr_countrate.setTypeValue(secondaryDetails.getCountRate());
        pdr_countrate.setTypeUnit(secondaryDetails.getCountRateUnit());
        expandablesInfoList.add(pdr_countrate);
        //Temperature
        ExpandablesInfo pdr_temperature = new ExpandablesInfo();
        pdr_temperature.setTypeName(context.getString(R.string.temperature));
        locationInfo = SharedFunctions.getLatLng();
        pdr_temperature.setLat(locationInfo[0]);
        pdr_temperature.setLng(locationInfo[1]);
        // Temperature is handled as in the SPRD list: F is converted, C passes through, and
        // anything else leaves no value.
        String unit = secondaryDetails.getTemperatureUnit();

        if (StringUtils.isNotEmpty(unit)) {
            if (unit.equalsIgnoreCase("F")) {
                pdr_temperature.setTypeValue(SharedFunctions.CtoF(secondaryDetails.getTemperature()));
            } else if (unit.equalsIgnoreCase("C")) {
                pdr_temperature.setTypeValue(secondaryDetails.getTemperature());
            }
        }
        pdr_temperature.setTypeUnit("\u00B0" + StringUtils.defaultString(unit));
        expandablesInfoList.add(pdr_temperature);


        return expandablesInfoList;
    }

    /**
     * Fills the adapter with a single group named "Details" whose children are the rows for the
     * current device type. A device type containing the SPRD string resource gets the five-row
     * list; any other, empty or missing type gets the four-row list. With a null adapter the lists
     * are built and then dropped.
     */
    public void setListData(Context context, DetailsListAdapter detailsListAdapter, SecondaryDetails secondaryDetails) {


        CustomSharedPreference preference = CustomSharedPreference.getInstance();
        String deviceType = preference.getStringFromPref("peripheraltype");

        List<String> groupItemList = new ArrayList<>();
        HashMap<String, List<ExpandablesInfo>> childItems = new HashMap<>();

        groupItemList.add("Details");

        // This initial empty list is replaced on every path below.
        List<ExpandablesInfo> expandablesInfoList = new ArrayList<>();

        if (StringUtils.isNotEmpty(deviceType)) {
            if (deviceType.contains(context.getString(R.string.sprd))) {
                expandablesInfoList = getSPRDList(context, secondaryDetails);
            } else {
                expandablesInfoList = getPRDList(context, secondaryDetails);
            }
        } else {
            expandablesInfoList = getPRDList(context, secondaryDetails);
        }


        // Children are keyed by the group title, so the key must equal the single group entry.
        childItems.put(groupItemList.get(0), expandablesInfoList);

        if (detailsListAdapter != null) {
            detailsListAdapter.setData(groupItemList, childItems);
            // Notify after setData so the list redraws with the new rows.
            detailsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps the battery voltage reading to one of five battery drawables. PRD and PRD-ER devices
     * use one threshold table and all other types use another, each split by battery chemistry.
     * Returns null when the device type is null or the battery type is empty or neither "NiMH" nor
     * "Alkaline" (case-insensitive). Comparisons are strict, so a value equal to a threshold falls
     * to the lower icon.
     */
    public Drawable computeBatteryPercentage(DisplayDetails details, Context context) {

        String deviceString = CustomSharedPreference.getInstance().getStringFromPref("peripheraltype");
        float batteryvalue = 0;
        if (deviceString != null) {
            // Matches the device type case-insensitively against the prd and prder string
            // resources.
            if (deviceString.equalsIgnoreCase(context.getResources().getString(R.string.prd)) || deviceString.equalsIgnoreCase(context.getResources().getString(R.string.prder))) {

                String batteryType = details.getBatteryType();
                if (StringUtils.isNotEmpty(batteryType)) {
                    batteryvalue = details.getBatteryvalue();
                    // Example: a NiMH reading of 2.50 here fails the 2.64 and 2.55 checks but
                    // passes 2.45, giving battery_50. Any reading of 2.35 or below reaches the
                    // last branch and gets battery_0.
                    if (batteryType.equalsIgnoreCase("NiMH")) {
                        if (batteryvalue > 2.64) {
                            return context.getResources().getDrawable(R.drawable.battery_100, context.getTheme());
                        } else if (batteryvalue > 2.55) {
                            return context.getResources().getDrawable(R.drawable.battery_75, context.getTheme());
                        } else if (batteryvalue > 2.45) {
                            return context.getResources().getDrawable(R.drawable.battery_50, context.getTheme());
                        } else if (batteryvalue > 2.35) {
                            return context.getResources().getDrawable(R.drawable.battery_25, context.getTheme());
                        } else if (batteryvalue <= 2.55) {
                            return context.getResources().getDrawable(R.drawable.battery_0, context.getTheme());
                        }
                    } else if (batteryType.equalsIgnoreCase("Alkaline")) {
                        if (batteryvalue > 2.7) {
                            return context.getResources().getDrawable(R.drawable.battery_100, context.getTheme());
                        } else if (batteryvalue > 2.6) {
                            return context.getResources().getDrawable(R.drawable.battery_75, context.getTheme());
                        } else if (batteryvalue > 2.2) {
                            return context.getResources().getDrawable(R.drawable.battery_50, context.getTheme());
                        } else if (batteryvalue > 2.1) {
                            return context.getResources().getDrawable(R.drawable.battery_25, context.getTheme());
                        } else if (batteryvalue <= 2.1) {
                            return context.getResources().getDrawable(R.drawable.battery_0, context.getTheme());
                        }
                    }
                }
            }else {

                // This second table applies to every type that is not PRD or PRD-ER. Here a NiMH
                // reading of 2.50 is not above 2.50, passes 2.43 and shows battery_25.
                String batteryType = details.getBatteryType();
                if (StringUtils.isNotEmpty(batteryType)) {
                    batteryvalue = details.getBatteryvalue();
                    if (batteryType.equalsIgnoreCase("NiMH")) {
                        if (batteryvalue > 2.56) {
                            return context.getResources().getDrawable(R.drawable.battery_100, context.getTheme());
                        } else if (batteryvalue > 2.52) {
                            return context.getResources().getDrawable(R.drawable.battery_75, context.getTheme());
                        } else if (batteryvalue > 2.50) {
                            return context.getResources().getDrawable(R.drawable.battery_50, context.getTheme());
                        } else if (batteryvalue > 2.43) {
                            return context.getResources().getDrawable(R.drawable.battery_25, context.getTheme());
                        } else if (batteryvalue <= 2.43) {
                            return context.getResources().getDrawable(R.drawable.battery_0, context.getTheme());
                        }
                    } else if (batteryType.equalsIgnoreCase("Alkaline")) {
                        // Alkaline example: 2.60 fails 2.75 and 2.62, passes 2.52 and shows
                        // battery_50.
                        if (batteryvalue > 2.75) {
                            return context.getResources().getDrawable(R.drawable.battery_100, context.getTheme());
                        } else if (batteryvalue > 2.62) {
                            return context.getResources().getDrawable(R.drawable.battery_75, context.getTheme());
                        } else if (batteryvalue > 2.52) {
                            return context.getResources().getDrawable(R.drawable.battery_50, context.getTheme());
                        } else if (batteryvalue > 2.25) {
                            return context.getResources().getDrawable(R.drawable.battery_25, context.getTheme());
                        } else if (batteryvalue <= 2.25) {
                            return context.getResources().getDrawable(R.drawable.battery_0, context.getTheme());
                        }
                    }
                }
            }
        }
        // Reached when the device type is null or the battery type is empty or unrecognised.
        // populateData passes this null straight to setBatteryView.
        return null;
    }

    /**
     * Splits the text from SharedFunctions.computeDisplayText on single spaces into a value and a
     * unit. "0.15 uSv/h" gives "0.15" and "uSv/h", "0.15" alone gives an empty unit, and tokens
     * past the second are dropped. Empty or null text shows two empty strings.
     */
    public void computeDisplayMode(DisplayDetails displayDetails, SecondaryDetails secondaryDetails) {

        String computedText = SharedFunctions.computeDisplayText(displayDetails, secondaryDetails);

        String labelParsed = "";
        String unitParsed = "";

        //splitting the text to separate value and unit before showing in view
        if (StringUtils.isNotEmpty(computedText)) {
            // Consecutive spaces produce empty tokens, which the checks below treat as absent.
            String[] splitted = computedText.split(" ");
            if (StringUtils.isNotEmpty(splitted[0])) {
                labelParsed = splitted[0];
            }
            if (splitted.length >= 2) {
                if (StringUtils.isNotEmpty(splitted[1])) {
                    unitParsed = splitted[1];
                }
            }
        }
        //display value
        homeStatusFragment.displayValue(labelParsed, unitParsed);
    }

    /**
     * compute the horizontal bar scale.
     */
    public void computeBarIntervals(Context context, DisplayDetails details, SecondaryDetails secondaryDetails) {

        // Picks the unit that matches the bar type: the count-rate or dose-rate unit, while Level
        // keeps "". It then fetches the scale labels and records the bar type and unit in
        // HomeStatusFragment's static fields, which persist across calls.
        String deviceType = "";
        CustomSharedPreference preference = CustomSharedPreference.getInstance();
        deviceType = preference.getStringFromPref("peripheraltype");

        float threshold1 = 0;
        float threshold2 = 0;
        float displayValue = 0;
        String[] scale = null;
        String selectedUnit = "";

        if (details.getBarType().equalsIgnoreCase("Count Rate")) {

            threshold1 = secondaryDetails.getCountRateThreshold1();
            threshold2 = secondaryDetails.getCountRateThreshold2();
            displayValue = secondaryDetails.getCountRate();
            selectedUnit = secondaryDetails.getCountRateUnit();
            details.getBarType().equalsIgnoreCase(details.getDisplayMode());

        } else if (details.getBarType().equalsIgnoreCase("Dose Rate")) {
            threshold1 = secondaryDetails.getDoseRateThreshold1();
            threshold2 = secondaryDetails.getDoseRateThreshold2();
            displayValue = secondaryDetails.getDoseRate();
            selectedUnit = secondaryDetails.getDoseRateUnit();

        } else if (details.getBarType().equalsIgnoreCase("Level")) {
            threshold1 = secondaryDetails.getLevelThreshold1();
            threshold2 = secondaryDetails.getLevelThreshold2();
            displayValue = secondaryDetails.getLevel();
        }

        // Also stores the interval values on secondaryDetails, which computeHorizontalBar relies
        // on later in populateData.
        scale = getBarIntervals(secondaryDetails, details.getBarType(), selectedUnit, true);

        // The comparison is case-insensitive, so only a real change of type or unit rewrites the
        // static fields. After this block both fields hold the current type and unit.
        if (!HomeStatusFragment.currentBarType.equalsIgnoreCase(details.getBarType()) || !HomeStatusFragment.currentDisplayUnit.equalsIgnoreCase(selectedUnit)) {
            HomeStatusFragment.currentBarType = details.getBarType();
            HomeStatusFragment.currentDisplayUnit = selectedUnit;
        }

        // The scale is only shown once a non-empty bar type has been recorded.
        if (StringUtils.isNotEmpty(HomeStatusFragment.currentBarType)) {
            homeStatusFragment.displayBarValue(scale);
        }
    }

    /**
     * populate the status view from the current display details.
     */
    public void populateData(Context context) {

        // Returns without any UI change if the shared DisplayDetails or its details section is
        // missing.
        DisplayDetails displayDetails = DisplayDetails.getInstance();
        if (displayDetails == null)
            return;

        SecondaryDetails secondaryDetails = displayDetails.getDetailsSection();
        if (secondaryDetails == null)
            return;

        // Order matters here. computeBarIntervals stores the interval values that
        // computeHorizontalBar reads, so swapping the two would place the bar against the previous
        // intervals, or skip it on a first run when none exist yet.
        computeDisplayMode(displayDetails, secondaryDetails);
        computeBarIntervals(context, displayDetails, secondaryDetails);
        computeHorizontalBar(displayDetails, secondaryDetails);
        Drawable img = computeBatteryPercentage(displayDetails, context);

        // May be null when no battery icon applies.
        homeStatusFragment.setBatteryView(img);
        homeStatusFragment.updateListItems(secondaryDetails);
        // Alarms are refreshed last, after the value, bar, battery and list.
        populateStoredAlarms(displayDetails);
    }

    /**
     * Pushes all five alarm slots to the fragment on every call: "primary", "nbr", "s_alarm",
     * "neutron" and "hdrd". A slot with no alarm gets an empty string, which replaces any alarm
     * text sent before. Each call also passes the display mode and whether the bar type is Count
     * Rate.
     */
    private void populateStoredAlarms(DisplayDetails displayDetails) {
        if (displayDetails == null)
            return;

        AlarmInfo alarmInfo = displayDetails.getAlarmInfo();
        if (alarmInfo == null)
            return;

        String naturalAlarm = alarmInfo.getNbrAlarm();
        String neutronAlarm = alarmInfo.getNeutronAlarm();
        ArrayList<String> primaryAlarmsList = alarmInfo.getPrimaryAlarmsList();
        String gammaSAlarm = alarmInfo.getGammaSAlarm();
        String hdrdAlarm = "";

        // SharedFunctions.getPrimaryDisplayAlarm reduces several primary alarms to one string; a
        // null or empty list sends an empty slot.
        if (primaryAlarmsList != null && primaryAlarmsList.size() > 0) {
            String primaryAlarm = SharedFunctions.getPrimaryDisplayAlarm(primaryAlarmsList);
            homeStatusFragment.updateAlarms("primary", primaryAlarm, displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate"));
        } else {
            homeStatusFragment.updateAlarms("primary", "", displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate"));
        }

        if (StringUtils.isNotEmpty(naturalAlarm)) {
            homeStatusFragment.updateAlarms("nbr", naturalAlarm, displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate"));
        } else {
            homeStatusFragment.updateAlarms("nbr", "", displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate"));
        }

        if (StringUtils.isNotEmpty(gammaSAlarm)) {
            homeStatusFragment.updateAlarms("s_alarm", gammaSAlarm, displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate"));
        } else {
            homeStatusFragment.updateAlarms("s_alarm", "", displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate"));
        }

        if (StringUtils.isNotEmpty(neutronAlarm)) {
            homeStatusFragment.updateAlarms("neutron", neutronAlarm, displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate"));
        } else {
            homeStatusFragment.updateAlarms("neutron", "", displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate"));
        }

        // HDRD has no alarm text of its own: the literal "hdrd" marks it active and "" clears it.
        boolean isHDRDModeActive = displayDetails.getHDRDModeActive();
        if (isHDRDModeActive) {
            hdrdAlarm = "hdrd";
        }
        homeStatusFragment.updateAlarms("hdrd", hdrdAlarm, displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate"));
    }

    /**
     * Places the bar's value marker and the two threshold markers as percentages along the scale.
     * It needs the interval values stored by getBarIntervals and returns before touching the
     * fragment if there are none. Each of the intervalCount segments gets 100 / intervalCount
     * percent: five interval values give four segments of 25, and three values give two of 50.
     */
    private void computeHorizontalBar(DisplayDetails details, SecondaryDetails secondaryDetails) {

        double[] intervalIntegers = secondaryDetails.getIntervalIntegers();
        int intervalCount = 0;
        if (intervalIntegers == null)
            return;
        intervalCount = intervalIntegers.length - 1;

        int partMargin = 0;
        // Integer division, so three segments get 33 each rather than 33.33.
        partMargin = 100 / intervalCount;

        float threshold1 = 0;
        float threshold2 = 0;
        float displayValue = 0;

        if (details.getBarType().equalsIgnoreCase("Count Rate")) {

            displayValue = secondaryDetails.getCountRate();
            threshold1 = secondaryDetails.getCountRateThreshold1();
            threshold2 = secondaryDetails.getCountRateThreshold2();

        } else if (details.getBarType().equalsIgnoreCase("Dose Rate")) {
            displayValue = secondaryDetails.getDoseRate();
            threshold1 = secondaryDetails.getDoseRateThreshold1();
            threshold2 = secondaryDetails.getDoseRateThreshold2();

            String selectedUnit = secondaryDetails.getDoseRateUnit();
            CustomSharedPreference preference = CustomSharedPreference.getInstance();
            String deviceType = preference.getStringFromPref("peripheraltype");

            // For every device except "prd-er", a dose-rate unit containing "Sv/h" or "Gy/h"
            // multiplies the value and both thresholds by 1000 before placement, e.g. 0.25 becomes
            // 250. They are scaled together, so their positions relative to each other are kept. A
            // null unit skips the scaling.
            if (selectedUnit != null && !"prd-er".equalsIgnoreCase(deviceType)) {
                if (selectedUnit.contains("Sv/h") || selectedUnit.contains("Gy/h")) {
                    displayValue = displayValue * 1000;
                    threshold1 = threshold1 * 1000;
                    threshold2 = threshold2 * 1000;
                }
            }

        } else if (details.getBarType().equalsIgnoreCase("Level")) {
            displayValue = secondaryDetails.getLevel();
            threshold1 = secondaryDetails.getLevelThreshold1();
            threshold2 = secondaryDetails.getLevelThreshold2();
        }

        // The fragment receives the value and thresholds, scaled if they were, and then the marker
        // percentage.
        float xPos = SharedFunctions.convertValuetoPercentage(displayValue, intervalIntegers, partMargin);
        homeStatusFragment.setBarThresholds(threshold1, threshold2, displayValue);
        homeStatusFragment.setBarPercentage(xPos);


        // compute portion of the bar
        if (threshold1 != 0) {
            // A threshold of 0 counts as not set, and its marker view is left untouched.
            float marginRight = SharedFunctions.convertValuetoPercentage(threshold1, intervalIntegers, partMargin);
            homeStatusFragment.setThreshold1View(marginRight);
        }

        if (threshold2 != 0) {
            float marginRight = SharedFunctions.convertValuetoPercentage(threshold2, intervalIntegers, partMargin);
            homeStatusFragment.setThreshold2View(marginRight);
        }
    }

    /**
     * Starts a StoreEventLoader to save an event, cancelling one that is still running first. A
     * manual click always stores and shows success at once, without waiting for the task.
     * Otherwise an active alarm always stores. With no alarm, storage happens only when no
     * "eventlastlog" time is recorded or once the configured autolog interval has passed.
     */
    public void storeInDB(boolean isManualClick) {

        // cancel(true) may interrupt the running task; the new loader below then replaces the
        // reference.
        if (operations != null && operations.getStatus().equals(AsyncTask.Status.RUNNING))
            operations.cancel(true);

        if (isManualClick) {
            operations = new StoreEventLoader(homeStatusFragment.getActivity(), isManualClick);
            operations.execute();
            homeStatusFragment.displaySuccess();
            return;
        }

        if (DisplayDetails.getInstance().isHasAlarms()) {
            operations = new StoreEventLoader(homeStatusFragment.getActivity(), isManualClick);
            operations.execute();
        } else {
            CustomSharedPreference preference = CustomSharedPreference.getInstance();
            int processType = -1;
            // Settings 0 to 4 select 1, 5, 15, 30 or 60 minutes, 5 turns time-based logging off,
            // and -1 falls back to setting 2, i.e. 15 minutes.
            processType = preference.getIntegerFromPref("eventtimeinterval");
            String lastJobExecutionTimeString = preference.getStringFromPref("eventlastlog");

            if (StringUtils.isNotEmpty(lastJobExecutionTimeString)) {
                // The stored last-log time is read as milliseconds and compared with the current
                // epoch time in milliseconds. A non-numeric value makes parseLong throw
                // NumberFormatException.
                long lastTime = Long.parseLong(lastJobExecutionTimeString);
                long currentTime = Calendar.getInstance().getTimeInMillis();

                if (processType == -1)
                    processType = 2;

                // Any other setting leaves the interval at 0, so an event is stored whenever any
                // time has passed. Example: setting 1 with the last log 6 minutes ago gives 360000
                // ms elapsed, which is above 300000, so an event is stored; 4 minutes ago would
                // not.
                long autologInterval = 0;
                if (processType == 0) {
                    autologInterval = 1 * 60 * 1000;
                } else if (processType == 1) {
                    autologInterval = 5 * 60 * 1000;
                } else if (processType == 2) {
                    autologInterval = 15 * 60 * 1000;
                } else if (processType == 3) {
                    autologInterval = 30 * 60 * 1000;
                } else if (processType == 4) {
                    autologInterval = 60 * 60 * 1000;
                } else if (processType == 5) {
                    autologInterval = -1;
                }
                if (autologInterval != -1 && (currentTime - lastTime) > autologInterval) {
                    operations = new StoreEventLoader(homeStatusFragment.getActivity(), isManualClick);
                    operations.execute();
                }
            } else {
                // With no last-log time recorded, an event is stored right away.
                operations = new StoreEventLoader(homeStatusFragment.getActivity(), isManualClick);
                operations.execute();
            }
        }
    }
}
