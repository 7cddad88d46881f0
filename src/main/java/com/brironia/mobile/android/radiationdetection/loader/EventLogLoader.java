/*
 * Loads event-log rows on a background thread and posts them back to the given Handler as one
 * Message whose what is EVENTS_LOADED. doInBackground opens the shared DataBaseSource, reads
 * either alarms only or all events depending on onlyAlarms, and closes it again; onPostExecute
 * then runs on the main thread and forwards the list, which may be null.
 */
package com.brironia.mobile.android.radiationdetection.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.brironia.mobile.android.radiationdetection.storage.DataBaseSource;

import java.util.HashMap;
import java.util.List;

/**
 * Reads the event log off the main thread and hands the rows to the handler.
 */
public class EventLogLoader extends AsyncTask<Void, Void, List<HashMap<String, String>>> {

    /**
     * Message code the receiving Handler matches to recognise the loaded list.
     */
    public static final int EVENTS_LOADED = 200;

    Context context;
    boolean onlyAlarms;
    Handler handler;

    public EventLogLoader(Context context, boolean onlyAlarms, Handler handler) {
        this.context = context;
        this.onlyAlarms = onlyAlarms;
        this.handler = handler;
    }

    @Override
    protected List<HashMap<String, String>> doInBackground(Void... voids) {
        DataBaseSource dataBaseSource = DataBaseSource.getInstance(context);
        // close sits in finally so the database is closed even when the query throws.
        try {
            dataBaseSource.open();
            return dataBaseSource.getEventLogs(onlyAlarms);
        } finally {
            dataBaseSource.close();
        }
    }

    @Override
    protected void onPostExecute(List<HashMap<String, String>> events) {
        Log.e("EventLogLoader", "events loaded: " + (events == null ? 0 : events.size()));
        // The list travels as the Message's obj; sendToTarget hands it to the handler's own
        // thread.
        handler.obtainMessage(EVENTS_LOADED, events).sendToTarget();
    }
}
