/*
 * Loads the RadResponder events into a list, lets the user mark one, and uploads collections to
 * it. Messages from the manager and from the adapter all come back to handleMessage on the main
 * thread, which switches the progress bar and the upload button. The first click builds the
 * collections, either from the spectra selection or from the intent's event-log rows. It then
 * stamps the chosen event id on each collection and sends them; success closes the screen, while
 * failure re-enables the button for a retry.
 */
package com.brironia.mobile.android.radiationdetection.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.RadResponderManager;
import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.Utils.SpectraManager;
import com.brironia.mobile.android.radiationdetection.adapters.RadresponderListAdapter;
import com.brironia.mobile.android.radiationdetection.beans.EventsRadInfo;
import com.brironia.mobile.android.radiationdetection.beans.RadResponderCoordinate;
import com.brironia.mobile.android.radiationdetection.beans.RadResponderFieldSurvey;
import com.brironia.mobile.android.radiationdetection.beans.RadResponderSet;
import com.brironia.mobile.android.radiationdetection.beans.RadresponderInfoSpectra;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists the RadResponder events and uploads the selected event logs ("eventList" extra) or the
 * downloaded spectra ("from" = "spectra") to the chosen event.
 */
public class RadResponderEventsActivity extends AppCompatActivity implements Handler.Callback, View.OnClickListener {

    private static final String TAG = "RadResponderEvents";

