/*
 * Holds one event's identifier, name, sponsor name, start and end dates and an active flag as a
 * plain mutable bean; values go in through setters after the empty constructor, and nothing is
 * checked or parsed.
 */
package com.brironia.mobile.android.radiationdetection.beans;

public class EventsRadInfo {

    private String id;
    private String name;
    private String sponsorName;
    /**
     * Dates are kept as the text given, so any ordering or format check is up to the reader.
     */
    private String startDate;
    private String endDate;
    private boolean active;

    public EventsRadInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public void setSponsorName(String sponsorName) {
        this.sponsorName = sponsorName;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
