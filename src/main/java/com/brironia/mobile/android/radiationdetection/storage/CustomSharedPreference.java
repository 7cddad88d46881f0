/*
 * Keeps app settings as key/value pairs in a SecurePreferences file, reached through one shared
 * instance. initContext must run before anything is stored or read. Until it does, the string and
 * integer getters return their defaults and the setters do nothing. List values are kept as one
 * comma-joined string, which storeInPrefArray appends to and getArrayFromPref splits.
 */
package com.brironia.mobile.android.radiationdetection.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.securepreferences.SecurePreferences;

import org.apache.commons.lang3.StringUtils;

public class CustomSharedPreference {

    private SharedPreferences preferences;

    /**
     * Lazily created by getInstance and shared by every caller. The underlying store belongs to it
     * once initContext has run.
     */
    private static CustomSharedPreference customSharedPreference;

    private static String SEPARATOR = ",";

    public static final String PERIPHERALS = "peripheraladdress";
    public static final String PERIPHERAL_NAME = "peripheralname";
    public static final String PERIPHERAL_TYPE = "peripheraltype";
    public static final String EVENT_LAST_LOG_TIME = "eventlastlog";
    public static final String EVENT_LAST_LOG_TIME_BLE = "eventlastlogble";
    public static final String EVENT_TIME_INTERVAL = "eventtimeinterval";
    public static final String DEVICE_NAME = "device_name";
    public static final String LOCATION_SHARE ="locationshare";
    public static final String LOCATION_LAT ="lat";
    public static final String LOCATION_LONG ="lng";

    public static final String NOTIFICATION_COUNT ="notificationcount";

    public static final String LAST_RAD_EVENT_ID ="eventid";
    public static final String LAST_RAD_EVENT_NAME ="eventname";
    public static final String LAST_RAD_EVENT_SPONSOR ="eventsponsor";
    public static final String LAST_RAD_EVENT_ISACTIVE ="eventisactive";
    public static final String LAST_RAD_EVENT_STARTDATE ="enetstartdate";
    public static final String LAST_RAD_EVENT_ENDDATE ="eventenddate";





    Context context ;
    private CustomSharedPreference(){}

    public static CustomSharedPreference getInstance(){
        if(customSharedPreference==null) {
            customSharedPreference = new CustomSharedPreference();
        }
        return customSharedPreference;
    }


    /**
     * Swaps in the SecurePreferences-backed store. A second call replaces the store that earlier
     * reads and writes used.
     */
    public void initContext(Context context) {
        this.context = context;
        preferences = new SecurePreferences(context, "PREFERENCES_PASSWORD_PLACEHOLDER", "radeye_prefs.xml");
    }

    //append data to arrays
    public void storeInPrefArray(String key, String value) {
        // getStringFromPref gives "" for a missing key, so the first value is stored bare and
        // later ones get a leading comma: "a", then "a,b".
        String val = getStringFromPref(key);
        SharedPreferences.Editor editor = preferences.edit();
        if (StringUtils.isEmpty(val)) {
            editor.putString(key, value);
        } else {
            val = val + SEPARATOR + value;
            editor.putString(key, val);
        }
        // commit writes synchronously, so the appended value is visible to the next read on any
        // thread.
        editor.commit();
    }



    public void storeStringInPref(String key, String value) {

        if (value == null) return;
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getStringFromPref(String key) {
        if (preferences == null) {
            return "";
        }
        return preferences.getString(key, "");
    }



    public void storeIntegerInPref(String key, int value) {
        if(preferences==null)return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns -1 for a missing key, before initContext, or when the key holds a non-integer value.
     * A stored -1 can't be told apart from these cases.
     */
    public int getIntegerFromPref(String key) {
        if (preferences == null) {
            return -1;
        }
        int result = -1;
        try{
            result = preferences.getInt(key, -1);
        }catch(ClassCastException cce){

        }
        return result;
    }

    /**
     * value is never null here, because getStringFromPref falls back to "". An empty or missing
     * key therefore yields a one-element array holding "". A stored value that itself contains a
     * comma comes back as two elements.
     */
    public String[] getArrayFromPref(String key) {
        String value = getStringFromPref(key);
        String[] arr = null;
        if (value != null) {
            arr = value.split(SEPARATOR);
        }
        return arr;
    }



    public void storeBooleanInPref(String key, boolean val) {
        if(preferences==null)return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    /**
     * A blank key, a missing key and a non-boolean value all read as false.
     */
    public boolean getBooleanFromPref(String key) {
        if(StringUtils.isBlank(key)){
            return false;
        }
        boolean result = false;
        try{
            result = preferences.getBoolean(key, false);
        }catch(ClassCastException cce){

        }
        return result;
    }

}
