/*
 * Shows the full details of one recorded radiation event, read from a string map passed in the
 * fragment arguments under "hashmap". onCreateView registers the fragment with the host activity
 * as an observer, reads the connected device type and starts an EventDetailPresenter. setViews
 * looks up the widgets and picks labels by device type, initData loads the event map, and setData
 * fills in readings, thresholds, alarm colours and the alarm list. The share toolbar button sends
 * the same map to SharedFunctions.shareEventDialog, first asking for storage permission if it is
 * missing, and resumes the share once it is granted.
 */
package com.brironia.mobile.android.radiationdetection.fragments;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.main.MainActivity;
import com.brironia.mobile.android.radiationdetection.main.iActivityObserver;
import com.brironia.mobile.android.radiationdetection.main.iCommonActivityMessenger;
import com.brironia.mobile.android.radiationdetection.presenters.EventDetailPresenter;
import com.brironia.mobile.android.radiationdetection.presenters.iPresenter;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;
import com.brironia.mobile.android.radiationdetection.storage.StorageManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class EventDetailFragment extends Fragment implements iFragment, iActivityObserver, Handler.Callback {

    /**
     * The host activity cast to its messenger interface; it controls the toolbar buttons and
     * title, and holds the observer registration that onDestroyView removes.
     */
    iCommonActivityMessenger activityMessenger;
    /**
     * Tag passed with each share request so the share dialog can tell which screen started it.
     */
    String from;
    /**
     * Peripheral type read from shared preferences in onCreateView; both setViews and setData test
     * whether it contains the SPRD string.
     */
    String deviceType;
    TextView datevalue, modelvalue, snovalue, locvalue, cdosevalue, doseratevalue, countvalue, countnvalue, tempvalue, hdrdvalue;
    TextView cumulativelabel, doselabel, countlabel, countnlabel;
    TextView cumulativet1, cumulativet2, doset1, doset2, countt1, countt2, countnt1, countnt2;
    TextView primaryalarm, salarm, nbralarm, neutronalarm, warning, alarmsclear;
    RelativeLayout primarylay, salarmlay, nbrlay, neutronlay, warninglay, templay, alarmsclearlay;
    RelativeLayout countnrelay;
    LinearLayout alarmlayout, primaryalarmlistlay;
    /**
     * Built with this fragment as its callback and passed to the share dialog; handleMessage
     * returns false, so this fragment consumes no message sent to it.
     */
    private Handler mHandler;

    /**
     * The event's fields keyed by name, such as "timestamp", "doseunit" and "dosethresh1"; it
     * stays null when the arguments carry no "hashmap", and then setData draws nothing.
     */
    HashMap<String, String> eventLog;

    private EventDetailPresenter presenter;
    /**
     * Inflated root, kept so setViews and setData can reach its child widgets after onCreateView
     * returns.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        from = "EventDetailFragment";
        // The layout is inflated without a parent, so the container's layout params are not
        // applied to the root.
        view = inflater.inflate(R.layout.event_detail, null);
        mHandler = new Handler(this);
        // The host activity must implement iCommonActivityMessenger, or this cast throws
        // ClassCastException.
        activityMessenger = (iCommonActivityMessenger) getActivity();
        // Matched by removeAsObserver in onDestroyView, so the activity stops calling back into a
        // fragment whose view is gone.
        activityMessenger.addAsObserver(this);
        setHasOptionsMenu(true);
        // deviceType is read before the presenter is created; setViews calls deviceType.contains
        // with no null check, so the preference is expected to be set by then.
        deviceType = CustomSharedPreference.getInstance().getStringFromPref("peripheraltype");
        presenter = new EventDetailPresenter(this);
        presenter.initialise();

        return view;
    }

    @Override
    public void setViews() {
        datevalue = view.findViewById(R.id.datevalue);
        modelvalue = view.findViewById(R.id.modelvalue);
        snovalue = view.findViewById(R.id.snovalue);
        locvalue = view.findViewById(R.id.locvalue);
        cdosevalue = view.findViewById(R.id.cumulativevalue);
        doseratevalue = view.findViewById(R.id.dosevalue);
        countvalue = view.findViewById(R.id.countvalue);
        countnvalue = view.findViewById(R.id.countnvalue);
        tempvalue = view.findViewById(R.id.tempvalue);
        hdrdvalue = view.findViewById(R.id.hdrdvalue);

        cumulativelabel = view.findViewById(R.id.cumulativelabel);
        doselabel = view.findViewById(R.id.doselabel);
        countlabel = view.findViewById(R.id.countlabel);
        countnlabel = view.findViewById(R.id.countnlabel);


        cumulativet1 = view.findViewById(R.id.cthreshold1);
        cumulativet2 = view.findViewById(R.id.cthreshold2);
        doset1 = view.findViewById(R.id.dthreshold1);
        doset2 = view.findViewById(R.id.dthreshold2);
        countt1 = view.findViewById(R.id.countthreshold1);
        countt2 = view.findViewById(R.id.countthreshold2);
        countnt1 = view.findViewById(R.id.countnthreshold1);
        countnt2 = view.findViewById(R.id.countnthreshold2);
        countnvalue = view.findViewById(R.id.countnvalue);

        primaryalarm = view.findViewById(R.id.primaryalarm);
        salarm = view.findViewById(R.id.salarm);
        nbralarm = view.findViewById(R.id.nbralarm);
        neutronalarm = view.findViewById(R.id.neutronalarm);
        warning = view.findViewById(R.id.warning);
        alarmsclear = view.findViewById(R.id.alarmsclear);

        alarmsclearlay = view.findViewById(R.id.alarmsclearlay);
        primarylay = view.findViewById(R.id.primaryalarmlay);
        salarmlay = view.findViewById(R.id.salarmlay);
        nbrlay = view.findViewById(R.id.nbrlay);
        neutronlay = view.findViewById(R.id.neulay);
        warninglay = view.findViewById(R.id.warninglay);
        templay = view.findViewById(R.id.templay);
        countnrelay = view.findViewById(R.id.countnrellay);


        alarmlayout = view.findViewById(R.id.alarmlay);
        primaryalarmlistlay = view.findViewById(R.id.primaryalarmlistlay);

        // SPRD devices get their own labels and show the neutron count row; every other device
        // uses the standard labels and hides that row.
        if (deviceType.contains(getActivity().getString(R.string.sprd))) {
            cumulativelabel.setText(getString(R.string.cumulativedose_sprd));
            doselabel.setText(getString(R.string.doserate_Sprd));
            countlabel.setText(getString(R.string.countrate_gamma_sprd));
            countnlabel.setText(getString(R.string.countrate_neutron_sprd));
            countnrelay.setVisibility(View.VISIBLE);
        } else {
            cumulativelabel.setText(getString(R.string.cumulativedose));
            doselabel.setText(getString(R.string.doserate));
            countlabel.setText(getString(R.string.countrate));
            countnrelay.setVisibility(View.GONE);
        }


    }

    @Override
    public void setListeners() {

    }

    @Override
    public void initData() {
        // Expects arguments to be set; a null bundle makes this call throw.
        Bundle bundle = getArguments();
        if (bundle.getSerializable("hashmap") != null) {
            eventLog = (HashMap<String, String>) bundle.getSerializable("hashmap");
        }
    }

    @Override
    public void setAdapter(iPresenter presenter) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Select and cancel are turned off and share is turned on, because this screen holds a
        // single event to share and nothing to select.
        activityMessenger.selectButtonVisible(false);
        activityMessenger.shareButtonEnable(true);
        activityMessenger.cancelButtonEnable(false);
        setActionBar();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void setActionBar() {
        activityMessenger.setTitle("Event Details");
    }

    @Override
    public void updateToolbarView(View view) {
        // Only the share button is handled; clicks on any other toolbar view are ignored.
        if (view.getId() == R.id.sharebtn) {
            // The event map is wrapped in a list, the same shape onRequestPermissionsResult builds
            // when it finishes the share.
            ArrayList<Object> shareList = new ArrayList<>();
            shareList.add(eventLog);
            // Without storage permission the share stops here; onRequestPermissionsResult picks it
            // up under the same request code once the user grants it.
            if (!StorageManager.getInstance(getActivity()).checkForPermission(getActivity())) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.STORAGE_PERMISSIONS_REQUEST);
            } else {

                SharedFunctions.shareEventDialog(getActivity(), shareList, mHandler, from);
            }

        }
    }

    @Override
    public void connectionStatus(BluetoothDevice bluetoothDevice, boolean status) {

    }

    @Override
    public void updateAlarms(String primaryAlarms, String scheduledAlarms, String alarmTS, Boolean hasAlarms) {

    }

    @Override
    public void newDataAvailable() {

    }

    /**
     * setData fills in every field from eventLog. It expects the keys read outside the try blocks,
     * such as "timestamp", "hdrd_active", "doseunit", "doseratethresh1", "doseratethresh2",
     * "countratenthresh1" and "countratenthresh2", to be present and numeric where they are
     * parsed, because an exception there is not caught.
     */
    public void setData() {

        if (eventLog != null) {
            // The stored timestamp is a millisecond count as a string, parsed to long and
            // formatted as yyyy-MM-dd HH:mm:ss.
            datevalue.setText("" + SharedFunctions.getDate(Long.parseLong(eventLog.get("timestamp")), "yyyy-MM-dd HH:mm:ss"));
            String peripheralname = CustomSharedPreference.getInstance().getStringFromPref("peripheralname");

            // The device name is split on spaces. A token containing "PRD" becomes the model, and
            // any other token with a digit becomes the serial. With "Unit PRD2 A17", "PRD2" is the
            // model, "A17" the serial and "Unit" is skipped, and a later matching token overwrites
            // an earlier one.
            if (StringUtils.isNotEmpty(peripheralname)) {
                String[] namestring = peripheralname.split(" ");
                if (namestring != null) {
                    for (int a = 0; a < namestring.length; a++) {
                        if (namestring[a].contains("PRD")) {
                            modelvalue.setText(namestring[a]);
                        } else {
                            if (namestring[a].matches(".*\\d+.*")) {
                                snovalue.setText("" + namestring[a]);
                            }
                        }
                    }
                }
            }
            // The joined string always contains at least the comma, so the length test asks for
            // more than three characters; a value such as "1,2", of exactly three, falls through
            // to the unavailable text.
            String location = eventLog.get("latitude") + "," + eventLog.get("longitude");
            if (!StringUtils.isEmpty(location) && location.length() > 3) {
                locvalue.setText(eventLog.get("latitude") + "," + eventLog.get("longitude"));
            } else {
                locvalue.setText(getActivity().getString(R.string.location_unavailable));
            }
            // Any value other than the exact string "true" shows Not activated.
            hdrdvalue.setText(eventLog.get("hdrd_active").equals("true") ? "Activated" : "Not activated");
            String value = eventLog.get("dosevalue");
            cdosevalue.setText(value + " " + eventLog.get("doseunit"));
            String unit = eventLog.get("doseunit");
            double dosethreshold1 = 0, dosethreshold2 = 0;
            // SPRD and other devices convert the stored cumulative dose thresholds through
            // different SharedFunctions helpers, both given the event's dose unit.
            if (StringUtils.isNotBlank(deviceType) && deviceType.contains(getActivity().getString(R.string.sprd))) {
                dosethreshold1 = SharedFunctions.displayAlarmSPRD(eventLog.get("dosethresh1"), unit);
                dosethreshold2 = SharedFunctions.displayAlarmSPRD(eventLog.get("dosethresh2"), unit);
            } else {
                dosethreshold1 = SharedFunctions.displayAlarmPRD(eventLog.get("dosethresh1"), unit);
                dosethreshold2 = SharedFunctions.displayAlarmPRD(eventLog.get("dosethresh2"), unit);
            }
            // The micro prefix is dropped for the threshold label, so thresholds for an event in
            // "µSv" are labelled "Sv"; any other unit is shown unchanged.
            String units = unit;
            if (unit.equalsIgnoreCase("µR")) {
                units = "R";
            } else if (unit.equalsIgnoreCase("µSv")) {
                units = "Sv";
            } else if (unit.equalsIgnoreCase("µrem")) {
                units = "rem";
            } else if (unit.equalsIgnoreCase("µGy")) {
                units = "Gy";
            }

            cumulativet1.setText("Alarm 1: " + SharedFunctions.formatDoubleDoseThreshold(dosethreshold1) + " " + units);
            cumulativet2.setText("Alarm 2: " + SharedFunctions.formatDoubleDoseThreshold(dosethreshold2) + " " + units);
            // If the dose rate cannot be parsed or formatted, the raw value and unit are shown
            // instead; an empty value leaves the field as it is.
            try {
                if (StringUtils.isNotEmpty(eventLog.get("doseratevalue"))) {
                    Object[] values = SharedFunctions.getReadingAndUnit("Dose Rate", Float.parseFloat(eventLog.get("doseratevalue")), eventLog.get("doserateunit"));
                    doseratevalue.setText(values[0] + " " + values[1]);
                }
            } catch (Exception e) {
                doseratevalue.setText(eventLog.get("doseratevalue") + " " + eventLog.get("doserateunit"));
            }
            // These thresholds are parsed to float and shown in Float's text form, so "10" is
            // shown as "10.0", and a non-numeric value throws here.
            doset1.setText("Alarm 1: " + Float.parseFloat(eventLog.get("doseratethresh1")));
            doset2.setText("Alarm 2: " + Float.parseFloat(eventLog.get("doseratethresh2")));
            try {
                // The gamma count rate shows "---" when it is empty or when HDRD is active, even
                // if a value is stored.
                if (StringUtils.isNotEmpty(eventLog.get("countratevalue")) && !eventLog.get("hdrd_active").equals("true")) {
                    Object[] values = SharedFunctions.getReadingAndUnit("Count Rate", Float.parseFloat(eventLog.get("countratevalue")), eventLog.get("countrateunit"));
                    countvalue.setText(values[0] + " " + values[1]);
                } else {
                    countvalue.setText("---");
                }

                // The neutron count rate is drawn only when both value and unit are set; a blank
                // result from the formatter shows a dash followed by the unit.
                if (StringUtils.isNotEmpty(eventLog.get("countratenvalue")) && StringUtils.isNotEmpty(eventLog.get("countratenunit"))) {
                    double countvalueA = Double.parseDouble(eventLog.get("countratenvalue"));
                    String countrate = SharedFunctions.getCountRateNeutronString(eventLog.get("countratenunit"), countvalueA);
                    if (StringUtils.isBlank(countrate)) {
                        countnvalue.setText("- " + eventLog.get("countratenunit"));
                    } else {
                        countnvalue.setText(countrate);
                    }
                }

            } catch (Exception e) {
                // One catch covers both count rates, so a failure in the gamma part also replaces
                // the neutron field with its raw value and unit.
                countvalue.setText(eventLog.get("countratevalue") + " " + eventLog.get("countrateunit"));
                countnvalue.setText(eventLog.get("countratenvalue") + " " + eventLog.get("countratenunit"));
            }
            // Each reading turns red when it is above either of its two thresholds, which means
            // above the lower one: a cumulative dose of 5 with thresholds 10 and 3 is red. The
            // first failed parse skips every colour update after it, so those fields keep their
            // previous colour.
            try {
                float cvalue = Float.parseFloat(value);
                float ct1 = Float.parseFloat(eventLog.get("dosethresh1"));
                float ct2 = Float.parseFloat(eventLog.get("dosethresh2"));
                float drvalue = Float.parseFloat(eventLog.get("doseratevalue"));
                float drt1 = Float.parseFloat(eventLog.get("doseratethresh1"));
                float drt2 = Float.parseFloat(eventLog.get("doseratethresh2"));
                if ((cvalue > ct1) || (cvalue > ct2)) {
                    cdosevalue.setTextColor(getActivity().getResources().getColor(R.color.red, getActivity().getTheme()));
                    cumulativelabel.setTextColor(getActivity().getResources().getColor(R.color.red, getActivity().getTheme()));
                } else {
                    cdosevalue.setTextColor(getActivity().getResources().getColor(R.color.black, getActivity().getTheme()));
                    cumulativelabel.setTextColor(getActivity().getResources().getColor(R.color.black, getActivity().getTheme()));
                }
                if ((drvalue > drt1) || (drvalue > drt2)) {
                    doseratevalue.setTextColor(getActivity().getResources().getColor(R.color.red, getActivity().getTheme()));
                    doselabel.setTextColor(getActivity().getResources().getColor(R.color.red, getActivity().getTheme()));
                } else {
                    doseratevalue.setTextColor(getActivity().getResources().getColor(R.color.black, getActivity().getTheme()));
                    doselabel.setTextColor(getActivity().getResources().getColor(R.color.black, getActivity().getTheme()));
                }
                //count rate color
                float cvt1 = Float.parseFloat(eventLog.get("countratevalue"));
                float cthreshold1 = Float.parseFloat(eventLog.get("countratethresh1"));
                float cthreshold2 = Float.parseFloat(eventLog.get("countratethresh2"));
                if ((cvt1 > cthreshold1) || (cvt1 > cthreshold2)) {
                    countvalue.setTextColor(getActivity().getResources().getColor(R.color.red, getActivity().getTheme()));
                    countlabel.setTextColor(getActivity().getResources().getColor(R.color.red, getActivity().getTheme()));
                } else {
                    countvalue.setTextColor(getActivity().getResources().getColor(R.color.black, getActivity().getTheme()));
                    countlabel.setTextColor(getActivity().getResources().getColor(R.color.black, getActivity().getTheme()));
                }
                //neutron count rate color
                float cvtn = Float.parseFloat(eventLog.get("countratenvalue"));
                float cnthreshold1 = Float.parseFloat(eventLog.get("countratenthresh1"));
                float cnthreshold2 = Float.parseFloat(eventLog.get("countratenthresh2"));
                if ((cvtn > cnthreshold1) || (cvtn > cnthreshold2)) {
                    countnvalue.setTextColor(getActivity().getResources().getColor(R.color.red, getActivity().getTheme()));
                    countnlabel.setTextColor(getActivity().getResources().getColor(R.color.red, getActivity().getTheme()));
                } else {
                    countnvalue.setTextColor(getActivity().getResources().getColor(R.color.black, getActivity().getTheme()));
                    countnlabel.setTextColor(getActivity().getResources().getColor(R.color.black, getActivity().getTheme()));
                }
            } catch (Exception e) {
                Log.e("EventDetailFragment", "alarm colours: " + e);
            }
            String temp_unit = eventLog.get("temperature_unit");
            String temp = eventLog.get("temperature");
            // The temperature row is shown only when both value and unit are present; a unit other
            // than F or C shows the row without setting its text.
            if (StringUtils.isNotEmpty(temp_unit) && StringUtils.isNotEmpty(temp)) {
                templay.setVisibility(View.VISIBLE);
                // For F, the stored value goes through SharedFunctions.CtoF before display, and a
                // non-integer value such as "21.5" throws NumberFormatException, which leaves the
                // text unset.
                if (temp_unit.equalsIgnoreCase("F")) {
                    try {
                        int temp_val = SharedFunctions.CtoF(Integer.parseInt(temp));
                        // 0x00B0 is the Unicode degree sign, placed between the number and the
                        // unit letter.
                        tempvalue.setText(temp_val + " " + (char) 0x00B0 + temp_unit);
                    } catch (NumberFormatException nfe) {

                    }
                } else if (temp_unit.equalsIgnoreCase("C")) {
                    tempvalue.setText(temp + " " + (char) 0x00B0 + temp_unit);
                }
            } else {
                templay.setVisibility(View.GONE);
            }
            // Gamma count thresholds are shown as the raw stored strings, with no parsing or unit.
            countt1.setText("Alarm 1: " + eventLog.get("countratethresh1"));
            countt2.setText("Alarm 2: " + eventLog.get("countratethresh2"));

            // Neutron thresholds are parsed outside any try block, so non-numeric values stop
            // setData at this point; the converted text depends on the neutron count unit.
            double ncountt1 = Double.parseDouble(eventLog.get("countratenthresh1"));
            double ncountt2 = Double.parseDouble(eventLog.get("countratenthresh2"));
            countnt1.setText("Alarm 1: " + SharedFunctions.convertNeutronCountRateThresholdValue(eventLog.get("countratenunit"), ncountt1));
            countnt2.setText("Alarm 2: " + SharedFunctions.convertNeutronCountRateThresholdValue(eventLog.get("countratenunit"), ncountt2));
            String hasalarm = eventLog.get("hasalarm");
            // The alarm section is drawn only when "hasalarm" is "true", ignoring case; otherwise
            // the whole alarm layout is hidden.
            if (StringUtils.isNotEmpty(hasalarm) && hasalarm.equalsIgnoreCase("true")) {
                int alarmCount = 0;
                String palarms = eventLog.get("primary_alarms");
                // Each alarm field treats an empty value and the literal string "null" alike as no
                // alarm.
                if (StringUtils.isNotEmpty(palarms) && !palarms.equalsIgnoreCase("null")) {
                    // Primary alarms are separated by "|", escaped because split takes a regex,
                    // and each entry gets its own row added to primaryalarmlistlay.
                    String[] activeAlarmsArray = palarms.split("\\|");
                    for (String s : activeAlarmsArray) {

                        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
                        TextView textView = new TextView(getActivity());
                        textView.setSingleLine(true);

                        relativeLayout.setBackgroundColor(getActivity().getColor(R.color.colorPrimary));
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.bottomMargin = 4;

                        RelativeLayout.LayoutParams tvlayoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        tvlayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                        tvlayoutParams.leftMargin = 15;
                        textView.setTextSize(15);
                        textView.setTextColor(getActivity().getColor(R.color.red));
                        textView.setLayoutParams(tvlayoutParams);
                        relativeLayout.setPadding(45, 48, 45, 48);
                        relativeLayout.setLayoutParams(layoutParams);

                        // The pattern matches one literal backslash, so every backslash in an
                        // entry is removed before it is shown.
                        textView.setText(s.replaceAll("\\\\", ""));
                        relativeLayout.addView(textView);
                        primaryalarmlistlay.addView(relativeLayout);
                    }
                    // The primary group adds one to alarmCount however many entries it has, so
                    // three primary alarms still count as one.
                    alarmCount++;
                } else {
                    primarylay.setVisibility(View.GONE);
                }
                String nalarms = eventLog.get("nbr_alarms");
                if (StringUtils.isNotEmpty(nalarms) && !nalarms.equalsIgnoreCase("null")) {
                    nbralarm.setText(nalarms);
                    nbrlay.setVisibility(View.VISIBLE);
                    alarmCount++;
                } else {
                    nbrlay.setVisibility(View.GONE);
                }

                String salarms = eventLog.get("s_alarms");
                if (StringUtils.isNotEmpty(salarms) && !salarms.equalsIgnoreCase("null")) {
                    salarm.setText(salarms);
                    salarmlay.setVisibility(View.VISIBLE);
                    alarmCount++;
                } else {
                    salarmlay.setVisibility(View.GONE);
                }

                String naalarms = eventLog.get("neutron_alarms");
                if (StringUtils.isNotEmpty(naalarms) && !naalarms.equalsIgnoreCase("null")) {
                    neutronalarm.setText(naalarms);
                    neutronlay.setVisibility(View.VISIBLE);
                    alarmCount++;
                } else {
                    neutronlay.setVisibility(View.GONE);
                }

                String warnings = eventLog.get("warnings");
                if (StringUtils.isNotEmpty(warnings) && !warnings.equalsIgnoreCase("null")) {
                    // Only the first of the "|"-separated warnings is shown: "A|B" shows "A".
                    String[] warningmessages = warnings.split("\\|");
                    String w = warningmessages[0];
                    warning.setText("" + w);
                    warninglay.setVisibility(View.VISIBLE);
                    alarmCount++;
                } else {
                    warninglay.setVisibility(View.GONE);
                }
                // The all-clear row appears only when an event flagged with alarms has no
                // non-empty alarm or warning field.
                if (alarmCount == 0) {
                    alarmsclearlay.setVisibility(View.VISIBLE);
                } else {
                    alarmsclearlay.setVisibility(View.GONE);
                }
                alarmlayout.setVisibility(View.VISIBLE);

            } else {
                alarmlayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves any message to the Handler's own handleMessage.
        return false;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activityMessenger.removeAsObserver(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MainActivity.STORAGE_PERMISSIONS_REQUEST:
                // A denied or cancelled request returns an empty or non-granted result and ends
                // without sharing; once it is granted, the same share as the toolbar button runs.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    break;
                ArrayList<Object> shareList = new ArrayList<>();
                shareList.add(eventLog);
                SharedFunctions.shareEventDialog(getActivity(), shareList, mHandler, from);
        }

    }
}
