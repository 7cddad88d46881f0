/*
 * Decodes data read from the detector's Bluetooth GATT characteristics into the shared
 * DisplayDetails and SecondaryDetails objects and the AlarmInfo they hold. checkForData dispatches
 * on the characteristic UUID. Binary status packets are unpacked block by block under a
 * little-endian flag word. Text poll replies of the form tag#payload set thresholds, units and
 * configuration, and queue follow-up commands on BluetoothConnectionManager, while spectrum
 * replies go to SpectraManager and version strings are checked against minimum firmware versions.
 * The full-status alarm block is decoded last, after the bar type from the same packet is known,
 * and most paths end by attaching the secondary details and broadcasting FRESH_DATA_EVENT. Static
 * fields carry state across calls and instances: whether the first status packet has been seen, a
 * gamma alarm waiting for a bar type, and the last cover settings.
 */
package com.brironia.mobile.android.radiationdetection.bluetooth;

import android.content.Context;
import android.content.Intent;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.Log;
import com.brironia.mobile.android.radiationdetection.Utils.SpectraManager;
import com.brironia.mobile.android.radiationdetection.Utils.Statuses;
import com.brironia.mobile.android.radiationdetection.beans.AlarmInfo;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.beans.SecondaryDetails;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Parses data received from the RadEye device characteristics and updates the display details.
 */

public class ParseDeviceData {
    /**
     * Used to resolve the peripheral-type string resources, to reach the
     * BluetoothConnectionManager, AlarmInfo and SpectraManager instances, and to send the update
     * broadcast; it is dereferenced directly, so a null context fails at the first resource
     * lookup.
     */
    Context context;
    /**
     * Static, so every instance shares it. It holds the suffix of a gamma alarm (" Alarm 1" or "
     * Alarm 2") that fullStatusTask saw while the bar type was still empty, and it is cleared once
     * that suffix has been joined to a bar type.
     */
    private static String pendingAlarm="";
    /**
     * Intent action sent by notifyUI; FRESH_DATA_AVAILABLE is the boolean extra it carries, and
     * its value is always true.
     */
    public static final String FRESH_DATA_EVENT = "data_avail_event";
    public static final String FRESH_DATA_AVAILABLE = "data_avail";
    public ParseDeviceData(Context context) {
        this.context = context;
    }
    /**
     * Last value read from the cover-settings characteristic, held in a static field so it can be
     * read after checkForData returns; it stays null until that characteristic has been read.
     */
    public static byte[] coverSettings;
    /**
     * Static and public. While it is true, the next status packet queues the initial batch of
     * query commands and then sets it to false, so that batch is queued once unless other code
     * sets the flag back to true.
     */
    public static boolean firsttimeCall=true;

