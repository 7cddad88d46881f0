/*
 * Runs one event-log write off the UI thread. It writes only when started manually or when
 * SharedFunctions.istime() allows it. A write records the current time under the eventlastlog
 * preference, inserts a row built from the shared DisplayDetails, and then clears a just-cleared
 * alarm flag. The insert result is kept in a field so that onPostExecute, which runs on the UI
 * thread, can log a failure.
 */
package com.brironia.mobile.android.radiationdetection.loader;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.beans.AlarmInfo;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;
import com.brironia.mobile.android.radiationdetection.storage.DataBaseSource;

import java.util.Calendar;

public class StoreEventLoader extends AsyncTask<Void, Void, Void> {
    boolean manually;
    Context context;
    ProgressDialog dialog;
    long id = 0;

    public StoreEventLoader(Context context, boolean manually) {
        this.context = context;
        this.manually = manually;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {

        Log.e("StoreEventLoader", "eventLog stored in DB");

        // A manual request always writes. Otherwise istime() alone decides, and a false result
        // leaves id at 0 so nothing is logged afterwards.
        if (manually || SharedFunctions.istime()) {

            CustomSharedPreference.getInstance().storeStringInPref("eventlastlog", "" + Calendar.getInstance().getTimeInMillis());

            DataBaseSource dataBaseSource = DataBaseSource.getInstance(context);
            try {
                dataBaseSource.open();
                id = dataBaseSource.insertEvents(DisplayDetails.getInstance(), manually);

                // The just-cleared flag is reset only after the insert, so insertEvents still sees
                // it set. Once reset, later passes skip the setHasAlarms(false) step for this
                // alarm.
                AlarmInfo alarmInfo = DisplayDetails.getInstance().getAlarmInfo();
                if (alarmInfo != null && alarmInfo.isJustCleared()) {
                    DisplayDetails.getInstance().setHasAlarms(false);
                    alarmInfo.setJustCleared(false);
                    DisplayDetails.getInstance().setAlarmInfo(alarmInfo);
                }
            } finally {
                // This runs even when open or insert throws, so the shared database source is
                // closed on every path.
                dataBaseSource.close();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // A result of -1 from insertEvents is treated as a failed store, and it is only logged.
        if (id == -1) {
            Log.e("db operations", "falied to store");
        }
    }
}
