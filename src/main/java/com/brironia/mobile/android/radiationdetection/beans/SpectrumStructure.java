/*
 * Parses a measurement record, received from the instrument as a list of byte packets, into fields
 * and exports it as an N42 XML file. The constructor joins the packets into one buffer and reads a
 * fixed little-endian header. It then copies the compressed gamma word list and finds the
 * calibration, user settings, trigger list and neutron word list at offsets computed from a header
 * pointer and the device model. Callers must fill both decompressed channel arrays, and may set
 * isBackground, spectrumIndex and backgroundSpectrum, before calling buildN42File. That method
 * builds a DOM tree from these fields, adds the paired background record when one is set, writes
 * the tree under external storage and returns the path or null.
 */
package com.brironia.mobile.android.radiationdetection.beans;

import android.os.Environment;
import android.util.Log;

import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;

/**
 * Instances are Serializable and backgroundSpectrum holds a second instance, so serializing a
 * foreground record also serializes its background record.
 */
public class SpectrumStructure implements Serializable {


    /**
     * Built from the 8-byte slice at bytes 10..17; buildN42File reads its year, month, day, hour,
     * minute and second fields for remarks, StartDateTime values and the file name.
     */
    public SpectrumDateTime timestampOfMeasurementStart;
    public SpectrumDateTime timestampOfMeasurementEnd;
    /**
     * Rates and dose rates are little-endian floats from bytes 26..41; in the export, gross counts
     * are rate times measuringTime, truncated to int.
     */
    public float countRateGamma;
    public float countRateNeutron;
    public float doseRateGamma;
    public float doseRateNeutron;
    /**
     * Built from a 300-byte slice; buildN42File reads serialNumber, hardwareVersion and
     * detectorVersion from it, and at least four energy polynomial coefficients.
     */
    public SpectrumCalibrationData calibration;
    SpectrumUserSettings userSettings;
    SpectrumDateTime timestampOfBackgroundSpectrum;
    /**
     * Built from a 74-byte slice; activeNuclides indexes into nuclideList, and foundNuclides
     * supplies the confidence values for the analysis results.
     */
    public SpectrumTriggerList triggerList;
    /**
     * Header byte 53 read as unsigned, so it lies in 0..255, unlike the signed -128..127 of the
     * other single-byte fields.
     */
    public int numberBackgroundSpectrum;
    /**
     * Holds the count word from bytes 82..85, then up to count − 1 further unsigned 32-bit words,
     * then two zero entries; the constructor's reading loop shows why the count word comes first.
     */
    public ArrayList<Long> compressedSpectrumData;
    /**
     * Stays null when the neutron count is below 1; otherwise laid out like
     * compressedSpectrumData.
     */
    public ArrayList<Long> compressedNeutronSpectrum;
    /**
     * Chooses the BG or FG prefix in ids, the measurement class code, the calibration id and the
     * _Background file name suffix.
     */
    public boolean isBackground = false;
    /**
     * Used in element ids and, through Integer.parseInt, in the file name, so it must hold a
     * decimal integer before buildN42File runs.
     */
    public String spectrumIndex = "";
    /**
     * Set by buildN42File only after the XML has been written.
     */
    public String filename;
    /**
     * The constructor leaves both arrays null; buildN42File iterates row 1 of each as channel
     * counts, so a caller must assign them first.
     */
    public int decompressedSpectrumData[][];
    public int decompressedNeutronSpectrumData[][];
    /**
     * Signed 16-bit value from bytes 0..1.
     */
    int length =0;
    int version = 0;
    /**
     * Signed byte at offset 3, exported as a Temp= remark; for example 0xFB reads as -5 and is
     * written as Temp=-5.0.
     */
    int temp = 0;
    /**
     * Read from bytes 4..5. It is the byte offset of a 32-bit word whose low 16 bits, times four,
     * plus the model-dependent spectrum length, place the calibration block.
     */
    int offsetCompressedSpec = 0;
    int specIndex = 0;
    float deadTime = 0;
    float measuringTime = 0;
    /**
     * Computed as measuringTime minus deadTime, for example 60.0 − 1.5 = 58.5, and exported as
     * every LiveTimeDuration.
     */
    float liveTime = 0;
    int versionNuclideTable = 0;
    int flags = 0;
    int versionMajorOfSpectrumInfo = 0;
    int versionMinorOfSpectrumInfo = 0;
    int interrupts = 0;
    int tempCompensatedLLDChannel = 0;
    int versionOfSaveStructure1 = 0;
    int versionOfSaveStructure2 = 0;
    int versionOfIDResultStructure = 0;
    int versionOfTriggerListStructure = 0;
    float detectorCurrent = 0;
    /**
     * Only the low 16 bits of the 32-bit word at bytes 82..85 are kept, so the value lies in
     * 0..65535.
     */
    long compressedSpectrumCount =0;
    /**
     * These three are absolute positions in the joined buffer, all derived from the same base
     * offset in the constructor.
     */
    int calibrationDataStart = 0;
    int userSettingsStart = 0;
    int triggerListStart = 0;
    /**
     * Signed 16-bit value from the first two bytes at the neutron count position; a value below 1
     * leaves compressedNeutronSpectrum null.
     */
    public int compressedNeutronSpectrumCount = 0;
    String hoursFromGMT = null;
    /**
     * Optional background record. When it is non-null, buildN42File adds its calibration and a
     * second pair of measurements, so its calibration, trigger list, timestamps and both
     * decompressed arrays must be populated too.
     */
    public SpectrumStructure backgroundSpectrum = null;

    /**
     * Reads the first two bytes of the given array as a signed little-endian short. The result
     * depends only on bytes, which must hold at least two entries. Example: 0x34 0x12 gives 0x1234
     * = 4660, and 0xFF 0xFF gives -1. For longer arrays, such as the 4-byte slices passed for
     * specIndex, only the first two bytes count.
     */
    private short getShortFromBytes(byte[] bytes, int size){
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer = ByteBuffer.wrap(bytes);

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        short value = buffer.getShort();
        buffer.clear();
        return value;
    }

    /**
     * Copies bytes into a buffer of the given size, reads a little-endian int at index 0 and keeps
     * the low 16 bits, so the result lies in 0..65535. Example: 0x10 0x27 0x01 0x00 is 0x00012710,
     * which the mask turns into 0x2710 = 10000. If bytes is longer than size, put throws
     * BufferOverflowException.
     */
    private int getIntFromBytes(byte[] bytes, int size){
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer = buffer.put(bytes);

        // Byte order affects only reads, so setting it after put still gives a little-endian
        // result from the absolute get.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int value = buffer.getInt(0);
        value = value & 0x0000FFFF;

        return  value;
    }

    /**
     * Reads an IEEE 754 float stored little-endian in the first four bytes; size must be at least
     * four and no smaller than the length of bytes.
     */
    private float getFloatFromBytes(byte[] bytes, int size){
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer = buffer.put(bytes);

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        float value = buffer.getFloat(0);

        return  value;
    }

    /**
     * Reads four little-endian bytes as a signed int and widens it to long; the mask then removes
     * the sign extension, so the value is unsigned 32-bit. Example: 0xFF 0xFF 0xFF 0xFF is -1 as
     * an int and 4294967295 after masking.
     */
    private long getunsignedlongFromBytes(byte[] bytes, int size){
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer = buffer.put(bytes);

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        long value = buffer.getInt(0);
        value = value & 0xFFFFFFFFL;

        return  value;
    }

    /**
     * Returns a zero-filled array of length max(0, to − from) when the start is negative or past
     * the end, or the end is before the start, instead of throwing. A start inside the data with
     * an end past it is zero-padded by copyOfRange. Example with 100 bytes: slice(data, 98, 102)
     * gives two data bytes and two zeros, slice(data, 120, 124) gives four zeros, and slice(data,
     * 5, 3) gives an empty array.
     */
    private static byte[] slice(byte[] data, int from, int to){
        if (from < 0 || from > data.length || to < from){
            return new byte[Math.max(0, to - from)];
        }
        return Arrays.copyOfRange(data, from, to);
    }


