/*
 * Drives the main activity through its screens as a user would, with a simulated detector. Tests
 * pair it, store readings, open and share the event log, change settings, fail and retry a
 * connection, go back, and reconnect at start. Pairing sets the shared app and device fields, so a
 * test can later change the device's status or range. Event rows are read straight from the
 * database. Shares are caught as the activity they start, or as no activity at all.
 */
package com.brironia.mobile.android.radiationdetection.main;

import static com.brironia.mobile.android.radiationdetection.AppHost.click;
import static com.brironia.mobile.android.radiationdetection.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.AppHost;
import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.fragments.ConnectionFailedFragment;
import com.brironia.mobile.android.radiationdetection.fragments.EventDetailFragment;
import com.brironia.mobile.android.radiationdetection.fragments.HomeStatusFragment;
import com.brironia.mobile.android.radiationdetection.fragments.ManageDeviceFragment;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;
import com.brironia.mobile.android.radiationdetection.storage.DataBaseSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import radeye.RadEye;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private MainActivity app;
    private RadEye radEye;

    private View screen() {
        return app.findViewById(R.id.fragment_container);
    }

    /**
     * The fragment currently in the main container; tests compare instances to tell a new screen
     * from the old one.
     */
    private Object shown() {
        return app.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String title() {
        return ((TextView) app.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Clicks the navigation item whose label is the given string resource.
     */
    private void tab(int title) {
        click(app.findViewById(R.id.navigation_bar), app.getString(title));
    }

    /** Pairs the RadEye from the Pair screen as a user does. */
    private void pair() {
        pair(new RadEye("RadEye PRD 21033", "00:11:22:33:44:01"));
    }

    /**
     * Order matters. The app starts, Pair is pressed, and the device then comes into range. After
     * 1.5 s for it to be listed, its name is clicked, and 10 s let the connection finish.
     */
    private void pair(RadEye device) {
        app = AppHost.start().get();
        radEye = device;
        click(screen(), app.getString(R.string.pair));
        radEye.comeIntoRange();
        AppHost.idleFor(1500);
        click(screen(), radEye.name);
        AppHost.idleFor(10000);
    }

    /**
     * Opens the database only for one query and closes it even if the query throws. The query
     * returns null when no rows match, which the waits rely on.
     */
    private List<HashMap<String, String>> events(boolean onlyAlarms) {
        DataBaseSource database = DataBaseSource.getInstance(app);
        database.open();
        try {
            return database.getEventLogs(onlyAlarms);
        } finally {
            database.close();
        }
    }

    /**
     * Checks the positive button's label before pressing it, so an unexpected dialog fails the
     * test instead of being confirmed.
     */
    private void confirm(String button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Stores a reading, selects it in the Event log and shares it by e-mail (not signed in to RadResponder). */
    private Intent shareStoredReading() throws Exception {
        // Registers a mail compose activity that accepts plain-text sends, so sharing has an
        // activity to start.
        ComponentName gmail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gmail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gmail, send);
        click(screen(), app.getString(R.string.store_reading));
        AppHost.waitFor(() -> events(false) != null);
        tab(R.string.tab_eventlog);
        click(screen(), "ALL");
        AppHost.waitFor(() -> app.findViewById(R.id.eventlist).getVisibility() == View.VISIBLE);
        // Earlier started activities are cleared, so the one returned below comes from the share
        // button.
        shadowOf(app).clearNextStartedActivities();
        app.findViewById(R.id.selectbtn).performClick();
        ((ViewGroup) app.findViewById(R.id.eventlist)).getChildAt(0).findViewById(R.id.celllayout).performClick();
        app.findViewById(R.id.sharebtn).performClick();
        AppHost.idle();
        // Null when sharing started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eventLogCsvKeepsDecimalsInACommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma. The finally block restores the old
        // default so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            RadEye sprd = new RadEye("RadEye SPRD-GN 30812", "00:11:22:33:44:02");
            sprd.neutronCountRate = 12345;
            pair(sprd);
            Intent mail = shareStoredReading();

            // The attachment content://.../radeye/NAME is the file radeye/NAME on external storage
            Uri csv = mail.getParcelableExtra(Intent.EXTRA_STREAM);
            // Reads the third line of the exported file as Latin-1 text.
            String row = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), csv.getPath()).toPath()),
                    StandardCharsets.ISO_8859_1).split("\n")[2];
            // Dose alarms of 1000 and 5000 micro-Sv written in Sv; neutron count rate 12345 cps in kcps
            assertTrue(row, row.contains(",0.001,0.005,Sv,"));
            // 12345 cps / 1000 = 12.345, written as 12.3 kcps with a point despite the comma
            // locale.
            assertTrue(row, row.contains(",12.3,kcps,"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void eventLogShareSaysSoWhenTheCsvCannotBeWritten() throws Exception {
        pair();
        // Something that is not a folder stands where the export folder goes
        assertTrue(new File(Environment.getExternalStorageDirectory(), "radeye").createNewFile());

        // A failed export starts no activity and shows a dialog instead.
        assertNull(shareStoredReading());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The event log could not be exported.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theFourTabsOpenTheirScreens() {
        app = AppHost.start().get();
        assertEquals(app.getString(R.string.tab_home), title());
        // The home tab opens on a screen offering Pair.
        assertTrue(texts(screen()).contains(app.getString(R.string.pair)));

        tab(R.string.tab_eventlog);
        assertEquals("Event Log", title());
        assertTrue(texts(screen()).containsAll(List.of("ALARMS ONLY", "ALL")));

        tab(R.string.tab_spectra);
        assertEquals("Spectra", title());

        tab(R.string.tab_settings);
        assertEquals(app.getString(R.string.tab_settings), title());
        assertTrue(texts(screen()).contains(app.getString(R.string.clear_event_log)));
    }

    @Test
    public void pairingFromThePairScreenShowsTheReading() {
        pair();

        assertTrue(shown() instanceof HomeStatusFragment);
        assertEquals(radEye.name, title());
        // The device's dose rate is not set here, so 12.0 comes from its default, shown with one
        // decimal.
        assertEquals("12.0", ((TextView) app.findViewById(R.id.readingtxt)).getText().toString());
        assertEquals("\u00b5Sv/h", ((TextView) app.findViewById(R.id.unittxt)).getText().toString());
    }

    @Test
    public void storedReadingIsListedInTheEventLogAndItsDetailsOpen() {
        pair();
        click(screen(), app.getString(R.string.store_reading));
        AppHost.waitFor(() -> events(false) != null);

        tab(R.string.tab_eventlog);
        click(screen(), "ALL");
        AppHost.waitFor(() -> app.findViewById(R.id.eventlist).getVisibility() == View.VISIBLE);
        ((android.view.ViewGroup) app.findViewById(R.id.eventlist)).getChildAt(0).findViewById(R.id.celllayout).performClick();
        AppHost.idle();

        assertTrue(shown() instanceof EventDetailFragment);
        // The detail screen shows the serial number that appears in the device's name.
        assertEquals("21033", ((TextView) app.findViewById(R.id.snovalue)).getText().toString());
        assertTrue(texts(screen()).contains("12.0 \u00b5Sv/h"));
    }

    @Test
    public void selectingEventsKeepsTheDayHeaderAndADeniedShareSendsNothing() throws Exception {
        pair();
        // With write permission denied, sharing starts a permission request instead of a send.
        shadowOf(app.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent request = shareStoredReading();
        // While events are selected, the day header still shows in the list.
        assertTrue(texts(app.findViewById(R.id.eventlist)).contains("Today"));

        // Answers the request with a denial, in the form the permission request activity returns.
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        AppHost.idle();
        // list() returns null because the export folder was never created, so nothing was written.
        assertNull(new File(Environment.getExternalStorageDirectory(), "radeye").list());
    }

    @Test
    public void alarmShowsItsTextAndTheEventLogBadge() {
        pair();
        radEye.fullStatus |= RadEye.ALARM_1;
        AppHost.idleFor(2000);

        TextView alarm = app.findViewById(R.id.alarmtext);
        assertEquals(View.VISIBLE, alarm.getVisibility());
        assertTrue(alarm.getText().toString(), alarm.getText().toString().contains("Dose Rate Alarm 1"));
        // The event-log tab shows a "!" badge once an alarm is raised.
        assertTrue(texts(app.findViewById(R.id.navigation_bar)).contains("!"));
    }

    @Test
    public void settingsClearTheLogChangeTheIntervalAndDeleteADevice() {
        pair();
        click(screen(), app.getString(R.string.store_reading));
        AppHost.waitFor(() -> events(false) != null);
        tab(R.string.tab_settings);

        click(screen(), app.getString(R.string.clear_event_log));
        confirm(app.getString(R.string.clearall));
        assertNull(events(false));

        ((Spinner) app.findViewById(R.id.timespinner)).setSelection(0);
        AppHost.idle();
        assertEquals(0, CustomSharedPreference.getInstance().getIntegerFromPref("eventtimeinterval"));

        click(screen(), app.getString(R.string.manage_devices));
        assertTrue(shown() instanceof ManageDeviceFragment);
        // Edit mode lets a device be selected and then deleted.
        app.findViewById(R.id.editBtn).performClick();
        AppHost.idle();
        click(screen(), radEye.name);
        app.findViewById(R.id.deletebtn).performClick();
        AppHost.idle();
        confirm(app.getString(R.string.delete));

        // Deleting the device clears the stored address and removes it from the database.
        assertEquals("", CustomSharedPreference.getInstance().getStringFromPref("peripheraladdress"));
        DataBaseSource database = DataBaseSource.getInstance(app);
        database.open();
        assertNull(database.getDeviceFromDB());
        database.close();
    }

    @Test
    public void connectionFailedScreenRetries() {
        pair();
        radEye.leaveRange();
        // Leaving range replaces the home screen with the connection-failed screen within one
        // second.
        AppHost.idleFor(1000);
        assertTrue(shown() instanceof ConnectionFailedFragment);

        Object failed = shown();
        click(screen(), app.getString(R.string.retry));
        // A retry while out of range fails again after 31 s, leaving a new failed screen rather
        // than the old instance.
        AppHost.idleFor(31000);
        assertTrue(shown() instanceof ConnectionFailedFragment);
        assertTrue(shown() != failed);

        radEye.comeIntoRange();
        click(screen(), app.getString(R.string.retry));
        // Back in range, a retry reconnects and returns to the home status screen.
        AppHost.idleFor(10000);

        assertTrue(shown() instanceof HomeStatusFragment);
        assertTrue(radEye.isConnected());
    }

    @Test
    public void backReturnsToTheTabRootAndLeavesFromIt() {
        app = AppHost.start().get();
        click(screen(), app.getString(R.string.pair));
        assertEquals(app.getString(R.string.pair_a_device_title), title());

        // The first back leaves the Pair screen for the home tab's root without finishing the app.
        app.onBackPressed();
        AppHost.idle();
        assertEquals(app.getString(R.string.tab_home), title());
        assertFalse(app.isFinishing());

        app.onBackPressed();
        // Back from a tab root finishes the activity.
        assertTrue(app.isFinishing());
    }

    @Test
    public void storedDeviceInRangeIsReconnectedAtStart() {
        pair();
        // The paired device stays stored after the app finishes; the device leaves range and comes
        // back before the next start.
        app.finish();
        radEye.leaveRange();

        radEye.comeIntoRange();
        app = AppHost.start().get();
        // Starting again reconnects to the stored device without pairing, and the reading shows
        // within 10 s.
        AppHost.idleFor(10000);

        assertTrue(shown() instanceof HomeStatusFragment);
        assertEquals("12.0", ((TextView) app.findViewById(R.id.readingtxt)).getText().toString());
    }
}
