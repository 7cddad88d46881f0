/*
 * Stand-in for the RadEye detector's spectrum memory: holds the stored spectra and answers the
 * spectrum commands written to the poll characteristic, every reply encoded from the stored state.
 *
 * Replies (text ones are "<command>#<payload>", like the detector's other replies):
 *   MA      "MA#<capacity> <number of spectra>"
 *   Mt<pp>  page pp of the quick list: "Mt<pp>", 1 byte record count, PAGE_SIZE records of 9 bytes
 *           (index, background 1/0, second, minute, hour, day, month, year high byte first),
 *           1 byte checksum (sum of the count and record bytes); "Mt<pp>#End" past the last page.
 *   Mg<n>   selects spectrum n for the commands below: "Mg<n>#OK", or "Mg<n>#ERR" if there is none.
 *   MM<k>   chunk k of the selected spectrum's blob: "MM<k>", '#', 1 byte count of blob bytes in
 *           the chunk, then 128 bytes (blob bytes 128k.., zero-padded); served for k <= length / 128.
 *   MTPR    "MTPR#<index> <active trigger list>" of the selected spectrum.
 *   MTR<n>  "MTR<n>#<nuclide numbers>" of trigger list n (empty unless n is the active list).
 *   MTn<p>  page p of the nuclide library, NUCLIDES_PER_PAGE names, then "&" if more follow or "End".
 *   IRx     "IRx#" RESULT_SLOTS identification results "<name> <library number> <probability in
 *           tenths of a percent>" separated by ';', unused slots "--- -1 0".
 *
 * The blob (little-endian), as the app's SpectrumStructure reads it:
 *   0 length (2), 2 structure version, 3 temperature, 4 offset of the compressed spectrum (2) = 82,
 *   6 index (4), 10 start and 18 end date-time (8 each: second, minute, hour, day, month, year (2), 0),
 *   26 gamma count rate, 30 gamma dose rate, 34 neutron count rate, 38 neutron dose rate, 42 dead
 *   time, 46 measuring time (floats), 50 nuclide table version (2), 52 flags (bit 0 background),
 *   53 background spectrum index, 62/63 spectrum info version major/minor, 66-69 structure versions,
 *   70 background start date-time (8), 78 detector current (float),
 *   82 compressed gamma spectrum (words, see compress), then spectrumInfoLength bytes of spectrum info,
 *   C = 82 + 4 words + spectrumInfoLength: calibration (300: polynomial a0..a3 floats, serial number,
 *   hardware version, detector version as 16 NUL-padded ASCII bytes each), C+300 user settings
 *   (220, zero), C+520 trigger list (64: active list, n, n nuclide numbers), C+584 compressed
 *   neutron spectrum.
 * Temperature, detector current, spectrum info and user settings are not modelled and stay zero.
 */
