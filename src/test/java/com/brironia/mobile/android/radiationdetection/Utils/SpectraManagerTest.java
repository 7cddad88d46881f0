/*
 * Drives SpectraManager through listing and downloading with a SpectrumMemory that answers device
 * commands, pushing each reply through SpectraRecorder as the Bluetooth service would and reading
 * results from what the recorder was told. The first case checks the N42 file written for a
 * downloaded spectrum: name, timing, channel data and nuclide results, plus the background's
 * durations. The others check that a truncated quick list keeps the records that did arrive, and
 * that a download whose folder cannot be created reports no N42 path.
 */
package com.brironia.mobile.android.radiationdetection.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.brironia.mobile.android.radiationdetection.AppHost;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import radeye.SpectrumMemory;
import radeye.StoredSpectrum;

@RunWith(RobolectricTestRunner.class)
public class SpectraManagerTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Fresh per test, since JUnit creates a new instance for each test method.
     */
    private final SpectrumMemory memory = new SpectrumMemory();
    private final SpectraRecorder recorder = new SpectraRecorder();

    @Test
    public void downloadedSpectrumIsWrittenAsItsN42File() throws Exception {
        AppHost.newProcess();
        CustomSharedPreference.getInstance().initContext(application);
        // Peripheral type and name preset as after pairing with a SPRD-GN.
        CustomSharedPreference.getInstance().storeStringInPref("peripheraltype", "SPRD-GN");
        CustomSharedPreference.getInstance().storeStringInPref("peripheralname", "RadEye SPRD-GN 30812");
        // Index 1 is the background referenced below by backgroundIndex = 1; its one-minute span
        // is the only one giving the PT60.0S durations at positions 2 and 3.
        StoredSpectrum background = new StoredSpectrum(1, LocalDateTime.of(2024, 5, 16, 8, 0, 0), LocalDateTime.of(2024, 5, 16, 8, 1, 0));
        background.background = true;
        memory.spectra.add(background);
        StoredSpectrum stored = new StoredSpectrum(3, LocalDateTime.of(2024, 5, 17, 13, 45, 9), LocalDateTime.of(2024, 5, 17, 13, 50, 9));
        for (int i = 0; i < StoredSpectrum.CHANNELS; i++) {
            // A decaying gamma curve, e.g. 9000 at channel 0, with 70000 counts added at channel
            // 220 and i % 7 so neighbours differ; neutron counts are small values below channel
            // 100 and zero above.
            stored.gammaCounts[i] = (int) (9000 * Math.exp(-i / 150.0)) + (i == 220 ? 70000 : 0) + i % 7;
            stored.neutronCounts[i] = i < 100 ? i * 7 % 13 : 0;
        }
        stored.serialNumber = "30812";
        // Eighteen names, so the active indexes 3, 4 and 17 below pick Co-60, Cs-137 and WGPu.
        stored.nuclideLibrary.addAll(Arrays.asList("Am-241", "Ba-133", "Co-57", "Co-60", "Cs-137", "Eu-152", "Ga-67", "I-131",
                "Ir-192", "K-40", "Ra-226", "Tc-99m", "Th-232", "Tl-201", "U-233", "U-235", "HEU", "WGPu"));
        stored.activeTriggerList = 2;
        stored.activeNuclides.addAll(Arrays.asList(3, 4, 17));
        // Only Cs-137 is found, at 85, which is why the expected list marks it true with 85.0 and
        // the other two false with 0.
        stored.foundNuclides.put("Cs-137", 85f);
        stored.backgroundIndex = 1;
        memory.spectra.add(stored);

        // Replies to MA and Mt00 follow refreshAllSpectra, after which the recorder holds one
        // quick-list entry per stored spectrum.
        SpectraManager manager = SpectraManager.getInstance(application);
        manager.setObserver(recorder);
        manager.refreshAllSpectra();
        SpectraRecorder.deliver(application, memory, "MA");
        SpectraRecorder.deliver(application, memory, "Mt00");
        assertEquals(2, recorder.listed.size());
        // Only the second entry, index 3, is queued; download then answers the commands for 3 and
        // for 1, the background it refers to.
        manager.startSpectrumCollection(new ArrayList<>(recorder.listed.subList(1, 2)));
        download(3, 1);

        String n42Path = recorder.n42Path;
        // Sn, the serial, the three-digit index and the start time: 30812, 003, 20240517_134509.
        assertTrue(n42Path, n42Path.endsWith("/Sn30812_003_20240517_134509.N42"));
        Document n42 = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(n42Path));
        assertEquals("30812", text(n42, "RadInstrumentIdentifier", 0));
        assertTrue(text(n42, "StartDateTime", 0).startsWith("2024-05-17T13:45:09"));
        // Five minutes of real time, 13:45:09 to 13:50:09, as an ISO-8601 duration.
        assertEquals("PT300.0S", text(n42, "RealTimeDuration", 0));
        assertEquals("PT60.0S", text(n42, "RealTimeDuration", 2));
        assertEquals("PT60.0S", text(n42, "RealTimeDuration", 3));
        // Counts must round-trip exactly: the first ChannelData is gamma, the second neutron.
        assertArrayEquals(stored.gammaCounts, channels(text(n42, "ChannelData", 0)));
        assertArrayEquals(stored.neutronCounts, channels(text(n42, "ChannelData", 1)));
        StringBuilder nuclides = new StringBuilder();
        NodeList found = n42.getElementsByTagName("Nuclide");
        // Each Nuclide element is flattened to name, identified flag and confidence, in document
        // order.
        for (int i = 0; i < found.getLength(); i++) {
            Element nuclide = (Element) found.item(i);
            nuclides.append(nuclide.getElementsByTagName("NuclideName").item(0).getTextContent()).append(' ')
                    .append(nuclide.getElementsByTagName("NuclideIdentifiedIndicator").item(0).getTextContent()).append(' ')
                    .append(nuclide.getElementsByTagName("NuclideIDConfidenceValue").item(0).getTextContent()).append(';');
        }
        assertEquals("Co-60 false 0;Cs-137 true 85.0;WGPu false 0;", nuclides.toString());
    }

    @Test
    public void quickListKeepsTheRecordsThatArrivedWhenItsCountSaysMore() {
        AppHost.newProcess();
        for (int index = 1; index <= 3; index++) {
            memory.spectra.add(new StoredSpectrum(index, LocalDateTime.of(2024, 5, 17, 9, index, 0), LocalDateTime.of(2024, 5, 17, 9, index, 30)));
        }
        SpectraManager manager = SpectraManager.getInstance(application);
        manager.setObserver(recorder);
        manager.refreshAllSpectra();
        SpectraRecorder.deliver(application, memory, "MA");
        // The page counts 3 records, but the last one did not arrive
        byte[] page = memory.answer("Mt00");
        // Drops the last 9 bytes, the record that did not arrive, then puts the page's final byte
        // back at the new end so the cut page still ends as the full one does.
        byte[] cut = Arrays.copyOf(page, page.length - 9);
        cut[cut.length - 1] = page[page.length - 1];
        SpectraRecorder.deliver(application, cut);

        // Only the two complete records survive, the second being index 2.
        assertEquals(2, recorder.listed.size());
        assertEquals(2, recorder.listed.get(1).getIndex());
    }

    @Test
    public void spectrumThatCannotBeWrittenGivesNoN42File() throws Exception {
        AppHost.newProcess();
        CustomSharedPreference.getInstance().initContext(application);
        CustomSharedPreference.getInstance().storeStringInPref("peripheraltype", "SPRD-GN");
        // Something that is not a folder stands where the spectra folder goes
        assertTrue(new File(Environment.getExternalStorageDirectory(), "radeye").createNewFile());
        memory.spectra.add(new StoredSpectrum(1, LocalDateTime.of(2024, 5, 17, 9, 0, 0), LocalDateTime.of(2024, 5, 17, 9, 5, 0)));

        SpectraManager manager = SpectraManager.getInstance(application);
        manager.setObserver(recorder);
        manager.refreshAllSpectra();
        SpectraRecorder.deliver(application, memory, "MA");
        SpectraRecorder.deliver(application, memory, "Mt00");
        // The single listed spectrum is queued and downloaded below.
        manager.startSpectrumCollection(new ArrayList<>(recorder.listed));
        download(1);

        // The download still reaches 100 percent, yet no N42 path is ever reported.
        assertTrue(recorder.percents.contains(100));
        assertNull(recorder.n42Path);
    }

    /** Answers the commands that download each spectrum, as the device does. */
    private void download(int... indexes) {
        for (int index : indexes) {
            // Cleared per spectrum so the 45 check below sees only this spectrum's progress.
            recorder.percents.clear();
            SpectraRecorder.deliver(application, memory, "Mg" + index);
            // Memory pages MM0, MM1 and so on are answered until progress reaches 45 percent,
            // capped at 100 pages so a stalled download cannot loop forever.
            for (int k = 0; k < 100 && !recorder.percents.contains(45); k++) {
                SpectraRecorder.deliver(application, memory, "MM" + k);
            }
            for (String command : new String[]{"MTPR", "MTR2", "MTn0", "MTn1", "MTn2", "IRx"}) {
                SpectraRecorder.deliver(application, memory, command);
            }
        }
    }

    /**
     * The index-th element with this tag in document order, counted across the whole file.
     */
    private static String text(Document document, String tag, int index) {
        return document.getElementsByTagName(tag).item(index).getTextContent();
    }

    private static int[] channels(String channelData) {
        // Trimmed first so a leading blank gives no empty token to parseInt.
        return Arrays.stream(channelData.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
    }
}
