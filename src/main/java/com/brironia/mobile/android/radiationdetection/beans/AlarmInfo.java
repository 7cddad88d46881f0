/*
 * Keeps the app's single shared alarm state and turns each change into an Android broadcast for
 * other components to receive. The instance is reachable only through getInstance, which creates
 * it once with the first Context given and refreshes its timestamp on every call. Primary alarms
 * are held as a deduplicated list of strings, at most one per "Alarm 1" or "Alarm 2" level.
 * Neutron, gamma and NBR alarms are single strings where empty means cleared. Each setter that
 * changes alarm content also updates the matching boolean flag and sends a triggered or cancel
 * intent, so flags and broadcasts move together with the stored values.
 */
package com.brironia.mobile.android.radiationdetection.beans;

import android.content.Context;
import android.content.Intent;

import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class AlarmInfo {

    /**
     * Single shared instance, created lazily by getInstance and never reset here.
     */
    private static AlarmInfo alarmInfo;
    /**
     * Static and assigned only in the constructor, so the Context from the first getInstance call
     * is used for every broadcast and later Context arguments are ignored.
     */
    private static Context context;
    private long timeStamp;
    private boolean primaryAlarm = false;
    private boolean nbrAlarm = false;
    private boolean neutronAlarm = false;
    private boolean gammaSalarmbool = false;
    private boolean nbrSimplifiedMode = false;
    /**
     * Starts true; while false, setGammaSAlarm drops any incoming gamma alarm string.
     */
    private boolean sAlarmMode = true;
    private boolean justCleared = false;
    private boolean spectrumAlarm = false;
    /**
     * This list and the alarm strings below are static, so they belong to the class rather than
     * the instance, and equals and hashCode do not include them.
     */
    private static ArrayList<String> primaryAlarmsList = new ArrayList<>();
    private ArrayList<String> warningsList = new ArrayList<>();
    private static String neutronAlarms = "";
    private static String GammaSAlarm = "";
    private static String nbrAlarms = "";

    private AlarmInfo(Context ctxt) {

        this.context = ctxt;
        this.timeStamp = System.currentTimeMillis();
    }

    /**
     * Every call overwrites timeStamp with the current time, so getTimeStamp reports the most
     * recent access rather than the creation time.
     */
    public static AlarmInfo getInstance(Context ctxt) {

        if (alarmInfo == null) {
            alarmInfo = new AlarmInfo(ctxt);
        }
        alarmInfo.timeStamp = System.currentTimeMillis();
        return alarmInfo;
    }

    public long getTimeStamp() {
        return timeStamp;
    }


    public boolean issAlarmMode () {
        return sAlarmMode;
    }

    public void setsAlarmMode(boolean inVal) {
        sAlarmMode = inVal;
    }

    public boolean isNbrSimplifiedMode() {
        return nbrSimplifiedMode;
    }

    public void setNbrSimplifiedMode(boolean nbrSimplifiedMode) {
        this.nbrSimplifiedMode = nbrSimplifiedMode;
    }

    public boolean isJustCleared() {
        return justCleared;
    }

    public void setJustCleared(boolean justCleared) {
        this.justCleared = justCleared;
    }

    public boolean isPrimaryAlarm() {
        return primaryAlarm;
    }

    /**
     * True sends the first-trigger intent carrying the current primary list, and false sends the
     * cancel intent. Either one broadcasts even when the flag already held that value.
     */
    public void setPrimaryAlarm(boolean primaryAlarm) {
        this.primaryAlarm = primaryAlarm;
        if (primaryAlarm) {
            Intent intent = new Intent("com.brironia.alarm.primary.triggered.first");
            intent.putExtra("primary_list", getPrimaryAlarmsList());
            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent("com.brironia.alarm.primary.cancel");
            context.sendBroadcast(intent);
        }

    }

    public boolean isSpectrumAlarm() {
        return spectrumAlarm;
    }

    /**
     * Only a true value broadcasts; clearing the flag sends nothing.
     */
    public void setSpectrumAlarm(boolean SpectrumAlarm) {

        this.spectrumAlarm = SpectrumAlarm;
        if (SpectrumAlarm) {
            Intent intent = new Intent("com.brironia.alarm.spectrum.available");
            context.sendBroadcast(intent);
        }
    }

    public boolean isNbrAlarm() {
        return nbrAlarm;
    }

    public void setNbrAlarm(boolean nbrAlarm) {
        this.nbrAlarm = nbrAlarm;
    }

    public boolean isGammaSAlarm() {
        return gammaSalarmbool;
    }

    public void setGammaSAlarm(boolean gammaSalarmbool) {
        this.gammaSalarmbool = gammaSalarmbool;
    }

    public boolean isNeutronAlarm() {
        return neutronAlarm;
    }

    public void setNeutronAlarm(boolean neutronAlarm) {
        this.neutronAlarm = neutronAlarm;
    }

    public ArrayList<String> getPrimaryAlarmsList() {
        return primaryAlarmsList;
    }

    /**
     * Adds one primary alarm string unless an identical string is already present, then chooses
     * the broadcast by list size. Example: with ["Alarm 1 A"] stored, adding "Alarm 1 B" removes
     * the old entry (if partialListChecker locates it), leaves size 1, and so sends the
     * first-trigger intent again through setPrimaryAlarm(true). Adding "Alarm 2 C" instead gives
     * size 2 and a plain triggered intent with the list.
     */
    public void setPrimaryAlarmsList(String primaryAlarms) {

        if (!primaryAlarmsList.contains(primaryAlarms)) {
            int result;
            // a new entry replaces any existing entry of the same alarm level
            if (primaryAlarms.contains("Alarm 2")) {
                result = SharedFunctions.partialListChecker(primaryAlarmsList, "Alarm 2");
                // An int argument calls remove(int), which removes by index; -1 is taken to mean
                // no entry matched.
                if (result != -1)
                    primaryAlarmsList.remove(result);
            } else if (primaryAlarms.contains("Alarm 1")) {
                result = SharedFunctions.partialListChecker(primaryAlarmsList, "Alarm 1");
                if (result != -1)
                    primaryAlarmsList.remove(result);
            }

            primaryAlarmsList.add(primaryAlarms);
            if (primaryAlarmsList.size() == 1) {
                setPrimaryAlarm(true);
            } else if (primaryAlarmsList.size() > 1) {
                Intent intent = new Intent("com.brironia.alarm.primary.triggered");
                intent.putExtra("primary_list", getPrimaryAlarmsList());
                context.sendBroadcast(intent);
            }
        }

    }

    /**
     * Replaces the whole list. When a different list is passed, the old one is cleared first, so
     * any caller still holding it through getPrimaryAlarmsList sees it empty. The new size then
     * picks the broadcast: 1 sends the first-trigger intent, more than 1 the triggered intent, and
     * 0 cancels only if the primary flag was set. The argument must not be null.
     */
    public void setPrimaryAlarmsList(ArrayList<String> primaryAlarms) {
        if (primaryAlarms != primaryAlarmsList)
            primaryAlarmsList.clear();
        primaryAlarmsList = primaryAlarms;
        if (primaryAlarmsList.size() == 1) {
            setPrimaryAlarm(true);
        } else if (primaryAlarmsList.size() > 1) {
            Intent intent = new Intent("com.brironia.alarm.primary.triggered");
            intent.putExtra("primary_list", getPrimaryAlarmsList());
            context.sendBroadcast(intent);
        } else if (primaryAlarm) {
            setPrimaryAlarm(false);
        }
    }

    /**
     * Removes an exact match first, and only when there is none falls back to the stored entry of
     * the same level as the argument. Nothing is broadcast unless an entry was removed. After a
     * removal, a non-empty list is sent again with the triggered intent, and an empty list cancels
     * through setPrimaryAlarm(false).
     */
    public void removeFromPrimaryAlarmsList(String primaryAlarms) {

        int result;
        boolean doBroadcast = false;
        if (primaryAlarmsList.contains(primaryAlarms)) {
            primaryAlarmsList.remove(primaryAlarms);
            doBroadcast = true;
        } else if (primaryAlarms.contains("Alarm 2")) {
            result = SharedFunctions.partialListChecker(primaryAlarmsList, "Alarm 2");
            if (result != -1) {
                primaryAlarmsList.remove(result);
                doBroadcast = true;
            }
        } else if (primaryAlarms.contains("Alarm 1")) {
            result = SharedFunctions.partialListChecker(primaryAlarmsList, "Alarm 1");
            if (result != -1) {
                primaryAlarmsList.remove(result);
                doBroadcast = true;
            }
        }
        if(doBroadcast) {
            if (primaryAlarmsList != null && primaryAlarmsList.size() > 0) {
                Intent intent = new Intent("com.brironia.alarm.primary.triggered");
                intent.putExtra("primary_list", getPrimaryAlarmsList());
                context.sendBroadcast(intent);
            } else {
                this.setPrimaryAlarm(false);
            }

            if (primaryAlarm && (primaryAlarmsList == null || primaryAlarmsList.size() <= 0)) {
                setPrimaryAlarm(false);
            }
        }
    }


    public String getNbrAlarm() {
        return nbrAlarms;
    }

    /**
     * StringUtils.isEmpty treats null as empty. When both the stored and the incoming value are
     * empty there is nothing to clear, so it returns with no broadcast. Otherwise the incoming
     * string replaces the stored one, sets the flag, and sends either the cancel intent or the
     * triggered intent carrying the string. Repeating the same non-empty string broadcasts again.
     */
    public void setNbrAlarm(String nbrAlarmList) {
        if (StringUtils.isEmpty(nbrAlarms) && StringUtils.isEmpty(nbrAlarmList))
            return;

        nbrAlarms = nbrAlarmList;
        if (StringUtils.isEmpty(nbrAlarmList)) {
            setNbrAlarm(false);
            Intent intent = new Intent("com.brironia.alarm.nbr.cancel");
            context.sendBroadcast(intent);
        } else {
            setNbrAlarm(true);
            Intent intent = new Intent("com.brironia.alarm.nbr.triggered");
            intent.putExtra("nbr_list", getNbrAlarm());
            context.sendBroadcast(intent);
        }
    }

    public String getGammaSAlarm() {
        return GammaSAlarm;
    }

    /**
     * Follows the same pattern as setNbrAlarm, with an extra gate on sAlarmMode.
     */
    public void setGammaSAlarm(String gammaSAlarmList) {
        if (StringUtils.isEmpty(GammaSAlarm) && StringUtils.isEmpty(gammaSAlarmList))
            return;
        // With the mode off, the incoming string is dropped and the stored one cleared. The cancel
        // intent is sent only if the gamma flag was set, so repeated calls while disabled stay
        // silent.
        if (!issAlarmMode()) {
            if (gammaSalarmbool)
                context.sendBroadcast(new Intent("com.brironia.alarm.s.cancel"));
            setGammaSAlarm(false);
            GammaSAlarm = "";
            return;

        }
        GammaSAlarm = gammaSAlarmList;
        if (StringUtils.isEmpty(gammaSAlarmList)) {
            setGammaSAlarm(false);
            Intent intent = new Intent("com.brironia.alarm.s.cancel");
            context.sendBroadcast(intent);
        } else {
            setGammaSAlarm(true);

            Intent intent = new Intent("com.brironia.alarm.s.triggered");
            intent.putExtra("s_list", getGammaSAlarm());
            context.sendBroadcast(intent);
        }
    }

    public String getNeutronAlarm() {
        return neutronAlarms;
    }

    /**
     * Follows the same pattern as setNbrAlarm for the neutron string and its intents.
     */
    public void setNeutronAlarm(String neutronAlarm) {

        if (StringUtils.isEmpty(neutronAlarms) && StringUtils.isEmpty(neutronAlarm))
            return;

        neutronAlarms = neutronAlarm;
        if (StringUtils.isEmpty(neutronAlarm)) {
            setNeutronAlarm(false);
            Intent intent = new Intent("com.brironia.alarm.neutron.cancel");
            context.sendBroadcast(intent);
        } else {
            setNeutronAlarm(true);
            Intent intent = new Intent("com.brironia.alarm.neutron.triggered");
            intent.putExtra("neutron_list", getNeutronAlarm());
            context.sendBroadcast(intent);
        }
    }


    public ArrayList<String> getWarningsList() {

        return warningsList;
    }

    /**
     * Adds a warning only once; unlike primary alarms, warnings trigger no broadcast.
     */
    public void setWarningsList(String warningID) {

        if (!warningsList.contains(warningID)) {
            warningsList.add(warningID);
        }

    }

    /**
     * Removes the warning if it is present; no broadcast is sent.
     */
    public void removeFromWarningsList(String warningID) {

        if (warningsList.contains(warningID)) {
            warningsList.remove(warningID);
            if(warningsList != null || warningsList.size() <= 0){

            }
        }
        if(warningsList != null || warningsList.size() <= 0){

        }
    }
    /**
     * Compares instance fields only, including timeStamp; the static alarm list and strings are
     * shared by the class and are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlarmInfo alarmInfo = (AlarmInfo) o;
        return primaryAlarm == alarmInfo.primaryAlarm
                && nbrAlarm == alarmInfo.nbrAlarm
                && neutronAlarm == alarmInfo.neutronAlarm
                && gammaSalarmbool == alarmInfo.gammaSalarmbool
                && nbrSimplifiedMode == alarmInfo.nbrSimplifiedMode
                && sAlarmMode == alarmInfo.sAlarmMode
                && justCleared == alarmInfo.justCleared
                && spectrumAlarm == alarmInfo.spectrumAlarm
                && timeStamp == alarmInfo.timeStamp
                && Objects.equals(warningsList, alarmInfo.warningsList);
    }

    /**
     * Hashes the same fields that equals compares, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(primaryAlarm, nbrAlarm, neutronAlarm, gammaSalarmbool, nbrSimplifiedMode, sAlarmMode, justCleared, spectrumAlarm, warningsList, timeStamp);
    }
}
