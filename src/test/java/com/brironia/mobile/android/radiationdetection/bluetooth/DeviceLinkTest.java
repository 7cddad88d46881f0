/*
 * Exercises the Bluetooth link to a simulated detector through the app's connection manager. Each
 * test sets the device's readings, settings, firmware or stored spectra, brings it into range,
 * connects and advances the app's clock. It then checks what the app read into its shared detail
 * singleton, drew, broadcast, stored in the database or showed in a dialog. Most tests connect
 * through the helper; the refused-writes test connects by hand so it can reach the link's GATT
 * shadow before the exchange runs.
 */
package com.brironia.mobile.android.radiationdetection.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;

import com.brironia.mobile.android.radiationdetection.AppHost;
import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.SpectraManager;
import com.brironia.mobile.android.radiationdetection.Utils.SpectraRecorder;
import com.brironia.mobile.android.radiationdetection.beans.SecondaryDetails;
import com.brironia.mobile.android.radiationdetection.main.MainActivity;
import com.brironia.mobile.android.radiationdetection.storage.DataBaseSource;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLegacyCanvas;

import radeye.RadEye;
import radeye.StoredSpectrum;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    /**
     * Set when the app is started, either by the connect helper or by a test that connects by
     * hand.
     */
    private MainActivity app;

    /** Starts the app and connects it to a RadEye in range, as the pair list does. */
    private RadEye connect(RadEye radEye) {
        // The app starts before the device appears and before connecting.
        app = AppHost.start().get();
        radEye.comeIntoRange();
        BluetoothConnectionManager.getInstance(app).connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(radEye.address));
        // Ten seconds of app time lets the first exchange of readings and settings finish before
        // anything is asserted.
        AppHost.idleFor(10000);
        return radEye;
    }

    @Test
    public void readsDoseRateUnitAndThresholdsFromTheDevice() {
        RadEye radEye = new RadEye("RadEye PRD 21033", "00:11:22:33:44:01");
        radEye.doseRate = 37;
        radEye.doseUnit = RadEye.UNIT_R;
        radEye.doseRateThreshold1 = 800;
        connect(radEye);

        SecondaryDetails details = SecondaryDetails.getInstance();
        assertEquals(37f, details.getDoseRate(), 0);
        assertEquals("\u00b5R/h", details.getDoseRateUnit());
        assertEquals(800f, details.getDoseRateThreshold1(), 0);
        // The second threshold is never set in this test, so the 2000 read back is a default
        // rather than a value chosen here.
        assertEquals(2000f, details.getDoseRateThreshold2(), 0);
        assertTrue(BluetoothConnectionManager.getInstance(app).isDeviceConnected());
    }

    @Test
    public void linkRecoversFromWritesThePlatformRefused() {
        app = AppHost.start().get();
        RadEye radEye = new RadEye("RadEye PRD 21033", "00:11:22:33:44:01");
        radEye.doseRateThreshold1 = 800;
        radEye.comeIntoRange();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(radEye.address);
        BluetoothConnectionManager.getInstance(app).connect(device);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last GATT on the device is the one the connect call just opened.
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));
        // The phone's Bluetooth stack refuses writes for the first seconds of the link
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // Five seconds of refused writes, then ten of accepted ones: the threshold still arriving
        // proves refused writes are retried once the stack accepts them.
        AppHost.idleFor(5000);
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        AppHost.idleFor(10000);

        assertEquals(800f, SecondaryDetails.getInstance().getDoseRateThreshold1(), 0);
    }

    @Test
    public void levelThresholdReadFromAnAr1ReplyEndingInALineBreak() {
        RadEye radEye = new RadEye("RadEye SPRD 30811", "00:11:22:33:44:02");
        radEye.sigmaInAr1 = false;
        // The reply ends in carriage return and line feed, and the threshold must still parse as
        // 6.
        radEye.lineEnding = "\r\n";
        radEye.levelThreshold1 = 6;
        connect(radEye);

        assertEquals(6, SecondaryDetails.getInstance().getLevelThreshold1());
    }

    @Test
    public void sprdErBarEndsAtTheScaleMarkOfItsSievertReading() {
        RadEye radEye = new RadEye("RadEye SPRD-ER 40711", "00:11:22:33:44:03");
        // 1000 in the device's micro-sievert rate is 1 mSv/h.
        radEye.doseRate = 1000;
        connect(radEye);

        View bar = app.findViewById(R.id.barlayout);
        // A canvas with no bitmap still records draw calls through the legacy shadow, and the last
        // rectangle drawn is the bar's end.
        Canvas canvas = new Canvas();
        bar.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // 1 mSv/h sits on the "1m" mark, the fifth of the scale's nine marks
        assertEquals(0.5, drawn.getLastDrawnRect().right / bar.getWidth(), 0.01);
    }

    @Test
    public void alarmRaisedOnTheDeviceIsBroadcastAndStored() throws InterruptedException {
        RadEye radEye = connect(new RadEye("RadEye PRD 21033", "00:11:22:33:44:01"));
        Thread.sleep(800); // the app stores one event in 700 ms at the most

        // Setting the alarm bit changes the status the device reports; two seconds of app time let
        // the app read it and react.
        radEye.fullStatus |= RadEye.ALARM_1;
        AppHost.idleFor(2000);

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(broadcasts.stream().anyMatch(i -> "com.brironia.alarm.primary.triggered.first".equals(i.getAction())
                && i.getStringArrayListExtra("primary_list").contains("Dose Rate Alarm 1")));
        DataBaseSource database = DataBaseSource.getInstance(app);
        database.open();
        // The event query returns null while no rows are stored, so the wait ends once the alarm
        // event is saved.
        AppHost.waitFor(() -> database.getEventLogs(true) != null);
        List<HashMap<String, String>> alarms = database.getEventLogs(true);
        database.close();
        assertNotNull(alarms);
        // The stored alarm text is the failure message, so a mismatch shows what was actually
        // saved.
        assertTrue(alarms.get(0).get("primary_alarms"), alarms.get(0).get("primary_alarms").contains("Dose Rate Alarm 1"));
    }

    @Test
    public void warningRaisedWithAnAlarmIsStoredWithIt() throws InterruptedException {
        RadEye radEye = connect(new RadEye("RadEye PRD 21033", "00:11:22:33:44:01"));
        Thread.sleep(800); // the app stores one event in 700 ms at the most

        // Both bits change in one status update, so the warning is stored in the same event as the
        // alarm.
        radEye.fullStatus |= RadEye.ALARM_1 | 1 << 2; // with full status bit 2, battery low
        AppHost.idleFor(2000);

        DataBaseSource database = DataBaseSource.getInstance(app);
        database.open();
        AppHost.waitFor(() -> database.getEventLogs(true) != null);
        List<HashMap<String, String>> alarms = database.getEventLogs(true);
        database.close();
        // The warning text is stored in its own field of the first alarm event.
        assertEquals("Low battery voltage", alarms.get(0).get("warnings"));
    }

    @Test
    public void tooOldCoverFirmwareIsNotCompatible() {
        RadEye radEye = new RadEye("RadEye PRD 21033", "00:11:22:33:44:01");
        // The device reports a cover firmware the app rejects; the link must end with the
        // unsupported dialog and no connection.
        radEye.coverFirmware = "0.70";
        connect(radEye);

        String unsupported = app.getString(R.string.cover_unsupported);
        assertTrue(ShadowAlertDialog.getShownDialogs().stream()
                .anyMatch(dialog -> unsupported.contentEquals(shadowOf((android.app.AlertDialog) dialog).getMessage())));
        assertFalse(BluetoothConnectionManager.getInstance(app).isDeviceConnected());
    }

    @Test
    public void modelNumberWithDoubleSpacesPassesTheFirmwareCheck() {
        RadEye radEye = new RadEye("RadEye PRD 21033", "00:11:22:33:44:01");
        // Two spaces inside the model number must not stop the firmware version from being read.
        radEye.modelNumber = "RadEye PRD  E3.10 B1.02";
        connect(radEye);

        assertTrue(BluetoothConnectionManager.getInstance(app).isDeviceConnected());
    }

    @Test
    public void spectrumListedAndDownloadedEndsInAnN42File() throws Exception {
        RadEye radEye = new RadEye("RadEye SPRD-GN 30812", "00:11:22:33:44:02");
        StoredSpectrum stored = new StoredSpectrum(1, LocalDateTime.of(2024, 5, 17, 13, 45, 9), LocalDateTime.of(2024, 5, 17, 13, 50, 9));
        stored.serialNumber = "30812";
        // A distinctive count in one channel makes the spectrum easy to find in the written file.
        stored.gammaCounts[220] = 4242;
        stored.nuclideLibrary.add("Cs-137");
        stored.activeNuclides.add(0);
        stored.foundNuclides.put("Cs-137", 91f);
        radEye.spectra.spectra.add(stored);
        connect(radEye);

        SpectraRecorder recorder = new SpectraRecorder();
        SpectraManager manager = SpectraManager.getInstance(app);
        manager.setObserver(recorder);
        manager.refreshAllSpectra();
        AppHost.idleFor(2000);
        // Listing reports exactly the one stored spectrum.
        assertEquals(1, recorder.listed.size());
        manager.startSpectrumCollection(recorder.listed);
        AppHost.idleFor(5000);

        String file = new String(Files.readAllBytes(new File(recorder.n42Path).toPath()));
        // The file name is built from the serial number, the record number padded to three digits
        // and the start time down to the second.
        assertTrue(recorder.n42Path, recorder.n42Path.endsWith("/Sn30812_001_20240517_134509.N42"));
        // The pattern matches the count as a whole number anywhere in the file; (?s) lets the dot
        // run across lines.
        assertTrue(file.matches("(?s).*\\b4242\\b.*"));
        assertTrue(file.contains("<NuclideName>Cs-137</NuclideName>"));
    }
}
