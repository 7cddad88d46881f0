/*
 * Holds one record's field data: event and record IDs, collection date, address, a coordinate,
 * field samples, surveys, observations and spectra. It is a plain mutable bean whose getters
 * return the stored collections themselves, so changes made through a returned list show up in the
 * set. The full constructor fills in the event, date, coordinate, surveys and spectra and starts
 * empty sample and observation lists, leaving recordId and address null.
 */
package com.brironia.mobile.android.radiationdetection.beans;

import java.util.ArrayList;
import java.util.List;

public class RadResponderSet {
    private int eventId;
    private String recordId;
    private String collectionDate;
    private String address;
    private RadResponderCoordinate coordinate;
    private ArrayList<String> fieldSamples;
    private List<RadResponderFieldSurvey> fieldSurveys;
    private ArrayList<String> observations;
    /**
     * Package-private and initialised to an empty list, so after the no-arg constructor spectra is
     * empty while fieldSamples, fieldSurveys and observations are null.
     */
    ArrayList<RadresponderInfoSpectra.RD_RadResponderSpectrum> spectra = new ArrayList<>();

    public RadResponderSet() {
    }

    /**
     * Samples and observations start as new empty lists here. The survey and spectra lists passed
     * in are stored as given, so they are shared with the caller, and a null spectra argument
     * replaces the default empty list.
     */
    public RadResponderSet(int eventId, String collectionDate, RadResponderCoordinate coordinate, List<RadResponderFieldSurvey> fieldSurveys, ArrayList<RadresponderInfoSpectra.RD_RadResponderSpectrum> spectra) {
        this.eventId = eventId;
        this.collectionDate = collectionDate;
        this.coordinate = coordinate;
        this.fieldSamples = new ArrayList<>();
        this.fieldSurveys = fieldSurveys;
        this.observations = new ArrayList<>();
        this.spectra = spectra;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getCollectionDate() {
        return collectionDate;
    }

    public void setCollectionDate(String collectionDate) {
        this.collectionDate = collectionDate;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public RadResponderCoordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(RadResponderCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public ArrayList<String> getFieldSamples() {
        return fieldSamples;
    }

    public void setFieldSamples(ArrayList<String> fieldSamples) {
        this.fieldSamples = fieldSamples;
    }

    public List<RadResponderFieldSurvey> getFieldSurveys() {
        return fieldSurveys;
    }

    public void setFieldSurveys(List<RadResponderFieldSurvey> fieldSurveys) {
        this.fieldSurveys = fieldSurveys;
    }

    public ArrayList<String> getObservations() {
        return observations;
    }

    public void setObservations(ArrayList<String> observations) {
        this.observations = observations;
    }

    public ArrayList<RadresponderInfoSpectra.RD_RadResponderSpectrum> getSpectra() {
        return spectra;
    }

    public void setSpectra(ArrayList<RadresponderInfoSpectra.RD_RadResponderSpectrum> spectra) {
        this.spectra = spectra;
    }
}
