/*
 * Writes the current DisplayDetails state to the event table synchronously, but skips the write
 * when the alarm matches the one from the previous call. The last alarm and its time stamp are
 * static, so the check spans every StoreEvents instance. The context and manually flag belong to
 * each instance and can be changed through the setters before reuse. After the insert it clears a
 * just-cleared alarm in the same way as StoreEventLoader.
 */
package com.brironia.mobile.android.radiationdetection.loader;

import android.content.Context;
import android.util.Log;

import com.brironia.mobile.android.radiationdetection.beans.AlarmInfo;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;
import com.brironia.mobile.android.radiationdetection.storage.DataBaseSource;

import java.util.Calendar;

public class StoreEvents {

    /**
     * Holds the alarm from the last write that was not skipped. It is null before the first write
     * and after a write that had no alarm.
     */
    private static AlarmInfo prevAlarm;
    private static long prevAlarmTimeStamp;
    private long id = 0;
    private Context context;
    private boolean manually;

    public StoreEvents(Context context, boolean manually) {
        this.context = context;
        this.manually = manually;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setManually(boolean manually) {
        this.manually = manually;
    }


    public synchronized void writeAlarmEventToDB() {

        Log.e("StoreEvents", "eventLog stored in DB");

        AlarmInfo alarmInfo = DisplayDetails.getInstance().getAlarmInfo();

        // The alarm info is shared: its time stamp tells one status reading from the next
        if (prevAlarm != null && alarmInfo != null && prevAlarm.equals(alarmInfo) && prevAlarmTimeStamp == alarmInfo.getTimeStamp()) {
            // For example, an alarm with time stamp 1000 is written. A second call with an equal
            // alarm still stamped 1000 returns here, while a new stamp of 1005 writes again. A
            // null alarm never matches, so it is always written.
            return;
        }
        prevAlarm = alarmInfo;
        prevAlarmTimeStamp = alarmInfo != null ? alarmInfo.getTimeStamp() : 0;

        CustomSharedPreference.getInstance().storeStringInPref("eventlastlog", "" + Calendar.getInstance().getTimeInMillis());

        DataBaseSource dataBaseSource = DataBaseSource.getInstance(context);
        try {
            dataBaseSource.open();
            id = dataBaseSource.insertEvents(DisplayDetails.getInstance(), manually);

            AlarmInfo currentAlarmInfo = DisplayDetails.getInstance().getAlarmInfo();
            // The flag is reset only after the insert, so insertEvents still sees it set.
            if (currentAlarmInfo != null && currentAlarmInfo.isJustCleared()) {
                DisplayDetails.getInstance().setHasAlarms(false);
                currentAlarmInfo.setJustCleared(false);
                DisplayDetails.getInstance().setAlarmInfo(currentAlarmInfo);
            }
        } finally {
            // The source is closed on every path, including when open or insert throws.
            dataBaseSource.close();
        }

    }
}