    private RadresponderListAdapter adapter;
    private Handler handler;
    private Button uploadBtn;
    private ProgressBar progressBar;
    private View rootView;
    private String from;
    private ArrayList<HashMap<String, String>> eventList;
    // Built once: makeRadresponderCollections empties the spectra selection, so a failed upload is retried with these
    private ArrayList<RadResponderSet> collections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radresponder_events);
        // Initialised here because the fetch and the upload read the access token from
        // preferences.
        CustomSharedPreference.getInstance().initContext(this);
        // Created on the main thread in onCreate, so it runs on the main looper and routes every
        // message to handleMessage.
        handler = new Handler(this);

        from = getIntent().getStringExtra("from");
        // This is null when the extra is missing; makeEventCollections then yields an empty list,
        // and the click shows the failure snackbar.
        eventList = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("eventList");

        rootView = findViewById(R.id.radresponderroot);
        progressBar = findViewById(R.id.radresponderprogress);
        uploadBtn = findViewById(R.id.uploadbtn);
        uploadBtn.setOnClickListener(this);
        // Stays disabled until the adapter reports a marked event.
        uploadBtn.setEnabled(false);

        RecyclerView recyclerView = findViewById(R.id.radrespondereventlist);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        adapter = new RadresponderListAdapter(this, handler);
        recyclerView.setAdapter(adapter);

        progressBar.setVisibility(View.VISIBLE);
        RadResponderManager.getInstance().fetchEvents(handler);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.uploadbtn) {
            return;
        }
        EventsRadInfo event = adapter.getSelectedEvent();
        if (event == null || StringUtils.isEmpty(event.getId())) {
            return;
        }
        // The id must be numeric, because the sets hold an int event id while the spectra
        // collections are built from the string id.
        int eventId = Integer.parseInt(event.getId());
        // Built only on the first click; later clicks reuse the same list, and a newly marked
        // event changes only the id stamped below.
        if (collections == null) {
            if ("spectra".equalsIgnoreCase(from)) {
                collections = SpectraManager.getInstance(this).makeRadresponderCollections(event.getId());
            } else {
                collections = makeEventCollections(eventId, eventList);
            }
        }
        if (collections == null || collections.isEmpty()) {
            SharedFunctions.displaySnackBar(rootView, getString(R.string.radresponder_upload_failed));
            return;
        }
        for (RadResponderSet set : collections) {
            set.setEventId(eventId);
        }
        // Turned off during the upload so it cannot start a second one; UPLOAD_FAILED turns it
        // back on.
        uploadBtn.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        RadResponderManager.getInstance().uploadCollections(collections, handler);
    }

    /**
     * One collection per event-log row: its time, its location and its readings.
     */
    private ArrayList<RadResponderSet> makeEventCollections(int eventId, List<HashMap<String, String>> rows) {
        ArrayList<RadResponderSet> sets = new ArrayList<>();
        if (rows == null) {
            return sets;
        }
        for (HashMap<String, String> row : rows) {
            RadResponderCoordinate coordinate = new RadResponderCoordinate();
            // Commas become dots so coordinates written with a decimal comma, such as 51,5, are
            // read as 51.5.
            coordinate.setLatitude(StringUtils.replace(row.get("latitude"), ",", "."));
            coordinate.setLongitude(StringUtils.replace(row.get("longitude"), ",", "."));

            List<RadResponderFieldSurvey> surveys = new ArrayList<>();
            addSurvey(surveys, "Dose Rate", row.get("doseratevalue"), row.get("doserateunit"));
            addSurvey(surveys, "Dose", row.get("dosevalue"), row.get("doseunit"));
            // When hdrd_active is "true", the gamma count rate is left out of the collection.
            if (!"true".equals(row.get("hdrd_active"))) {
                addSurvey(surveys, "Gamma Count Rate", row.get("countratevalue"), row.get("countrateunit"));
            }
            addSurvey(surveys, "Neutron Count Rate", row.get("countratenvalue"), row.get("countratenunit"));

            // Long.parseLong throws on a missing or non-numeric timestamp; a valid one is
            // formatted as yyyy-MM-dd HH:mm.
            String collectionDate = SharedFunctions.getRadresponderDate(Long.parseLong(row.get("timestamp")), "yyyy-MM-dd HH:mm");
            sets.add(new RadResponderSet(eventId, collectionDate, coordinate, surveys, new ArrayList<RadresponderInfoSpectra.RD_RadResponderSpectrum>()));
        }
        return sets;
    }

    private void addSurvey(List<RadResponderFieldSurvey> surveys, String measurement, String value, String unit) {
        // Skips a reading whose value or unit is blank or the text "null", so absent fields add no
        // survey.
        if (StringUtils.isBlank(value) || StringUtils.isBlank(unit) || "null".equals(value) || "null".equals(unit)) {
            return;
        }
        try {
            // A decimal comma becomes a dot first, so "0,12" reads as 0.12; a value that still
            // fails to parse is logged and dropped without losing the rest of the row.
            surveys.add(new RadResponderFieldSurvey(measurement, Float.parseFloat(StringUtils.replace(value, ",", ".")), unit));
        } catch (NumberFormatException e) {
            Log.e(TAG, measurement + " not a number: " + value);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case RadresponderListAdapter.EVENTS_MARKED:
                // A marked event enables upload only while no fetch or upload is running, which is
                // judged by whether the progress bar is showing.
                uploadBtn.setEnabled(progressBar.getVisibility() != View.VISIBLE);
                break;
            case RadresponderListAdapter.EVENTS_UNMARKED:
                uploadBtn.setEnabled(false);
                break;
            case RadResponderManager.EVENTS_LOADED:
                progressBar.setVisibility(View.GONE);
                adapter.addListData((List<EventsRadInfo>) msg.obj);
                break;
            case RadResponderManager.EVENTS_FAILED:
                progressBar.setVisibility(View.GONE);
                adapter.addListData(null);
                SharedFunctions.displaySnackBar(rootView, getString(R.string.radresponder_events_failed));
                break;
            case RadResponderManager.UPLOAD_DONE:
                progressBar.setVisibility(View.GONE);
                if ("spectra".equalsIgnoreCase(from)) {
                    // For spectra uploads, SpectraManager is told that sharing succeeded before
                    // the screen closes.
                    SpectraManager.getInstance(this).sharingSuccess();
                }
                SharedFunctions.displaySnackBar(rootView, getString(R.string.radresponder_upload_done));
                finish();
                break;
            case RadResponderManager.UPLOAD_FAILED:
                progressBar.setVisibility(View.GONE);
                // The built collections are kept, so the next click resends them.
                uploadBtn.setEnabled(true);
                SharedFunctions.displaySnackBar(rootView, getString(R.string.radresponder_upload_failed));
                break;
        }
        return true;
    }
}
