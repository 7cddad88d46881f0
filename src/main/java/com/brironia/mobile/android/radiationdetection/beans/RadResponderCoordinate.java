package com.brironia.mobile.android.radiationdetection.beans;

/**
 * Where a RadResponder collection was taken: latitude and longitude in decimal degrees, as text.
 */
public class RadResponderCoordinate {

    /**
     * There are no getters: these fields are only written, through the setters.
     */
    private String latitude;
    private String longitude;

    public RadResponderCoordinate() {
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
