/*
 * Checks that sharing event-log rows or a downloaded spectrum to a chosen event ends in the right
 * collections on a local events service. Setup starts a new app process, starts the service with
 * two events (ids 12 and 15) and signs in. Each test builds share data, runs the share action to
 * get the intent it starts, opens the events activity from that intent, clicks an event row and
 * presses upload. It then reads back what the service holds. Teardown stops the service, so every
 * test begins with a service holding no collections.
 */
package com.brironia.mobile.android.radiationdetection.activity;

import static com.brironia.mobile.android.radiationdetection.Utils.RadResponderManagerTest.signIn;
import static com.brironia.mobile.android.radiationdetection.Utils.RadResponderManagerTest.startService;
import static com.brironia.mobile.android.radiationdetection.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.AppHost;
import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.Utils.SpectraManager;
import com.brironia.mobile.android.radiationdetection.Utils.SpectraRecorder;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import radeye.SpectrumMemory;
import radeye.StoredSpectrum;
import radresponder.RadResponderService;

// The JDK's TLS (HttpsURLConnection, as on a phone the platform's) fails to start with Robolectric's Conscrypt provider
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class RadResponderEventsActivityTest {

    private Context context;
    private RadResponderService service;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        context = RuntimeEnvironment.getApplication();
        // The service must be running before events are added to it and before sign-in.
        service = startService(context);
        // The ids passed here are the eventId values the upload assertions expect: 12 for the
        // drill and 15 for the exercise.
        service.addEvent(12, "Harbor drill", "County EM", "2024-05-01", "2024-05-03", true);
        service.addEvent(15, "Plume exercise", "State RP", "2024-06-10", "2024-06-11", false);
        signIn(context);
    }

    @After
    public void tearDown() {
        // Stops the service that setUp started, once after each test.
        service.stop();
    }

    /** The activity as the share dialog starts it. */
    private RadResponderEventsActivity startShare(Object dataList, String from) {
        // A set-up plain activity gives the share action a real Activity to start the next screen
        // from.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SharedFunctions.shareRadAction(host, dataList, null, new Handler(Looper.getMainLooper()), from);
        // The share action's result is read from the host's started activities; a null here means
        // sharing did not lead to the events screen.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull(intent);
        // Building from the captured intent gives the events activity the same extras it gets in
        // the app.
        return Robolectric.buildActivity(RadResponderEventsActivity.class, intent).setup().get();
    }

    /**
     * Depth-first walk that collects every view with the row id in layout order. It does not
     * descend into a collected row, and it skips plain views with no children.
     */
    private static void findRows(View view, List<View> rows) {
        if (view.getId() == R.id.celllayout) {
            rows.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findRows(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    /**
     * Returns the first listed row whose primary text equals the name exactly, or null while the
     * list is empty or still loading. The waits rely on that null.
     */
    private static View row(Activity activity, String eventName) {
        List<View> rows = new ArrayList<>();
        findRows(activity.findViewById(R.id.radrespondereventlist), rows);
        for (View row : rows) {
            if (eventName.equals(((TextView) row.findViewById(R.id.primarydisplay)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Waits for the service's events to be listed, chooses one and uploads to it. */
    private void uploadTo(RadResponderEventsActivity activity, String eventName) throws Exception {
        // Both events are awaited, not just the chosen one, so the whole list has loaded before a
        // row is clicked.
        waitFor(() -> row(activity, "Harbor drill") != null && row(activity, "Plume exercise") != null);
        row(activity, eventName).performClick();
        // Runs the work the row click posted, so the selection is in place before upload is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.uploadbtn).performClick();
        // The activity finishing marks the end of the upload; only then is the latest toast
        // checked for the done text.
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.radresponder_upload_done), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a map shaped like an event-log row; only time, position, dose rate and count rate
     * vary. The dose is fixed as "3,5" with a decimal comma, and the upload must read it as 3.5.
     * The neutron rate is zero with an empty unit.
     */
    private static HashMap<String, String> eventRow(long timestamp, String latitude, String longitude, String doseRate, String countRate) {
        HashMap<String, String> row = new HashMap<>();
        row.put("timestamp", String.valueOf(timestamp));
        row.put("latitude", latitude);
        row.put("longitude", longitude);
        row.put("doseratevalue", doseRate);
        row.put("doserateunit", "\u00b5Sv/h");
        row.put("dosevalue", "3,5");
        row.put("doseunit", "\u00b5Sv");
        row.put("countratevalue", countRate);
        row.put("countrateunit", "cps");
        row.put("countratenvalue", "0");
        row.put("countratenunit", "");
        row.put("hdrd_active", "false");
        return row;
    }

    @Test
    public void uploadsTwoEventLogRows() throws Exception {
        // The two timestamps are 3,600,000 ms apart, which is one hour, so the collection times
        // asserted below are 12:00 and 13:00.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        rows.add(eventRow(1717243200000L, "52.52", "13.405", "0.12", "41.0"));
        rows.add(eventRow(1717246800000L, "48.137", "11.575", "1.5", "530.0"));

        uploadTo(startShare(rows, "EventLogFragment"), "Plume exercise");

        // One collection per row, in the order the rows were shared, each tagged with the chosen
        // event's id 15.
        List<JSONObject> held = service.getCollections();
        assertEquals(2, held.size());
        JSONObject first = held.get(0);
        assertEquals(15, first.getInt("eventId"));
        assertEquals("2024-06-01 12:00", first.getString("collectionDate"));
        assertEquals("52.52", first.getJSONObject("coordinate").getString("latitude"));
        assertEquals("13.405", first.getJSONObject("coordinate").getString("longitude"));
        JSONArray surveys = first.getJSONArray("fieldSurveys");
        // Three surveys per row: dose rate, dose and count rate in that order. The zero neutron
        // rate with its empty unit adds none.
        assertEquals(3, surveys.length());
        assertEquals("Dose Rate", surveys.getJSONObject(0).getString("measurement"));
        assertEquals(0.12, surveys.getJSONObject(0).getDouble("value"), 1e-6);
        assertEquals("\u00b5Sv/h", surveys.getJSONObject(0).getString("unit"));
        // The dose written as "3,5" comes back as the number 3.5.
        assertEquals(3.5, surveys.getJSONObject(1).getDouble("value"), 1e-6);
        assertEquals("cps", surveys.getJSONObject(2).getString("unit"));
        JSONObject second = held.get(1);
        assertEquals(15, second.getInt("eventId"));
        assertEquals("2024-06-01 13:00", second.getString("collectionDate"));
        assertEquals("48.137", second.getJSONObject("coordinate").getString("latitude"));
        // The second row's count rate of 530.0 sits in the third survey.
        assertEquals(530.0, second.getJSONArray("fieldSurveys").getJSONObject(2).getDouble("value"), 1e-6);
    }

    @Test
    public void uploadsADownloadedSpectrum() throws Exception {
        // Preferences as a connected device and a last known position would leave them; the stored
        // latitude reappears in the uploaded coordinate.
        CustomSharedPreference preference = CustomSharedPreference.getInstance();
        preference.storeStringInPref("peripheraltype", "SPRD-GN");
        preference.storeStringInPref("peripheralname", "RadEye SPRD-GN 30812");
        preference.storeStringInPref("lat", "52.52");
        preference.storeStringInPref("lng", "13.405");
        SpectrumMemory memory = new SpectrumMemory();
        // Record number 3 spans five minutes, starting at 13:45:09. The upload cuts the seconds,
        // giving start 13:45 and end 13:50.
        StoredSpectrum stored = new StoredSpectrum(3, LocalDateTime.of(2024, 5, 17, 13, 45, 9), LocalDateTime.of(2024, 5, 17, 13, 50, 9));
        stored.serialNumber = "30812";
        stored.gammaCountRate = 412.5f;
        // Active index 1 in the two-entry library picks the second nuclide, which is also the one
        // found at 85.
        stored.nuclideLibrary.addAll(Arrays.asList("Co-60", "Cs-137"));
        stored.activeTriggerList = 1;
        stored.activeNuclides.add(1);
        stored.foundNuclides.put("Cs-137", 85f);
        memory.spectra.add(stored);

        // The spectrum is downloaded as the Spectra screen does it, the device's replies handed over as its Bluetooth service does
        SpectraManager manager = SpectraManager.getInstance(context);
        SpectraRecorder recorder = new SpectraRecorder();
        manager.setObserver(recorder);
        manager.refreshAllSpectra();
        SpectraRecorder.deliver(context, memory, "MA");
        SpectraRecorder.deliver(context, memory, "Mt00");
        // A copy of the listed spectra is handed over, so later changes to the recorder's list do
        // not reach the manager.
        manager.startSpectrumCollection(new ArrayList<>(recorder.listed));
        SpectraRecorder.deliver(context, memory, "Mg3");
        // Delivers chunk replies while the reply for chunk k is longer than CHUNK_SIZE. The first
        // reply no longer than that ends the loop undelivered. If chunks 0 and 1 are longer and
        // chunk 2 is not, only chunks 0 and 1 are delivered.
        for (int k = 0; memory.answer("MM" + k).length > SpectrumMemory.CHUNK_SIZE; k++) {
            SpectraRecorder.deliver(context, memory, "MM" + k);
        }
        // The remaining replies go in this fixed order; after the last one the recorder must hold
        // the path of the written N42 file.
        for (String command : new String[]{"MTPR", "MTR1", "MTn0", "MTn1", "MTn2", "IRx"}) {
            SpectraRecorder.deliver(context, memory, command);
        }
        assertNotNull(recorder.n42Path);

        // The manager's current selection is the share data, and the upload goes to event 12.
        uploadTo(startShare(manager.selectedSpectraStructure, "spectra"), "Harbor drill");

        List<JSONObject> held = service.getCollections();
        assertEquals(1, held.size());
        assertEquals(12, held.get(0).getInt("eventId"));
        assertEquals("52.52", held.get(0).getJSONObject("coordinate").getString("latitude"));
        JSONObject spectrum = held.get(0).getJSONArray("spectra").getJSONObject(0);
        assertEquals("2024-05-17 13:45", spectrum.getString("startDate"));
        assertEquals("2024-05-17 13:50", spectrum.getString("endDate"));
        File n42 = new File(recorder.n42Path);
        // The uploaded file carries the N42 file's name, and its Base64 content decodes to the
        // same UTF-8 text as the file on disk.
        assertEquals(n42.getName(), spectrum.getJSONObject("file").getString("fileName"));
        assertEquals(new String(Files.readAllBytes(n42.toPath()), StandardCharsets.UTF_8),
                new String(Base64.getDecoder().decode(spectrum.getJSONObject("file").getString("content")), StandardCharsets.UTF_8));
        assertEquals("Cs-137", spectrum.getJSONArray("identifiedIsotopes").getJSONObject(0).getString("isotope"));
        // The first exposure is the gamma count rate of 412.5 cps, with the record's serial number
        // as the equipment part number.
        JSONObject gammaCps = spectrum.getJSONArray("exposures").getJSONObject(0);
        assertEquals("cps", gammaCps.getString("unit"));
        assertEquals(412.5, gammaCps.getDouble("value"), 1e-6);
        assertEquals("30812", gammaCps.getJSONObject("equipment").getString("partNumber"));
        // A successful upload leaves the manager's spectrum selection empty.
        assertTrue(manager.selectedSpectraStructure.isEmpty());
    }

}
