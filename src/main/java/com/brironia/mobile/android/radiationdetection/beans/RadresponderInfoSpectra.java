package com.brironia.mobile.android.radiationdetection.beans;

import java.util.ArrayList;

/**
 * The spectra part of a RadResponder upload (see RadResponderSet): each spectrum with its N42 file,
 * the isotopes the device identified and the readings taken with it.
 */
public class RadresponderInfoSpectra {

    /**
     * One spectrum of the upload. The file and both lists are stored as handed in, not copied, so
     * later changes to them by the caller show up here.
     */
    public static class RD_RadResponderSpectrum {

        private String startDate;
        private String endDate;
        /**
         * Marks a background spectrum; its exposures carry the matching remark.
         */
        private boolean isBackground;
        private RD_RadResponderFile file;
        private ArrayList<RD_RadResponderIdentifiedIsotope> identifiedIsotopes;
        private ArrayList<RD_RadResponderExposure> exposures;

        public RD_RadResponderSpectrum(String startDate, String endDate, boolean isBackground, RD_RadResponderFile file,
                                       ArrayList<RD_RadResponderIdentifiedIsotope> identifiedIsotopes, ArrayList<RD_RadResponderExposure> exposures) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.isBackground = isBackground;
            this.file = file;
            this.identifiedIsotopes = identifiedIsotopes;
            this.exposures = exposures;
        }
    }

    /**
     * An N42 file, its content base64-encoded.
     */
    public static class RD_RadResponderFile {

        private String content;
        private String fileName;

        public RD_RadResponderFile(String content, String fileName) {
            this.content = content;
            this.fileName = fileName;
        }
    }

    /**
     * One isotope named by the device. The probability is stored exactly as passed, with no
     * rescaling here.
     */
    public static class RD_RadResponderIdentifiedIsotope {

        private String isotope;
        private float probability;

        public RD_RadResponderIdentifiedIsotope(String isotope, float probability) {
            this.isotope = isotope;
            this.probability = probability;
        }
    }

    /**
     * One reading of a spectrum, e.g. the gamma count rate in cps; remark marks the readings of its background spectrum.
     */
    public static class RD_RadResponderExposure {

        private String radiationType;
        private String unit;
        private float value;
        private RD_RadResponderEquipment equipment;
        private String remark;

        /**
         * All five values are stored as given; nothing checks equipment or remark for null.
         */
        public RD_RadResponderExposure(String radiationType, String unit, float value, RD_RadResponderEquipment equipment, String remark) {
            this.radiationType = radiationType;
            this.unit = unit;
            this.value = value;
            this.equipment = equipment;
            this.remark = remark;
        }
    }

    /**
     * The instrument that took a reading, by its part (serial) number.
     */
    public static class RD_RadResponderEquipment {

        /**
         * The part number is stored as given, as text.
         */
        private String partNumber;

        public RD_RadResponderEquipment(String partNumber) {
            this.partNumber = partNumber;
        }
    }
}