    /**
     * Returns the UTC offset of the device default zone as ±hh:mm for the StartDateTime strings.
     * The offset is taken at call time, not at the measurement time. The Calendar only supplies
     * the current instant; SimpleDateFormat renders it in the default zone.
     */
    private String gmtOffset(){
        //Create a Calendar object with the GMT time zone and the current date and time
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        //Get a Date object representing the same time as the calendar
        Date date = calendar.getTime();

        //Format the offset of the default time zone
        DateFormat df = new SimpleDateFormat("Z", Locale.getDefault());
        String offset = df.format(date);
        // Pattern Z normally gives a sign and four digits; the guard keeps shorter output
        // unchanged.
        if (offset.length() >= 4){
            offset = offset.substring(0, 3) + ":" + offset.substring(3); //e.g. "+0200" becomes "+02:00"
        }

        return offset;
    }

    /**
     * deviceModel selects the spectrum block length and must not be null, because a switch on a
     * null String throws NullPointerException. value must hold at least one packet: with none the
     * buffer is empty and the copy at offset 2 throws. Block reads past the received bytes return
     * zeros through slice.
     */
    public SpectrumStructure(String deviceModel, ArrayList<byte[]> value) {

        int totalLength = 0;
        for (byte[] packet : value) {
            totalLength += packet.length;
        }
        // Reserves at least 128 bytes per packet, so the fixed header offsets up to 85 stay inside
        // the buffer even for short packets, and unused tail bytes stay zero. Example: three
        // 100-byte packets give a 384-byte buffer whose bytes 300..383 are zero.
        byte[] data = new byte[Math.max(value.size() * 128, totalLength)];
        // Starts at -1 because it is incremented before each store, so the first byte lands at
        // index 0.
        int j = -1;

        // concat array into one array
        for (int i = 0; i < value.size(); i++) {
            for (int k = 0; k < value.get(i).length; k++) {

                j++;
                data[j] = value.get(i)[k];
            }
        }

        // length
        byte[] helper = Arrays.copyOfRange(data, 0, 2);
        length = getShortFromBytes(helper, 2);

        //version
        helper = Arrays.copyOfRange(data, 2, 3);
        // Single-byte fields are taken as signed Java bytes, so 0x80..0xFF become -128..-1.
        version = helper[0];

        //temp
        helper = Arrays.copyOfRange(data, 3, 4);
        temp = helper[0];

        //offsetCompressedSpec
        helper = Arrays.copyOfRange(data, 4, 6);
        // Only bytes 4..5 are read; the constructor later uses this value as a position in the
        // buffer.
        offsetCompressedSpec = getShortFromBytes(helper, 2);

        // specIndex
        helper = Arrays.copyOfRange(data, 6, 10);
        // Only the first two of these four bytes reach the result, so specIndex lies in
        // -32768..32767.
        specIndex = getShortFromBytes(helper, 4);

        // timestampOfMeasurementStart
        helper = Arrays.copyOfRange(data, 10, 18);
        // Each timestamp gets its own 8-byte slice; the background timestamp at 70..77 follows the
        // same layout.
        timestampOfMeasurementStart = new SpectrumDateTime(helper);

        //timestampOfMeasurementEnd
        helper = Arrays.copyOfRange(data, 18, 26);
        timestampOfMeasurementEnd = new SpectrumDateTime(helper);

        //countRateGamma
        helper = Arrays.copyOfRange(data, 26, 30);
        countRateGamma = getFloatFromBytes(helper, 4);

        // doseRateGamma
        helper = Arrays.copyOfRange(data, 30, 34);
        doseRateGamma = getFloatFromBytes(helper, 4);

        // countRateNeutron
        helper = Arrays.copyOfRange(data, 34, 38);
        countRateNeutron = getFloatFromBytes(helper, 4);

        // doseRateNeutron
        helper = Arrays.copyOfRange(data, 38, 42);
        doseRateNeutron = getFloatFromBytes(helper, 4);

        // deadTime
        helper = Arrays.copyOfRange(data, 42, 46);
        deadTime = getFloatFromBytes(helper, 4);

        // measuringTime
        helper = Arrays.copyOfRange(data, 46, 50);
        measuringTime = getFloatFromBytes(helper, 4);

        //livetime
        liveTime = measuringTime - deadTime;

        // versionNuclideTable
        helper = Arrays.copyOfRange(data, 50, 52);
        versionNuclideTable = getShortFromBytes(helper, 2);

        // flags
        helper = Arrays.copyOfRange(data, 52, 53);
        flags = helper[0];

        //numberBackgroundSpectrum
        helper = Arrays.copyOfRange(data, 53, 54);
        numberBackgroundSpectrum = helper[0];
        // The mask undoes sign extension; for example 0xC8 reads as -56 and becomes 200.
        numberBackgroundSpectrum &= 0x000000FF;

        //versionMajorOfSpectrumInfo
        helper = Arrays.copyOfRange(data, 62, 63);
        // Bytes 54..61 are not read here. The major version read at 62 later picks the SPRD
        // spectrum length and the exported detector kind.
        versionMajorOfSpectrumInfo = helper[0];

        //versionMinorOfSpectrumInfo
        helper = Arrays.copyOfRange(data, 63, 64);
        versionMinorOfSpectrumInfo = helper[0];

        // interrupts
        helper = Arrays.copyOfRange(data, 64, 65);
        interrupts = helper[0];

        //tempCompensatedLLDChannel
        helper = Arrays.copyOfRange(data, 65, 66);
        tempCompensatedLLDChannel = helper[0];

        //versionOfSaveStructure1
        helper = Arrays.copyOfRange(data, 66, 67);
        versionOfSaveStructure1 = helper[0];

        //versionOfSaveStructure2
        helper = Arrays.copyOfRange(data, 67, 68);
        versionOfSaveStructure2 = helper[0];

        //versionOfIDResultStructure
        helper = Arrays.copyOfRange(data, 68, 69);
        versionOfIDResultStructure = helper[0];

        //versionOfTriggerListStructure
        helper = Arrays.copyOfRange(data, 69, 70);
        versionOfTriggerListStructure = helper[0];

        //timestampOfBackgroundSpectrum
        helper = Arrays.copyOfRange(data, 70, 78);
        timestampOfBackgroundSpectrum = new SpectrumDateTime(helper);

        // detectorCurrent
        helper = Arrays.copyOfRange(data, 78, 82);
        detectorCurrent = getFloatFromBytes(helper, 4);

        //compressedSpectrumCount
        int pointer = 82;
        // pointer starts at the count word; the loop below advances it in 4-byte steps.
        helper = Arrays.copyOfRange(data, pointer, pointer + 4);
        compressedSpectrumCount = getIntFromBytes(helper, 4);

        Log.i("Spectrum", "Compressed Spectrum Count: " + compressedSpectrumCount);

        // A count of 0 only logs; the loop then runs no iterations and the list holds just the two
        // zero entries.
        if (compressedSpectrumCount < 1){
            Log.e("Spectrum", "ERROR: NO SPECTRUM DATA FOUND");
        }

        //compressedSpectrumData
        compressedSpectrumData = new ArrayList<Long>();
        // Each iteration advances pointer before slicing the previous four bytes. So the first
        // entry re-reads the count word at 82..85 as an unsigned 32-bit value, and later entries
        // come from 86, 90 and so on, count entries in all. The pointer + 4 <= data.length test
        // stops early when the buffer runs out. Example: count 3 reads 82..85, 86..89 and 90..93.
        for (int i = 0; i <= compressedSpectrumCount - 1 && pointer + 4 <= data.length; i++) {
            pointer = pointer + 4;
            helper = slice(data, pointer - 4, pointer);
            long resultLong = getunsignedlongFromBytes(helper, 4);
            compressedSpectrumData.add(resultLong);
        }
        //pad with two zero entries
        compressedSpectrumData.add(Long.parseLong("0"));
        compressedSpectrumData.add(Long.parseLong("0"));

        int structureLength;

        //calibrationDataStart
        int offsetCompressedSpecIntValue = getIntFromBytes(slice(data, offsetCompressedSpec, offsetCompressedSpec + 4), 4);

        // spectrum size depends on the device model and spectrum info version
        int spectrumLength;
        // Before this switch, offsetCompressedSpecIntValue is set to the low 16 bits of the 32-bit
        // word at offsetCompressedSpec, or 0 if that offset lies past the buffer. deviceModel must
        // match a case exactly; any other string, including SPRD-GN, takes the default of 224.
        switch (deviceModel) {
            case "SPRD":
                // For SPRD, a spectrum info major version of 2 or higher gives 240; anything lower
                // gives 224.
                spectrumLength = versionMajorOfSpectrumInfo > 1 ? 240 : 224;
                break;
            case "SPRD-ER":
                spectrumLength = 240;
                break;
            default:
                spectrumLength = 224;
                break;
        }
        Log.i("Spectrum", "Derived spectrumSize: " + spectrumLength);

        // All later block positions share the base offsetCompressedSpec + 4 ×
        // offsetCompressedSpecIntValue + spectrumLength. Example: offset 82, word value 100 and
        // model SPRD with major version 2 give 82 + 400 + 240 = 722, so the calibration block
        // spans 722..1021.
        calibrationDataStart = offsetCompressedSpec + 4*offsetCompressedSpecIntValue + spectrumLength;
        structureLength = 300;
        int endIndex = calibrationDataStart + structureLength;
        // slice keeps the length at to − from, so the calibration parser always receives 300
        // bytes, zero-padded if the buffer ends early.
        calibration = new SpectrumCalibrationData(slice(data, calibrationDataStart, endIndex));

        //userSettingsStart
        userSettingsStart = offsetCompressedSpec + 4*offsetCompressedSpecIntValue + spectrumLength + 300;
        // User settings start 300 bytes after the calibration start and take 213 bytes; in the
        // example above they span 1022..1234.
        structureLength = 213;
        endIndex = userSettingsStart + structureLength;
        userSettings = new SpectrumUserSettings(slice(data, userSettingsStart, endIndex));

        //triggerListStart
        triggerListStart = offsetCompressedSpec + 4*offsetCompressedSpecIntValue + spectrumLength + 300 + 220;
        // The trigger list starts 220 bytes after the user settings start, so bytes 213..219 of
        // that span are not read; in the example it spans 1242..1315.
        structureLength = 74;
        endIndex = triggerListStart + structureLength;
        triggerList = new SpectrumTriggerList(slice(data, triggerListStart, endIndex));

        //compressedNeutronSpectrumCount
        pointer = offsetCompressedSpec + 4*offsetCompressedSpecIntValue + spectrumLength + 300 + 220 + 64;
        // The neutron count sits 64 bytes past the trigger list start, at 1306 in the example,
        // which lies inside the 74-byte slice given to SpectrumTriggerList.
        helper = slice(data, pointer, pointer + 4);
        // Only the first two bytes count, read as a signed short; the size argument does not
        // change the result.
        compressedNeutronSpectrumCount = getShortFromBytes(helper, 4);

        Log.i("Spectrum", "Derived neutron spectrum count: " + compressedNeutronSpectrumCount);

        // Below 1 also covers negative values caused by a set sign bit. In that case
        // compressedNeutronSpectrum stays null, and printStruct logs it as null.
        if (compressedNeutronSpectrumCount < 1){
            Log.e("Spectra", "ERROR: NO NEUTRON SPECTRUM DATA FOUND");
        } else {
            //compressedNeutronSpectrum
            compressedNeutronSpectrum = new ArrayList<Long>();
            // Steps like the gamma loop: the first entry is the neutron count word itself
            // (1306..1309 in the example), followed by words from 1310 onward.
            for (int i = 0; i <= compressedNeutronSpectrumCount - 1 && pointer + 4 <= data.length; i++) {
                pointer = pointer + 4;
                helper = slice(data, pointer - 4, pointer);
                long resultLong = getunsignedlongFromBytes(helper, 4);

                compressedNeutronSpectrum.add(resultLong);
            }
            compressedNeutronSpectrum.add(Long.parseLong("0"));
            compressedNeutronSpectrum.add(Long.parseLong("0"));
        }
    }

