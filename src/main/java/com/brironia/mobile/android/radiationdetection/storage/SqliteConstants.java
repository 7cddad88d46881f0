/*
 * Holds the SQL text and column names for the app's local SQLite database: an Events table with
 * one row per recorded reading, and a Devicehistory table of seen devices. SqliteStorage runs the
 * two CREATE statements when the database is first built and the ALTER statement during an
 * upgrade. The SELECT prefixes are left open for a caller to finish with a device address. Every
 * stored value, numbers and flags included, is declared varchar, so readers get strings back and
 * compare flags as text.
 */
package com.brironia.mobile.android.radiationdetection.storage;

public class SqliteConstants {

    /**
     * Package-visible table names, read by SqliteStorage for its CREATE, ALTER and probe queries.
     */
    static String TABLE_EVENTS= "Events";
    static String TABLE_DEVICE_HISTORY= "Devicehistory";

    public static final String COLUMN_ID= "_id";
     public static final String DISPLAY_MODE ="chartmode";
     public static final String GRAPH_MODE ="graphmode";
     public static final String COUNT_RATE ="countrate";
     public static final String COUNT_RATE_THRESHOLD1 ="countratethresh1";
     public static final String COUNT_RATE_THRESHOLD2 ="countratethresh2";
     public static final String COUNT_RATE_UNIT ="countrateunit";
     public static final String COUNT_RATE_VALUE ="countratevalue";
     public static final String COUNT_RATE_N ="countraten";
     public static final String COUNT_RATE_N_THRESHOLD1 ="countratenthresh1";
     public static final String COUNT_RATE_N_THRESHOLD2 ="countratenthresh2";
     public static final String COUNT_RATE_N_UNIT ="countratenunit";
     public static final String COUNT_RATE_N_VALUE ="countratenvalue";
     public static final String DOSE_RATE ="doserate";
     public static final String DOSE_RATE_THRESHOLD1 ="doseratethresh1";
     public static final String DOSE_RATE_THRESHOLD2 ="doseratethresh2";
     public static final String DOSE_RATE_UNIT ="doserateunit";
     public static final String DOSE_RATE_VALUE ="doseratevalue";
     public static final String DOSE ="dose";
     public static final String DOSE_THRESHOLD1 ="dosethresh1";
     public static final String DOSE_THRESHOLD2 ="dosethresh2";
     public static final String DOSE_UNIT ="doseunit";
     public static final String DOSE_VALUE ="dosevalue";
     public static final String LEVEL ="level";
     public static final String LEVEL_THRESHOLD1 ="levelthresh1";
     public static final String LEVEL_THRESHOLD2 ="levelthresh2";
     /**
      * GET_ALARMS_EVENTS selects rows whose value is the literal text 'true', so writers must
      * store exactly that string for a row to count as an alarm.
      */
     public static final String HAS_ALARM ="hasalarm";
     public static final String JUSTCLEARED ="justcleared";
     public static final String LATITUDE ="latitude";
     public static final String LONGITUDE ="longitude";
     public static final String PRIMARY_ALARMS = "primary_alarms";
     public static final String NBR_ALARMS = "nbr_alarms";
     public static final String S_ALARMS= "s_alarms";
     public static final String NEUTRON_ALARMS = "neutron_alarms";
     public static final String WARNINGS = "warnings";
     public static final String TEMPERATURE= "temperature";
     public static final String TEMPERATURE_UNIT= "temperature_unit";
     public static final String SIGMA_VALUE = "sigmavalue";
     /**
      * DEVICE_ADDRESS and DEVICE_NAME are columns of Devicehistory, not of Events; Events uses the
      * _T names below.
      */
     public static final String DEVICE_ADDRESS = "address";
     public static final String DEVICE_NAME = "device";
     public static final String TIMESTAMP ="timestamp";
     public static final String TIME_TEXT="timetxt";

    /**
     * Events-table columns for the source device; the two event queries filter on device_address
     * by this literal name.
     */
    public static final String DEVICE_ADDRESS_T = "device_address";
    public static final String DEVICE_NAME_T = "device_name";

    /**
     * Column added at database version 2; HDRD_ACTIVE_TRUE and HDRD_ACTIVE_FALSE are its text
     * values. Rows that already existed when the ALTER added the column hold null here.
     */
    public static final String HDRD_ACTIVE_FIELD = "hdrd_active";
    public static final String HDRD_ACTIVE_TRUE="true";
    public static final String HDRD_ACTIVE_FALSE="false";