package radeye;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SpectrumMemory {

    public static final int PAGE_SIZE = 4;
    public static final int NUCLIDES_PER_PAGE = 16;
    public static final int RESULT_SLOTS = 4;
    public static final int CHUNK_SIZE = 128;

    private static final int COMPRESSED_SPECTRUM_OFFSET = 82;
    private static final int CALIBRATION_LENGTH = 300;
    private static final int USER_SETTINGS_SLOT = 220;
    private static final int TRIGGER_LIST_SLOT = 64;
    private static final int MAX_ACTIVE_NUCLIDES = 62;
    private static final int TEXT_LENGTH = 16;
    private static final int STRUCTURE_VERSION = 1;
    private static final int INFO_VERSION_MAJOR = 1;
    private static final int INFO_VERSION_MINOR = 0;
    private static final int GROUP = 20;
    private static final int WIDTH_BITS = 6;

    /** Spectra the memory can hold, reported by MA. */
    public int capacity = 255;
    /** Bytes of spectrum info after the compressed spectrum: 224 for SPRD-GN and SPRD, 240 for SPRD-ER. */
    public int spectrumInfoLength = 224;
    public final List<StoredSpectrum> spectra = new ArrayList<>();

    private StoredSpectrum selected;
    private byte[] selectedBlob;

    /**
     * The reply put in the poll characteristic for a spectrum command, null for any other command.
     */
    public byte[] answer(String command) {
        if (command.equals("MA")) {
            return text(command, capacity + " " + spectra.size());
        } else if (command.matches("Mt\\d\\d")) {
            return quickListPage(command, Integer.parseInt(command.substring(2)));
        } else if (command.matches("Mg\\d{1,3}")) {
            selected = find(Integer.parseInt(command.substring(2)));
            selectedBlob = selected == null ? null : blob(selected);
            return text(command, selected == null ? "ERR" : "OK");
        } else if (command.matches("MM\\d{1,3}")) {
            return chunk(command, Integer.parseInt(command.substring(2)));
        } else if (command.equals("MTPR")) {
            return text(command, selected == null ? "ERR" : selected.index + " " + selected.activeTriggerList);
        } else if (command.matches("MTR\\d{1,3}")) {
            boolean active = selected != null && selected.activeTriggerList == Integer.parseInt(command.substring(3));
            return text(command, active ? join(" ", selected.activeNuclides) : "");
        } else if (command.matches("MTn[0-2]")) {
            return libraryPage(command, command.charAt(3) - '0');
        } else if (command.equals("IRx")) {
            return identification();
        }
        return null;
    }

    private StoredSpectrum find(int index) {
        for (StoredSpectrum spectrum : spectra) {
            if (spectrum.index == index) {
                return spectrum;
            }
        }
        return null;
    }

    private static byte[] text(String command, String payload) {
        return (command + "#" + payload).getBytes(StandardCharsets.US_ASCII);
    }

    private static String join(String separator, List<?> items) {
        StringBuilder joined = new StringBuilder();
        for (Object item : items) {
            joined.append(joined.length() == 0 ? "" : separator).append(item);
        }
        return joined.toString();
    }

    private byte[] quickListPage(String command, int page) {
        int from = page * PAGE_SIZE;
        if (from >= spectra.size()) {
            return text(command, "End");
        }
        List<StoredSpectrum> records = spectra.subList(from, Math.min(from + PAGE_SIZE, spectra.size()));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.writeBytes(command.getBytes(StandardCharsets.US_ASCII));
        int sum = records.size();
        reply.write(records.size());
        for (StoredSpectrum spectrum : records) {
            LocalDateTime start = spectrum.start;
            int[] record = {spectrum.index, spectrum.background ? 1 : 0, start.getSecond(), start.getMinute(), start.getHour(),
                    start.getDayOfMonth(), start.getMonthValue(), start.getYear() >> 8, start.getYear()};
            for (int value : record) {
                reply.write(value);
                sum += value & 0xFF;
            }
        }
        reply.write(sum);
        return reply.toByteArray();
    }

    private byte[] chunk(String command, int k) {
        if (selectedBlob == null || k > selectedBlob.length / CHUNK_SIZE) {
            return text(command, "ERR");
        }
        int from = k * CHUNK_SIZE;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.writeBytes(command.getBytes(StandardCharsets.US_ASCII));
        reply.write('#');
        reply.write(Math.min(CHUNK_SIZE, selectedBlob.length - from));
        reply.writeBytes(Arrays.copyOfRange(selectedBlob, from, from + CHUNK_SIZE));
        return reply.toByteArray();
    }

    private byte[] libraryPage(String command, int page) {
        List<String> library = selected == null ? new ArrayList<String>() : selected.nuclideLibrary;
        int from = page * NUCLIDES_PER_PAGE;
        if (from >= library.size()) {
            return text(command, "End");
        }
        int to = Math.min(from + NUCLIDES_PER_PAGE, library.size());
        return text(command, join(" ", library.subList(from, to)) + (to < library.size() ? " &" : " End"));
    }

    private byte[] identification() {
        List<String> slots = new ArrayList<>();
        if (selected != null) {
            for (Map.Entry<String, Float> nuclide : selected.foundNuclides.entrySet()) {
                if (slots.size() == RESULT_SLOTS) {
                    break;
                }
                slots.add(nuclide.getKey() + " " + selected.nuclideLibrary.indexOf(nuclide.getKey()) + " "
                        + Math.round(nuclide.getValue() * 10));
            }
        }
        while (slots.size() < RESULT_SLOTS) {
            slots.add("--- -1 0");
        }
        return text("IRx", join(";", slots));
    }

    /**
     * The spectrum's blob in the layout described above.
     */
    private byte[] blob(StoredSpectrum spectrum) {
        int[] gamma = compress(spectrum.gammaCounts);
        int[] neutron = compress(spectrum.neutronCounts);
        int calibration = COMPRESSED_SPECTRUM_OFFSET + 4 * gamma.length + spectrumInfoLength;
        int triggerList = calibration + CALIBRATION_LENGTH + USER_SETTINGS_SLOT;
        int neutronStart = triggerList + TRIGGER_LIST_SLOT;
        int length = neutronStart + 4 * neutron.length;

        ByteBuffer blob = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        blob.putShort(0, (short) length);
        blob.put(2, (byte) STRUCTURE_VERSION);
        blob.putShort(4, (short) COMPRESSED_SPECTRUM_OFFSET);
        blob.putInt(6, spectrum.index);
        putDateTime(blob, 10, spectrum.start);
        putDateTime(blob, 18, spectrum.end);
        blob.putFloat(26, spectrum.gammaCountRate);
        blob.putFloat(30, spectrum.gammaDoseRate);
        blob.putFloat(34, spectrum.neutronCountRate);
        blob.putFloat(38, spectrum.neutronDoseRate);
        blob.putFloat(42, spectrum.measuringTime - spectrum.liveTime);
        blob.putFloat(46, spectrum.measuringTime);
        blob.putShort(50, (short) STRUCTURE_VERSION);
        blob.put(52, (byte) (spectrum.background ? 1 : 0));
        blob.put(53, (byte) spectrum.backgroundIndex);
        blob.put(62, (byte) INFO_VERSION_MAJOR);
        blob.put(63, (byte) INFO_VERSION_MINOR);
        for (int offset = 66; offset < 70; offset++) {
            blob.put(offset, (byte) STRUCTURE_VERSION);
        }
        StoredSpectrum background = spectrum.backgroundIndex > 0 ? find(spectrum.backgroundIndex) : null;
        if (background != null) {
            putDateTime(blob, 70, background.start);
        }
        putWords(blob, COMPRESSED_SPECTRUM_OFFSET, gamma);

        for (int i = 0; i < 4; i++) {
            blob.putFloat(calibration + 4 * i, spectrum.energyPolynomial[i]);
        }
        putText(blob, calibration + 16, spectrum.serialNumber);
        putText(blob, calibration + 32, spectrum.hardwareVersion);
        putText(blob, calibration + 48, spectrum.detectorVersion);

        int active = Math.min(spectrum.activeNuclides.size(), MAX_ACTIVE_NUCLIDES);
        blob.put(triggerList, (byte) spectrum.activeTriggerList);
        blob.put(triggerList + 1, (byte) active);
        for (int i = 0; i < active; i++) {
            blob.put(triggerList + 2 + i, spectrum.activeNuclides.get(i).byteValue());
        }
        putWords(blob, neutronStart, neutron);
        return blob.array();
    }

    private static void putDateTime(ByteBuffer blob, int offset, LocalDateTime time) {
        blob.put(offset, (byte) time.getSecond());
        blob.put(offset + 1, (byte) time.getMinute());
        blob.put(offset + 2, (byte) time.getHour());
        blob.put(offset + 3, (byte) time.getDayOfMonth());
        blob.put(offset + 4, (byte) time.getMonthValue());
        blob.putShort(offset + 5, (short) time.getYear());
    }

    private static void putText(ByteBuffer blob, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < Math.min(bytes.length, TEXT_LENGTH - 1); i++) {
            blob.put(offset + i, bytes[i]);
        }
    }

    private static void putWords(ByteBuffer blob, int offset, int[] words) {
        for (int i = 0; i < words.length; i++) {
            blob.putInt(offset + 4 * i, words[i]);
        }
    }

    /**
     * Compresses 1024 channel counts into 32-bit words read as one bit stream, least significant bit
     * first: word 0 holds the number of words (itself included), bits 32.. a 6-bit width for each group
     * of 20 channels (52 groups), bits 344.. each channel's count in its group's width (the bits needed
     * by the group's largest count, 0 for an empty group).
     */
    private static int[] compress(int[] counts) {
        int[] channels = Arrays.copyOf(counts, StoredSpectrum.CHANNELS);
        int groups = (channels.length + GROUP - 1) / GROUP;
        int[] widths = new int[groups];
        for (int i = 0; i < channels.length; i++) {
            if (channels[i] < 0) {
                throw new IllegalArgumentException("negative count in channel " + i);
            }
            widths[i / GROUP] = Math.max(widths[i / GROUP], 32 - Integer.numberOfLeadingZeros(channels[i]));
        }
        int[] words = new int[2 + (groups * WIDTH_BITS + 31 * channels.length) / 32 + 1];
        int position = 32;
        for (int width : widths) {
            position = putBits(words, position, width, WIDTH_BITS);
        }
        for (int i = 0; i < channels.length; i++) {
            position = putBits(words, position, channels[i], widths[i / GROUP]);
        }
        int used = (position + 31) / 32;
        words[0] = used;
        return Arrays.copyOf(words, used);
    }

    private static int putBits(int[] words, int position, int value, int width) {
        for (int bit = 0; bit < width; bit++, position++) {
            if ((value >>> bit & 1) != 0) {
                words[position / 32] |= 1 << (position % 32);
            }
        }
        return position;
    }
}
