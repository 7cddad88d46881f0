package com.brironia.mobile.android.radiationdetection.Utils;

/**
 * Sizes of the blocks of a Status frame. A frame starts with the AutoStatus-sized
 * header whose bits announce the blocks that follow, in bit order.
 */
public class Statuses {

    /**
     * A header announcing FullStatus and DoseRateStatus makes a frame of 2 + 4 + 4 = 10 bytes.
     */
    public byte[] AutoStatus = new byte[2];
    public byte[] FullStatus = new byte[4];
    public byte[] DoseRateStatus = new byte[4];
    public byte[] DoseStatus = new byte[4];
    public byte[] TemperatureStatus = new byte[1];
    public byte[] VoltageStatus = new byte[1];
    public byte[] TypeStatus = new byte[2];
    public byte[] CountRateStatus = new byte[4];
    public byte[] ValueUnitsStatus = new byte[4];
    public byte[] Value1Status = new byte[4];
    public byte[] Value2Status = new byte[4];
    public byte[] Value3Status = new byte[4];
    public byte[] combinedStatus = new byte[2];
}