    /**
     * Each query ends with an opening quote, so a caller appends the address and then a closing
     * quote: GET_EVENTS + address + "'" yields ... WHERE device_address = '<address>'.
     */
    public static final String GET_EVENTS = "SELECT * FROM " + TABLE_EVENTS + " WHERE device_address = '";
    public static final String GET_ALARMS_EVENTS = "SELECT * FROM " + TABLE_EVENTS + " WHERE hasalarm = 'true' AND device_address = '";
    public static final String GET_DEVICE_LIST = "SELECT * FROM " + TABLE_DEVICE_HISTORY + " ;";
    /**
     * Run by SqliteStorage.onUpgrade only when a probe finds hdrd_active missing, because adding a
     * column that already exists fails.
     */
    public static final String ALTER_EVENTS_TABLE_ADD_HDRD_FLAG = "ALTER TABLE " + TABLE_EVENTS + " ADD COLUMN " + HDRD_ACTIVE_FIELD +" varchar;";

    /**
     * Each threshold, unit and value column is not null, as are hasalarm, justcleared, latitude,
     * longitude and timestamp, so an insert that lacks any of them fails. The plain reading
     * columns, alarm counts, temperature, sigma, device fields and hdrd_active may be null.
     */
    static final String CREATE_TABLE_EVENTS = "CREATE TABLE "+ TABLE_EVENTS +" (" + COLUMN_ID
            + " integer primary key autoincrement, " + DISPLAY_MODE + " varchar,"
            + GRAPH_MODE+" varchar,"
            +COUNT_RATE+" varchar,"
            +COUNT_RATE_THRESHOLD1+" varchar not null,"
            +COUNT_RATE_THRESHOLD2+" varchar not null,"
            +COUNT_RATE_UNIT+" varchar not null,"
            +COUNT_RATE_VALUE+" varchar not null,"
            +COUNT_RATE_N+" varchar,"
            +COUNT_RATE_N_THRESHOLD1+" varchar not null,"
            +COUNT_RATE_N_THRESHOLD2+" varchar not null,"
            +COUNT_RATE_N_UNIT+" varchar not null,"
            +COUNT_RATE_N_VALUE+" varchar not null,"
            +DOSE_RATE+" varchar,"
            +DOSE_RATE_THRESHOLD1+" varchar not null,"
            +DOSE_RATE_THRESHOLD2+" varchar not null,"
            +DOSE_RATE_UNIT+" varchar not null,"
            +DOSE_RATE_VALUE+" varchar not null,"
            +DOSE+" varchar,"
            +DOSE_THRESHOLD1+" varchar not null,"
            +DOSE_THRESHOLD2+" varchar not null,"
            +DOSE_UNIT+" varchar not null,"
            +DOSE_VALUE+" varchar not null,"
            +LEVEL+" varchar,"
            +LEVEL_THRESHOLD1+" varchar not null,"
            +LEVEL_THRESHOLD2+" varchar not null,"
            +HAS_ALARM+" varchar not null,"
            +JUSTCLEARED+" varchar not null,"
            +LATITUDE+" varchar not null,"
            +LONGITUDE+" varchar not null,"
            + PRIMARY_ALARMS +" varchar ,"
            + NBR_ALARMS +" varchar,"
            + S_ALARMS+" varchar,"
            + NEUTRON_ALARMS +" varchar,"
            + WARNINGS +" varchar,"
            + TEMPERATURE+" varchar,"
            + TEMPERATURE_UNIT+" varchar,"
            + SIGMA_VALUE +" varchar,"
            +DEVICE_ADDRESS_T+" varchar,"
            +DEVICE_NAME_T+" varchar,"
            +TIMESTAMP+" varchar not null,"
            +HDRD_ACTIVE_FIELD +" varchar);";

    /**
     * Stores only a name and an address per row, with no uniqueness constraint, so one device can
     * occupy several rows.
     */
    static final String CREATE_TABLE_DEVICE = "CREATE TABLE "+ TABLE_DEVICE_HISTORY +" (" + COLUMN_ID
            + " integer primary key autoincrement, " + DEVICE_NAME + " varchar,"+ DEVICE_ADDRESS +" varchar);";

}