    /**
     * Converts a byte array to binary string
     */
    private String toBinary(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * Byte.SIZE + 1);
        for( int i = 0; i < Byte.SIZE * bytes.length; i++ )
            sb.append((bytes[i / Byte.SIZE] << i % Byte.SIZE & 0x80) == 0 ? '0' : '1');
        return sb.toString();
    }
    /**
     * Reverses the bit string so that index 0 holds its last character. With toBinary output, the
     * least significant bit of the last byte comes first: for bytes 0x05 0x80, indexes 0 to 7 are
     * bits 0 to 7 of 0x80 and indexes 8 to 15 are bits 0 to 7 of 0x05. An empty string gives an
     * empty array.
     */
    private boolean[] parseFlagDatatoArray(String flagInfo){
       boolean[] flagArray = new boolean[flagInfo.length()];
        int j=0;
        for(int i=(flagInfo.length()-1); i>=0; i--,j++){
            flagArray[j] = flagInfo.charAt(i) == '1';
        }
        return flagArray;
    }


    /**
     *  Main worker called when data is received from a peripheral in response to action
     */

    public void checkForData(String uuid, byte[] value, String hexData) {

        // Peripheral type saved in shared preferences. Branches below compare it to string
        // resources in different ways: some use equals or equalsIgnoreCase and some use contains,
        // so a type string that only contains the sprd resource also takes every contains branch.
        // A null value throws at the first direct method call on it.
        String peripheralType = CustomSharedPreference.getInstance().getStringFromPref("peripheraltype");
        // Both objects come from getInstance, so values written here persist between calls; sObj
        // is attached to displayDetails at the end of the method.
        DisplayDetails displayDetails = DisplayDetails.getInstance();
        SecondaryDetails sObj = SecondaryDetails.getInstance();


        // Status characteristic: a binary packet that starts with a flag word, followed by one
        // block per set flag bit in fixed bit order. startingOffset walks forward through the
        // blocks, so a block is found only if every earlier present block was parsed and its
        // length added.
        if (uuid.equalsIgnoreCase(GattAttributes.RadEye_Char_Status_UUID)) {
           Statuses status = new Statuses();
           // The flag word is the first bytes of the packet, and the AutoStatus length is also
           // used as its size.
           byte[] statusFlag = Arrays.copyOfRange(value, 0, 0 + status.AutoStatus.length);

            // allocate zero-fills the buffer, and put copies raw bytes whatever the byte order, so
            // only getInt reads them as little-endian. Any of the four bytes left unfilled stay
            // zero as the high-order part. rewind is needed because put leaves the position after
            // the copied bytes.
            ByteBuffer wrapped = ByteBuffer.allocate(4).put(statusFlag); // big-endian by default
            wrapped.order(ByteOrder.LITTLE_ENDIAN);
            wrapped.rewind();
            // Example: flag bytes 0x05 0x00 give nStatus 5. Bits 0 and 2 are set, so the packet
            // holds an AutoStatus block followed directly by a DoseRate block, and every other
            // block is skipped.
            int nStatus = wrapped.getInt(); //using this to check if bit is set as it converts the byte to Int.

            // Offset of the first optional block, just past the flag word.
            int startingOffset = 0 + status.AutoStatus.length ;
            // Reuses the alarm info already attached to the display details, and falls back to the
            // AlarmInfo instance from the context only when none is set yet.
            AlarmInfo alarm = displayDetails.getAlarmInfo();
            if(alarm == null){
                alarm = AlarmInfo.getInstance(context);
            }


            if (BigInteger.valueOf(nStatus).testBit(0)) // Each set bit of nStatus announces a further block in the data
            {
                // The AutoStatus block is read in two ways: as a little-endian short for the
                // spectrum bit, and as a bit string for the flag array.
                byte[] statusAuto = Arrays.copyOfRange(value, startingOffset, startingOffset + status.AutoStatus.length);
                ByteBuffer bf = ByteBuffer.wrap(statusAuto);
                bf.order(ByteOrder.LITTLE_ENDIAN);
                short autoStatusBytes = bf.getShort();
                String binaryState = toBinary(statusAuto);
                boolean[] flagArray = parseFlagDatatoArray(binaryState);

                // Only types whose string contains the sprd resource update the spectrum alarm.
                // Bit 0 of the little-endian short is bit 0 of the block's first byte; the alarm
                // is set to false whenever that bit is clear.
                if(peripheralType.contains(context.getString(R.string.sprd))) {
                    if(alarm != null) {
                        if (BigInteger.valueOf(autoStatusBytes).testBit(0)) {
                            print("  AutoStatus - New Spectrum Available = TRUE");
                            alarm.setSpectrumAlarm(true);
                        } else {
                            alarm.setSpectrumAlarm(false);
                        }
                    }
                }
                // These flags come from flagArray, whose indexes follow the reversed bit string
                // rather than the short, and each one is only passed to print, leaving the alarm
                // state unchanged.
                if (flagArray[1]) {
                    print("  AutoStatus - Overload = TRUE");
                }
                if (flagArray[2]) {
                    print("  AutoStatus - Count rate, dose rate or level-alarm = TRUE");
                }
                if (flagArray[3]) {
                    print("  AutoStatus - Dose alarm = TRUE");
                }
                if (flagArray[4]) {
                    print("  AutoStatus - NBR alarm = TRUE");
                }
                if (flagArray[5]) {
                    print("  AutoStatus - Low battery alarm = TRUE");
                }
                // Advances past the AutoStatus block. If bit 0 is clear, no bytes are consumed and
                // the next present block starts right after the flag word.
                startingOffset = startingOffset + status.AutoStatus.length;
            }


            // The full-status block is only sliced here and is decoded after bit 11. This way
            // fullStatusTask sees the bar type from this same packet when it names gamma alarms.
            byte[] statusFull = null;
            if (BigInteger.valueOf(nStatus).testBit(1))
            {
                // A full-status block replaces the working alarm object with the AlarmInfo
                // instance from the context and clears hasAlarms; fullStatusTask then sets
                // hasAlarms again for each active condition.
                alarm = AlarmInfo.getInstance(context);
                displayDetails.setHasAlarms(false);

                statusFull = Arrays.copyOfRange(value, startingOffset, startingOffset + status.FullStatus.length);
                startingOffset = startingOffset + status.FullStatus.length;
            }
            // Stored whether or not a full-status block is present, so the display details always
            // hold an alarm object after a status packet.
            displayDetails.setAlarmInfo(alarm);

            if (BigInteger.valueOf(nStatus).testBit(2))
            {
                // Bits 2 and 3 each carry a little-endian int read with a relative getInt. That
                // read needs the block to be at least four bytes long, or it throws
                // BufferUnderflowException.
                byte[] statusDoseRate = Arrays.copyOfRange(value, startingOffset, startingOffset + status.DoseRateStatus.length);
                ByteBuffer bf = ByteBuffer.wrap(statusDoseRate);
                bf.order(ByteOrder.LITTLE_ENDIAN);
                int dosevalue = bf.getInt();
                sObj.setDoseRate(dosevalue);
                startingOffset = startingOffset + status.DoseRateStatus.length;
            }
            if (BigInteger.valueOf(nStatus).testBit(3))
            {
                byte[] statusDose = Arrays.copyOfRange(value, startingOffset, startingOffset + status.DoseStatus.length);
                ByteBuffer bf = ByteBuffer.wrap(statusDose);
                bf.order(ByteOrder.LITTLE_ENDIAN);
                int doseRateVal = bf.getInt();
                sObj.setDose(doseRateVal);
                startingOffset = startingOffset + status.DoseStatus.length;
            }
            if (BigInteger.valueOf(nStatus).testBit(4))
            {
                // This block and several later ones are copied into a zeroed four-byte buffer and
                // read with the absolute getInt(0), since put leaves the position after the copied
                // bytes. A shorter block is zero-extended at the high end: two bytes 0xF4 0x01
                // read as 500, and 0xFF 0xFF read as 65535, not -1.
                byte[] statusTemp = Arrays.copyOfRange(value, startingOffset, startingOffset + status.TemperatureStatus.length);
                ByteBuffer wrappedTemp = ByteBuffer.allocate(4).put(statusTemp); // big-endian by default
                wrappedTemp.order(ByteOrder.LITTLE_ENDIAN);
                int temperature = wrappedTemp.getInt(0);
                sObj.setTemperature(temperature);
                startingOffset = startingOffset + status.TemperatureStatus.length;
            }
            if (BigInteger.valueOf(nStatus).testBit(4))
            {
                // The voltage block is consumed under the same flag bit 4 as temperature, so both
                // blocks are read together and the offset advances by both lengths when that bit
                // is set.
                byte[] statusVol = Arrays.copyOfRange(value, startingOffset, startingOffset + status.VoltageStatus.length);
                ByteBuffer wrappedVol = ByteBuffer.allocate(4).put(statusVol); // big-endian by default
                wrappedVol.order(ByteOrder.LITTLE_ENDIAN);
                int voltage = wrappedVol.getInt(0);
                // The raw voltage is in tenths. A raw 37 gives 3.7 for the battery value, while
                // setVoltage receives the integer division 37 / 10 = 3.
                float bv = (float)voltage/10;
                displayDetails.setBatteryvalue(bv);
                sObj.setVoltage(voltage/10);
                startingOffset = startingOffset + status.VoltageStatus.length;
            }
            if (BigInteger.valueOf(nStatus).testBit(5))
            {
                // The type block is read into an eight-byte buffer and its value is discarded;
                // only the offset advance matters, because it keeps later blocks aligned.
                byte[] statusType = Arrays.copyOfRange(value, startingOffset, startingOffset + status.TypeStatus.length);
                ByteBuffer wrappedType = ByteBuffer.allocate(8).put(statusType); // big-endian by default
                wrappedType.order(ByteOrder.LITTLE_ENDIAN);
                wrappedType.getInt(0);
                startingOffset = startingOffset + status.TypeStatus.length;
            }

            if (BigInteger.valueOf(nStatus).testBit(6))
            {
                // A packet too short for the count-rate block ends the whole call here. The later
                // blocks, the full-status decoding, the first-time command batch,
                // setDetailsSection and the broadcast are all skipped, while values already set
                // from earlier blocks stay in the singletons.
                if(value.length <  startingOffset + status.CountRateStatus.length) {
                    return;
                }

                byte[] statusCntRate = Arrays.copyOfRange(value, startingOffset, startingOffset + status.CountRateStatus.length);
                ByteBuffer bf = ByteBuffer.wrap(statusCntRate);
                bf.order(ByteOrder.LITTLE_ENDIAN);
                int storeValue = bf.getInt();
                storeValue = (Math.round((float) (storeValue * 100))) / 100;
                sObj.setCountRate((storeValue));
                startingOffset = startingOffset + status.CountRateStatus.length;

            }
            if (BigInteger.valueOf(nStatus).testBit(7))
            {
                // The value-units word packs three unit codes: bits 28 to 31 for dose, bits 24 to
                // 26 for count rate, and bits 0 to 1 for the second count rate. BigInteger.testBit
                // works on the two's-complement value, so a word with bit 31 set, which is
                // negative as an int, still reports that bit as set.
                byte[] statusVal = Arrays.copyOfRange(value, startingOffset, startingOffset + status.ValueUnitsStatus.length);
                ByteBuffer bf = ByteBuffer.allocate(4).put(statusVal);
                bf.order(ByteOrder.LITTLE_ENDIAN);
                int valueUnits = bf.getInt(0);
                /*
                Parsing of the bits for this Flag
                 */
                int doseUnit = 0;
                int countRateUnit = 0;
                int countRateNUnit = 0;
                // Builds the four-bit dose code from bits 28 to 31. For example, 0xA0000000 sets
                // bits 29 and 31, giving 2 + 8 = 10, which selects rem.
                if (BigInteger.valueOf(valueUnits).testBit(28)) {
                    doseUnit += 1;
                }
                if (BigInteger.valueOf(valueUnits).testBit(29)) {
                    doseUnit += 2;
                }
                if (BigInteger.valueOf(valueUnits).testBit(30)) {
                    doseUnit += 4;
                }
                if (BigInteger.valueOf(valueUnits).testBit(31)) {
                    doseUnit += 8;
                }

                // Only codes 0, 1, 2 and 10 are mapped; any other code leaves the previous dose
                // units in sObj unchanged.
                if (doseUnit == 0) {
                    sObj.setDoseRateUnit("Sv/h");
                    sObj.setAccumulatedDoseUnit("Sv");
                    sObj.setDoseUnit("Sv");

                } else if (doseUnit == 1)
                {
                    sObj.setDoseRateUnit("Gy/h");
                    sObj.setAccumulatedDoseUnit("Gy");
                    sObj.setDoseUnit("Gy");
                } else if (doseUnit == 2) {
                    sObj.setDoseRateUnit("R/h");
                    sObj.setAccumulatedDoseUnit("R");
                    sObj.setDoseUnit("R");
                }else if (doseUnit == 10) {
                    sObj.setDoseRateUnit("rem/h");
                    sObj.setAccumulatedDoseUnit("rem");
                    sObj.setDoseUnit("rem");
                }

                // Count-rate code from bits 24 to 26: codes 0 and 3 map to cps, code 1 maps to
                // cpm, and any other code keeps the previous unit.
                if (BigInteger.valueOf(valueUnits).testBit(24)) {
                    countRateUnit += 1;
                }
                if (BigInteger.valueOf(valueUnits).testBit(25)) {
                    countRateUnit += 2;
                }
                if (BigInteger.valueOf(valueUnits).testBit(26)) {
                    countRateUnit += 4;
                }
                if(countRateUnit == 0){
                    sObj.setCountRateUnit("cps");
                }
                if(countRateUnit == 1){
                    sObj.setCountRateUnit("cpm");
                }
                if(countRateUnit == 3){
                    sObj.setCountRateUnit("cps");
                }

                // Second count-rate code from bits 0 and 1: codes 0 and 3 map to cps, code 2 maps
                // to cpm, and code 1 keeps the previous unit.
                if (BigInteger.valueOf(valueUnits).testBit(0)) {
                    countRateNUnit += 1;
                }
                if (BigInteger.valueOf(valueUnits).testBit(1)) {
                    countRateNUnit += 2;
                }
                if(countRateNUnit == 0){
                    sObj.setCountRateNUnit("cps");
                }
                if(countRateNUnit == 2){
                    sObj.setCountRateNUnit("cpm");
                }
                if(countRateNUnit == 3){
                    sObj.setCountRateNUnit("cps");
                }




                startingOffset = startingOffset + status.ValueUnitsStatus.length;
            }
            if (BigInteger.valueOf(nStatus).testBit(8))
            {
                // Bits 8 and 9 carry the second count rate and the level reading, each
                // zero-extended from its block into an int as above.
                byte[] statuscpsn = Arrays.copyOfRange(value, startingOffset, startingOffset + status.Value1Status.length);
                ByteBuffer bf = ByteBuffer.allocate(4).put(statuscpsn);
                bf.order(ByteOrder.LITTLE_ENDIAN);
                int countRateN = bf.getInt(0);
                sObj.setCountRateN(countRateN);
                startingOffset = startingOffset + status.Value1Status.length;
            }
            if (BigInteger.valueOf(nStatus).testBit(9))
            {
                byte[] statusLevFull = Arrays.copyOfRange(value, startingOffset, startingOffset + status.Value2Status.length);
                ByteBuffer bf = ByteBuffer.allocate(4).put(statusLevFull);
                bf.order(ByteOrder.LITTLE_ENDIAN);
                int levelval = bf.getInt(0);
                sObj.setLevel(levelval);
                startingOffset = startingOffset + status.Value2Status.length;
            }
            if (BigInteger.valueOf(nStatus).testBit(10))
            {
                // The bit-10 block is read and discarded; it is parsed only so that the offset
                // lands on the combined block.
                byte[] statusBgrate = Arrays.copyOfRange(value, startingOffset, startingOffset + status.Value3Status.length);
                ByteBuffer bf = ByteBuffer.allocate(4).put(statusBgrate);
                bf.order(ByteOrder.LITTLE_ENDIAN);
                bf.getInt(0);
                startingOffset = startingOffset + status.Value3Status.length;
            }

            if (BigInteger.valueOf(nStatus).testBit(11))
            {
                // The combined word holds the display selection in bits 5 to 8.
                byte[] statusCombined = Arrays.copyOfRange(value, startingOffset, startingOffset + status.combinedStatus.length);
                ByteBuffer bf = ByteBuffer.allocate(4).put(statusCombined);
                bf.order(ByteOrder.LITTLE_ENDIAN);
                int combineVal = bf.getInt(0);

                /*
                Parsing of the bits for this Flag
                 */
                int barValue = 0;
                // Example: combineVal 0x60 sets bits 5 and 6, so barValue is 3, which gives a
                // Count Rate bar with a Dose Rate display mode.
                if (BigInteger.valueOf(combineVal).testBit(5)) {
                    barValue += 1;
                }
                if (BigInteger.valueOf(combineVal).testBit(6)) {
                    barValue += 2;
                }
                if (BigInteger.valueOf(combineVal).testBit(7)) {
                    barValue += 4;
                }
                if (BigInteger.valueOf(combineVal).testBit(8)) {
                    barValue += 8;
                }

               if (barValue == 1)
                {
                    displayDetails.setBarType("Count Rate");
                    displayDetails.setDisplayMode("Count Rate");
                }
               else if (barValue == 2)
                {
                    displayDetails.setBarType("Dose Rate");
                    displayDetails.setDisplayMode("Dose Rate");
                }
               else if (barValue == 3)
                {
                    displayDetails.setBarType("Count Rate");
                    displayDetails.setDisplayMode("Dose Rate");
                }
               else if (barValue == 4)
                {
                    displayDetails.setBarType("Dose Rate");
                    displayDetails.setDisplayMode("Dose Rate");
                }
               else if (barValue == 5)
                {
                    displayDetails.setBarType("Count Rate");
                    displayDetails.setDisplayMode("Count Rate");
                }
               else if (barValue == 6)
                {
                    displayDetails.setBarType("Dose Rate");
                    displayDetails.setDisplayMode("Dose Rate");
                }
               else
                {
                    // Codes 0, 7 and 8 to 15 land here. Types equal to the sprd or sprdgn
                    // resources show a Count Rate bar in Level mode, and all other types use Level
                    // for both.
                    if (peripheralType.equalsIgnoreCase(context.getString(R.string.sprd))
                            ||
                            peripheralType.equalsIgnoreCase(context.getString(R.string.sprdgn))
                            )
                    {
                        displayDetails.setBarType("Count Rate");
                        displayDetails.setDisplayMode("Level");
                    }
                    else
                    {
                        displayDetails.setBarType("Level");
                        displayDetails.setDisplayMode("Level");
                    }
                }

            }
            // Decoded only now, after the bar type above has been set, and only when bit 1 was set
            // in this packet.
            if(statusFull != null){
                fullStatusTask(statusFull, displayDetails, peripheralType);
            }
            // The first status packet starts the setup queries. Their text replies arrive on the
            // poll characteristic below, where several handlers queue the next query in a chain.
            if(firsttimeCall){
                // For prd and prder types, the batch is the two version reads, then uR, fR, z
                // (count rate), jR (battery type) and the AR threshold reads. Replies drive
                // further steps: AR9 chooses between AR3 and AR0, both of which lead to AR4, AR5
                // leads to AR6, and AR7 leads to AR8.
                if(peripheralType.equalsIgnoreCase(context.getString(R.string.prd))
                        || peripheralType.equalsIgnoreCase(context.getString(R.string.prder))
                        ) {
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("cover_version");
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("device_version");
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("uR");
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("fR");
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("z");
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("jR");
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR1");
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR9");
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR7");
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR5");
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR2");
                }else{
                    // Every other type gets a shorter batch: uR, fR, then AR3, AR2 and AR1. The
                    // sprd-specific handlers for these replies read several space-separated fields
                    // each.
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("uR");
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("fR");
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR3");
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR2");
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR1");
                }
                firsttimeCall=false;
            }
        }

        else if (uuid.equalsIgnoreCase(GattAttributes.RadEye_Char_RadEyePoll_UUID))
        {
            // Poll characteristic: text replies of the form tag#payload. The bytes are decoded
            // with the platform default charset, and replyParts[0] names the command being
            // answered.
            String strData = new String(value);
            String[] replyParts = strData.split("#");
            // Replies whose tag starts with M or IRx, and replies with no # part, go to the else
            // branch below, which dispatches on the start of the whole string instead.
            if (replyParts.length >= 2 && !(replyParts[0].startsWith("M")) && !replyParts[0].startsWith("IRx"))
            {
                // Right data received.
                String payload = replyParts[1].replaceAll("[^A-Za-z0-9]", "");
                String dataType = replyParts[0];
                // payload has every character other than ASCII letters and digits removed,
                // including spaces, dots, minus signs and line endings, so handlers that need
                // several fields split replyParts[1] themselves. An empty payload or tag returns
                // at once, without removing the command from the queue and without a broadcast.
                if(StringUtils.isEmpty(payload) || StringUtils.isEmpty(dataType)){
                    return;
                }
                // The reply acknowledges its command before parsing, so a handler below that
                // re-queues the same tag after a parse failure amounts to a retry.
                BluetoothConnectionManager.getInstance(context).removeLastFromQueue(replyParts[0]);
                // F reply: the payload is parsed as a decimal int with no catch, so a non-numeric
                // payload throws out of checkForData. The bits are only passed to print, and the
                // lasting effect of this reply is queueing fR.
                if (dataType.equalsIgnoreCase("F"))
                {
                    int nStatus = Integer.parseInt(payload);
                    BigInteger valueStatusBig = BigInteger.valueOf(nStatus);
                    if (valueStatusBig.testBit(0))
                    {
                        print("  FullStatus - HV-Error = TRUE");
                    }
                    if (valueStatusBig.testBit(1))
                    {
                        print("  FullStatus - Detector Error = TRUE");
                    }
                    if (valueStatusBig.testBit(2))
                    {
                        print("  FullStatus - Battery Low = TRUE");
                    }
                    if (valueStatusBig.testBit(4))
                    {
                        print("  FullStatus - Watchdog = TRUE");
                    }
                    if (valueStatusBig.testBit(5))
                    {
                        print("  FullStatus - EEPROM-Error = TRUE");
                    }
                    if (valueStatusBig.testBit(12))
                    {
                        print("  FullStatus - Alarm Threshold Read-Only = TRUE");
                    }

                    if (valueStatusBig.testBit(13))
                    {
                        print("  FullStatus - Flag for Overload = TRUE");
                    } if (valueStatusBig.testBit(14))
                    {
                        print("  FullStatus - Temperature Display = TRUE");
                    } if (valueStatusBig.testBit(15))
                    {
                        print("  FullStatus - CPS-Mode Display of Dose Rate = TRUE");
                    } if (valueStatusBig.testBit(16))
                    {
                        print("  FullStatus - Count Rate, Dose Rate, or Level Alarm = TRUE");
                    } if (valueStatusBig.testBit(17))
                    {
                        print("  FullStatus - Dose Alarm = TRUE");
                    } if (valueStatusBig.testBit(18))
                    {
                        print("  FullStatus - Safety Alarm = TRUE");
                    }
                    if (valueStatusBig.testBit(20))
                    {
                        print("  FullStatus - Value Alarm Threshold 1 = TRUE");
                    }
                    if (valueStatusBig.testBit(21))
                    {
                        print("  FullStatus - Value Alarm Threshold 2 = TRUE");
                    }
                    if (valueStatusBig.testBit(22))
                    {
                        print("  FullStatus - Accumulated Dose Alarm Threshold 1 = TRUE");
                    }
                    if (valueStatusBig.testBit(23))
                    {
                        print("  FullStatus - Accumulated Dose Alarm Threshold 2 = TRUE");
                    }
                    if (valueStatusBig.testBit(24))
                    {
                        print("  FullStatus - Low Energy Alarm = TRUE");
                    }
                    if (valueStatusBig.testBit(25))
                    {
                        print("  FullStatus - High Energy Alarm = TRUE");
                    }
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("fR");

                }
                else if (dataType.equalsIgnoreCase("z"))
                {
                    // z reply: the count rate as a float; a parse failure queues z again.
                    try {
                        sObj.setCountRate(Float.parseFloat(payload));
                    } catch (NumberFormatException e) {
                        BluetoothConnectionManager.getInstance(context).addCommandToQueue("z");
                    }
                }
                else if (dataType.equalsIgnoreCase("uR"))
                {
                    // uR reply: sprd and sprdgn types do nothing further, while prd and prder
                    // types queue fR and the AR5, AR7 and AR9 threshold reads.
                    try {
                        if (peripheralType.equalsIgnoreCase(context.getString(R.string.sprd))
                                ||
                                peripheralType.equalsIgnoreCase(context.getString(R.string.sprdgn))
                                ) {
                        }else if (peripheralType.equalsIgnoreCase(context.getString(R.string.prd))
                                || peripheralType.equalsIgnoreCase(context.getString(R.string.prder))
                                ) {

                            BluetoothConnectionManager.getInstance(context).addCommandToQueue("fR");
                            BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR5");
                            BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR7");
                            BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR9");

                        }
                    } catch (NumberFormatException e) {

                    }
                }
                else if (dataType.equalsIgnoreCase("jR"))
                {
                    try {
                        // jR reply: decimal flags, where bit 1 selects NiMH over Alkaline; a parse
                        // failure queues jR again.
                        BigInteger result=BigInteger.valueOf(Integer.parseInt(payload));
                        if(result.testBit(1)) {
                            displayDetails.setBatteryType("NiMH");
                        }else{
                            displayDetails.setBatteryType("Alkaline");
                        }
                    } catch (NumberFormatException e) {

                        BluetoothConnectionManager.getInstance(context).addCommandToQueue("jR");
                    }
                }
                else if (dataType.equalsIgnoreCase("fR"))
                {
                    try {
                        // fR reply for prd and prder types: the payload is one hexadecimal word.
                        // Bit 5 sets whether temperature is shown, bit 6 selects Fahrenheit over
                        // Celsius, and the count rate is then requested with z.
                        if (peripheralType.equalsIgnoreCase(context.getString(R.string.prd))
                                || peripheralType.equalsIgnoreCase(context.getString(R.string.prder))
                                ) {
                            // Radix 16 accepts only hex digits, so a payload such as "1g" throws,
                            // and the catch at the end drops the reply without queueing a retry.
                            BigInteger resultConfig=BigInteger.valueOf(Integer.parseInt(payload,16));
                            sObj.setTempDisplayed(resultConfig.testBit(5));
                            if(resultConfig.testBit(6)){
                                // Only Faren
                                sObj.setTemperatureUnit("F");
                            }else{
                                sObj.setTemperatureUnit("C");
                            }
                            BluetoothConnectionManager.getInstance(context).addCommandToQueue("z");
                        } else {

                            // Other types reply with space-separated hexadecimal words, and CR LF
                            // pairs are removed first so the last word parses. A reply with fewer
                            // than two words throws ArrayIndexOutOfBoundsException, which the
                            // NumberFormatException catch does not cover. A bad second word stops
                            // parsing after simplified mode has already been updated.
                            String[] configFields = replyParts[1].replaceAll("\\r\\n", "").split(" ");
                            int firstConfig = Integer.parseInt(configFields[0], 16);  // firstbyte
                            BigInteger result = BigInteger.valueOf(firstConfig);
                            AlarmInfo alarmInfo = displayDetails.getAlarmInfo();
                            if(alarmInfo == null){
                                alarmInfo = AlarmInfo.getInstance(context);
                            }
                            boolean simplifiedMode = false;
                            // Bit 13 of the first word sets simplified mode directly.
                            if (result.testBit(13))
                            {
                                simplifiedMode = true;
                                displayDetails.setSimplifiedMode(true);
                            }else{
                                displayDetails.setSimplifiedMode(false);
                            }

                            // Second word, example 0x3022: bits 1, 5, 12 and 13 are set. The
                            // battery is NiMH, temperature is shown in Celsius, the three-bit
                            // value below is 3, and alarm mode bit 8 is off.
                            BigInteger resultSecond = BigInteger.valueOf(Integer.parseInt(configFields[1], 16));  // second byte
                            if (resultSecond.testBit(1)) {
                                displayDetails.setBatteryType("NiMH");

                            } else {
                                displayDetails.setBatteryType("Alkaline");
                            }
                            sObj.setTempDisplayed(resultSecond.testBit(5));
                            if(resultSecond.testBit(6)){
                                // Only Farenheit
                                sObj.setTemperatureUnit("F");
                            }else {
                                sObj.setTemperatureUnit("C");
                            }

                            // Bits 12 to 14 form a three-bit value from 0 to 7.
                            boolean a1Val = resultSecond.testBit(12);
                            boolean a2Val = resultSecond.testBit(13);
                            boolean a3Val = resultSecond.testBit(14);
                            int newVal = 0;
                            if(a1Val){
                                newVal+=1;
                            }
                            if(a2Val){
                                newVal+=2;
                            }
                            if(a3Val){
                                newVal+=4;
                            }

                            // A non-zero three-bit value also turns simplified mode on when bit 13
                            // of the first word did not; when bit 13 was set, this step leaves
                            // simplified mode on.
                            if(!simplifiedMode && newVal <= 7 && newVal >0 ){
                                simplifiedMode = true;
                                displayDetails.setSimplifiedMode(simplifiedMode);
                            }else if(!simplifiedMode &&  newVal == 0){
                                displayDetails.setSimplifiedMode(false);
                            }
                            // Bit 8 sets the alarm mode flag on the alarm info. That object,
                            // created from the context when none was attached, is then stored back
                            // on the display details.
                            if(resultSecond.testBit(8)){
                                alarmInfo.setsAlarmMode(true);
                            }else{
                                alarmInfo.setsAlarmMode(false);
                            }
                            displayDetails.setAlarmInfo(alarmInfo);
                        }
                    }catch(NumberFormatException e) {

                    }
                }
                else if (dataType.equalsIgnoreCase("AR1"))
                {
                    // AR1 reply for types containing the sprd resource, using fields from the
                    // trimmed reply. Six or more fields set the four count-rate thresholds and the
                    // sigma from field 4. Exactly five fields set the same thresholds plus level
                    // threshold 1 from field 4, and fewer fields change nothing.
                    if (!StringUtils.isEmpty(peripheralType) && (peripheralType.contains(context.getResources().getString(R.string.sprd)))) {
                    try {
                    String[] fields = replyParts[1].trim().split(" ");
                    if(fields != null && fields.length >= 6) {
                        sObj.setSigma(Integer.parseInt(fields[4]));
                        sObj.setCountRateThreshold1(Float.parseFloat(fields[0]));
                        sObj.setCountRateThreshold2(Float.parseFloat(fields[1]));
                        sObj.setCountRateNThreshold1(Float.parseFloat(fields[2]));
                        sObj.setCountRateNThreshold2(Float.parseFloat(fields[3]));
                        // A positive sigma replaces count-rate threshold 1 with field 5. For "100
                        // 200 5 10 3 150", sigma 3 makes threshold 1 equal 150 instead of 100.
                        if (sObj.getSigma() > 0) {
                            float sigmaThreshold = Float.parseFloat(fields[5]);

                            sObj.setCountRateThreshold1(sigmaThreshold);
                        }
                    }
                        else if (fields != null && fields.length >= 5) {
                            sObj.setCountRateThreshold1(Float.parseFloat(fields[0]));
                            sObj.setCountRateThreshold2(Float.parseFloat(fields[1]));
                            sObj.setCountRateNThreshold1(Float.parseFloat(fields[2]));
                            sObj.setCountRateNThreshold2(Float.parseFloat(fields[3]));
                            sObj.setLevelThreshold1(Integer.parseInt(fields[4]));
                    }
                    } catch (NumberFormatException e) {
                        BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR1");
                    }
                    }else {
                        // Other types take level threshold 1 from the payload and go on to AR2; a
                        // parse failure queues AR1 again.
                        try {
                            sObj.setLevelThreshold1(Integer.parseInt(payload));
                            BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR2");

                        } catch (NumberFormatException e) {
                            BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR1");
                        }
                    }
                }
                else if (dataType.equalsIgnoreCase("AR2"))
                {
                    // AR2 reply for sprd types: with at least four fields, the first two are
                    // dose-rate thresholds scaled by 100, so "0.5 1.5 ..." gives 50 and 150. This
                    // branch has no catch, so a non-numeric field throws out of checkForData.
                    if (!StringUtils.isEmpty(peripheralType) && (peripheralType.contains(context.getResources().getString(R.string.sprd)))) {
                        String[] fields = replyParts[1].split(" ");
                        if(fields != null && fields.length >= 4) {

                            sObj.setDoseRateThreshold1(Float.parseFloat(fields[0]) * 100);
                            sObj.setDoseRateThreshold2(Float.parseFloat(fields[1]) * 100);
                        }
                    }
               else
                {
                    // Other types read level threshold 2 from the payload and retry AR2 on a parse
                    // failure.
                    try {
                        sObj.setLevelThreshold2(Integer.parseInt(payload));
                    } catch (NumberFormatException e) {
                        BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR2");
                    }

                }
                }
                else if (dataType.equalsIgnoreCase("AR7"))
                {
                    // AR7 and AR8 apply only to types that do not contain the sprd resource. The
                    // payload is parsed as a double and truncated toward zero to an int dose
                    // threshold, so "125" gives 125. AR7 chains to AR8, and any exception queues
                    // the same command again.
                    if (!StringUtils.isEmpty(peripheralType) && !(peripheralType.contains(context.getResources().getString(R.string.sprd)))) {
                        try {
                            sObj.setDoseThreshold1((int) Double.valueOf(payload).doubleValue());
                            BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR8");
                        } catch (NumberFormatException e) {
                            BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR7");
                        } catch (Exception e1){
                            BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR7");
                        }
                    }

                }else if (dataType.equalsIgnoreCase("AR8"))
                {
                    if (!StringUtils.isEmpty(peripheralType) && !(peripheralType.contains(context.getResources().getString(R.string.sprd)))) {
                        try {
                            sObj.setDoseThreshold2((int) Double.valueOf(payload).doubleValue());
                        } catch (NumberFormatException e) {
                            BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR8");
                        } catch (Exception e1){
                            BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR8");
                        }
                    }
                }
            else if (dataType.equalsIgnoreCase("AR5"))
            {
                // AR5 sets dose-rate threshold 1 and chains to AR6; AR6 sets threshold 2 and
                // ignores a parse failure.
                try {
                    sObj.setDoseRateThreshold1(Integer.parseInt(payload));
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR6");
                } catch (NumberFormatException e) {
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR5");
                }
            }
            else if (dataType.equalsIgnoreCase("AR6"))
            {
                try {
                    sObj.setDoseRateThreshold2(Integer.parseInt(payload));
                } catch (NumberFormatException e) {
                    e.getMessage();
                }
            }else if (dataType.equalsIgnoreCase("AR9"))
            {
                // AR9 reply: the sigma value decides the next read, AR3 when it is 0 and AR0
                // otherwise; a parse failure retries AR9.
                try {
                    int sigmaVal = Integer.parseInt(payload);
                    sObj.setSigma(sigmaVal);
                        if(sigmaVal == 0){
                            BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR3");
                        }else{
                            BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR0");
                        }
                } catch (NumberFormatException e) {
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR9");
                }
            }
            else if (dataType.equalsIgnoreCase("AR3"))
            {
                try {
                    // AR3 reply: sprd types read dose thresholds 1 and 2 from the first two of at
                    // least four space-separated fields. Other types set count-rate threshold 1
                    // from the payload and chain to AR4. Parse failures are ignored.
                    if (StringUtils.isNotBlank(peripheralType) && peripheralType.contains(context.getResources().getString(R.string.sprd))) {
                        String[] values = replyParts[1].split(" ");
                        if (values != null && values.length >= 4) {
                            sObj.setDoseThreshold1((float) Double.parseDouble(values[0]));
                            sObj.setDoseThreshold2((float) Double.parseDouble(values[1]));
                        }
                    } else {
                        sObj.setCountRateThreshold1(Integer.parseInt(payload));
                        BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR4");
                    }
                } catch (NumberFormatException e) {
                    e.getMessage();
                }
            }
            else if (dataType.equalsIgnoreCase("AR0"))
            {
                // AR0 reply: the value is stored as count-rate threshold 1 only for prd and prder
                // types, but AR4 is queued for every type once the payload parses.
                try {
                    int cps = Integer.parseInt(payload);

                    if(StringUtils.isNotBlank(peripheralType) && (peripheralType.equalsIgnoreCase(context.getResources().getString(R.string.prd)) || peripheralType.equalsIgnoreCase(context.getResources().getString(R.string.prder)))) {
                        sObj.setCountRateThreshold1(cps);
                    }
                    BluetoothConnectionManager.getInstance(context).addCommandToQueue("AR4");
                } catch (NumberFormatException e) {
                }
            }
            else if (dataType.equalsIgnoreCase("AR4"))
            {
                // AR4 ends the count-rate chain with threshold 2; a parse failure is ignored.
                try {
                    sObj.setCountRateThreshold2(Integer.parseInt(payload));
                } catch (NumberFormatException e) {
                }
            }
                else if(dataType.startsWith("Mt")){
                    // Spectra Data received
                    try {
                        SpectraManager.getInstance(context).parseSpectraQuickList(strData, replyParts[1]);
                    } catch (Exception e) {

                    }
                }
                else if (dataType.startsWith("MA")){
                    //Spectra Data received
                    try {
                        boolean parsevalue = SpectraManager.getInstance(context).parseNumberOfSpectra(strData);
                        if(parsevalue){
                            BluetoothConnectionManager.getInstance(context).removeLastFromQueue("MA");
                        }
                    } catch (Exception e) {
                    }
                }
                else if(strData.startsWith("Mg")) {
                    try {
                        SpectraManager.getInstance(context).parseSelectedSpectrum(strData);
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                // No Right data received. Potentially an error. Remove the last command attempted
                if(!StringUtils.isNotEmpty(hexData)){
                    // When hexData is null or empty, the last queued command is dropped by passing
                    // an empty tag, and the call returns without a broadcast.
                    BluetoothConnectionManager.getInstance(context).removeLastFromQueue("");
                    return;
                }
                //Check if the String is MA. Spectra number. Update the numberSpectra
                if(strData.startsWith("MA")){
                    try {
                        // MA reply: the number of spectra. The MA command is removed from the
                        // queue only when SpectraManager reports a successful parse. Exceptions
                        // from this and the following SpectraManager calls are caught and dropped.
                        boolean parsevalue = SpectraManager.getInstance(context).parseNumberOfSpectra(strData);
                        if(parsevalue){
                            BluetoothConnectionManager.getInstance(context).removeLastFromQueue("MA");
                        }
                    } catch (Exception e) {
                    }
                }

                //Check if the string is MM, a spectrum chunk
                else if(strData.startsWith("MM")) {
                    try {
                        // MM reply: a spectrum chunk, handed over as the raw bytes and the hex
                        // form as well as the decoded string.
                        SpectraManager.getInstance(context).parseSpectrumChunk(strData, value, hexData);
                    } catch (Exception e) {
                    }
                }else if(strData.startsWith("Mg")) {
                    try {
                        SpectraManager.getInstance(context).parseSelectedSpectrum(strData);
                    } catch (Exception e) {
                    }
                }
                // Check for triggers and nuclide data
                else if(strData.startsWith("MTPR")){
                    try {
                        // Prefix checks are case-sensitive, so replies starting with MT never
                        // reach the Mt branch at the end.
                        SpectraManager.getInstance(context).parseTriggerList(strData);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
                else if(strData.startsWith("MTn")){
                    try {
                        SpectraManager.getInstance(context).parseNuclideList(strData);
                    } catch (Exception e ) {
                    }
                }
                else if(strData.startsWith("MTR")){
                    try {
                        SpectraManager.getInstance(context).parseActiveNuclides(strData);
                    } catch (Exception e) {
                    }
                }
                else if(strData.startsWith("IRx")){
                    try {
                        SpectraManager.getInstance(context).parseFoundNuclides(strData);
                    }catch(Exception e){
                        e.getMessage();
                    }
                }
                else if(strData.startsWith("Mt")) {
                    try {
                        // Mt reply: the first four characters serve as the queue tag to
                        // acknowledge. A reply shorter than four characters throws from substring,
                        // and the catch swallows it before parsing starts.
                        BluetoothConnectionManager.getInstance(context).removeLastFromQueue(
                                strData.substring(0, 4)
                        );
                        SpectraManager.getInstance(context).parseSpectraQuickList(strData, hexData);
                    }catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
        }

        else if(uuid.equalsIgnoreCase(GattAttributes.RadEye_Char_CoverSettings_UUID)){
            // The raw bytes replace any earlier cover settings; nothing else is updated, but the
            // broadcast still follows.
            coverSettings=value;
        }

        else if(uuid.equalsIgnoreCase(GattAttributes.RadEye_Char_FirmwareRevision_UUID)){
            // Cover firmware version: acknowledges cover_version, then compares the reply, read as
            // a float, with 0.76, so "0.75" is reported as not compatible. parseFloat has no catch
            // here, so a non-numeric reply throws before the broadcast.
            BluetoothConnectionManager.getInstance(context).removeLastFromQueue("cover_version");
            String coverfirmware= new String(value);
            float dversionCombine=Float.parseFloat(coverfirmware);
            float reqVersion=0.76f;
            if(dversionCombine < reqVersion){
                BluetoothConnectionManager.getInstance(context).notCompatible("cover_version");
            }
        }
        else if(uuid.equalsIgnoreCase(GattAttributes.RadEye_Char_ModelNumber_UUID)){
            // Device firmware version: acknowledges device_version, then compares the version from
            // getDeviceVersion with a minimum chosen by an exact, case-sensitive type match: 2.05
            // for sprder, 1.17 for sprd, and 3.07 for any other type.
            BluetoothConnectionManager.getInstance(context).removeLastFromQueue("device_version");
            float dversionCombine=getDeviceVersion(value);
            float reqVersion=3.07f;

            if(peripheralType.equals(context.getString(R.string.sprder))){
                reqVersion = 2.05f;
            }

            else if(peripheralType.equals(context.getString(R.string.sprd))){
                reqVersion = 1.17f;
            }

            if(dversionCombine < reqVersion){
                BluetoothConnectionManager.getInstance(context).notCompatible("device_version");
            }
        }
        // Reached by every path without an early return, including an unrecognised UUID: the
        // secondary details are attached to the display details and FRESH_DATA_EVENT is broadcast.
        displayDetails.setDetailsSection(sObj);
        notifyUI();
    }
    /**
     * Takes the text after the leading E of a space-separated token, and when several tokens start
     * with E, the last one wins. For "X E3.10" the result is 3.1.
     */
    private float getDeviceVersion(byte[] value){
        String version="";
        String fullVALUE = new String(value);
        String [] splitVal = fullVALUE.split(" ");
        for(String param :splitVal){
            if(param.startsWith("E")){
                version = param.substring(1);
            }
        }
        // A model string without a readable version gives 0, which fails the firmware check
        float dversionCombine=NumberUtils.toFloat(version);
        return dversionCombine;
    }
    /**
     * Reads the bytes as consecutive little-endian ints, since asIntBuffer keeps the buffer's byte
     * order. Trailing bytes beyond a multiple of four are ignored, so ten bytes give two ints and
     * fewer than four bytes give an empty array.
     */
    public int[] toIntArray(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int[] ints = new int[data.length / 4];
        IntBuffer ib = buf.asIntBuffer();
        ib.get(ints);
        return ints;
    }

    /**
     * The intent carries only the action and a true flag, so a receiver has to read the new values
     * from the singletons.
     */
    private void notifyUI() {
        Intent intent = new Intent(FRESH_DATA_EVENT);
        intent.putExtra(FRESH_DATA_AVAILABLE,
                true);
        context.sendBroadcast(intent);
    }

    /**
     * Acts only when the DisplayDetails singleton already has alarms. It then adds the given text
     * to that singleton's primary alarm list, marks the passed details as having alarms, and
     * stores the alarm object on them. Otherwise the passed object is returned unchanged.
     */
    private DisplayDetails validateAlarm(DisplayDetails displayDetails, String alarmValueAlarm1) {
        if(DisplayDetails.getInstance().isHasAlarms()) {
            AlarmInfo obj = DisplayDetails.getInstance().getAlarmInfo();
            obj.setPrimaryAlarmsList(alarmValueAlarm1);
            displayDetails.setHasAlarms(true);
            displayDetails.setAlarmInfo(obj);
            return displayDetails;
        }
        return displayDetails;
    }

    private void print(String s) {
    }

    /**
     * Decodes the full-status word into warnings, primary alarms, NBR, neutron and HDRD state.
     * Most bits add their entry when set and remove it when clear, so the lists follow the latest
     * packet. hasAlarms starts false and is set by each active condition.
     */
    private void fullStatusTask(byte[] statusFull, DisplayDetails displayDetails, String peripheralType) {

        // Works on the AlarmInfo instance from the context, not on the one already attached to
        // displayDetails.
        AlarmInfo alarmInfo = AlarmInfo.getInstance(context);
        displayDetails.setHasAlarms(false);
        String barValue = "";
        if(displayDetails != null
                ){
            barValue = displayDetails.getBarType();
        }

        // An alarm suffix saved by an earlier call is joined to the bar type as soon as one is
        // known, for example "Dose Rate" plus " Alarm 1".
        if(StringUtils.isNotEmpty(barValue) && StringUtils.isNotEmpty(pendingAlarm)){
            // A gamma alarm raised before the bar type was known
            alarmInfo.setPrimaryAlarmsList(barValue + pendingAlarm);
            pendingAlarm = "";
        }

        ByteBuffer bf = ByteBuffer.wrap(statusFull);
        bf.order(ByteOrder.LITTLE_ENDIAN);

        // The block must hold at least four bytes for this relative little-endian read.
        int flagState = bf.getInt();
        BigInteger valueStatusBig = BigInteger.valueOf(flagState);

        // Bits 0 to 5 are warnings, each with a fixed text.
        if (valueStatusBig.testBit(0)) {
            print("  FullStatus - HV-Error = TRUE");
            displayDetails.setHasAlarms(true);
            alarmInfo.setWarningsList("HV-Error");
        }else{
            alarmInfo.removeFromWarningsList("HV-Error");
        }
        if (valueStatusBig.testBit(1)) {
            print("  FullStatus - Detector Error = TRUE");
            displayDetails.setHasAlarms(true);
            alarmInfo.setWarningsList("Detector error");
        }else{
            alarmInfo.removeFromWarningsList("Detector error");
        }
        if (valueStatusBig.testBit(2)) {
            print("  FullStatus - Battery Low = TRUE");
            displayDetails.setHasAlarms(true);
            alarmInfo.setWarningsList("Low battery voltage");
        }else{
            alarmInfo.removeFromWarningsList("Low battery voltage");
        }
        if (valueStatusBig.testBit(3)) {
            print("  FullStatus - BLUETOOTH ERROR= TRUE");
            displayDetails.setHasAlarms(true);
            alarmInfo.setWarningsList("Bluetooth error");
        }else{
            alarmInfo.removeFromWarningsList("Bluetooth error");
        }
        if (valueStatusBig.testBit(4)) {
            print("  FullStatus - Watchdog = TRUE");
            displayDetails.setHasAlarms(true);
            alarmInfo.setWarningsList("Watchdog error");

        }else{
            alarmInfo.removeFromWarningsList("Watchdog error");
        }
        if (valueStatusBig.testBit(5)) {
            print("  FullStatus - EEPROM-Error = TRUE");
            displayDetails.setHasAlarms(true);
            alarmInfo.setWarningsList("EEPROM checksom error");
        }else{
            alarmInfo.removeFromWarningsList("EEPROM checksom error");
        }
        // Bit 9 turns HDRD mode on and counts as an alarm; HDRD mode is switched off when the bit
        // is clear.
        if (valueStatusBig.testBit(9)) {
            displayDetails.setHasAlarms(true);
            displayDetails.setHdrdModeActive(true);
        }else{
            displayDetails.setHdrdModeActive(false);
        }
        // Logged at error level on every full-status packet.
        Log.e("BLEParseData","SET HDRD FLAG TO: "+displayDetails.getHDRDModeActive());

        if (valueStatusBig.testBit(23)) {
            print("  FullStatus -  SAFETY ALARM");
            displayDetails.setHasAlarms(true);
            alarmInfo.setPrimaryAlarmsList("Safety alarm");
        }else{
            alarmInfo.removeFromPrimaryAlarmsList("Safety alarm");
        }
        // The gamma alarm 1 text is the bar type plus " Alarm 1". With no bar type yet, the suffix
        // waits in pendingAlarm. Clearing removes only the text built from the current bar type.
        if (valueStatusBig.testBit(16)) {
            print("  FullStatus - ALARM 1 GAMMA");
            if(StringUtils.isNotEmpty(barValue)){
                alarmInfo.setPrimaryAlarmsList(barValue + " Alarm 1");
                pendingAlarm = "";
            }else{
                pendingAlarm = " Alarm 1";
            }
            displayDetails.setHasAlarms(true);
        }else{
            alarmInfo.removeFromPrimaryAlarmsList(barValue+" Alarm 1");
        }
        // Alarm 2 removes the alarm 1 entry, so when bits 16 and 17 are both set, only alarm 2
        // stays listed.
        if (valueStatusBig.testBit(17)) {
            print("  FullStatus -  ALARM 2 GAMMA");
            if(StringUtils.isNotEmpty(barValue)){
                alarmInfo.setPrimaryAlarmsList(barValue + " Alarm 2");
                alarmInfo.removeFromPrimaryAlarmsList(barValue + " Alarm 1");
                pendingAlarm = "";
            }else{
                pendingAlarm = " Alarm 2";
            }
            displayDetails.setHasAlarms(true);
        }else{
            alarmInfo.removeFromPrimaryAlarmsList(barValue + " Alarm 2");
        }

        // Bit 28, the gamma S-alarm, is checked only for sprd types; other types leave its
        // previous value.
        if(peripheralType.contains(context.getString(R.string.sprd))){

            if (valueStatusBig.testBit(28)) {
                print("  FullStatus -  GAMMA S-Alarm");
                displayDetails.setHasAlarms(true);
                alarmInfo.setGammaSAlarm("Alarm: S-Alarm");
            }else{
                alarmInfo.setGammaSAlarm(null);
            }
        }
        //Bits 18 and 19 encode the NBR energy alarm
        boolean nbrAlarmLow = valueStatusBig.testBit(18);
        boolean nbrAlarmMid = valueStatusBig.testBit(19);


        // Both NBR bits mean high energy, and neither bit clears the NBR alarm. Bit 19 alone means
        // mid energy, for sprd types only, and bit 18 alone means low energy. In simplified mode
        // every active level is shown as NBR artificial energy.
        if(nbrAlarmLow && nbrAlarmMid) {
            print("  FullStatus - NBR high energy alarm");
            if(displayDetails.isSimplifiedMode()){
                alarmInfo.setNbrAlarm("NBR artificial energy");
            }else{
                alarmInfo.setNbrAlarm("NBR high energy");
            }

            displayDetails.setHasAlarms(true);
        }
        else if(!(nbrAlarmLow) && !(nbrAlarmMid)) {

            alarmInfo.setNbrAlarm(null);
        }
        else if (nbrAlarmMid) {
            // For types that do not contain the sprd resource, bit 19 alone leaves the previous
            // NBR alarm in place.
            if(peripheralType.contains(context.getString(R.string.sprd))) {
                print("  FullStatus - NBR mid energy alarm");
                if (displayDetails.isSimplifiedMode()) {
                    alarmInfo.setNbrAlarm("NBR artificial energy");
                } else {
                    alarmInfo.setNbrAlarm("NBR mid energy");
                }
                displayDetails.setHasAlarms(true);

            }

        }else if (nbrAlarmLow) {
            print("  FullStatus - NBR low energy alarm");

            if(displayDetails.isSimplifiedMode()) {
                alarmInfo.setNbrAlarm("NBR artificial energy");
            }else {
                alarmInfo.setNbrAlarm("NBR low energy");
            }
            displayDetails.setHasAlarms(true);

        }
        else{
            alarmInfo.setNbrAlarm(null);
        }

        // Neutron alarms apply only to sprd types. When bits 20 and 21 are both set, alarm 2 is
        // written last and replaces alarm 1.
        if(peripheralType.contains(context.getString(R.string.sprd))){
            if (valueStatusBig.testBit(20) || valueStatusBig.testBit(21)) {
                if (valueStatusBig.testBit(20)) {
                    print("  FullStatus - ALARM 1 NEUTRON");
                    displayDetails.setHasAlarms(true);
                    alarmInfo.setNeutronAlarm("Neutron alarm 1");
                }
                if (valueStatusBig.testBit(21)) {
                    print("  FullStatus -  ALARM 2 NEUTRON");
                    displayDetails.setHasAlarms(true);
                    alarmInfo.setNeutronAlarm("Neutron alarm 2");
                }
            }else{
                alarmInfo.setNeutronAlarm(null);
            }
        }
        // Bit 22 is the dose alarm, with a fixed text that does not depend on the bar type.
        if (valueStatusBig.testBit(22)) {
            print("  FullStatus - DOSE ALARM");
            displayDetails.setHasAlarms(true);
            alarmInfo.setPrimaryAlarmsList("Dose alarm");
        }else{
            alarmInfo.removeFromPrimaryAlarmsList("Dose alarm");
        }
        // Bit 24 uses a type-dependent text, and the clear branch removes only the text for the
        // current type.
        if (valueStatusBig.testBit(24)) {
            print("  FullStatus - OVERLOAD G");
            displayDetails.setHasAlarms(true);
            if(peripheralType.contains(context.getString(R.string.sprd))) {
                alarmInfo.setWarningsList("Gamma Overload");
            }else{
                alarmInfo.setWarningsList("Overload");

            }
        }else{
            if(peripheralType.contains(context.getString(R.string.sprd))) {
                alarmInfo.removeFromWarningsList("Gamma Overload");
            }else{
                alarmInfo.removeFromWarningsList("Overload");

            }
        }
        // Bit 25 is the neutron overload warning, checked for every type.
        if (valueStatusBig.testBit(25)) {
            print("  FullStatus - OVERLOAD N");
            displayDetails.setHasAlarms(true);
            alarmInfo.setWarningsList("Neutron Overload");
        }else{
            alarmInfo.removeFromWarningsList("Neutron Overload");
        }
    }
}
