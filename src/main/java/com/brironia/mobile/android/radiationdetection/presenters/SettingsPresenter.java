/*
 * Loads the stored alarm settings into the settings screen. populateStoredAlarms reads the
 * AlarmInfo from a DisplayDetails and makes four updateAlarms calls, keyed "primary", "nbr",
 * "s_alarm" and "neutron". Each call carries the display mode and whether the bar type equals
 * "Count Rate" ignoring case. An alarm that is missing is sent as an empty string.
 */
package com.brironia.mobile.android.radiationdetection.presenters;

import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.beans.AlarmInfo;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.fragments.SettingsFragment;
import com.brironia.mobile.android.radiationdetection.fragments.iFragment;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SettingsPresenter implements iPresenter {

    SettingsFragment fragment;
    
    public SettingsPresenter(iFragment frag) {
        // Throws ClassCastException unless the fragment is a SettingsFragment.
        fragment = (SettingsFragment)frag;
    }

    public void populateStoredAlarms(DisplayDetails displayMetric) {
        // If either the details or their alarm info is null, no update is sent and the fields keep
        // what they showed before.
        if (null == displayMetric) {
            return;
        }

        AlarmInfo alarmInfo = displayMetric.getAlarmInfo();
        if (null == alarmInfo)
            return;

        String neutronAlarm = alarmInfo.getNeutronAlarm();
        String gammanbrAlarm = alarmInfo.getNbrAlarm();
        String gammasAlarm = alarmInfo.getGammaSAlarm();
        ArrayList<String> primaryAlarmList = alarmInfo.getPrimaryAlarmsList();

        // The primary alarm comes from a list and is converted by
        // SharedFunctions.getPrimaryDisplayAlarm. A null or empty list sends "".
        if (primaryAlarmList != null && primaryAlarmList.size() > 0) {
            // getBarType is dereferenced in all four calls, so it must be non-null once alarm info
            // is present.
            fragment.updateAlarms("primary", SharedFunctions.getPrimaryDisplayAlarm(primaryAlarmList), displayMetric.getDisplayMode(), displayMetric.getBarType().equalsIgnoreCase("Count Rate"));
        } else {
            fragment.updateAlarms("primary", "", displayMetric.getDisplayMode(), displayMetric.getBarType().equalsIgnoreCase("Count Rate"));
        }

        // isNotEmpty treats null and "" the same, so the fragment gets "" rather than null. A
        // value of only spaces counts as not empty and is passed through unchanged.
        if (StringUtils.isNotEmpty(gammanbrAlarm)) {
            fragment.updateAlarms("nbr", gammanbrAlarm, displayMetric.getDisplayMode(), displayMetric.getBarType().equalsIgnoreCase("Count Rate"));
        } else {
            fragment.updateAlarms("nbr", "", displayMetric.getDisplayMode(), displayMetric.getBarType().equalsIgnoreCase("Count Rate"));
        }

        if (StringUtils.isNotEmpty(gammasAlarm)) {
            fragment.updateAlarms("s_alarm", gammasAlarm, displayMetric.getDisplayMode(), displayMetric.getBarType().equalsIgnoreCase("Count Rate"));
        } else {
            fragment.updateAlarms("s_alarm", "", displayMetric.getDisplayMode(), displayMetric.getBarType().equalsIgnoreCase("Count Rate"));
        }

        if (StringUtils.isNotEmpty(neutronAlarm)) {
            fragment.updateAlarms("neutron", neutronAlarm, displayMetric.getDisplayMode(), displayMetric.getBarType().equalsIgnoreCase("Count Rate"));
        } else {
            fragment.updateAlarms("neutron", "", displayMetric.getDisplayMode(), displayMetric.getBarType().equalsIgnoreCase("Count Rate"));
        }
    }

    @Override
    public void initialise() {
        // Runs the same setup sequence as the other presenters: views, action bar, data, adapter
        // with this presenter, then listeners.
        fragment.setViews();
        fragment.setActionBar();
        fragment.initData();
        fragment.setAdapter(this);
        fragment.setListeners();
    }
}
