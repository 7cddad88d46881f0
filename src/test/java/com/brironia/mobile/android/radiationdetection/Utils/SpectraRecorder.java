/*
 * Test observer for SpectraManager that keeps the latest quick list, every progress percent and
 * the last non-null N42 path. Its static helpers push a SpectrumMemory reply into ParseDeviceData
 * on the RadEye poll characteristic as raw bytes together with their hex text.
 */
package com.brironia.mobile.android.radiationdetection.Utils;

import android.content.Context;

import com.brironia.mobile.android.radiationdetection.beans.SpectrumStructure;
import com.brironia.mobile.android.radiationdetection.bluetooth.GattAttributes;
import com.brironia.mobile.android.radiationdetection.bluetooth.ParseDeviceData;

import java.util.ArrayList;

import radeye.SpectrumMemory;

/**
 * Records what SpectraManager tells the Spectra screen.
 */
public class SpectraRecorder implements SpectraObserver {

    public final ArrayList<SpectraManager.SpectrumQuickInfo> listed = new ArrayList<>();
    public final ArrayList<Integer> percents = new ArrayList<>();
    public String n42Path;

    @Override
    public void spectraList(ArrayList<SpectraManager.SpectrumQuickInfo> spectraList) {
        // Each call replaces the list, so listed holds only the latest one.
        listed.clear();
        listed.addAll(spectraList);
    }

    @Override
    public void downloadUpdate(int percent, int index, String n42FilePath, SpectrumStructure data) {
        percents.add(percent);
        // Null paths are ignored so a later progress call cannot erase a path already reported.
        if (n42FilePath != null) {
            n42Path = n42FilePath;
        }
    }

    /**
     * The device's reply to a command, handed to the app as its Bluetooth service does: raw bytes and their hex text.
     */
    public static void deliver(Context context, SpectrumMemory memory, String command) {
        deliver(context, memory.answer(command));
    }

    public static void deliver(Context context, byte[] reply) {
        StringBuilder hex = new StringBuilder();
        for (byte b : reply) {
            // Each byte as two uppercase hex digits and a space, e.g. 0x0A becomes 0A; the
            // trailing space is trimmed below.
            hex.append(String.format("%02X ", b));
        }
        new ParseDeviceData(context).checkForData(GattAttributes.RadEye_Char_RadEyePoll_UUID, reply, hex.toString().trim());
    }
}
