/*
 * Stores radiation readings and known device addresses in SQLite through one shared instance,
 * built on SqliteStorage. Callers must run open() first, because every query goes through the db
 * field, which stays null until then. insertEvents turns a DisplayDetails reading plus the stored
 * peripheral address, name and optional location into an event row. It then trims the table to
 * 1000 rows by oldest timestamp. postfillData goes back over rows inserted in the last eight
 * seconds and writes secondary values into them. getEventLogs and getDeviceFromDB read rows back
 * as string maps for the stored peripheral and the device history table.
 */
package com.brironia.mobile.android.radiationdetection.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.beans.AlarmInfo;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.beans.SecondaryDetails;
import com.brironia.mobile.android.radiationdetection.location.CustomLocationManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DataBaseSource {
    private SqliteStorage sqliteStorage;
    private SQLiteDatabase db;
    private Context context;
    static DataBaseSource dataBaseSource;


    /**
     * The Context passed on the first call is the only one kept; Contexts passed later are
     * ignored.
     */
    public static DataBaseSource getInstance(Context context){
        if(dataBaseSource==null){
            dataBaseSource = new DataBaseSource(context);
        }
        return dataBaseSource;
    }

    private DataBaseSource(Context context){
        this.context =context;
        sqliteStorage = new SqliteStorage(context);
    }

    /**
     * Opens a writable handle only when none is open, so repeated calls reuse the same database.
     */
    public synchronized void open() throws SQLException {
        if(!isOpen()){
            db = sqliteStorage.getWritableDatabase();
        }
    }

    public synchronized boolean isOpen(){
        if(db!=null){
            return db.isOpen();
        }
        return false;
    }

    public synchronized void close(){
        if(sqliteStorage!=null && sqliteStorage.isOpen()){
            sqliteStorage.close();
        }
    }

    /**
     * Counts every event row, across all devices; insertEvents uses it as its trim condition.
     */
    private synchronized long CountOfLogs(){
        String sql = "SELECT COUNT(*) FROM " + SqliteConstants.TABLE_EVENTS;
        SQLiteStatement statement = db.compileStatement(sql);
        long count = statement.simpleQueryForLong();
        Log.e("db operation","total events:"+count);
        return count;
    }

    public synchronized void removeOldLogs(){
        Log.e("db operation", "remove old logs");
        // Deletes every row whose timestamp equals the table minimum, so rows sharing the oldest
        // timestamp go together in one call.
        String sql = "timestamp=(SELECT MIN(timestamp) FROM " + SqliteConstants.TABLE_EVENTS + ")";
        db.delete(SqliteConstants.TABLE_EVENTS,sql,null);
    }

    public synchronized void clearAllLogs(){
        Log.e("db operation", "clear all logs");
        db.delete(SqliteConstants.TABLE_EVENTS,null,null);
    }
    /**
     * getIntegerFromPref returns -1 when the preference was never set, and -1 is non-zero. So an
     * unset preference counts as enabled whenever location permission is granted; only a stored 0
     * turns it off.
     */
    public boolean isLocationPrefEnabled(){
        int locationpref = CustomSharedPreference.getInstance().getIntegerFromPref(CustomSharedPreference.LOCATION_SHARE);
        if(locationpref!=0 && CustomLocationManager.getInstance().checkLocationPermission()){
            return true;
        }
        return false;
    }
    /**
     * Looks at the four rows with the highest _id, newest first, and collects those stamped less
     * than 8000 ms before now. For example, rows stamped 3 s, 5 s and 12 s ago give {id1, id2, 0,
     * 0}. Slots left unfilled stay 0, and postfillData skips them by requiring id > 0. A timestamp
     * that is not numeric is skipped through the NumberFormatException catch.
     */
    private synchronized int[] isLastEventUpdateable(){
        String query = "SELECT * FROM "+ SqliteConstants.TABLE_EVENTS +" ORDER BY _id DESC LIMIT 4;";
        Cursor cursor = db.rawQuery(query,null);
        int[] eventIds = new int[4];

        int count =-1;
        if(cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    String postfiledDatevalue= String.valueOf(cursor.getString(cursor.getColumnIndex("timestamp")));
                    int eventId = Integer.valueOf(cursor.getString(cursor.getColumnIndex("_id")));
                    if(StringUtils.isNotEmpty(postfiledDatevalue)){
                        try{
                            long postfiledDate = Long.parseLong(postfiledDatevalue);
                            long currentDate = Calendar.getInstance().getTimeInMillis();
                            if((currentDate - postfiledDate)<1000*8){
                                count++;
                                eventIds[count]=eventId;
                            }
                        }catch(NumberFormatException nfe){

                        }
                    }


                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return eventIds;
    }

    /**
     * Updates the events logged in the last few seconds with the secondary values.
     */

    public synchronized long postfillData(DisplayDetails displayDetails) {
        Log.e("prefillData","inside");
        if (displayDetails != null) {
            SecondaryDetails secondaryDetails = displayDetails.getDetailsSection();
            // Nothing is written unless both the display values and the secondary values are
            // complete.
            if (secondaryDetails != null && displayDetails.isHasAllDisplayValues() && secondaryDetails.hasAllSecondaryValues()) {

                // Only the threshold, value, count-rate unit and temperature columns are updated.
                // The primary columns such as doserate and dose, set at insert time, are left as
                // they were.
                ContentValues values = new ContentValues();
                //doserate
                values.put("doseratethresh1", secondaryDetails.getDoseRateThreshold1());
                values.put("doseratethresh2", secondaryDetails.getDoseRateThreshold2());
                // "#.##" keeps at most two decimals and drops trailing zeros; for example 0.126
                // becomes "0.13" and 2.0 becomes "2".
                values.put("doseratevalue", new DecimalFormat("#.##").format(secondaryDetails.getDoseRate()));
                //dose
                values.put("dosethresh1", secondaryDetails.getDoseThreshold1());
                values.put("dosethresh2", secondaryDetails.getDoseThreshold2());
                values.put("dosevalue", new DecimalFormat("#.##").format(secondaryDetails.getDose()));
                //count rate
                values.put("countratethresh1", secondaryDetails.getCountRateThreshold1());
                values.put("countratethresh2", secondaryDetails.getCountRateThreshold2());
                // Count rate and count rate N values are stored here as returned, without the
                // two-decimal format.
                values.put("countratevalue", secondaryDetails.getCountRate());
                values.put("countrateunit", secondaryDetails.getCountRateUnit());
                //countraten
                values.put("countratenthresh1", secondaryDetails.getCountRateNThreshold1());
                values.put("countratenthresh2", secondaryDetails.getCountRateNThreshold2());
                values.put("countratenvalue", secondaryDetails.getCountRateN());
                values.put("countratenunit", secondaryDetails.getCountRateNUnit());
                //level
                values.put("levelthresh1", secondaryDetails.getLevelThreshold1());
                values.put("levelthresh2", secondaryDetails.getLevelThreshold2());

                values.put("temperature", secondaryDetails.getTemperature());
                values.put("temperature_unit", secondaryDetails.getTemperatureUnit());
                Log.e("prefillData", "update");
                // The same values go to each recent row, so up to four rows may receive identical
                // secondary data.
                int[] updatableEvents = isLastEventUpdateable();
                for (int count = 0; count < updatableEvents.length; count++) {
                    if (updatableEvents[count] > 0) {
                        db.update(SqliteConstants.TABLE_EVENTS, values, "_id=" + updatableEvents[count], null);
                    }
                }
            }
        }
        // Always returns -1, whether or not any row was updated.
        return -1;
    }
    /**
     * insert the log data into the database
     */

    public synchronized long insertEvents(DisplayDetails displayDetails,boolean hasalarm) {
        // Address and name come from preferences and are "" when not yet stored.
        String address = CustomSharedPreference.getInstance().getStringFromPref(CustomSharedPreference.PERIPHERALS);
        String name = CustomSharedPreference.getInstance().getStringFromPref(CustomSharedPreference.PERIPHERAL_NAME);
        // displayDetails is dereferenced directly, so it must be non-null.
        SecondaryDetails secondaryDetails = displayDetails.getDetailsSection();
        if (secondaryDetails == null) {
            return -1;
        }
        // An alarm row is stored even when readings are incomplete; a non-alarm row needs every
        // display and secondary value. Skipped rows return -1.
        if (!hasalarm && (!displayDetails.isHasAllDisplayValues() || !secondaryDetails.hasAllSecondaryValues())) {
            return -1;
        }
        boolean isLocationEnabled = isLocationPrefEnabled();
        // The location is fetched every time but written only when location sharing is enabled;
        // otherwise both columns get "".
        String[] latlng = SharedFunctions.getLatLng();
        try {
            ContentValues values = new ContentValues();
            //doserate
            values.put("doserate", new DecimalFormat("#.##").format(secondaryDetails.getDoseRate()));
            values.put("doseratethresh1", secondaryDetails.getDoseRateThreshold1());
            values.put("doseratethresh2", secondaryDetails.getDoseRateThreshold2());
            values.put("doseratevalue", new DecimalFormat("#.##").format(secondaryDetails.getDoseRate()));
            values.put("doserateunit", secondaryDetails.getDoseRateUnit());
            //dose
            values.put("dose", new DecimalFormat("#.##").format(secondaryDetails.getDose()));
            values.put("dosethresh1", secondaryDetails.getDoseThreshold1());
            values.put("dosethresh2", secondaryDetails.getDoseThreshold2());
            values.put("dosevalue", new DecimalFormat("#.##").format(secondaryDetails.getDose()));
            values.put("doseunit", secondaryDetails.getDoseUnit());
            //count rate
            values.put("countrate", secondaryDetails.getCountRate());
            values.put("countratethresh1", secondaryDetails.getCountRateThreshold1());
            values.put("countratethresh2", secondaryDetails.getCountRateThreshold2());
            values.put("countratevalue", secondaryDetails.getCountRate());
            values.put("countrateunit", secondaryDetails.getCountRateUnit());
            //countraten
            values.put("countraten", new DecimalFormat("#.##").format(secondaryDetails.getCountRateN()));
            values.put("countratenthresh1", secondaryDetails.getCountRateNThreshold1());
            values.put("countratenthresh2", secondaryDetails.getCountRateNThreshold2());
            values.put("countratenvalue", new DecimalFormat("#.##").format(secondaryDetails.getCountRateN()));
            values.put("countratenunit", secondaryDetails.getCountRateNUnit());
            //level
            values.put("level", secondaryDetails.getLevel());
            values.put("levelthresh1", secondaryDetails.getLevelThreshold1());
            values.put("levelthresh2", secondaryDetails.getLevelThreshold2());
            values.put("chartmode", displayDetails.getDisplayMode());
            values.put("graphmode", displayDetails.getBarType());
            // Stored as the text "true" or "false". The no-alarm branch below may overwrite it.
            values.put("hasalarm", "" + displayDetails.isHasAlarms());
            if (isLocationEnabled) {

                values.put("latitude", latlng[0]);
                values.put("longitude", latlng[1]);
            } else {
                values.put("latitude", "");
                values.put("longitude", "");
            }
            values.put("temperature", secondaryDetails.getTemperature());
            values.put("temperature_unit", secondaryDetails.getTemperatureUnit());
            values.put("sigmavalue", secondaryDetails.getSigma());
            values.put("device_address", address);
            values.put("device_name", name);
            // The epoch-millisecond timestamp drives the eight-second postfill window, the
            // oldest-first trim and the display order.
            values.put("timestamp", Calendar.getInstance().getTimeInMillis());
            values.put("hdrd_active", displayDetails.getHDRDModeActive()? "true" : "false");
            AlarmInfo alarmInfo = displayDetails.getAlarmInfo();
            if(alarmInfo!=null && displayDetails.isHasAlarms()){
                List<String> primaryAlarmList = alarmInfo.getPrimaryAlarmsList();
                if(primaryAlarmList!=null && primaryAlarmList.size()>0){
                    // The Java literal "\\|" is the two characters backslash and pipe, so
                    // ["A","B"] is stored as "A\|B". Readers must split on that same pair.
                    values.put("primary_alarms", TextUtils.join("\\|",primaryAlarmList));
                }
                String nbrAlarm = alarmInfo.getNbrAlarm();
                if(StringUtils.isNotEmpty(nbrAlarm)){
                    values.put("nbr_alarms",nbrAlarm);
                }
                String sAlarm = alarmInfo.getGammaSAlarm();
                if(StringUtils.isNotEmpty(sAlarm)){
                    values.put("s_alarms",sAlarm);
                }
                String neutronAlarm = alarmInfo.getNeutronAlarm();
                if(StringUtils.isNotEmpty(neutronAlarm)){
                    values.put("neutron_alarms",neutronAlarm);
                }
                List<String> warningList = alarmInfo.getWarningsList();
                if(warningList!=null && warningList.size()>0){
                    values.put("warnings", TextUtils.join("\\|",warningList));
                }
                values.put("justcleared", "false");
            }else{
                // With no active alarm, hasalarm is replaced by the just-cleared flag, so a row
                // marking an alarm's end is still flagged. When alarmInfo is null, hasalarm keeps
                // its earlier value and justcleared is left unset.
                if(alarmInfo!=null ){
                    if(alarmInfo.isJustCleared()){
                        values.put("hasalarm", "true");
                    }else{
                        values.put("hasalarm","false");
                    }
                    values.put("justcleared", ""+alarmInfo.isJustCleared());
                }
            }
            // SQLiteDatabase.insert returns -1 on failure; that value is passed back after
            // trimming.
            long id = db.insert(SqliteConstants.TABLE_EVENTS, null, values);
            // Deletes the oldest rows until at most 1000 remain. For example, 1001 rows trigger
            // one delete and leave 1000, unless several rows share the oldest timestamp.
            while(CountOfLogs()>1000){
                removeOldLogs();
            }
            Log.e("db operation","insert id:"+id);
            return id;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Selects rows for the stored peripheral address, newest first; hasalarm chooses the alarm
     * query constant. The address and closing quote are appended to the constant. Returns null,
     * not an empty list, when no row matches.
     */
    public List<HashMap<String,String>> getEventLogs(boolean hasalarm)
    {
        String session_addr =CustomSharedPreference.getInstance().getStringFromPref(CustomSharedPreference.PERIPHERALS);
        HashMap<String,Integer> dateListMap = new HashMap<String, Integer>();

        String query="";
        if(hasalarm)
            query = SqliteConstants.GET_ALARMS_EVENTS+session_addr+"' ORDER BY timestamp DESC;";
        else
            query = SqliteConstants.GET_EVENTS+session_addr+"' ORDER BY timestamp DESC";


        Cursor cursor = db.rawQuery(query,null);
        List<HashMap<String,String>> maplist=new ArrayList<>();;
        if(cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String,String> map = new HashMap<String,String>();


                    //doserate
                    map.put("doserate",String.valueOf(cursor.getString(cursor.getColumnIndex("doserate"))));
                    map.put("doseratethresh1",String.valueOf(cursor.getString(cursor.getColumnIndex("doseratethresh1"))));
                    map.put("doseratethresh2",String.valueOf(cursor.getString(cursor.getColumnIndex("doseratethresh2"))));
                    map.put("doseratevalue",String.valueOf(cursor.getString(cursor.getColumnIndex("doseratevalue"))));
                    map.put("doserateunit",String.valueOf(cursor.getString(cursor.getColumnIndex("doserateunit"))));
                    //dose
                    map.put("dose",String.valueOf(cursor.getString(cursor.getColumnIndex("dose"))));
                    map.put("dosethresh1",String.valueOf(cursor.getString(cursor.getColumnIndex("dosethresh1"))));
                    map.put("dosethresh2",String.valueOf(cursor.getString(cursor.getColumnIndex("dosethresh2"))));
                    map.put("dosevalue",String.valueOf(cursor.getString(cursor.getColumnIndex("dosevalue"))));
                    map.put("doseunit",String.valueOf(cursor.getString(cursor.getColumnIndex("doseunit"))));
                    //count rate
                    map.put("countrate",String.valueOf(cursor.getString(cursor.getColumnIndex("countrate"))));
                    map.put("countratethresh1",String.valueOf(cursor.getString(cursor.getColumnIndex("countratethresh1"))));
                    map.put("countratethresh2",String.valueOf(cursor.getString(cursor.getColumnIndex("countratethresh2"))));
                    map.put("countratevalue",String.valueOf(cursor.getString(cursor.getColumnIndex("countratevalue"))));
                    map.put("countrateunit",String.valueOf(cursor.getString(cursor.getColumnIndex("countrateunit"))));
                    //countraten
                    map.put("countraten",String.valueOf(cursor.getString(cursor.getColumnIndex("countraten"))));
                    map.put("countratenthresh1",String.valueOf(cursor.getString(cursor.getColumnIndex("countratenthresh1"))));
                    map.put("countratenthresh2",String.valueOf(cursor.getString(cursor.getColumnIndex("countratenthresh2"))));
                    map.put("countratenvalue",String.valueOf(cursor.getString(cursor.getColumnIndex("countratenvalue"))));
                    map.put("countratenunit",String.valueOf(cursor.getString(cursor.getColumnIndex("countratenunit"))));
                    //level
                    map.put("level",String.valueOf(cursor.getString(cursor.getColumnIndex("level"))));
                    map.put("levelthresh1",String.valueOf(cursor.getString(cursor.getColumnIndex("levelthresh1"))));
                    map.put("levelthresh2",String.valueOf(cursor.getString(cursor.getColumnIndex("levelthresh2"))));
                    map.put("chartmode",String.valueOf(cursor.getString(cursor.getColumnIndex("chartmode"))));
                    map.put("graphmode",String.valueOf(cursor.getString(cursor.getColumnIndex("graphmode"))));
                    map.put("hasalarm",String.valueOf(cursor.getString(cursor.getColumnIndex("hasalarm"))));
                    map.put("justcleared", String.valueOf(cursor.getString(cursor.getColumnIndex("justcleared"))));
                    map.put("latitude",String.valueOf(cursor.getString(cursor.getColumnIndex("latitude"))));
                    map.put("longitude",String.valueOf(cursor.getString(cursor.getColumnIndex("longitude"))));
                     //alarms
                    map.put("primary_alarms", String.valueOf(cursor.getString(cursor.getColumnIndex("primary_alarms"))));

                    map.put("nbr_alarms",String.valueOf(cursor.getString(cursor.getColumnIndex("nbr_alarms"))));
                    map.put("s_alarms",String.valueOf(cursor.getString(cursor.getColumnIndex("s_alarms"))));
                    map.put("neutron_alarms",String.valueOf(cursor.getString(cursor.getColumnIndex("neutron_alarms"))));

                    map.put("warnings",String.valueOf(cursor.getString(cursor.getColumnIndex("warnings"))));

                    map.put("temperature",String.valueOf(cursor.getString(cursor.getColumnIndex("temperature"))));
                    map.put("temperature_unit",String.valueOf(cursor.getString(cursor.getColumnIndex("temperature_unit"))));
                    map.put("sigmavalue",String.valueOf(cursor.getString(cursor.getColumnIndex("sigmavalue"))));

                    map.put("hdrd_active",String.valueOf(cursor.getString(cursor.getColumnIndex("hdrd_active"))));


                    //getting date in correct format
                    map.put("timestamp",String.valueOf(cursor.getString(cursor.getColumnIndex("timestamp"))));

                    String timestampValue = map.get("timestamp");
                    // The timestamp column is parsed back to milliseconds to build the day label
                    // below.
                    long millisecondsDate = Long.parseLong(timestampValue);
                    Date logDate = new Date(millisecondsDate);
                    Date today = Calendar.getInstance().getTime();
                    boolean isToday = SharedFunctions.isSameDate(logDate,today);

                    String dateTxt = SharedFunctions.getDate(millisecondsDate, "yyyy-MM-dd HH:mm:ss");
                    // arr[0] is the yyyy-MM-dd part of the formatted date.
                    String[] arr = dateTxt.split(" ");
                    // Only the first row of each day, which is also the newest one, gets a label;
                    // the rest get "". For example, rows from today at 10:00, today at 09:00 and
                    // yesterday get "Today", "" and "Yesterday". Older days are labelled with
                    // their date.
                    map.put("timetxt","");

                    if (isToday) {
                        if (!dateListMap.containsKey("Today")) {
                            map.put("timetxt","Today");
                            dateListMap.put("Today", cursor.getPosition());
                        }
                    } else if (SharedFunctions.isYesterday(logDate, today)) {
                        if (!dateListMap.containsKey("Yesterday")) {
                            map.put("timetxt","Yesterday");
                            dateListMap.put("Yesterday", cursor.getPosition());
                        }
                    } else if (!dateListMap.containsKey(arr[0])) {
                        map.put("timetxt", arr[0] + "");
                        dateListMap.put(arr[0] + "", cursor.getPosition());
                    }


                    maplist.add(map);
                } while (cursor.moveToNext());
                cursor.close();
                return maplist;
            }
            cursor.close();
        }
        return null;
    }


    /**
     * Matches on address alone, so a known address with a different name still counts as present.
     */
    private boolean hasDeviceInDB(String name, String address) {
        String sql = "SELECT COUNT(*) FROM " + SqliteConstants.TABLE_DEVICE_HISTORY + " WHERE address=?";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, String.valueOf(address));
        long count = statement.simpleQueryForLong();
        return (count>0 ? true: false);
    }




    /**
     * Adds a device to the history table only when its address is not already there, keeping one
     * row per address.
     */
    public void addDeviceinDB(String device,String address){
        if(hasDeviceInDB(device, address)){
            return;
        }
        long devadded=-1;
        ContentValues values = new ContentValues();
        values.put("device", device);
        values.put("address", address);
        devadded = db.insert(SqliteConstants.TABLE_DEVICE_HISTORY, null, values);
        Log.e("addDeviceinDB", ""+devadded);

    }

    /**
     * Each map must carry an "address" key, as the maps from getDeviceFromDB do; entries with an
     * empty address are skipped.
     */
    public synchronized void removeDevicefromDB(List<HashMap<String,String>> map){
        if(map==null || map.size()==0) return;
        Log.e("db operation","remove device from db");
        for(HashMap<String,String> dvcdetails: map){
            String address = dvcdetails.get("address");
            if(StringUtils.isNotEmpty(address)){
                db.delete(SqliteConstants.TABLE_DEVICE_HISTORY,"address=?",new String[]{address});
            }
        }
    }


    /**
     * Deletes every event row whose device_address matches one of the given addresses, leaving the
     * device history entries in place.
     */
    public synchronized void clearLogsForDevice(List<HashMap<String,String>> map){
        Log.e("db operation","clear logs for 1 device");
        for(HashMap<String,String> dvcdetails: map){
            String address = dvcdetails.get("address");
            if(StringUtils.isNotEmpty(address)){
                db.delete(SqliteConstants.TABLE_EVENTS,"device_address=?",new String[]{address});
            }
        }
    }
    /**
     * Rows whose device is empty or reads "null", which covers SQL NULL after String.valueOf, are
     * left out. An empty table returns null, but a table whose rows are all filtered out returns
     * an empty list.
     */
    public List<HashMap<String, String>> getDeviceFromDB(){
        String query = SqliteConstants.GET_DEVICE_LIST;
        Cursor cursor = db.rawQuery(query,null);
        List<HashMap<String,String>> maplist=new ArrayList<>();;
        if(cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String,String> map = new HashMap<String,String>();
                    map.put("device", String.valueOf(cursor.getString(cursor.getColumnIndex("device"))));
                    map.put("address",String.valueOf(cursor.getString(cursor.getColumnIndex("address"))));

                    if(StringUtils.isNotEmpty(map.get("device")) && !map.get("device").equalsIgnoreCase("null")) {
                        maplist.add(map);
                    }
                } while (cursor.moveToNext());
                cursor.close();
                return maplist;
            }
            cursor.close();
        }
        return null;
    }



}
