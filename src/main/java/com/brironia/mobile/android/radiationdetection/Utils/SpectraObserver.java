package com.brironia.mobile.android.radiationdetection.Utils;

import com.brironia.mobile.android.radiationdetection.beans.SpectrumStructure;

import java.util.ArrayList;

/**
 * Told by SpectraManager about the spectra list read from the device and about the progress of a download.
 */
public interface SpectraObserver {

    void spectraList(ArrayList<SpectraManager.SpectrumQuickInfo> spectraList);

    /**
     * @param percent     progress of the current spectrum, 100 when it is done
     * @param index       1-based position of the spectrum in the download list
     * @param n42FilePath the written N42 file when done, else null
     * @param data        the decoded spectrum when done, else null
     */
    void downloadUpdate(int percent, int index, String n42FilePath, SpectrumStructure data);
}