    /**
     * Logs at error level with the tag "spectra " plus name, so a field dump appears among error
     * log entries.
     */
    void print(String name, Object value){
        Log.e("spectra " + name, "" + value);
    }

    /**
     * Dumps the parsed header fields and both compressed lists in parse order; the calibration and
     * user settings offsets, the decompressed arrays and the background record are not printed.
     */
    public void printStruct(){
        print("length", this.length);
        print("version:", this.version);
        print("temp:", this.temp);
        print("offsetCompressedSpec", this.offsetCompressedSpec);
        print("specIndex:", this.specIndex);
        print("countRateGamma:", this.countRateGamma);
        print("doseRateGamma:", this.doseRateGamma);
        print("countRateNeutron:", this.countRateNeutron);
        print("doseRateNeutron", this.doseRateNeutron);
        print("deadTime", this.deadTime);
        print("measuringTime", this.measuringTime);
        print("versionNuclideTable:", this.versionNuclideTable);
        print("flags: ", this.flags);
        print("numberBackgroundSpectrum", this.numberBackgroundSpectrum);
        print("versionMajorOfSpectrumInfo: ", this.versionMajorOfSpectrumInfo);
        print("versionMinorOfSpectrumInfo: ", this.versionMinorOfSpectrumInfo);
        print("interrupts: ", this.interrupts);
        print("tempCompensatedLLDChannel:", this.tempCompensatedLLDChannel);
        print("versionOfSaveStructure1: )", this.versionOfSaveStructure1);
        print("versionOfSaveStructure2: ", this.versionOfSaveStructure2);
        print("versionOfIDResultStructure: ", this.versionOfIDResultStructure);
        print("versionOfTriggerListStructure", this.versionOfTriggerListStructure);
        print("detectorCurrent: ", this.detectorCurrent);
        print("compressedSpectrumCount", this.compressedSpectrumCount);
        print("compressedSpectrumData:", this.compressedSpectrumData);
        print("triggerListStart:", this.triggerListStart);
        print("triggerList:", this.triggerList);
        print("compressedNeutronSpectrumCount", this.compressedNeutronSpectrumCount);
        print("compressedNeutronSpectrum:", this.compressedNeutronSpectrum);
    }

    /**
     * Formats seconds as an ISO 8601 duration with two decimals. String.format uses the default
     * locale, so a decimal comma is replaced by a dot. Example: 58.5 gives PT58.50S, also under a
     * German locale.
     */
    private String liveTimeDuration(float liveTime){
        return ("PT" +String.format("%.02f", liveTime) + "S").replace(",", ".") ;
    }

    /**
     * Works like liveTimeDuration but with one decimal; callers pass the measuring time. Example:
     * 60 gives PT60.0S.
     */
    private String realTimeDuration(float liveTime){
        return ("PT" +String.format("%.1f", liveTime) + "S").replace(",", ".");
    }


