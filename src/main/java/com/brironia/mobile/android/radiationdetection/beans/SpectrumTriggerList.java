package com.brironia.mobile.android.radiationdetection.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The trigger list saved with a spectrum: byte 0 the active trigger list number, byte 1 the number n of
 * active nuclides (at most 62), bytes 2..n+1 their numbers in the nuclide library. The block is 64 bytes;
 * the 10 bytes after it in the 74 bytes handed in belong to the neutron spectrum and are not read.
 * The nuclide library and the found nuclides come with their own commands (MTn0-2, IRx) and are set later.
 */
public class SpectrumTriggerList implements Serializable {

    private static final int MAX_ACTIVE_NUCLIDES = 62;

    private int activeTriggerList;
    /**
     * The lists are public and start empty. nuclideList and foundNuclides stay empty until their
     * own answers are set.
     */
    public List<Integer> activeNuclides = new ArrayList<Integer>();
    public List<String> nuclideList = new ArrayList<String>();
    public List<SpectrumNuclide> foundNuclides = new ArrayList<SpectrumNuclide>();

    public SpectrumTriggerList(byte[] value) {
        activeTriggerList = value[0] & 0xFF;
        // The count is capped at 62 so that index 2 + count stays inside the 64-byte block. value
        // must hold at least count + 2 bytes.
        int count = Math.min(value[1] & 0xFF, MAX_ACTIVE_NUCLIDES);
        for (int i = 0; i < count; i++) {
            // Library numbers are read unsigned, 0-255.
            activeNuclides.add(value[2 + i] & 0xFF);
        }
    }

    public void setActiveTriggerList(int activeTriggerList) {
        this.activeTriggerList = activeTriggerList;
    }

    /**
     * Replaces the list read from the bytes. The given list is kept as is, not copied.
     */
    public void setActiveNuclides(List<Integer> activeNuclides) {
        this.activeNuclides = activeNuclides;
    }

    public void setNuclideList(List<String> nuclideList) {
        this.nuclideList = nuclideList;
    }

    public List<SpectrumNuclide> getFoundNuclides() {
        return foundNuclides;
    }

    public void setFoundNuclides(List<SpectrumNuclide> foundNuclides) {
        this.foundNuclides = foundNuclides;
    }

    @Override
    public String toString() {
        return "activeTriggerList=" + activeTriggerList + " activeNuclides=" + activeNuclides
                + " nuclideList=" + nuclideList + " foundNuclides=" + foundNuclides;
    }
}
