/*
 * Presenter for an event-log fragment: initialise runs the fragment's setup calls in a fixed
 * order, and populateStoredAlarms pushes one stored alarm record to the fragment. For the four
 * slots primary, nbr, s_alarm and neutron, in that order, it calls updateAlarms once each with the
 * alarm text or an empty string, so every slot gets a value.
 */
package com.brironia.mobile.android.radiationdetection.presenters;

import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.beans.AlarmInfo;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.fragments.EventLogFragment;
import com.brironia.mobile.android.radiationdetection.fragments.iFragment;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class EventLogPresenter implements iPresenter {
    EventLogFragment fragment;
    public EventLogPresenter(iFragment fragment){
        this.fragment=(EventLogFragment)fragment;
    }

    @Override
    public void initialise() {
        this.fragment.setViews();
        this.fragment.setActionBar();
        this.fragment.initData();
        this.fragment.setAdapter(this);
        this.fragment.setListeners();
    }

    public void populateStoredAlarms(DisplayDetails details) {
        AlarmInfo alarmInfo=details.getAlarmInfo();
        // Without alarm info the method returns before any updateAlarms call, so no slot is set,
        // not even to empty.
        if(alarmInfo==null)
            return;
        String gammaSAlarm=alarmInfo.getGammaSAlarm();
        String neutronAlarm=alarmInfo.getNeutronAlarm();
        String nbrAlarm=alarmInfo.getNbrAlarm();
        ArrayList<String> primaryAlarms=alarmInfo.getPrimaryAlarmsList();

        // The primary slot gets a single value built from the list by
        // SharedFunctions.getPrimaryDisplayAlarm; a null or empty list sends an empty string
        // instead.
        if(primaryAlarms!=null && primaryAlarms.size()>0){
            // Every call passes the same display mode and a flag that is true only when the bar
            // type equals Count Rate ignoring case, so getBarType must not return null.
            fragment.updateAlarms("primary", SharedFunctions.getPrimaryDisplayAlarm(primaryAlarms),
                    details.getDisplayMode(), details.getBarType().equalsIgnoreCase("Count Rate"));
        }else{
            fragment.updateAlarms("primary",
                    "", details.getDisplayMode(), details.getBarType().equalsIgnoreCase("Count Rate"));
        }
        // isNotEmpty treats null and "" alike, while text of only spaces still counts as an alarm.
        if(StringUtils.isNotEmpty(nbrAlarm)){
            fragment.updateAlarms("nbr",nbrAlarm,
                    details.getDisplayMode(), details.getBarType().equalsIgnoreCase("Count Rate"));
        }else{
            fragment.updateAlarms("nbr","",details.getDisplayMode(),
                    details.getBarType().equalsIgnoreCase("Count Rate"));
        }
        if(StringUtils.isNotEmpty(gammaSAlarm)){
            fragment.updateAlarms("s_alarm",gammaSAlarm,details.getDisplayMode(),
                    details.getBarType().equalsIgnoreCase("Count Rate"));
        }else{
            fragment.updateAlarms("s_alarm","",details.getDisplayMode(),
                    details.getBarType().equalsIgnoreCase("Count Rate"));
        }
        if(StringUtils.isNotEmpty(neutronAlarm)){
            fragment.updateAlarms("neutron",neutronAlarm,details.getDisplayMode(),
                    details.getBarType().equalsIgnoreCase("Count Rate"));
        }else{
            fragment.updateAlarms("neutron","",details.getDisplayMode(),
                    details.getBarType().equalsIgnoreCase("Count Rate"));
        }
    }
}