    /**
     * Builds the whole DOM in memory, then writes it with one transform. Returns the written path,
     * or null when the parser or transformer cannot be set up or the transform fails. Other
     * exceptions propagate, for example from a non-numeric spectrumIndex, null decompressed arrays
     * or fewer than four calibration coefficients.
     */
    public String buildN42File(){

        String fileName = null;

        DocumentBuilder docBuilder;
        try {
            docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            return null;
        }

        Document doc = docBuilder.newDocument();
        Element schematron = doc.createElement("xml-model");
        schematron.setAttribute("href", "http://physics.nist.gov/N42/2011/schematron/n42.sch");
        schematron.setAttribute("type", "application/xml");
        schematron.setAttribute("schematypens", "http://purl.oclc.org/dsdl/schematron");
        ProcessingInstruction xmlModelInstruction = doc.createProcessingInstruction("xml-model", "href=\"http://physics.nist.gov/N42/2011/schematron/n42.sch\" type=\"application/xml\" schematypens=\"http://purl.oclc.org/dsdl/schematron\"");
        // The document has no element yet, so getDocumentElement returns null and insertBefore
        // appends. The root element appended at the end therefore follows this processing
        // instruction in the output.
        doc.insertBefore(xmlModelInstruction, doc.getDocumentElement());

        // root element
        Element rootElement = doc.createElement("RadInstrumentData");
        rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        rootElement.setAttribute("xmlns:TFSs", "http://www.brironia.com/downloads/N42SchemaAddin");
        rootElement.setAttribute("xsi:schemaLocation", "http://physics.nist.gov/N42/2011/N42 http://physics.nist.gov/N42/2011/n42.xsd");
        rootElement.setAttribute("xmlns", "http://physics.nist.gov/N42/2011/N42");

        // RadInstrumentInformation
        Element rootElement1 = doc.createElement("RadInstrumentInformation");
        // The ids Dev-001, Det-001 and Det-002 are fixed. Spectrum, GrossCounts and DoseRate
        // elements below point at the detector ids, so renaming one means changing every reference
        // to it.
        rootElement1.setAttribute("id", "Dev-001");

        Element rootElement1Item = createElementwithValue(doc,"RadInstrumentManufacturerName", "Thermo Fisher Scientific");
        rootElement1.appendChild(rootElement1Item);

        //RadInstrumentIdentifier
        rootElement1Item = createElementwithValue(doc,"RadInstrumentIdentifier", "" + this.calibration.serialNumber);
        rootElement1.appendChild(rootElement1Item);

        //RadInstrumentModelName
        rootElement1Item = createElementwithValue(doc,"RadInstrumentModelName", getDeviceModel());
        rootElement1.appendChild(rootElement1Item);

        //RadInstrumentClassCode
        rootElement1Item = createElementwithValue(doc,"RadInstrumentClassCode", "Spectroscopic Personal Radiation Detector");
        rootElement1.appendChild(rootElement1Item);

        // RadInstrumentVersion
        rootElement1Item = doc.createElement("RadInstrumentVersion");
        Element  rootElement1ItemSub2 = createElementwithValue(doc, "RadInstrumentComponentName", "Software");
        rootElement1Item.appendChild(rootElement1ItemSub2);
        // The software version is major.minor with the minor padded to two digits; for example
        // major 2, minor 5 gives 2.05.
        rootElement1ItemSub2 = createElementwithValue(doc, "RadInstrumentComponentVersion", versionMajorOfSpectrumInfo  + "." + String.format("%02d", versionMinorOfSpectrumInfo ));
        rootElement1Item.appendChild(rootElement1ItemSub2);
        rootElement1.appendChild(rootElement1Item);

        // RadInstrumentVersion
        rootElement1Item = doc.createElement("RadInstrumentVersion");
        rootElement1ItemSub2 = createElementwithValue(doc, "RadInstrumentComponentName", "Hardware");
        rootElement1Item.appendChild(rootElement1ItemSub2);
        rootElement1ItemSub2 = createElementwithValue(doc, "RadInstrumentComponentVersion", "" + this.calibration.hardwareVersion);
        rootElement1Item.appendChild(rootElement1ItemSub2);
        rootElement1.appendChild(rootElement1Item);

        rootElement.appendChild(rootElement1);


        //RadDetectorInformation
        rootElement1 = doc.createElement("RadDetectorInformation");
        rootElement1.setAttribute("id", "Det-001");
        String detectorType = null;

        // getDeviceModel never returns an empty string ("Unknown" at worst). Any model containing
        // SPRD-GN yields CLYC whatever the version; other SPRD models yield CsI from major version
        // 2 on; everything else yields Other. Example: model "Alpha SPRD" gives Other with major
        // version 1 and CsI with major version 2.
        String model = getDeviceModel();
        if (StringUtils.isNotEmpty(model)){
            if (model.contains("SPRD-GN") && versionMajorOfSpectrumInfo < 2){
                detectorType = "CLYC";
            } else if ((model.contains("SPRD")) && !model.contains("SPRD-GN") && versionMajorOfSpectrumInfo > 1){
                detectorType = "CsI";
            } else if (model.contains("SPRD-GN")){
                detectorType = "CLYC";
            }else{
                detectorType = "Other";
            }

        } else {
            detectorType = "Other";
        }

        // Both detector entries use the same name and kind; only the id and the category code
        // differ.
        rootElement1Item = createElementwithValue(doc,"RadDetectorName", "" + this.calibration.detectorVersion);
        rootElement1.appendChild(rootElement1Item);

        rootElement1Item = createElementwithValue(doc,"RadDetectorCategoryCode", "Gamma");
        rootElement1.appendChild(rootElement1Item);

        rootElement1Item = createElementwithValue(doc,"RadDetectorKindCode", detectorType);
        rootElement1.appendChild(rootElement1Item);

        rootElement.appendChild(rootElement1);

        rootElement1 = doc.createElement("RadDetectorInformation");
        rootElement1.setAttribute("id", "Det-002");
        rootElement1Item = createElementwithValue(doc,"RadDetectorName", "" + this.calibration.detectorVersion);
        rootElement1.appendChild(rootElement1Item);

        rootElement1Item = createElementwithValue(doc,"RadDetectorCategoryCode", "Neutron");
        rootElement1.appendChild(rootElement1Item);

        rootElement1Item = createElementwithValue(doc,"RadDetectorKindCode", detectorType);
        rootElement1.appendChild(rootElement1Item);

        rootElement.appendChild(rootElement1);


        // EnergyCalibration
        rootElement1 = doc.createElement("EnergyCalibration");
        // The id depends on isBackground and must match the energyCalibrationReference attributes
        // written on the Spectrum elements below.
        rootElement1.setAttribute("id", isBackground?"ENCAL-Background" : "ENCAL-Foreground");

        // getEnergyPolynom must supply at least four coefficients. Indices 0..3 are joined with
        // single spaces, once in a Remark prefixed with CoefficientValues= and once as the element
        // value.
        rootElement1Item = createElementwithValue(doc,"Remark", "CoefficientValues=" + this.calibration.getEnergyPolynom().get(0) + " " + this.calibration.getEnergyPolynom().get(1) + " " + this.calibration.getEnergyPolynom().get(2) + " " + this.calibration.getEnergyPolynom().get(3));
        rootElement1.appendChild(rootElement1Item);

        rootElement1Item = createElementwithValue(doc,"CoefficientValues", this.calibration.getEnergyPolynom().get(0) + " " + this.calibration.getEnergyPolynom().get(1) + " " + this.calibration.getEnergyPolynom().get(2) + " " + this.calibration.getEnergyPolynom().get(3));
        rootElement1.appendChild(rootElement1Item);

        Element rootElement1Item1 = doc.createElement("EnergyCalibration");
        rootElement1Item1.setAttribute("id", isBackground?"ENCAL-Background" : "ENCAL-Foreground");

        rootElement1Item = createElementwithValue(doc,"Remark", "CoefficientValues=" + this.calibration.getEnergyPolynom().get(0) + " " + this.calibration.getEnergyPolynom().get(1) + " " + this.calibration.getEnergyPolynom().get(2) + " " + this.calibration.getEnergyPolynom().get(3));
        rootElement1Item1.appendChild(rootElement1Item);

        rootElement1Item = createElementwithValue(doc,"CoefficientValues", this.calibration.getEnergyPolynom().get(0) + " " + this.calibration.getEnergyPolynom().get(1) + " " + this.calibration.getEnergyPolynom().get(2) + " " + this.calibration.getEnergyPolynom().get(3));
        rootElement1Item1.appendChild(rootElement1Item);

        rootElement.appendChild(rootElement1);

        // A background record exports its own coefficients under ENCAL-Background, which its gamma
        // Spectrum element references.
        if (this.backgroundSpectrum != null){
            rootElement1 = doc.createElement("EnergyCalibration");
            rootElement1.setAttribute("id", "ENCAL-Background" );

            rootElement1Item = createElementwithValue(doc,"Remark", "CoefficientValues=" + this.backgroundSpectrum.calibration.getEnergyPolynom().get(0) + " " + this.backgroundSpectrum.calibration.getEnergyPolynom().get(1) + " " + this.backgroundSpectrum.calibration.getEnergyPolynom().get(2) + " " + this.backgroundSpectrum.calibration.getEnergyPolynom().get(3));
            rootElement1.appendChild(rootElement1Item);

            rootElement1Item = createElementwithValue(doc,"CoefficientValues", this.backgroundSpectrum.calibration.getEnergyPolynom().get(0) + " " + this.backgroundSpectrum.calibration.getEnergyPolynom().get(1) + " " + this.backgroundSpectrum.calibration.getEnergyPolynom().get(2) + " " + this.backgroundSpectrum.calibration.getEnergyPolynom().get(3));
            rootElement1.appendChild(rootElement1Item);
            rootElement.appendChild(rootElement1);
        }

        // RadMeasurement
        rootElement1 = doc.createElement("RadMeasurement");
        // Measurement ids read FG-<index> or BG-<index>; AnalysisResults refers back to this id.
        rootElement1.setAttribute("id", (isBackground?"BG-" + spectrumIndex :"FG-" + spectrumIndex));

        //Remark
        rootElement1Item = createElementwithValue(doc,"Remark", "(" + (isBackground?"BG-" + spectrumIndex :"FG-" + spectrumIndex + " / #" + this.calibration.serialNumber)+ ") " + String.format("%02d", timestampOfMeasurementStart.month) + "/" + String.format("%02d", timestampOfMeasurementStart.day) + "/" + timestampOfMeasurementStart.year +
                " " + String.format("%02d", timestampOfMeasurementStart.hour) + ":" + String.format("%02d", timestampOfMeasurementStart.minute) + ":" + String.format("%02d", timestampOfMeasurementStart.second));
        // The serial number suffix sits inside the false branch of the ternary. So a foreground
        // remark reads "(FG-3 / #1234) MM/DD/YYYY hh:mm:ss", and a background remark leaves out "
        // / #1234".
        rootElement1.appendChild(rootElement1Item);

        // The bias remark needs a background record that has a calibration polynomial, plus a
        // model name containing SPRD-GN; getDeviceModel reads the preference again here.
        if (this.backgroundSpectrum != null && (this.backgroundSpectrum.calibration != null && this.backgroundSpectrum.calibration.getEnergyPolynom() != null && getDeviceModel().contains("SPRD-GN"))){
            rootElement1Item = createElementwithValue(doc,"Remark", "Bias-Correction=0");
            rootElement1.appendChild(rootElement1Item);
        }

        //MeasurementClassCode
        rootElement1Item = createElementwithValue(doc,"MeasurementClassCode", isBackground? "Background" : "Foreground");
        rootElement1.appendChild(rootElement1Item);

        //StartDateTime
        rootElement1Item = createElementwithValue(doc,"StartDateTime", timestampOfMeasurementStart.year + "-" + String.format("%02d", timestampOfMeasurementStart.month) + "-" + String.format("%02d", timestampOfMeasurementStart.day) + "T" + String.format("%02d", timestampOfMeasurementStart.hour) + ":" + String.format("%02d", timestampOfMeasurementStart.minute) + ":" + String.format("%02d", timestampOfMeasurementStart.second)  + gmtOffset());
        // StartDateTime is year-MM-DDThh:mm:ss followed by the current zone offset, such as
        // +02:00; the year is not padded.
        rootElement1.appendChild(rootElement1Item);

        //RealTimeDuration
        rootElement1Item = createElementwithValue(doc,"RealTimeDuration", realTimeDuration(measuringTime));
        rootElement1.appendChild(rootElement1Item);

        //Spectrum
        Element rootElement1Item2 = doc.createElement("Spectrum");
        // The Spectrum id adds the serial number, for example FG-3-1234; its calibration reference
        // matches the EnergyCalibration id chosen above.
        rootElement1Item2.setAttribute("id", (isBackground?"BG-" + spectrumIndex :"FG-" + spectrumIndex) +"-" + this.calibration.serialNumber);
        rootElement1Item2.setAttribute("energyCalibrationReference", "ENCAL-" + (isBackground?"Background" : "Foreground"));
        rootElement1Item2.setAttribute("radDetectorInformationReference", "Det-001");


        //Remark
        StringBuilder sb = new StringBuilder("TriggerList=");
        // Builds the remark from active nuclide names in activeNuclides order. Ids at or beyond
        // the nuclideList size are skipped, and the inner loop only matches i == activeId, so it
        // acts as a direct lookup. A semicolon follows each name whose id differs from the last
        // active id. Examples over names [A, B, C]: active [2, 0] gives TriggerList=C;A, active
        // [1, 9] gives TriggerList=B;, and active [0, 1, 0] gives TriggerList=AB;A.
        for (Integer activeId : triggerList.activeNuclides){
            if (activeId < triggerList.nuclideList.size()){
                for (int i = 0; i < triggerList.nuclideList.size(); i++){
                    if (i == activeId) {
                        sb.append(triggerList.nuclideList.get(i));
                        if (i != triggerList.activeNuclides.get(triggerList.activeNuclides.size() - 1)) {
                            sb.append(";");
                        }
                    }
                }
            }
        }

        rootElement1ItemSub2 = createElementwithValue(doc,"Remark", sb.toString());
        rootElement1Item2.appendChild(rootElement1ItemSub2);

        // LiveTimeDuration
        rootElement1ItemSub2 = createElementwithValue(doc,"LiveTimeDuration", liveTimeDuration(liveTime));
        rootElement1Item2.appendChild(rootElement1ItemSub2);

        // ChannelData
        sb = new StringBuilder("");
        int newlineHelper = 0;
        // Row 1 of the decompressed array supplies the counts. Each value is followed by a space,
        // and a newline follows every sixteenth value, so 1024 channels give 64 lines, each ending
        // in a space.
        for (int i = 0; i < this.decompressedSpectrumData[1].length; i++) {
            sb.append(decompressedSpectrumData[1][i] + " ");
            newlineHelper++;
            if (newlineHelper ==16){
                sb.append("\n");
                newlineHelper = 0;
            }
        }

        rootElement1ItemSub2 = createElementwithValue(doc,"ChannelData", sb.toString());
        rootElement1Item2.appendChild(rootElement1ItemSub2);

        rootElement1.appendChild(rootElement1Item2);


        //GrossCounts
        rootElement1Item = doc.createElement("GrossCounts");
        rootElement1Item.setAttribute("id", "Cnt-Gamma_" + (isBackground?"BG-" + spectrumIndex :"FG-" + spectrumIndex));
        rootElement1Item.setAttribute("radDetectorInformationReference", "Det-001");

        rootElement1ItemSub2 = createElementwithValue(doc,"LiveTimeDuration", liveTimeDuration(liveTime));
        rootElement1Item.appendChild(rootElement1ItemSub2);

        // The gross count is rate times measuringTime cast to int, which truncates; for example
        // 2.75 × 10.0 = 27.5 gives 27. Live time is not used in this product.
        rootElement1ItemSub2 = createElementwithValue(doc,"CountData", "" + (int)(countRateGamma * measuringTime));
        rootElement1Item.appendChild(rootElement1ItemSub2);

        rootElement1.appendChild(rootElement1Item);

        //GrossCounts
        rootElement1Item = doc.createElement("GrossCounts");
        rootElement1Item.setAttribute("id", "Cnt-Neutron_" + (isBackground?"BG-" + spectrumIndex :"FG-" + spectrumIndex));
        rootElement1Item.setAttribute("radDetectorInformationReference", "Det-002");

        rootElement1ItemSub2 = createElementwithValue(doc,"LiveTimeDuration", liveTimeDuration(liveTime));
        rootElement1Item.appendChild(rootElement1ItemSub2);

        rootElement1ItemSub2 = createElementwithValue(doc,"CountData", "" + (int)(countRateNeutron * measuringTime));
        rootElement1Item.appendChild(rootElement1ItemSub2);

        rootElement1.appendChild(rootElement1Item);

        //DoseRate
        rootElement1Item = doc.createElement("DoseRate");
        rootElement1Item.setAttribute("id", "DR-Gamma_" + (isBackground?"BG-" + spectrumIndex :"FG-" + spectrumIndex));
        rootElement1Item.setAttribute("radDetectorInformationReference", "Det-001");

        // temp is cast to float only for the text, so 23 becomes Temp=23.0.
        rootElement1ItemSub2 = createElementwithValue(doc,"Remark", "Temp=" + (float)temp);
        rootElement1Item.appendChild(rootElement1ItemSub2);

        rootElement1ItemSub2 = createElementwithValue(doc,"Remark", "DetectorCurrent=" + detectorCurrent);
        rootElement1Item.appendChild(rootElement1ItemSub2);

        rootElement1ItemSub2 = doc.createElement("DoseRateValue");
        rootElement1ItemSub2.setAttribute("units", "µSv/h");
        // The value is the float's string form, so very small rates appear in E notation, for
        // example 1.0E-4.
        rootElement1ItemSub2.appendChild(doc.createTextNode("" + doseRateGamma));
        rootElement1Item.appendChild(rootElement1ItemSub2);
        rootElement1.appendChild(rootElement1Item);

        //DoseRate
        rootElement1Item = doc.createElement("DoseRate");
        rootElement1Item.setAttribute("id", "DR-Neutron_" + (isBackground?"BG-" + spectrumIndex :"FG-" + spectrumIndex));
        rootElement1Item.setAttribute("radDetectorInformationReference", "Det-002");

        rootElement1ItemSub2 = doc.createElement("DoseRateValue");
        rootElement1ItemSub2.setAttribute("units", "µSv/h");
        rootElement1ItemSub2.appendChild(doc.createTextNode("" + doseRateNeutron));
        rootElement1Item.appendChild(rootElement1ItemSub2);
        rootElement1.appendChild(rootElement1Item);

        //RadInstrumentState
        rootElement1Item = doc.createElement("RadInstrumentState");
        rootElement1.appendChild(rootElement1Item);

        rootElement.appendChild(rootElement1);

        //RadMeasurement
        rootElement1 = doc.createElement("RadMeasurement");
        // The neutron measurement uses ids of the form FG_Neutron-<index> or BG_Neutron-<index>
        // and points its Spectrum at Det-002. It has no DoseRate; the neutron dose rate is written
        // only in the gamma measurement above.
        rootElement1.setAttribute("id", (isBackground ? "BG" : "FG") + "_Neutron-" + spectrumIndex);

        //Remark
        rootElement1Item = createElementwithValue(doc,"Remark", "(" + (isBackground ? "BG" : "FG") + "_Neutron-" + spectrumIndex + " / #" + this.calibration.serialNumber + ") " + String.format("%02d", timestampOfMeasurementStart.month) + "/" + String.format("%02d", timestampOfMeasurementStart.day) + "/" + timestampOfMeasurementStart.year +
                " " + String.format("%02d", timestampOfMeasurementStart.hour) + ":" + String.format("%02d", timestampOfMeasurementStart.minute) + ":" + String.format("%02d", timestampOfMeasurementStart.second));
        rootElement1.appendChild(rootElement1Item);

        //MeasurementClassCode
        rootElement1Item = createElementwithValue(doc,"MeasurementClassCode", isBackground ? "Background" : "Foreground");
        rootElement1.appendChild(rootElement1Item);

        //StartDateTime
        rootElement1Item = createElementwithValue(doc,"StartDateTime", timestampOfMeasurementStart.year + "-" + String.format("%02d", timestampOfMeasurementStart.month) + "-" + String.format("%02d", timestampOfMeasurementStart.day) + "T" + String.format("%02d", timestampOfMeasurementStart.hour) + ":" + String.format("%02d", timestampOfMeasurementStart.minute) + ":" + String.format("%02d", timestampOfMeasurementStart.second)+ gmtOffset());
        rootElement1.appendChild(rootElement1Item);

        //RealTimeDuration
        rootElement1Item = createElementwithValue(doc,"RealTimeDuration", realTimeDuration(measuringTime));
        rootElement1.appendChild(rootElement1Item);

        //Spectrum
        rootElement1Item2 = doc.createElement("Spectrum");
        rootElement1Item2.setAttribute("id",(isBackground ? "BG" : "FG") + "_Neutron-" + spectrumIndex + "-"+  this.calibration.serialNumber);
        rootElement1Item2.setAttribute("energyCalibrationReference",  "ENCAL-" + (isBackground?"Background" : "Foreground"));
        rootElement1Item2.setAttribute("radDetectorInformationReference", "Det-002");

        // LiveTimeDuration
        rootElement1ItemSub2 = createElementwithValue(doc,"LiveTimeDuration", liveTimeDuration(liveTime));
        rootElement1Item2.appendChild(rootElement1ItemSub2);

        // ChannelData
        sb = new StringBuilder("");
        newlineHelper = 0;
        // Row 1 is read even when no neutron words were parsed, so decompressedNeutronSpectrumData
        // must be set in every case.
        for (int i = 0; i < this.decompressedNeutronSpectrumData[1].length; i++) {
            sb.append(decompressedNeutronSpectrumData[1][i] + " ");
            newlineHelper++;
            if (newlineHelper ==16){
                sb.append("\n");
                newlineHelper = 0;
            }
        }

        rootElement1ItemSub2 = createElementwithValue(doc,"ChannelData", sb.toString());
        rootElement1Item2.appendChild(rootElement1ItemSub2);

        rootElement1.appendChild(rootElement1Item2);

        //GrossCounts
        rootElement1Item = doc.createElement("GrossCounts");
        // The id, for example Cnt-Neutron_FG_Neutron-3, differs from Cnt-Neutron_FG-3 in the gamma
        // measurement, so the two neutron count elements keep distinct ids.
        rootElement1Item.setAttribute("id", "Cnt-Neutron_" + (isBackground ? "BG" : "FG") + "_Neutron-" + spectrumIndex);
        rootElement1Item.setAttribute("radDetectorInformationReference", "Det-002");

        //LiveTimeDuration
        rootElement1ItemSub2 = createElementwithValue(doc,"LiveTimeDuration", liveTimeDuration(liveTime));
        rootElement1Item.appendChild(rootElement1ItemSub2);

        //CountData
        rootElement1ItemSub2 = createElementwithValue(doc,"CountData", "" + (int)(countRateNeutron * measuringTime));
        rootElement1Item.appendChild(rootElement1ItemSub2);

        rootElement1.appendChild(rootElement1Item);

        //RadInstrumentState
        rootElement1Item = doc.createElement("RadInstrumentState");
        rootElement1.appendChild(rootElement1Item);

        rootElement.appendChild(rootElement1);

        // Repeats the gamma and neutron measurement pair for the background record, using fixed BG
        // prefixes and the background's own fields and timestamps; its gamma spectrum references
        // ENCAL-Background.
        if (this.backgroundSpectrum != null){
            // RadMeasurement
            rootElement1 = doc.createElement("RadMeasurement");
            rootElement1.setAttribute("id", "BG-" + this.backgroundSpectrum.spectrumIndex);

            //Remark
            rootElement1Item = createElementwithValue(doc,"Remark", "(BG-" + this.backgroundSpectrum.spectrumIndex + " / #"+this.backgroundSpectrum.calibration.serialNumber + ") " + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.month) + "/" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.day) + "/" + this.backgroundSpectrum.timestampOfMeasurementStart.year +
                    " " + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.hour) + ":" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.minute) + ":" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.second));
            rootElement1.appendChild(rootElement1Item);

            //Remark BIAS
            if (this.getDeviceModel().contains("SPRD-GN")){
                rootElement1Item = createElementwithValue(doc,"Remark", "Bias-Correction=0");
                rootElement1.appendChild(rootElement1Item);
            }

            //MeasurementClassCode
            rootElement1Item = createElementwithValue(doc,"MeasurementClassCode", "Background");
            rootElement1.appendChild(rootElement1Item);

            //StartDateTime
            rootElement1Item = createElementwithValue(doc,"StartDateTime", this.backgroundSpectrum.timestampOfMeasurementStart.year + "-" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.month) + "-" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.day) + "T" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.hour) + ":" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.minute) + ":" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.second)+ gmtOffset());
            rootElement1.appendChild(rootElement1Item);

            //RealTimeDuration
            rootElement1Item = createElementwithValue(doc,"RealTimeDuration", realTimeDuration(this.backgroundSpectrum.measuringTime));
            rootElement1.appendChild(rootElement1Item);

            //Spectrum
            rootElement1Item2 = doc.createElement("Spectrum");
            rootElement1Item2.setAttribute("id", "BG-" + this.backgroundSpectrum.spectrumIndex + "-" + this.backgroundSpectrum.calibration.serialNumber);
            rootElement1Item2.setAttribute("energyCalibrationReference", "ENCAL-Background");
            rootElement1Item2.setAttribute("radDetectorInformationReference", "Det-001");

            //Remark
            StringBuilder sb1 = new StringBuilder("TriggerList=");
            // Uses the same separator rule as the foreground trigger list, applied to the
            // background's own active ids and nuclide names.
            for (Integer activeId1 : this.backgroundSpectrum.triggerList.activeNuclides){
                if (activeId1 < this.backgroundSpectrum.triggerList.nuclideList.size()){
                    for (int i1 = 0; i1 < this.backgroundSpectrum.triggerList.nuclideList.size(); i1++){
                        if (i1 == activeId1) {
                            sb1.append(this.backgroundSpectrum.triggerList.nuclideList.get(i1));
                            if (i1 != this.backgroundSpectrum.triggerList.activeNuclides.get(this.backgroundSpectrum.triggerList.activeNuclides.size() - 1)) {
                                sb1.append(";");
                            }
                        }
                    }
                }
            }

            rootElement1ItemSub2 = createElementwithValue(doc,"Remark", sb1.toString());
            rootElement1Item2.appendChild(rootElement1ItemSub2);

            // LiveTimeDuration
            rootElement1ItemSub2 = createElementwithValue(doc,"LiveTimeDuration", liveTimeDuration(this.backgroundSpectrum.liveTime));
            rootElement1Item2.appendChild(rootElement1ItemSub2);

            // ChannelData
            sb1 = new StringBuilder("");
            newlineHelper = 0;
            for (int i1 = 0; i1 < this.backgroundSpectrum.decompressedSpectrumData[1].length; i1++) {
                sb1.append(this.backgroundSpectrum.decompressedSpectrumData[1][i1] + " ");
                newlineHelper++;
                if (newlineHelper ==16){
                    sb1.append("\n");
                    newlineHelper = 0;
                }
            }

            rootElement1ItemSub2 = createElementwithValue(doc,"ChannelData", sb1.toString());
            rootElement1Item2.appendChild(rootElement1ItemSub2);

            rootElement1.appendChild(rootElement1Item2);

            //GrossCounts
            rootElement1Item = doc.createElement("GrossCounts");
            rootElement1Item.setAttribute("id", "Cnt-Gamma_BG-" + this.backgroundSpectrum.spectrumIndex);
            rootElement1Item.setAttribute("radDetectorInformationReference", "Det-001");

            rootElement1ItemSub2 = createElementwithValue(doc,"LiveTimeDuration", liveTimeDuration(this.backgroundSpectrum.liveTime));
            rootElement1Item.appendChild(rootElement1ItemSub2);

            rootElement1ItemSub2 = createElementwithValue(doc,"CountData", "" + (int)(this.backgroundSpectrum.countRateGamma * this.backgroundSpectrum.measuringTime));
            rootElement1Item.appendChild(rootElement1ItemSub2);

            rootElement1.appendChild(rootElement1Item);

            //GrossCounts
            rootElement1Item = doc.createElement("GrossCounts");
            rootElement1Item.setAttribute("id", "Cnt-Neutron_BG-" + this.backgroundSpectrum.spectrumIndex);
            rootElement1Item.setAttribute("radDetectorInformationReference", "Det-002");

            rootElement1ItemSub2 = createElementwithValue(doc,"LiveTimeDuration", liveTimeDuration(this.backgroundSpectrum.liveTime));
            rootElement1Item.appendChild(rootElement1ItemSub2);

            rootElement1ItemSub2 = createElementwithValue(doc,"CountData", "" + (int)(this.backgroundSpectrum.countRateNeutron * this.backgroundSpectrum.measuringTime));
            rootElement1Item.appendChild(rootElement1ItemSub2);

            rootElement1.appendChild(rootElement1Item);

            //DoseRate
            rootElement1Item = doc.createElement("DoseRate");
            rootElement1Item.setAttribute("id", "DR-Gamma_BG-" + this.backgroundSpectrum.spectrumIndex);
            rootElement1Item.setAttribute("radDetectorInformationReference", "Det-001");

            rootElement1ItemSub2 = createElementwithValue(doc,"Remark", "Temp=" + (float)this.backgroundSpectrum.temp);
            rootElement1Item.appendChild(rootElement1ItemSub2);

            rootElement1ItemSub2 = createElementwithValue(doc,"Remark", "DetectorCurrent=" + this.backgroundSpectrum.detectorCurrent);
            rootElement1Item.appendChild(rootElement1ItemSub2);

            rootElement1ItemSub2 = doc.createElement("DoseRateValue");
            rootElement1ItemSub2.setAttribute("units", "µSv/h");
            rootElement1ItemSub2.appendChild(doc.createTextNode("" + this.backgroundSpectrum.doseRateGamma));
            rootElement1Item.appendChild(rootElement1ItemSub2);
            rootElement1.appendChild(rootElement1Item);

            //DoseRate
            rootElement1Item = doc.createElement("DoseRate");
            rootElement1Item.setAttribute("id", "DR-Neutron_BG-" + this.backgroundSpectrum.spectrumIndex);
            rootElement1Item.setAttribute("radDetectorInformationReference", "Det-002");

            rootElement1ItemSub2 = doc.createElement("DoseRateValue");
            rootElement1ItemSub2.setAttribute("units", "µSv/h");
            rootElement1ItemSub2.appendChild(doc.createTextNode("" + this.backgroundSpectrum.doseRateNeutron));
            rootElement1Item.appendChild(rootElement1ItemSub2);
            rootElement1.appendChild(rootElement1Item);

            //RadInstrumentState
            rootElement1Item = doc.createElement("RadInstrumentState");
            rootElement1.appendChild(rootElement1Item);

            rootElement.appendChild(rootElement1);

            //RadMeasurement
            rootElement1 = doc.createElement("RadMeasurement");
            rootElement1.setAttribute("id", "BG_Neutron-" + this.backgroundSpectrum.spectrumIndex);

            //Remark
            rootElement1Item = createElementwithValue(doc,"Remark", "(BG_Neutron-" + this.backgroundSpectrum.spectrumIndex + " / #"+this.backgroundSpectrum.calibration.serialNumber + ") " + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.month) + "/" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.day) + "/" + this.backgroundSpectrum.timestampOfMeasurementStart.year + " " + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.hour) + ":" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.minute) + ":" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.second));
            rootElement1.appendChild(rootElement1Item);

            //MeasurementClassCode
            rootElement1Item = createElementwithValue(doc,"MeasurementClassCode", "Background");
            rootElement1.appendChild(rootElement1Item);

            //StartDateTime
            rootElement1Item = createElementwithValue(doc,"StartDateTime", this.backgroundSpectrum.timestampOfMeasurementStart.year + "-" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.month) + "-" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.day) + "T" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.hour) + ":" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.minute) + ":" + String.format("%02d", this.backgroundSpectrum.timestampOfMeasurementStart.second)+ gmtOffset());
            rootElement1.appendChild(rootElement1Item);

            //RealTimeDuration
            rootElement1Item = createElementwithValue(doc,"RealTimeDuration", realTimeDuration(this.backgroundSpectrum.measuringTime));
            rootElement1.appendChild(rootElement1Item);

            //Spectrum
            rootElement1Item2 = doc.createElement("Spectrum");
            rootElement1Item2.setAttribute("id","BG_Neutron-" + this.backgroundSpectrum.spectrumIndex + "-"+  this.backgroundSpectrum.calibration.serialNumber);
            // The calibration reference follows backgroundSpectrum.isBackground, so a background
            // record without that flag points at ENCAL-Foreground.
            rootElement1Item2.setAttribute("energyCalibrationReference",  "ENCAL-" + (this.backgroundSpectrum.isBackground?"Background" : "Foreground"));
            rootElement1Item2.setAttribute("radDetectorInformationReference", "Det-002");
            //Remark
            rootElement1Item2.appendChild(createElementwithValue(doc,"Remark", "TBD"));

            // LiveTimeDuration
            rootElement1ItemSub2 = createElementwithValue(doc,"LiveTimeDuration", liveTimeDuration(this.backgroundSpectrum.liveTime));
            rootElement1Item2.appendChild(rootElement1ItemSub2);

            // ChannelData
            sb1 = new StringBuilder("");
            newlineHelper = 0;
            for (int i1 = 0; i1 < this.backgroundSpectrum.decompressedNeutronSpectrumData[1].length; i1++) {
                sb1.append(this.backgroundSpectrum.decompressedNeutronSpectrumData[1][i1] + " ");
                newlineHelper++;
                if (newlineHelper ==16){
                    sb1.append("\n");
                    newlineHelper = 0;
                }
            }

            rootElement1ItemSub2 = createElementwithValue(doc,"ChannelData", sb1.toString());
            rootElement1Item2.appendChild(rootElement1ItemSub2);

            rootElement1.appendChild(rootElement1Item2);

            //GrossCounts
            rootElement1Item = doc.createElement("GrossCounts");
            // The id has the form Cnt-Neutron_BG_Neutron-<index>, distinct from
            // Cnt-Neutron_BG-<index> in the background gamma measurement.
            rootElement1Item.setAttribute("id", "Cnt-Neutron_BG_Neutron-" + this.backgroundSpectrum.spectrumIndex);
            rootElement1Item.setAttribute("radDetectorInformationReference", "Det-002");

            //LiveTimeDuration
            rootElement1ItemSub2 = createElementwithValue(doc,"LiveTimeDuration", liveTimeDuration(this.backgroundSpectrum.liveTime));
            rootElement1Item.appendChild(rootElement1ItemSub2);

            //CountData
            rootElement1ItemSub2 = createElementwithValue(doc,"CountData", "" + (int)(this.backgroundSpectrum.countRateNeutron * this.backgroundSpectrum.measuringTime));
            rootElement1Item.appendChild(rootElement1ItemSub2);
            rootElement1.appendChild(rootElement1Item);

            //RadInstrumentState
            rootElement1Item = doc.createElement("RadInstrumentState");
            rootElement1.appendChild(rootElement1Item);

            rootElement.appendChild(rootElement1);
        }


        /*
        // ANALYSIS RESULTS
         */
        //AnalysisResults
        rootElement1 = doc.createElement("AnalysisResults");
        // Analysis results refer only to this record's gamma measurement id; nothing from the
        // background record is listed here.
        rootElement1.setAttribute("radMeasurementReferences", isBackground ? "BG-" + spectrumIndex : "FG-" + spectrumIndex);

        //NuclideAnalysisResults
        rootElement1Item = doc.createElement("NuclideAnalysisResults");
        // Emits one Nuclide per active id in activeNuclides order; the size − 1 bound skips ids
        // past the end of nuclideList.
        for (Integer nuclideID : this.triggerList.activeNuclides){

            if (nuclideID > this.triggerList.nuclideList.size() -1){
                continue;
            }

            String nuclideName = this.triggerList.nuclideList.get(nuclideID);
            SpectrumNuclide foundNuclide = null;
            // Name matching ignores case, and the first matching found nuclide is used.
            for (SpectrumNuclide nuclide : this.triggerList.foundNuclides){
                if (nuclide.nuclideName.equalsIgnoreCase(nuclideName)){
                    foundNuclide = nuclide;
                    break;
                }
            }
            // found & detected
            if (foundNuclide != null){
                Element rootElement1ItemSub = doc.createElement("Nuclide");

                rootElement1ItemSub2 = createElementwithValue(doc,"NuclideIdentifiedIndicator", "true");
                rootElement1ItemSub.appendChild(rootElement1ItemSub2);

                //NuclideName
                rootElement1ItemSub2 = createElementwithValue(doc,"NuclideName", nuclideName);
                rootElement1ItemSub.appendChild(rootElement1ItemSub2);

                // The confidence is the stored probability divided by ten, with zero kept as zero;
                // for example 85 becomes 8.5.
                float nuclideProbability = (foundNuclide.nuclideProbability == 0 ? foundNuclide.nuclideProbability : foundNuclide.nuclideProbability/10);
                rootElement1ItemSub2 = createElementwithValue(doc,"NuclideIDConfidenceValue", "" + nuclideProbability);
                rootElement1ItemSub.appendChild(rootElement1ItemSub2);
                rootElement1Item.appendChild(rootElement1ItemSub);

            // not found
            } else{
                Element rootElement1ItemSub = doc.createElement("Nuclide");

                // An active nuclide with no matching found entry is reported as not identified,
                // with confidence 0.
                rootElement1ItemSub2 = createElementwithValue(doc,"NuclideIdentifiedIndicator", "false");
                rootElement1ItemSub.appendChild(rootElement1ItemSub2);

                //NuclideName
                rootElement1ItemSub2 = createElementwithValue(doc,"NuclideName", nuclideName);
                rootElement1ItemSub.appendChild(rootElement1ItemSub2);

                rootElement1ItemSub2 = createElementwithValue(doc,"NuclideIDConfidenceValue", "0");
                rootElement1ItemSub.appendChild(rootElement1ItemSub2);
                rootElement1Item.appendChild(rootElement1ItemSub);
            }
        }

        rootElement1.appendChild(rootElement1Item);
        rootElement.appendChild(rootElement1);
        /*
         END ANALYSISRESULTS
         */

        doc.appendChild(rootElement);

        Transformer transformer = null;
        try {
            // Files go to a radeye folder directly under external storage; mkdir creates only this
            // last level, and its result is ignored.
            File rootDir =  new File(Environment.getExternalStorageDirectory() + "/radeye");
            if (!rootDir.exists()) {
                rootDir.mkdir();
            }

            // The serial number is the last space-separated word of the stored peripheral name
            // that contains a digit; for example "Alpha SPRD 20417" gives 20417. With no such word
            // it stays null, and the file name begins with Snnull_.
            String model1 = CustomSharedPreference.getInstance().getStringFromPref("peripheralname");
            String serialnumber = null;

            if (StringUtils.isNotEmpty(model1)){
                String [] split = model1.split(" ");
                if (split != null){
                    for (int i = 0 ; i < split.length; i++){
                        if (split[i].matches(".*\\d+.*")){
                            serialnumber = split[i];
                        }
                    }
                }
            }

            StringBuilder fileNameBuilder = new StringBuilder(rootDir.toString() + "/Sn" + serialnumber +  "_" );
            // spectrumIndex is parsed and padded to three digits, so "7" becomes 007; a
            // non-numeric index throws NumberFormatException, which the catch clauses below do not
            // handle. A full name looks like Sn20417_007_YYYYMMDD_hhmmss.N42, with _Background
            // before .N42 for background records.
            fileNameBuilder.append(String.format("%03d_", Integer.parseInt(spectrumIndex)));
            fileNameBuilder.append(String.format("%04d%02d%02d_", timestampOfMeasurementStart.year, timestampOfMeasurementStart.month, timestampOfMeasurementStart.day));

            if (isBackground){
                fileNameBuilder.append(String.format("%02d%02d%02d_Background.N42",timestampOfMeasurementStart.hour, timestampOfMeasurementStart.minute , timestampOfMeasurementStart.second));
            } else{
                fileNameBuilder.append(String.format("%02d%02d%02d.N42", timestampOfMeasurementStart.hour, timestampOfMeasurementStart.minute , timestampOfMeasurementStart.second));
            }

            fileName = fileNameBuilder.toString();

            File file1 = new File(fileName);
            // An existing file with this name is deleted before writing; the result of delete is
            // not checked.
            if (file1.exists() && !file1.isDirectory()) {
                file1.delete();
                file1 = new File(fileName);
            }

            transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Indentation width is set through the xml.apache.org output property key, which
            // Apache-based transformers read; the INDENT key switches indentation on.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(file1);
            transformer.transform(source, result);

            // The filename field is updated only after transform returns, so it keeps its earlier
            // value when writing fails.
            filename = fileName;

        } catch (TransformerConfigurationException e) {
            // Both transformer failure paths return null without logging and leave the filename
            // field unchanged.
            return null;
        } catch (TransformerException e) {
            return null;
        }
        return fileName;
    }

    /**
     * Returns the first two space-separated words of the stored peripheral name; for example
     * "Alpha SPRD-GN 1234" gives "Alpha SPRD-GN". A one-word name, an empty name or a missing
     * value all give "Unknown". The preference is read on each call, so the result follows the
     * currently stored name, not the name stored at parse time.
     */
    private String getDeviceModel(){
        String model = CustomSharedPreference.getInstance().getStringFromPref("peripheralname");

        if (StringUtils.isNotEmpty(model)){
            String [] split = model.split(" ");
            if (split != null && split.length >= 2){
                model = split[0] + " " + split[1];
            } else {
                model = null;
            }
        }
        if (StringUtils.isEmpty(model)){
            model = "Unknown";
        }
        return model;
    }
    /**
     * Creates an element whose only child is a text node holding value; the serializer escapes
     * markup characters in that text.
     */
    private Element createElementwithValue(Document doc, String name, String value){
        Element element = doc.createElement(name);
        element.appendChild(doc.createTextNode(value));
        return element;
    }
}
