/*
 * Stand-in for the RadEye detector's spectrum memory: one spectrum as the detector keeps it.
 */
package radeye;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoredSpectrum {

    public static final int CHANNELS = 1024;

    public int index;
    public boolean background;
    public LocalDateTime start;
    public LocalDateTime end;
    /** Seconds. */
    public float measuringTime;
    public float liveTime;
    public int[] gammaCounts = new int[CHANNELS];
    public int[] neutronCounts = new int[CHANNELS];
    /** a0..a3: energy (keV) of channel i = a0 + a1 i + a2 i^2 + a3 i^3. */
    public float[] energyPolynomial = {0f, 3f, 0f, 0f};
    public String serialNumber = "";
    public String hardwareVersion = "";
    public String detectorVersion = "";
    /** cps and µSv/h. */
    public float gammaCountRate;
    public float gammaDoseRate;
    public float neutronCountRate;
    public float neutronDoseRate;
    /** Identified nuclide name to probability in percent, in the order the detector ranks them. */
    public final Map<String, Float> foundNuclides = new LinkedHashMap<>();
    public int activeTriggerList;
    /** Numbers (positions in nuclideLibrary) of the nuclides the active trigger list looks for. */
    public final List<Integer> activeNuclides = new ArrayList<>();
    public final List<String> nuclideLibrary = new ArrayList<>();
    /** Index of the background spectrum measured for this one, 0 for none. */
    public int backgroundIndex;

    public StoredSpectrum(int index, LocalDateTime start, LocalDateTime end) {
        this.index = index;
        this.start = start;
        this.end = end;
        this.measuringTime = Duration.between(start, end).getSeconds();
        this.liveTime = measuringTime;
    }
}
