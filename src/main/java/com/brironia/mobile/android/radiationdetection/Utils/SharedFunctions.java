/*
 * Static helpers for a radiation-detection app: they scale and format dose, count and neutron
 * readings, show share dialogs, build an HTML email body and a CSV export of logged events, and
 * decide when readings are written to the event store. Event maps flow from the share dialogs into
 * composeEmail, which normalizes decimal commas, renders each event, calls exportEmailInCSV for
 * the attachment and passes both to commonEmailSender. Shared state sits in static fields and
 * preferences. The key store must be loaded by initialiseKeyStore before encryptString or
 * decryptString is called. The event-store path reuses one handler, runnable and loader across
 * calls, and preference timestamps throttle storeInDB and BLE writes.
 */
package com.brironia.mobile.android.radiationdetection.Utils;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.activity.RadResponderEventsActivity;
import com.brironia.mobile.android.radiationdetection.beans.AlarmInfo;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.beans.SecondaryDetails;
import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;
import com.brironia.mobile.android.radiationdetection.loader.StoreEventLoader;
import com.brironia.mobile.android.radiationdetection.loader.StoreEvents;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.apache.commons.lang3.StringUtils;

public class SharedFunctions {

    /**
     * Log tag for the encrypt and decrypt error logs.
     */
    static String TAG = "SharedFunctions";

    /**
     * Shared platform key store. It stays null until initialiseKeyStore succeeds, and
     * encryptString and decryptString fall into their catch blocks while it is null.
     */
    static KeyStore keyStore;
    /**
     * Loads the platform key store with no load parameter and must run before any encrypt or
     * decrypt call. Failures are swallowed, so the caller gets no signal; later encryption calls
     * simply return their failure values.
     */
    public static void initialiseKeyStore(){
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

        }catch (Exception e){

        }
    }

    /**
     * Maps a reading onto a bar graph whose segments lie between consecutive ascending thresholds.
     * Each segment starts at 100 * i / (n - 1) percent, computed in integer arithmetic, and the
     * offset inside the segment is scaled by bargraphGap. Example: thresholds {0, 10, 100, 1000},
     * gap 33, reading 50 gives i = 1, x = 40, points = 33, result 33 + 33 * 40 / 90 ≈ 47.7. At
     * least two thresholds are needed, because n - 1 is an integer divisor.
     */
    public static float convertValuetoPercentage(float in, double[] thresholds, int bargraphGap) {
        double value = in;
        // Find the segment the point is in
        int i = 0;
        // Stops at the first threshold above the value, so i ends at the last threshold not above
        // it. A value below thresholds[0] leaves i at 0 and makes x negative.
        for (int j = 0; j < thresholds.length && !(value < thresholds[j]); j++)
            i = j;
        // Find where in that segment it lies
        double x = value - thresholds[i];
        // Percent offset of the segment origin
        float points = 100 * i / (thresholds.length - 1);
        double start = thresholds[i];
        double end = 0;
        // The last threshold has no upper neighbour, so end stays 0. With positive thresholds end
        // < start, and a reading at or past the top pins to 100.
        if (i <= thresholds.length - 2) {
            end = thresholds[i + 1];
        }
        if (end < start)
            return 100;
        // Add segment origin offset in percent to in-segment offset in percent
        return points + (float) (bargraphGap * x / (end - start));
    }

    /**
     * Stores the coordinates as decimal strings under lat and lng. A null location keeps the
     * previous pair, so getLatLng returns the last stored fix.
     */
    public static void storeLatLng(Location currentLocation){
        if (currentLocation != null) {
            CustomSharedPreference.getInstance().storeStringInPref("lat", String.valueOf(currentLocation.getLatitude()));
            CustomSharedPreference.getInstance().storeStringInPref("lng", String.valueOf(currentLocation.getLongitude()));
        }
    }

    /**
     * Returns {lat, lng} in that order, exactly as the preference store gives them.
     */
    public static String[] getLatLng(){
        String []latlng= new String[]{CustomSharedPreference.getInstance().getStringFromPref("lat"),CustomSharedPreference.getInstance().getStringFromPref("lng")};
        return latlng;
    }

    /**
     * Compares calendar year and day-of-year in the default time zone, so time of day is ignored;
     * 00:01 and 23:59 of the same day match.
     */
    public static boolean isSameDate(Date dateOne, Date dateTwo) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(dateOne);
        calendar2.setTime(dateTwo);
        return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) &&
                (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * True when dateOne falls on the calendar day before dateTwo: dateOne is moved one day forward
     * and then compared as in isSameDate. Calendar.add rolls the year, so Dec 31 against the
     * following Jan 1 returns true.
     */
    public static boolean isYesterday(Date dateOne, Date dateTwo) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(dateOne);
        calendar2.setTime(dateTwo);
        calendar1.add(Calendar.DAY_OF_YEAR, 1);
        return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) &&
                (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Formats in the device's default time zone and locale. dateFormat must be a valid
     * SimpleDateFormat pattern, or the constructor throws.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);

        return formatter.format(calendar.getTime());
    }

    /**
     * Same as getDate but renders the instant in GMT, so the text does not depend on the device
     * time zone.
     */
    public static String getRadresponderDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);

        return formatter.format(calendar.getTime());
    }

    public static void displaySnackBar(View v, String message){
        Snackbar.make(v, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Shows an untitled share sheet anchored to the bottom of the screen with two choices. When
     * from equals spectra in any case, both choices only post a message to handler and leave the
     * sharing to its receiver. Otherwise the first choice runs shareRadAction on eventList, and
     * the second composes the email and then posts 999. from must not be null, because it is
     * compared before any null check.
     */
    public static void launcherDialog( final Context context, final Object eventList, final Handler handler, final String from) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(wmlp);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.launcherlayout);
        TextView title = dialog.findViewById(R.id.sharetxt);
        // Only the spectra case changes the title; other callers keep the layout's default text.
        if(from.equalsIgnoreCase("spectra")){
            title = dialog.findViewById(R.id.sharetxt);
            title.setText("Share selected spectra");
        }

        RelativeLayout email = dialog.findViewById(R.id.emaillay);
        RelativeLayout rad = dialog.findViewById(R.id.radlay);

        rad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spectra sharing is left to the handler. The dialog is dismissed here because
                // shareRadAction, which dismisses it on the other path, is skipped.
                if(StringUtils.isNotEmpty(from) && from.equalsIgnoreCase("Spectra")) {
                    handler.sendEmptyMessage(SpectraManager.RADRESPONDER_SELECTED);
                    dialog.dismiss();

                }else {
                    shareRadAction(context, eventList, dialog, handler, from);
                }
            }
        });
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(StringUtils.isNotEmpty(from) && from.equalsIgnoreCase("Spectra")){

                    handler.sendEmptyMessage(SpectraManager.EMAIL_SELECTED);

                }else {
                    composeEmail(context, eventList, from);

                    handler.sendEmptyMessage(999);
                }
                // Dismissed on both branches, after composeEmail has started its own activity or
                // dialog.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens the events activity with from as an extra, plus the event list when sharing events.
     * Every event must carry a non-empty latitude and longitude; one missing coordinate blocks the
     * whole share and shows an explanation dialog instead. An empty list passes the check. When
     * from is not spectra, dataList must be an ArrayList of string maps, or the cast throws
     * ClassCastException.
     */
    public static void shareRadAction(Context context, Object dataList, Dialog dialog, Handler handler, String from){

        Intent i = new Intent(context, RadResponderEventsActivity.class);
        i.putExtra("from",from);
        boolean checkSelection = false;
        if(from.equalsIgnoreCase("spectra")){
            checkSelection = true;
        }else {
            ArrayList<HashMap<String, String>> eventList = (ArrayList<HashMap<String, String>>) dataList;

            checkSelection = true;
            for (HashMap<String, String> items : eventList) {
                if (StringUtils.isEmpty(items.get("latitude")) || StringUtils.isEmpty(items.get("longitude"))) {
                    checkSelection = false;
                    break;
                }
            }
            // The list can travel as a Serializable extra because both ArrayList and HashMap are
            // serializable.
            i.putExtra("eventList", eventList);
        }

        if (checkSelection) {
            context.startActivity(i);
            if(dialog != null){
                dialog.dismiss();
            }
            // 999 tells the caller's handler that the share sheet is done; the email path in
            // launcherDialog sends the same code.
            handler.sendEmptyMessage(999);
        } else {
            if(dialog != null){
                dialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // EventLogFragment and an empty from get the first message; any other caller gets the
            // second.
            if(StringUtils.isNotEmpty(from)){
                if(from.equalsIgnoreCase("EventLogFragment")){
                    builder.setMessage(R.string.selectiondialog_msg);
                }else {
                    builder.setMessage(R.string.selectiondialog_msg2);
                }
            }else {
                builder.setMessage(R.string.selectiondialog_msg);
            }
            builder.setTitle(R.string.selectiondialog_title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Renders the current reading for the chosen display mode. Returns empty text when either
     * argument is null, the mode is empty or the mode is unknown. Count and dose modes end with
     * the scaled value and unit from getReadingAndUnit, so Count Rate 12345 cps becomes '12.3
     * kcps'. Level prints the raw level with no unit.
     */
    public static String computeDisplayText(DisplayDetails shared, SecondaryDetails item) {
        StringBuilder sb = new StringBuilder("");

        if (shared != null && item != null) {
            Object[] results = null;
            if (StringUtils.isNotEmpty(shared.getDisplayMode())) {
                if (shared.getDisplayMode().equalsIgnoreCase("Count Rate")) {
                    sb.append("" + item.getCountRate());
                    if (StringUtils.isNotEmpty(item.getCountRateUnit())) {
                        sb.append(" " + item.getCountRateUnit());
                    }
                    results = SharedFunctions.getReadingAndUnit(shared.getDisplayMode(), item.getCountRate(), item.getCountRateUnit());

                } else if (shared.getDisplayMode().equalsIgnoreCase("Dose Rate")) {
                    // Whole dose rates print without a trailing .0 (5.0 gives 5). This text is
                    // replaced below whenever getReadingAndUnit has run.
                    if (item.getDoseRate() % 1 != 0) {
                        sb.append("" + item.getDoseRate());
                    } else {
                        sb.append("" + (int) item.getDoseRate());
                    }
                    if (StringUtils.isNotEmpty(item.getDoseRateUnit())) {
                        sb.append(" " + item.getDoseRateUnit());
                    }
                    results = SharedFunctions.getReadingAndUnit(shared.getDisplayMode(), item.getDoseRate(), item.getDoseRateUnit());

                } else if (shared.getDisplayMode().equalsIgnoreCase("Level")) {
                    sb.append("" + item.getLevel());
                }
                // Count and dose modes overwrite the raw text with the scaled form. Level leaves
                // results null and keeps the raw level.
                if (results != null) {
                    sb = new StringBuilder("");
                    sb.append(results[0] + " " + results[1]);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Formats a fixed millisecond constant as MM/dd/yyyy in the default time zone. The context
     * argument does not affect the result.
     */
    public static String getBuildDate(Context context) {
        long milliSeconds = 1594418781187l;
        String date = SharedFunctions.getDate(milliSeconds, "MM/dd/yyyy");
        return date;

    }

    /**
     * Builds '( dose unit | count unit )' from the shared display details, for example '( 0.12
     * µSv/h | 50.0 cps )'. The values are raw floats, not scaled. With no details it returns an
     * empty string.
     */
    public static String doseandCount(){
        String res = "";

        SecondaryDetails item = DisplayDetails.getInstance().getDetailsSection();
        if (item != null) {
            float doseRateValue = item.getDoseRate();
            float countRateValue = item.getCountRate();
            String doserateunit = item.getDoseRateUnit();
            String countrateunit = item.getCountRateUnit();

            StringBuilder doserate = new StringBuilder("");

            // An empty dose unit drops the dose part, so a count-only reading yields '(  | 50.0
            // cps )'.
            if (StringUtils.isNotEmpty(doserateunit)) {
                doserate.append(doseRateValue + " " + doserateunit);
            }
            if (StringUtils.isNotEmpty(countrateunit)) {
                doserate.append(" | ");
                doserate.append(countRateValue + " " + countrateunit);
            }

            res = "( "+doserate.toString()  +" )";
        }
        return res;
    }

    /**
     * Signed-in users get the share sheet and a return value of true. Otherwise the email is
     * composed directly and false is returned, so the caller knows whether a dialog will report
     * back through handler.
     */
    public static boolean shareEventDialog(Context context, Object dataList, Handler handler, String from){
        if(RadResponderManager.getInstance().isSignedIn()) {
            launcherDialog(context,dataList,handler,from);
            return true;
        }else {
            composeEmail(context,dataList, from);
        }
        return false;
    }

    /**
     * Without sign-in, posts EMAIL_SELECTED at once, so the caller takes the same route as the
     * email choice in the sheet.
     */
    public static void shareSpectraPressed(Context context,Handler handler, String from){

        if(RadResponderManager.getInstance().isSignedIn()) {
            launcherDialog(context,null,handler, from);
        }else {
            handler.sendEmptyMessage(SpectraManager.EMAIL_SELECTED);
        }
    }
    /**
     * Builds a one-line HTML body naming the stored peripheral and attaches every path in files.
     * Returns true whether or not a mail activity was found.
     */
    public static boolean composeSpectraEmail(Context context,ArrayList<String> files ) {
      String peri =   CustomSharedPreference.getInstance().getStringFromPref("peripheralname");
        StringBuilder message = new StringBuilder("Spectra data collected by "+peri);
        message.append("<br>");
        commonEmailSender(context,files,null,message.toString());
        return true;
    }

    /**
     * Builds an HTML body with one block per event (date-time, dose rate, accumulated dose, gamma
     * and neutron count rate, alarms, location). It writes the same events to a CSV file and
     * passes both to commonEmailSender. Each event is rendered from a copy whose numeric fields
     * have decimal commas turned into points, so values saved under comma locales still parse.
     */
    public static void composeEmail(Context context, Object dataList, String from) {

        // Without the permission the method returns silently: no file is written and no email is
        // shown.
        if(!BluetoothConnectionManager.getInstance(context).checkForPermission())
            return;

        File file = null;
        String email = null;
        String peripheraltype = CustomSharedPreference.getInstance().getStringFromPref("peripheraltype");
        // Unchecked cast. dataList must be a List of string maps or null; a null or empty list
        // produces nothing.
        List<HashMap<String, String>> eventList = (List<HashMap<String, String>>) dataList;
        if (eventList != null && eventList.size() > 0) {
            StringBuilder message = new StringBuilder("");

            message.append("RadEye Model: " +
                    CustomSharedPreference.getInstance().getStringFromPref
                            ("peripheraltype"));

            message.append("<br>");
            String peripheralName = CustomSharedPreference.getInstance().getStringFromPref
                    ("peripheralname");
            if (StringUtils.isNotEmpty(peripheralName)) {
                // Every space-separated token that contains a digit is printed as a serial number,
                // and email ends up holding the last such token. That token later fills the Serial
                // Number column of the CSV. For the name 'Unit A7 B8', both A7 and B8 are printed
                // and email is B8.
                String[] delim = peripheralName.split(" ");
                if (delim != null) {
                    for (int i = 0; i < delim.length; i++) {
                        if (delim[i].matches(".*\\d+.*")) {
                            message.append("Serial Number: " + delim[i]);
                            email = delim[i];
                            message.append("<br>");
                        }
                    }
                }
            }
            message.append("<br>");
            message.append("<br>");
            message.append("<br>");
            if (eventList != null && eventList.size() > 0) {
                Iterator<HashMap<String, String>> ite = eventList.iterator();
                while (ite.hasNext()) {
                    HashMap<String, String> eventDetail = ite.next();
                    // Replace decimal commas with periods
                    eventDetail = changeRadixPointCommaToPeriod(eventDetail);
                    // The timestamp must parse as a long. That parse is outside any try, so a bad
                    // value ends the whole method.
                    message.append(context.getResources().getString(R.string.datetime) + ":  " +
                            getDate(Long.parseLong(eventDetail.get("timestamp")), "yyyy-MM-dd HH:mm:ss"));
                    message.append("<br>");
                    try {
                        // getReadingAndUnit scales the value, so 1500 µSv/h becomes 1.50 mSv/h. If
                        // the value does not parse, the catch prints the raw stored strings
                        // instead.
                        if (StringUtils.isNotEmpty(eventDetail.get("doseratevalue"))) {
                            Object[] doseandunit = SharedFunctions.getReadingAndUnit("Dose Rate",
                                    Float.parseFloat((eventDetail.get("doseratevalue"))), eventDetail.get("doserateunit"));
                            message.append(context.getString(R.string.doserate) +
                                    "  " + doseandunit[0] + " " + doseandunit[1]);
                        }
                    } catch (Exception e) {
                        message.append(context.getString(R.string.doserate) +
                                "  " + eventDetail.get("doseratevalue") + " " + eventDetail.get("doserateunit"));
                    }
                    message.append("<br>");
                    message.append(context.getString(R.string.cumulativedose) + "  " +
                            eventDetail.get("dosevalue") + " " + eventDetail.get("doseunit"));
                    message.append("<br>");
                    try {
                        // The gamma count rate is left out while hdrd_active is true; a missing
                        // flag parses as false.
                        if (!Boolean.parseBoolean(eventDetail.get("hdrd_active"))) {

                            if (StringUtils.isNotEmpty(eventDetail.get("countratevalue"))) {
                                Object[] countandunit = SharedFunctions.getReadingAndUnit("Count Rate",
                                        Float.parseFloat(eventDetail.get("countratevalue")), eventDetail.get("countrateunit"));
                                message.append(context.getString(R.string.gamma_count_rate) +
                                        ":  " + countandunit[0] + " " + countandunit[1]);
                            }
                        }
                    } catch (Exception e) {
                        message.append(context.getString(R.string.gamma_count_rate) +
                                ":  " + eventDetail.get("countratevalue") + " " + eventDetail.get("countrateunit"));
                    }
                    // Neutron lines are added only when the stored peripheral type contains the
                    // sprd string. peripheraltype must not be null here.
                    if (peripheraltype.contains(context.getString(R.string.sprd))) {
                        message.append("<br>");
                        try {
                            if (StringUtils.isNotEmpty(eventDetail.get("countratenvalue"))) {
                                double neutronCountRate = Double.parseDouble(eventDetail.get("countratenvalue"));
                                String countrateneutronValue = getCountRateNeutronStringCSV(eventDetail.get("countratenunit"), neutronCountRate);
                                // A blank formatted value is shown as a dash with the raw unit.
                                // Otherwise the CSV form 'value,unit' has its comma turned back
                                // into a space, so '12.3,kcps' becomes '12.3 kcps'.
                                if (StringUtils.isBlank(countrateneutronValue)) {
                                    message.append(context.getString(R.string.neutron_count_rate) +
                                            ":  - " + eventDetail.get("countratenunit"));
                                } else {
                                    message.append(context.getString(R.string.neutron_count_rate) +
                                            ":  " + StringUtils.replace(countrateneutronValue, ",", " "));
                                }
                            }
                        } catch (Exception e) {
                            message.append(context.getString(R.string.neutron_count_rate) +
                                    ":  " + eventDetail.get("countratenvalue") + " " + eventDetail.get("countratenunit"));
                        }
                    }

                    // hasalarm must be present in the map, because equalsIgnoreCase is called on
                    // it directly.
                    if (eventDetail.get("hasalarm").equalsIgnoreCase("true")) {
                        message.append("<br>");
                        String primaryalarm = eventDetail.get("primary_alarms");
                        String nbralarm = eventDetail.get("nbr_alarms");
                        String neutronRate = eventDetail.get("neutron_alarms");
                        String sprdalarms = eventDetail.get("s_alarms");

                        String message1 = "";
                        // Alarm groups are joined with ' | ' in this order: primary, nbr,
                        // s_alarms, neutron_alarms. A literal 'null' string counts as absent, and
                        // backslashes are stripped from every group. If the event is flagged as
                        // alarmed but every group is absent, 'All alarms cleared.' is shown.
                        if(StringUtils.isNotEmpty(primaryalarm) && !primaryalarm.equalsIgnoreCase("null") && StringUtils.isNotEmpty(nbralarm) && !nbralarm.equalsIgnoreCase("null")){
                            message1 = context.getString(R.string.alarms) + ":  " + primaryalarm.replaceAll("\\\\","") + " | " + nbralarm.replaceAll("\\\\","");
                        }else {
                            if(StringUtils.isNotEmpty(primaryalarm) && !primaryalarm.equalsIgnoreCase("null")){
                                message1 = context.getString(R.string.alarms) + ":  " + primaryalarm.replaceAll("\\\\","");
                            }else if(StringUtils.isNotEmpty(nbralarm) && !nbralarm.equalsIgnoreCase("null")){
                                message1 = context.getString(R.string.alarms) + ":  " + nbralarm.replaceAll("\\\\","");
                            }

                        }
                        if(StringUtils.isNotEmpty(sprdalarms) && !sprdalarms.equalsIgnoreCase("null")){
                            if( StringUtils.isNotEmpty(message1) ){
                                message1 += " | "+sprdalarms.replaceAll("\\\\","");
                            }else {
                                message1 = context.getString(R.string.alarms) + ":  " + sprdalarms.replaceAll("\\\\","");
                            }
                        }
                        if(StringUtils.isNotEmpty(neutronRate) && !neutronRate.equalsIgnoreCase("null")){
                            if( StringUtils.isNotEmpty(message1) ){
                                message1 += " | "+neutronRate.replaceAll("\\\\","");
                            }else {
                                message1 = context.getString(R.string.alarms) + ":  " + neutronRate.replaceAll("\\\\","");
                            }
                        }
                        if(StringUtils.isEmpty(message1)){
                            message1 = context.getString(R.string.alarms) + ":  All alarms cleared.";
                        }
                        message.append(message1);

                    }
                    message.append("<br>");
                    // Two empty coordinates give ',' (length 1), which shows the unavailable text.
                    // Any longer concatenation is printed as a coordinate pair.
                    String location = (eventDetail.get("latitude") + "," + eventDetail.get("longitude"));
                    if (StringUtils.isEmpty(location) || (location != null && location.length() <= 3)) {
                        message.append(context.getString(R.string.location) + ":  " +
                                context.getString(R.string.location_unavailable));
                    } else {
                        message.append(context.getString(R.string.location) + ":  " +
                                (eventDetail.get("latitude") + ", " + eventDetail.get("longitude")));
                    }
                    message.append("<br>");

                    message.append("<br>");
                    message.append("<br>");
                }
            }

            // The CSV is built from the original list, and exportEmailInCSV fixes each event's
            // decimal commas itself. A failed export shows an error and sends no email.
            try {
                file = exportEmailInCSV(context, eventList, email, peripheraltype);

            } catch (IOException e) {
                genericErrorDialog(context, "The event log could not be exported.");
                return;
            }
            commonEmailSender(context, null, file, message.toString());
        }
    }

    /**
     * Sends message as text converted from HTML, with either a single file attached (ACTION_SEND)
     * or several spectra paths (ACTION_SEND_MULTIPLE). file wins when both are given. One of the
     * two must be supplied, because otherwise the intent is never created. Attachments go through
     * FileProvider, and the receiver is granted read permission.
     */
    private static void commonEmailSender(Context context, ArrayList<String> spectrafiles,File file,String message){
        Intent gmail = null;
        if (file != null) {
            gmail = new Intent(Intent.ACTION_SEND);
            // The authority is the package name plus '.Utils.GenericFileProvider'. It must match a
            // provider declared in the app manifest, or getUriForFile throws
            // IllegalArgumentException.
            Uri data = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName( ) + ".Utils.GenericFileProvider", file);

            gmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            gmail.putExtra(Intent.EXTRA_STREAM,data);
        }else if(spectrafiles != null && spectrafiles.size() > 0){

            gmail = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uriFiles = new ArrayList<>();
            for(int i=0;i< spectrafiles.size();i++ ){
                File textFileToSend =new File(spectrafiles.get(i));
                Uri path = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName( ) + ".Utils.GenericFileProvider", textFileToSend);
                uriFiles.add(path);
            }
            gmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            gmail.putExtra(Intent.EXTRA_STREAM,uriFiles);
        }


        gmail.setType("text/plain");
        gmail.putExtra(Intent.EXTRA_EMAIL, "");
        gmail.putExtra(Intent.EXTRA_SUBJECT,"");
        // Html.fromHtml turns the <br> tags built by the callers into line breaks in the sent
        // text.
        gmail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message.toString()));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(gmail, 0);

        ResolveInfo activityInfo = null;

        // Only activities whose package name ends in '.gm' or whose class name contains 'gmail'
        // qualify. When several match, the last one in the list is used.
        for(ResolveInfo item:resInfo){
            if (item.activityInfo.packageName.endsWith(".gm") ||
                    (item.activityInfo.name.toLowerCase().contains("gmail"))) {
                activityInfo = item;
            }
        }
        if (activityInfo != null) {

            gmail.setClassName(activityInfo.activityInfo.packageName, activityInfo.activityInfo.name);
            // Start failures are caught and discarded, so the user sees nothing if the chosen
            // activity refuses the intent.
            try {
                context.startActivity(gmail);
            } catch (Exception e) {
              e.getMessage();
            }

        } else {
            genericErrorDialog(context, context.getString(R.string.gmailnotavail));
        }
    }

    /**
     * Modal error dialog titled Error with msg as its body and a single OK button that dismisses
     * it.
     */
    private static void genericErrorDialog(Context context,String msg){

        AlertDialog.Builder builder =  new AlertDialog.Builder(context);

        builder.setTitle("Error");

        builder.setMessage(msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();

            }
        });

        builder.show();
    }

    /**
     * Writes a header row and one row per event to a new CSV file and returns that file. Commas
     * are stripped from field values, and composite values are quoted or space-separated, so
     * values do not open extra columns. email fills the serial column, and peripheraltype decides
     * whether neutron columns appear; peripheraltype must not be null.
     */
    public static File exportEmailInCSV(Context context, List<HashMap<String, String>> eventList,
                                        String email, String peripheraltype) throws IOException {
        // Files go to a radeye folder on shared external storage. If the folder cannot be created,
        // opening the stream throws FileNotFoundException, which reaches the caller as an
        // IOException.
        File exportDir = new File(Environment.getExternalStorageDirectory() + "/radeye");
        if (!exportDir.exists()) {
            exportDir.mkdir();
        }
        // The current millisecond time keeps file names distinct between exports.
        File file = new File(exportDir.toString() + "/EventLog-" +
                Calendar.getInstance().getTimeInMillis() + ".csv");

        // ISO-8859-1 stores the µ sign as a single byte. Characters outside that set are written
        // as '?'.
        Charset encoding = StandardCharsets.ISO_8859_1;
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), encoding);
        try {
            // The first line is a 'sep=,' delimiter hint that some spreadsheet programs read; the
            // header row follows.
            writer.append("sep=,");
            writer.append('\n');
            writer.append("Date-Time");
            writer.append(',');
            writer.append("RadEye Model");
            writer.append(',');
            writer.append("Serial Number");
            writer.append(',');
            writer.append("Dose Rate");
            writer.append(',');
            writer.append("Unit");
            writer.append(',');
            writer.append("Dose Rate Alarm 1");
            writer.append(',');
            writer.append("Dose Rate Alarm 2");
            writer.append(',');
            writer.append("Accumulated Dose");
            writer.append(',');
            writer.append("Unit");
            writer.append(',');
            writer.append("Dose Alarm 1");
            writer.append(',');
            writer.append("Dose Alarm 2");
            writer.append(',');
            writer.append("Unit");
            writer.append(',');
            writer.append("Gamma Count Rate");
            writer.append(',');
            writer.append("Unit");
            writer.append(',');
            writer.append("Gamma Count Rate Alarm 1");
            writer.append(',');
            writer.append("Gamma Count Rate Alarm 2");
            writer.append(',');
            // The four neutron columns exist only for sprd peripherals. Each data row writes them
            // under the same condition so the columns line up with the header.
            if (peripheraltype.contains(context.getString(R.string.sprd))) {
                writer.append("Neutron Count Rate");
                writer.append(',');
                writer.append("Unit");
                writer.append(',');
                writer.append("Neutron Count Rate Alarm 1");
                writer.append(',');
                writer.append("Neutron Count Rate Alarm 2");
                writer.append(',');
            }
            writer.append("Temperature");
            writer.append(',');
            writer.append("Unit");
            writer.append(',');
            writer.append("Alarms (pipe delimited)");
            writer.append(',');
            writer.append("GPS Location");
            writer.append(',');
            writer.append("Google Maps Link");
            writer.append(',');
            writer.append('\n');

            if (eventList != null && eventList.size() > 0) {
                Iterator<HashMap<String, String>> ite = eventList.iterator();
                while (ite.hasNext()) {

                    HashMap<String, String> eventDetail = ite.next();
                    // Replace decimal commas with periods
                    eventDetail = changeRadixPointCommaToPeriod(eventDetail);
                    // Each row starts with the local date-time, the stored peripheral type and the
                    // serial token found by composeEmail. If email is null, Writer.append writes
                    // the text 'null'.
                    writer.append("" + getDate(Long.parseLong(eventDetail.get("timestamp")), "yyyy-MM-dd HH:mm:ss") + "");
                    writer.append(',');
                    writer.append(CustomSharedPreference.getInstance().getStringFromPref("peripheraltype"));
                    writer.append(',');
                    writer.append(email);
                    writer.append(',');
                    try {
                        // Dose rate value and unit columns. The value is scaled with
                        // getReadingAndUnit and commas are stripped. An empty value writes a
                        // single comma, leaving both columns empty, and a parse failure writes the
                        // raw strings.
                        if (StringUtils.isNotEmpty(eventDetail.get("doseratevalue"))) {
                            Object[] doseandunit = SharedFunctions.getReadingAndUnit("Dose Rate",
                                    Float.parseFloat((eventDetail.get("doseratevalue"))), eventDetail.get("doserateunit"));
                            writer.append(StringUtils.remove(doseandunit[0] + "", ','));
                            writer.append(',');
                            writer.append(StringUtils.remove(doseandunit[1] + "", ','));
                        } else {
                            writer.append(',');
                        }
                    } catch (Exception e) {
                        writer.append(StringUtils.remove(eventDetail.get("doseratevalue"), ','));
                        writer.append(',');
                        writer.append(StringUtils.remove(eventDetail.get("doserateunit"), ','));
                    }
                    writer.append(',');
                    writer.append(StringUtils.remove(eventDetail.get("doseratethresh1"), ','));
                    writer.append(',');
                    writer.append(StringUtils.remove(eventDetail.get("doseratethresh2"), ','));
                    writer.append(',');
                    writer.append(StringUtils.remove(eventDetail.get("dosevalue"), ','));

                    writer.append(',');

                    String doseunit = eventDetail.get("doseunit");
                    writer.append(StringUtils.remove(eventDetail.get("doseunit"), ','));

                    writer.append(',');
                    double dosealarm1 = 0, dosealarm2 = 0;
                    // Dose thresholds are converted from micro units with the helper that matches
                    // the peripheral type. PRD scales µGy by 100/1000000, while SPRD divides it by
                    // 1000000. For example, '1000' with µSv gives 0.001, and with µR gives 0.1.
                    if (StringUtils.isNotBlank(peripheraltype) && peripheraltype.contains(context.getString(R.string.sprd))) {
                        dosealarm1 = SharedFunctions.displayAlarmSPRD(eventDetail.get("dosethresh1"), eventDetail.get("doseunit"));
                        dosealarm2 = SharedFunctions.displayAlarmSPRD(eventDetail.get("dosethresh2"), eventDetail.get("doseunit"));
                    } else {
                        dosealarm1 = SharedFunctions.displayAlarmPRD(eventDetail.get("dosethresh1"), eventDetail.get("doseunit"));
                        dosealarm2 = SharedFunctions.displayAlarmPRD(eventDetail.get("dosethresh2"), eventDetail.get("doseunit"));
                    }

                    // The unit column matches the converted thresholds, so the µ prefix is
                    // dropped: µSv becomes Sv. doseunit must not be null here.
                    if (doseunit.equalsIgnoreCase("µR")) {
                        doseunit = "R";
                    } else if (doseunit.equalsIgnoreCase("µSv")) {
                        doseunit = "Sv";
                    } else if (doseunit.equalsIgnoreCase("µrem")) {
                        doseunit = "rem";
                    } else if (doseunit.equalsIgnoreCase("µGy")) {
                        doseunit = "Gy";
                    }


                    // Rounded to three significant digits and printed without an exponent, so
                    // 0.00012345 becomes 0.000123.
                    writer.append(new BigDecimal(dosealarm1, new MathContext(3)).stripTrailingZeros().toPlainString());
                    writer.append(',');
                    writer.append(new BigDecimal(dosealarm2, new MathContext(3)).stripTrailingZeros().toPlainString());
                    writer.append(',');
                    writer.append(StringUtils.remove(doseunit, ','));
                    writer.append(',');

                    // With hdrd_active true, four commas leave the four gamma count columns empty.
                    // hdrd_active must be present in the map.
                    if (eventDetail.get("hdrd_active").equals("true")) {
                        writer.append(',');
                        writer.append(',');
                        writer.append(',');
                        writer.append(',');
                    } else {
                        try {
                            if (StringUtils.isNotEmpty(eventDetail.get("countratevalue"))) {
                                Object[] countandunit = SharedFunctions.getReadingAndUnit("Count Rate",
                                        Float.parseFloat(eventDetail.get("countratevalue")), eventDetail.get("countrateunit"));
                                writer.append(StringUtils.remove(countandunit[0] + "", ','));
                                writer.append(',');
                                writer.append(StringUtils.remove(countandunit[1] + "", ','));
                            }
                        } catch (Exception e) {
                            writer.append(StringUtils.remove(eventDetail.get("countratevalue"), ','));
                            writer.append(',');
                            writer.append(StringUtils.remove(eventDetail.get("countrateunit"), ','));
                        }
                        writer.append(',');
                        writer.append(StringUtils.remove(eventDetail.get("countratethresh1"), ','));
                        writer.append(',');
                        writer.append(StringUtils.remove(eventDetail.get("countratethresh2"), ','));
                        writer.append(',');

                    }
                    // getCountRateNeutronStringCSV already returns 'value,unit', so one string
                    // fills both columns. A blank result writes '-' and the raw unit.
                    if (peripheraltype.contains(context.getString(R.string.sprd))) {
                        try {
                            if (StringUtils.isNotEmpty(eventDetail.get("countratenvalue"))) {
                                double neutronCountRate = Double.parseDouble(eventDetail.get("countratenvalue"));
                                String countrateneutronValue = getCountRateNeutronStringCSV(eventDetail.get("countratenunit"), neutronCountRate);
                                if (StringUtils.isBlank(countrateneutronValue)) {
                                    writer.append("-" + "," + StringUtils.remove(eventDetail.get("countratenunit"), ','));
                                } else {
                                    writer.append(countrateneutronValue);
                                }
                            }
                        } catch (Exception e) {
                            writer.append(StringUtils.remove(eventDetail.get("countratenvalue"), ','));
                            writer.append(',');
                            writer.append(StringUtils.remove(eventDetail.get("countratenunit"), ','));
                        }
                        writer.append(',');


                        // Neutron thresholds must parse as doubles. The parse is outside the inner
                        // try, so a bad value aborts the export through the outer catch. For a cps
                        // or cpm unit, displayAlarmDoubleValueSPRD returns the value unchanged,
                        // and a cpm unit is then multiplied by 60, so 5 gives '300'.
                        double neutronCountRateThresholdOneDb = Double.parseDouble(eventDetail.get("countratenthresh1"));
                        double neutronCountRateThresholdTwoDb = Double.parseDouble(eventDetail.get("countratenthresh2"));
                        String unit = eventDetail.get("countratenunit");
                        double neutronCountOne = SharedFunctions.displayAlarmDoubleValueSPRD(neutronCountRateThresholdOneDb, unit);
                        double neutronCountTwo = SharedFunctions.displayAlarmDoubleValueSPRD(neutronCountRateThresholdTwoDb, unit);


                        String formatedneutronCountRateThresholdOne = SharedFunctions.convertNeutronCountRateThresholdValue(unit, neutronCountOne);
                        String formatedneutronCountRateThresholdTwo = SharedFunctions.convertNeutronCountRateThresholdValue(unit, neutronCountTwo);

                        String neutronCountRateThresholdOne = StringUtils.remove(formatedneutronCountRateThresholdOne, ',');
                        String neutronCountRateThresholdTwo = StringUtils.remove(formatedneutronCountRateThresholdTwo, ',');

                        writer.append(neutronCountRateThresholdOne);
                        writer.append(',');
                        writer.append(neutronCountRateThresholdTwo);
                        writer.append(',');
                    }

                    String temperature_unit = eventDetail.get("temperature_unit");
                    String temperatureReading = eventDetail.get("temperature");
                    // The reading is treated as Celsius. An F unit converts whole-degree readings
                    // (25 gives 77), and a reading that is not an integer leaves the cell empty.
                    // Units other than F and C write nothing.
                    if (StringUtils.isNotEmpty(temperature_unit) && StringUtils.isNotEmpty(temperatureReading)) {
                        if (temperature_unit.equalsIgnoreCase("F")) { // Convert to F
                            try {
                                int celsius = Integer.parseInt(temperatureReading);
                                String tempFStr = "" + SharedFunctions.CtoF(celsius);
                                writer.append(StringUtils.remove(tempFStr, ','));
                            } catch (NumberFormatException e) {

                            }
                        } else if (temperature_unit.equalsIgnoreCase("C")) {
                            writer.append(StringUtils.remove(temperatureReading, ','));
                        }
                    } else {
                        writer.append("");
                    }
                    writer.append(',');
                    writer.append(StringUtils.remove(temperature_unit, ','));
                    writer.append(',');
                    String primaryalarm = eventDetail.get("primary_alarms");
                    String nbralarm = eventDetail.get("nbr_alarms");
                    String neutronRate = eventDetail.get("neutron_alarms");
                    String sprdalarms = eventDetail.get("s_alarms");

                    // Same grouping as the email body, but joined with a bare '|' and with commas
                    // removed so the cell stays one column. An event without alarms writes a
                    // single space.
                    if (eventDetail.get("hasalarm") != null && eventDetail.get("hasalarm").equalsIgnoreCase("true")) {
                        String message1 = "";
                        if (StringUtils.isNotEmpty(primaryalarm) && !primaryalarm.equalsIgnoreCase("null") && StringUtils.isNotEmpty(nbralarm) && !nbralarm.equalsIgnoreCase("null")) {
                            message1 =  primaryalarm.replaceAll("\\\\","") + "|" + nbralarm.replaceAll("\\\\","");
                        } else {
                            if (StringUtils.isNotEmpty(primaryalarm) && !primaryalarm.equalsIgnoreCase("null")) {
                                message1 =  primaryalarm.replaceAll("\\\\","");
                            } else if (StringUtils.isNotEmpty(nbralarm) && !nbralarm.equalsIgnoreCase("null")) {
                                message1 =  nbralarm.replaceAll("\\\\","");
                            }

                        }
                        if (StringUtils.isNotEmpty(sprdalarms) && !sprdalarms.equalsIgnoreCase("null")) {
                            if (StringUtils.isNotEmpty(message1)) {
                                message1 += "|" + sprdalarms.replaceAll("\\\\","");
                            } else {
                                message1 = sprdalarms.replaceAll("\\\\","");
                            }
                        }
                        if (StringUtils.isNotEmpty(neutronRate) && !neutronRate.equalsIgnoreCase("null")) {
                            if (StringUtils.isNotEmpty(message1)) {
                                message1 += "|" + neutronRate.replaceAll("\\\\","");
                            } else {
                                message1 = neutronRate.replaceAll("\\\\","");
                            }
                        }
                        if (StringUtils.isEmpty(message1)) {
                            message1 = "All alarms cleared.";
                        }
                        writer.append(StringUtils.remove(message1, ','));
                    } else {
                        writer.append(" ");
                    }

                    writer.append(',');
                    // Missing coordinates write the unavailable text. Otherwise latitude and
                    // longitude are separated by a space rather than a comma, so they stay in one
                    // column.
                    if (StringUtils.isEmpty(eventDetail.get("latitude")) ||
                            StringUtils.isEmpty(eventDetail.get("longitude"))) {
                        writer.append(context.getString(R.string.location_unavailable));
                    } else {
                        writer.append(StringUtils.remove(eventDetail.get("latitude"), ',') +
                                " " + StringUtils.remove(eventDetail.get("longitude"), ',') + "");
                    }
                    writer.append(',');
                    if (StringUtils.isEmpty(eventDetail.get("latitude")) ||
                            StringUtils.isEmpty(eventDetail.get("longitude"))) {
                        writer.append(context.getString(R.string.location_unavailable));
                    } else {
                        // The maps link is wrapped in double quotes so the comma between latitude
                        // and longitude does not split the cell.
                        writer.append("\"https://www.google.com/maps?" + "&q=" + eventDetail.get("latitude") + "," +
                                eventDetail.get("longitude") + "&z=17\"");

                    }
                    writer.append('\n');
                }
            }
        } catch (Exception e) {
            // Any failure, including unchecked parse errors, is rethrown as IOException so
            // composeEmail's single catch handles it. The finally block still flushes and closes
            // the writer.
            throw new IOException(e);
        } finally {

            writer.flush();
            writer.close();
        }
        return file;
    }
    /**
     * Instance method, so callers need an object. Reports whether WRITE_EXTERNAL_STORAGE is
     * currently granted.
     */
    public boolean hasStoragePermission(Context context){
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Encrypts with the RSA public key of the key-store entry named KEYSTORE_KEY and returns
     * Base64 text. The DEFAULT flag adds line breaks. Empty input returns null, and any failure
     * returns an empty string; a missing entry and an unloaded key store both end in the catch.
     * PKCS1 padding limits the input to the key size in bytes minus 11.
     */
    public static String encryptString(String KEYSTORE_KEY, String initialText) {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(KEYSTORE_KEY, null);

            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

            // encrypt the text
            if(initialText.isEmpty()) {
                return null;
            }

            // The provider is named explicitly. If it is unavailable, getInstance throws and the
            // method returns an empty string.
            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding","AndroidOpenSSL");
            input.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, input);
            cipherOutputStream.write(initialText.getBytes("UTF-8"));
            // Closing the stream runs doFinal, which produces the RSA ciphertext. Reading the
            // buffer before close would give no bytes.
            cipherOutputStream.close();

            byte[] vals = outputStream.toByteArray();
            return Base64.encodeToString(vals, Base64.DEFAULT);

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return "";
        }
    }
    /**
     * Reverses encryptString with the entry's private key: Base64 text in, UTF-8 string out.
     * Returns null on any failure, including a null key store or text that was not encrypted with
     * that key.
     */
    public static String decryptString(String KEYSTORE_KEY,String cipherText){
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(KEYSTORE_KEY, null);
            RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyEntry.getPrivateKey();

            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            output.init(Cipher.DECRYPT_MODE, privateKey);

            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // Reads one byte at a time until the stream ends; the decrypted bytes arrive as the
            // cipher finishes on the last reads.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            return new String(bytes, 0, bytes.length, "UTF-8");
        }catch (Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Centered dialog with a switch bound to the locationshare preference and a close icon.
     * Toggling the switch saves the choice and notifies handler.
     */
    public static void locationAccessDialog(Context context, Handler handler){

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(wmlp);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.location_access);
        SwitchCompat sw = dialog.findViewById(R.id.switchlocation);
        ImageView cross = dialog.findViewById(R.id.action_cross);
        // Any non-zero stored value counts as sharing enabled.
        int initialShare = CustomSharedPreference.getInstance().getIntegerFromPref("locationshare");
        boolean locshare;
        if(initialShare == 0){
            locshare = false;
        }else {
            locshare = true;
        }
        // The switch is set before its listener is attached, so restoring the saved state neither
        // writes the preference nor messages the handler.
        if(locshare == true){
            sw.setChecked(true);
        }else {
            sw.setChecked(false);
        }
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                CustomSharedPreference spUtil = CustomSharedPreference.getInstance();
                if(isChecked){
                    spUtil.storeIntegerInPref("locationshare",1);
                }else {
                    spUtil.storeIntegerInPref("locationshare",0);
                }
                // Every toggle posts message 0 after saving 1 or 0 under locationshare.
                handler.sendEmptyMessage(0);
            }
        });
        dialog.show();
    }

    /**
     * True when more than 700 ms have passed since the eventlastlog timestamp. A missing value
     * counts as 0, so the check passes. A stored value must parse as a long. This method only
     * reads the timestamp.
     */
    public static boolean istime() {
        String logTime = CustomSharedPreference.getInstance().getStringFromPref("eventlastlog");
        long logTimeInMillis = 0;

        if (StringUtils.isNotEmpty(logTime)) {
            logTimeInMillis = Long.parseLong(logTime);
        }

        long now = Calendar.getInstance().getTimeInMillis();
        int diff = 700;
        if (now - logTimeInMillis > diff)
            return true;

        return false;
    }

    /**
     * Peripherals whose type is non-empty and lacks 'SPRD' always pass. Others, including an empty
     * type, pass only after more than 200 ms since eventlastlogble.
     */
    public static boolean isBLEWriteSafe() {
        String per = CustomSharedPreference.getInstance().getStringFromPref("peripheraltype");
        if (StringUtils.isNotEmpty(per) && !per.contains("SPRD")) {
            return true;
        }

        String logTime = CustomSharedPreference.getInstance().getStringFromPref("eventlastlogble");
        long logTimeInMillis = 0;

        if (StringUtils.isNotEmpty(logTime)) {
            logTimeInMillis = Long.parseLong(logTime);
        }
        long now = Calendar.getInstance().getTimeInMillis();
        int diff = 200;
        if (now - logTimeInMillis > diff)
            return true;

        return false;
    }

    /**
     * Sets eventlastlogble to '0', so the next isBLEWriteSafe check passes at once. initContext
     * runs first so the store has a context for the write.
     */
    public static void clearBLEWriteLogTime(Context context){
        CustomSharedPreference utils = CustomSharedPreference.getInstance();
        utils.initContext(context);
        utils.storeStringInPref("eventlastlogble", "0");
    }

    /**
     * Scales a reading into a short display value and unit. Returns {value text, unit}, both
     * Strings, with the unit prefix adjusted to the scale. For example, Count Rate 12345 cps gives
     * {'12.3', 'kcps'}, and Dose Rate 1500 µSv/h gives {'1.50', 'mSv/h'}. unit must not be null on
     * the dose path.
     */
    public static Object[] getReadingAndUnit(String displayMode, float countRateIn, String unit) {
        String countRate = "";
        // Modes containing 'count' or 'Count' take the count path. All other modes, Level
        // included, take the dose path.
        if (displayMode.contains("count") || displayMode.contains("Count")) {
            // Counts under 10000 print as truncated integers (9999.9 gives 9999). Larger values
            // get k, and values from 10000000 get M, so 12345678 becomes 12.3 M.
            if (countRateIn < 10000) {
                countRate = Integer.toString((int) countRateIn);
            } else {
                float countRateIn1 = countRateIn / 1000;
                if (countRateIn1 >= 10000) {
                    countRateIn1 = countRateIn1 / 1000;
                    unit = "M" + unit;
                } else {
                    unit = "k" + unit;
                }
                countRate = Float.toString(countRateIn1);
            }
        } else {
            if (countRateIn < 1000) {
                // Micro-roentgen and micro-rem values under 1000 print as truncated integers;
                // other units keep the float text.
                if (unit.equalsIgnoreCase("µR/h") || unit.equalsIgnoreCase("µR") || unit.equalsIgnoreCase("µrem") || unit.equalsIgnoreCase("µrem/h")) {
                    countRate = Integer.toString((int) countRateIn);
                } else {
                    countRate = Float.toString(countRateIn);
                }
            } else if (countRateIn < 1000000) {
                // From 1000 up to 1000000 the micro sign becomes m and the value is divided by
                // 1000. From 1000000 the sign is dropped and the value divided by 1000000, so
                // 2500000 µR/h becomes 2.50 R/h.
                unit = unit.replace("µ", "m");
                countRate = Float.toString(countRateIn / 1000);
            } else {
                unit = unit.replace("µ", "");
                countRate = Float.toString(countRateIn / 1000000);
            }

        }
        Object[] doseandCount = new Object[2];
        // Decimal text is fitted to four characters: padded with zeros ('1.5' becomes '1.50'), cut
        // ('12.345' becomes '12.3'), and stripped of a trailing point ('123.4' becomes '123.' and
        // then '123'). Integer text has no point and is left as is.
        if(countRate.contains(".") && !displayMode.equalsIgnoreCase("Level")) {
            int i = 0;
            while (i < 4 - countRate.length()) {
                countRate = countRate + "0";
                i++;
            }
            if(countRate.length() > 4){
                countRate = countRate.substring(0,4);
            }
            if(countRate.charAt(countRate.length()-1) == '.'){
                countRate = countRate.substring(0,countRate.length()-1);
            }
        }
        doseandCount[0] = countRate;
        doseandCount[1] = unit;
        return doseandCount;
    }


    /**
     * Double-precision version of getReadingAndUnit with the same scaling, unit prefixes and
     * four-character fitting.
     */
    public static Object[] getReadingAndUnitDoubleValue(String displayMode, double countRateIn, String unit) {
        String countRate = "";
        if (displayMode.contains("count") || displayMode.contains("Count")) {
            if (countRateIn < 10000) {
                countRate = Integer.toString((int) countRateIn);
            } else {
                double countRateIn1 = countRateIn / 1000;
                if (countRateIn1 >= 10000) {
                    countRateIn1 = countRateIn1 / 1000;
                    unit = "M" + unit;
                } else {
                    unit = "k" + unit;
                }
                countRate = Double.toString(countRateIn1);
            }
        } else {
            if (countRateIn < 1000) {
                if (unit.equalsIgnoreCase("µR/h") || unit.equalsIgnoreCase("µR") || unit.equalsIgnoreCase("µrem") || unit.equalsIgnoreCase("µrem/h")) {
                    countRate = Integer.toString((int) countRateIn);
                } else {
                    countRate = Double.toString(countRateIn);
                }
            } else if (countRateIn < 1000000) {
                unit = unit.replace("µ", "m");
                countRate = Double.toString(countRateIn / 1000);
            } else {
                unit = unit.replace("µ", "");
                countRate = Double.toString(countRateIn / 1000000);
            }

        }
        Object[] doseandCount = new Object[2];
        if(countRate.contains(".") && !displayMode.equalsIgnoreCase("Level")) {
            int i = 0;
            while (i < 4 - countRate.length()) {
                countRate = countRate + "0";
                i++;
            }
            if(countRate.length() > 4){
                countRate = countRate.substring(0,4);
            }
            if(countRate.charAt(countRate.length()-1) == '.'){
                countRate = countRate.substring(0,countRate.length()-1);
            }
        }
        doseandCount[0] = countRate;
        doseandCount[1] = unit;
        return doseandCount;
    }

    /**
     * Converts a numeric threshold from micro units, SPRD rules. µSv and µGy are divided by
     * 1000000; µrem and µR are multiplied by 100 and then divided by 1000000, so 500 µR gives
     * 0.05. The unit is trimmed and compared ignoring case, and any other or blank unit returns
     * the value unchanged.
     */
    public static double displayAlarmDoubleValueSPRD(double alarm, String unitParam) {
        double value = alarm;
        if (StringUtils.isNotBlank(unitParam)) {
            unitParam = unitParam.trim();
            if (StringUtils.equalsIgnoreCase(unitParam, "µSv") || StringUtils.equalsIgnoreCase(unitParam, "µGy")) {
                value = value / 1000000;
            } else if (StringUtils.equalsIgnoreCase(unitParam, "µrem") || StringUtils.equalsIgnoreCase(unitParam, "µR")) {
                value = (value * 100) / 1000000;
            }
        }
        return value;
    }

    /**
     * String form of displayAlarmDoubleValueSPRD. alarm must parse as a double; a null or
     * non-numeric value throws.
     */
    public static double displayAlarmSPRD(String alarm, String unitParam) {
        double value = Double.parseDouble(alarm);
        if (StringUtils.isNotBlank(unitParam)) {
            unitParam = unitParam.trim();
            if (StringUtils.equalsIgnoreCase(unitParam, "µSv") || StringUtils.equalsIgnoreCase(unitParam, "µGy")) {
                value = value / 1000000;
            } else if (StringUtils.equalsIgnoreCase(unitParam, "µrem") || StringUtils.equalsIgnoreCase(unitParam, "µR")) {
                value = (value * 100) / 1000000;
            }
        }
        return value;
    }

    /**
     * PRD rules: only µSv is divided by 1000000, while µGy joins µrem and µR in the ×100/1000000
     * scaling. So 500 µGy gives 0.05 here but 0.0005 under SPRD.
     */
    public static double displayAlarmDoubleValuePRD(double alarm, String unitParam) {
        double value = alarm;
        if (StringUtils.isNotBlank(unitParam)) {
            unitParam = unitParam.trim();
            if (StringUtils.equalsIgnoreCase(unitParam, "µSv")) {
                value = value / 1000000;
            } else if (StringUtils.equalsIgnoreCase(unitParam, "µGy") || StringUtils.equalsIgnoreCase(unitParam, "µrem")
                    || StringUtils.equalsIgnoreCase(unitParam, "µR")) {
                value = (value * 100) / 1000000;
            }
        }
        return value;
    }

    /**
     * String form of displayAlarmDoubleValuePRD. alarm must parse as a double.
     */
    public static double displayAlarmPRD(String alarm, String unitParam) {
        double value = Double.parseDouble(alarm);
        if (StringUtils.isNotBlank(unitParam)) {
            unitParam = unitParam.trim();
            if (StringUtils.equalsIgnoreCase(unitParam, "µSv")) {
                value = value / 1000000;
            } else if (StringUtils.equalsIgnoreCase(unitParam, "µGy") || StringUtils.equalsIgnoreCase(unitParam, "µrem")
                    || StringUtils.equalsIgnoreCase(unitParam, "µR")) {
                value = (value * 100) / 1000000;
            }
        }
        return value;
    }

    /**
     * Rounds to three significant digits, then formats in the default locale with grouping and up
     * to nine decimals. Under a US locale, 1234.5 becomes '1,230'. A null argument throws on
     * unboxing.
     */
    public static String formatDoubleDoseThreshold(Double alarmValue){
        MathContext mc = new MathContext(3); // 3 precision
        BigDecimal bd = new BigDecimal(alarmValue, mc);

        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(9);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        String output = formatter.format(bd);
        return output;
    }

    /**
     * Returns a new map and leaves the caller's map unchanged. Only the listed numeric keys have
     * every comma replaced by a period, so '0,25' becomes '0.25' and parses later. Other keys are
     * copied as they are.
     */
    private static HashMap<String,String> changeRadixPointCommaToPeriod(HashMap<String,String> hashmapdb){
        HashMap<String,String> eventDetailHashMap = new HashMap<>();
        for (Map.Entry<String,String> db : hashmapdb.entrySet()) {

            String key = db.getKey();
            String value = db.getValue();
            if (StringUtils.equals("dosethresh1", key) || StringUtils.equals("levelthresh1", key) ||
                    StringUtils.equals("doseratevalue", key) || StringUtils.equals("doserate", key) ||
                    StringUtils.equals("dosethresh2", key) || StringUtils.equals("countratevalue", key) ||
                    StringUtils.equals("levelthresh2", key) || StringUtils.equals("dosevalue", key) ||
                    StringUtils.equals("dose", key) || StringUtils.equals("level", key) ||
                    StringUtils.equals("temperature", key) || StringUtils.equals("sigmavalue", key) ||
                    StringUtils.equals("doseratethresh2", key) || StringUtils.equals("longitude", key) ||
                    StringUtils.equals("countratenthresh2", key) || StringUtils.equals("countratethresh1", key) ||
                    StringUtils.equals("countraten", key) || StringUtils.equals("countratenvalue", key) ||
                    StringUtils.equals("countrate", key) || StringUtils.equals("doseratethresh1", key) ||
                    StringUtils.equals("latitude", key) || StringUtils.equals("countratethresh2", key) ||
                    StringUtils.equals("countratenthresh1", key)
            ) {
                if (StringUtils.isNotBlank(value))
                    value = StringUtils.replace(value, ",", ".");
            }
            eventDetailHashMap.put(key, value);
        }
        return eventDetailHashMap;

    }

    /**
     * Delegates with page position 0.
     */
    public static void storeInDB(boolean autoExport, final Context context, boolean isAlarm, String displayAlarm){
        storeInDB(autoExport,context,isAlarm,displayAlarm,0);
    }
    /**
     * Reads the first two bytes as a little-endian short, so {0x34, 0x12} gives 0x1234 (4660).
     * Fewer than two bytes throws BufferUnderflowException.
     */
    public static short getShortFromBytes (byte[]b){
        ByteBuffer byteBuffer = ByteBuffer.wrap(b);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getShort();
    }
    /**
     * Reads the first four bytes as a little-endian IEEE float. Shorter arrays throw
     * IndexOutOfBoundsException.
     */
    public static float getFloatFromBytes(byte[] bytes) {

        ByteBuffer b = ByteBuffer.wrap(bytes);
        b.order(ByteOrder.LITTLE_ENDIAN);
        return b.getFloat(0);
    }
    /**
     * Reads eight little-endian bytes from index 0 and keeps only the low 16 bits, so the result
     * is 0 to 65535. offset does not change where the read starts. {0x10, 0x27, 0, 0, 0, 0, 0, 0}
     * gives 10000. The array needs at least eight bytes.
     */
    public static long getLongFromBytes(byte[] bytes, int offset) {

        ByteBuffer b = ByteBuffer.wrap(bytes);
        b.order(ByteOrder.LITTLE_ENDIAN);
        return (b.getLong(0) & 0xffff);
    }
    /**
     * Copies bytes into a zero-filled buffer of capacity offset and reads a little-endian int from
     * index 0. bytes must not be longer than offset, or put throws BufferOverflowException, and
     * offset must be at least 4. {0x01, 0x02} with offset 4 gives 0x0201 (513).
     */
    public static int getIntFromBytes(byte[] bytes, int offset) {

        ByteBuffer b = ByteBuffer.allocate(offset).put(bytes);
        b.order(ByteOrder.LITTLE_ENDIAN);
        return (b.getInt(0));
    }
    /**
     * Same pattern for a two-byte little-endian char. offset must be at least 2 and no smaller
     * than bytes.length.
     */
    public static char getCharFromBytes(byte[] bytes, int offset) {

        ByteBuffer b = ByteBuffer.allocate(offset).put(bytes);
        b.order(ByteOrder.LITTLE_ENDIAN);
        return (b.getChar(0));
    }

    /**
     * Picks one alarm to display. A single entry wins outright; next comes 'Safety alarm' if
     * present; then the first non-empty entry other than 'Dose alarm'. ['Dose alarm', 'Gamma
     * alarm'] gives 'Gamma alarm'. The list must not be empty.
     */
    public static String getPrimaryDisplayAlarm(ArrayList<String> alarmList) {
        String primaryAlarmToDisplay = "";
        int size = alarmList.size();
        if (size == 1) {
            return alarmList.get(0);
        } else if (alarmList.contains("Safety alarm")) {
            return "Safety alarm";
        } else {
            Iterator<String> ite = alarmList.iterator();
            while (ite.hasNext()) {
                String alarm = ite.next();
                if (StringUtils.isNotEmpty(alarm)) {
                    if (!alarm.equalsIgnoreCase("Dose alarm")) {
                        primaryAlarmToDisplay = alarm;
                        break;
                    }
                }
            }
        }
        // Reached when every entry is empty or 'Dose alarm'; ['Dose alarm', 'Dose alarm'] gives
        // 'Dose alarm'.
        if (StringUtils.isEmpty(primaryAlarmToDisplay))
            primaryAlarmToDisplay = alarmList.get(0);
        return primaryAlarmToDisplay;
    }

    /**
     * Returns the index of the first entry containing item as a substring, or -1; 'Gamma' matches
     * 'Gamma alarm'. Entries must not be null.
     */
    public static int partialListChecker(List<String> alarmList, String item) {
        for (int i = 0; i < alarmList.size(); i++) {
            if (alarmList.get(i).contains(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Formats a neutron count rate for display in the default locale. Units other than cpm fall
     * back to cps. Values from 1000000 get M and are divided by 1000000; values above 9999 get k
     * and are divided by 1000. Then 100 and up show no decimals, 10 and up show one, and smaller
     * values show one for cpm or two for cps. 12345 cps gives '12.3 kcps'. An empty unit returns
     * an empty string.
     */
    public static String getCountRateNeutronString(String countratenunit, double countraten) {

        String neutroncountString = "";
        if (StringUtils.isNotEmpty(countratenunit)) {
            String units = "";
            double value = countraten;
            String unitString = Double.toString(value);
            if (StringUtils.equalsIgnoreCase(countratenunit, "cpm")) {
                units = "cpm";
            } else if (StringUtils.equalsIgnoreCase(countratenunit, "cps")) {
                units = "cps";
            } else {
                units = "cps";
            }
            // 9999 itself stays unscaled and prints with locale grouping, for example '9,999'
            // under a US locale.
            if (value >= 1000000) {
                units = "M" + units;
                value = value / 1000000;
                unitString = Double.toString(value);
            } else if (value > 9999) {
                units = "k" + units;
                value = value / 1000;
                unitString = Double.toString(value);
            }
            if (value >= 100) {
                NumberFormat formatter = NumberFormat.getNumberInstance();
                formatter.setMinimumFractionDigits(0);
                formatter.setMaximumFractionDigits(0);
                unitString = formatter.format(value);
            } else if (value >= 10) {
                NumberFormat formatter = NumberFormat.getNumberInstance();
                formatter.setMinimumFractionDigits(0);
                formatter.setMaximumFractionDigits(1);
                unitString = formatter.format(value);
            } else {

                if (StringUtils.equalsIgnoreCase(countratenunit, "cpm")) {
                    NumberFormat formatter = NumberFormat.getNumberInstance();
                    formatter.setMinimumFractionDigits(0);
                    formatter.setMaximumFractionDigits(1);
                    unitString = formatter.format(value);
                } else {
                    NumberFormat formatter = NumberFormat.getNumberInstance();
                    formatter.setMinimumFractionDigits(0);
                    formatter.setMaximumFractionDigits(2);
                    unitString = formatter.format(value);
                }
            }
            neutroncountString = unitString + " " + units;

        }
        return neutroncountString;
    }
    /**
     * CSV form of getCountRateNeutronString. It formats in the US locale so the decimal mark is
     * always a point, removes grouping commas, and joins value and unit with a comma to fill two
     * CSV columns. 999999 cps scales to 999.999, rounds to '1,000' and returns '1000,kcps'.
     */
    public static String getCountRateNeutronStringCSV(String countratenunit, double countraten) {

        String neutroncountString = "";
        if (StringUtils.isNotEmpty(countratenunit)) {
            String units = "";
            double value = countraten;
            String unitString = Double.toString(value);
            if (StringUtils.equalsIgnoreCase(countratenunit, "cpm")) {
                units = "cpm";
            } else if (StringUtils.equalsIgnoreCase(countratenunit, "cps")) {
                units = "cps";
            } else {
                units = "cps";
            }
            if (value >= 1000000) {
                units = "M" + units;
                value = value / 1000000;
                unitString = Double.toString(value);
            } else if (value > 9999) {
                units = "k" + units;
                value = value / 1000;
                unitString = Double.toString(value);
            }
            if (value >= 100) {
                NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
                formatter.setMinimumFractionDigits(0);
                formatter.setMaximumFractionDigits(0);
                unitString = formatter.format(value);
            } else if (value >= 10) {
                NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
                formatter.setMinimumFractionDigits(0);
                formatter.setMaximumFractionDigits(1);
                unitString = formatter.format(value);
            } else {

                if (StringUtils.equalsIgnoreCase(countratenunit, "cpm")) {
                    NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
                    formatter.setMinimumFractionDigits(0);
                    formatter.setMaximumFractionDigits(1);
                    unitString = formatter.format(value);
                } else {
                    NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
                    formatter.setMinimumFractionDigits(0);
                    formatter.setMaximumFractionDigits(2);
                    unitString = formatter.format(value);
                }
            }
            neutroncountString = StringUtils.remove(unitString,',') + "," + units;

        }
        return neutroncountString;
    }
    /**
     * Formats a neutron threshold as a whole number with US grouping. A cpm unit multiplies the
     * value by 60 first, so 2500 gives '150,000'. The CSV caller strips the commas.
     */
    public static String convertNeutronCountRateThresholdValue(String sprdCountRateUnit, double sprdCountRateValue){
        String sprdCountUnitFormatted = "";
        if(StringUtils.isNotBlank(sprdCountRateUnit) && StringUtils.equalsIgnoreCase(sprdCountRateUnit, "cpm")){
            sprdCountRateValue = sprdCountRateValue * 60;
        }
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(0);
        sprdCountUnitFormatted  = formatter.format(sprdCountRateValue);
        return sprdCountUnitFormatted;
    }
    /**
     * Main-looper handler, created on first use and then reused, that runs event writes on the UI
     * thread.
     */
    private static Handler storeEventHandler;
    /**
     * Single reused writer; each storeEvent call updates its context and flag before posting.
     */
    private static StoreEvents storeEvents;
    /**
     * One runnable instance shared by every post; it always uses the current storeEvents.
     */
    private static Runnable storeEventRunnable;
    /**
     * Last periodic background store task. storeInDB cancels it if it is still running before
     * deciding on a new write.
     */
    static StoreEventLoader operations;
    /**
     * Posts a write of the current reading to the main looper instead of running it inline, so it
     * can be called from any thread. Because the same StoreEvents is reused, a later call changes
     * the context and flag seen by a write still waiting in the queue.
     */
    private static void storeEvent(Context context, boolean autoExport){
        if(storeEventHandler == null){
            storeEventHandler = new Handler(Looper.getMainLooper());
        }
        if(storeEvents == null){
            storeEvents = new StoreEvents(context,autoExport);
        }else {
            storeEvents.setContext(context);
            storeEvents.setManually(autoExport);
        }
        if(storeEventRunnable == null){
            storeEventRunnable = new Runnable() {
                @Override
                public void run() {
                    storeEvents.writeAlarmEventToDB();
                }
            };
        }

        storeEventHandler.post(storeEventRunnable);
    }

    /**
     * Decides whether the current reading becomes a stored event. Export and alarm calls write
     * through storeEvent on the main thread. Periodic calls write through a StoreEventLoader
     * AsyncTask, and only when the configured interval has passed since eventlastlog.
     */
    public static void storeInDB(boolean autoExport, final Context context, boolean isAlarm, String displayAlarm, int pagerPagePosition) {
        // Calls within 700 ms of the last log are dropped before any other branch.
        if(!istime())
            return;
        if(operations != null && operations.getStatus().equals(AsyncTask.Status.RUNNING)){
            operations.cancel(true);
        }
        // Branch order matters. An export request writes at once. An alarm call with active alarms
        // writes with the flag forced to true. An alarm call with no active alarms marks the alarm
        // info as just cleared and then writes. Everything else is a periodic write.
        if(autoExport) {
           storeEvent(context,autoExport);
        }else if(isAlarm && DisplayDetails.getInstance().isHasAlarms()){
            Log.e("Neutron Alarm","inStoreINDB"+isAlarm + " " + DisplayDetails.getInstance().isHasAlarms());
            Log.e("StoreinDB alarm",displayAlarm);
            storeEvent(context,true);
        }else if(isAlarm && !DisplayDetails.getInstance().isHasAlarms()){
            Log.e("Neutron Alarm","inStoreINDB"+isAlarm + " " + DisplayDetails.getInstance().isHasAlarms());
            Log.e("StoreinDB remove",displayAlarm);

            // getAlarmInfo must not be null. The cleared flag is set before storeEvent so the
            // write sees the clearing.
            AlarmInfo currentAlarmInfo = DisplayDetails.getInstance().getAlarmInfo();
            currentAlarmInfo.setJustCleared(true);
            // write events to DB.
            DisplayDetails.getInstance().setAlarmInfo(currentAlarmInfo);
            storeEvent(context,autoExport);
        }else {
            CustomSharedPreference spUtil = CustomSharedPreference.getInstance();
            // eventtimeinterval is an index. 0 to 4 mean 1, 5, 15, 30 and 60 minutes, the
            // millisecond values below. 5 turns periodic logging off, and -1 is treated as 15
            // minutes. Any other index leaves diff at 0, so every call that passes istime writes.
            int time = spUtil.getIntegerFromPref("eventtimeinterval");
            String logTime = spUtil.getStringFromPref("eventlastlog");
            long logTimeInMillis = 0, now = 0;

            if (StringUtils.isNotEmpty(logTime)) {
                logTimeInMillis = Long.parseLong(logTime);
                now = Calendar.getInstance().getTimeInMillis();
                if (time == -1) {
                    time = 2;
                }
                int diff = 0;
                if (time == 0) {
                    diff = 60000;
                } else if (time == 1) {
                    diff = 300000;
                } else if (time == 2) {
                    diff = 900000;
                } else if (time == 3) {
                    diff = 1800000;
                } else if (time == 4) {
                    diff = 3600000;
                } else if (time == 5) {
                    diff = -1;
                }
                // For index 1 with the last log 6 minutes ago, 360000 > 300000 and an AsyncTask
                // write starts; at 4 minutes nothing is written.
                if (diff != -1) {
                    if (now - logTimeInMillis > diff) {
                        // write events to DB.
                        operations = new StoreEventLoader(context,autoExport);
                        operations.execute();
                    }
                }
            } else {
                // With no previous log time, the event is written at once through the main-thread
                // path.
                storeEvent(context,autoExport);
            }
        }
    }
    /**
     * Fahrenheit = C × 1.8 + 32, truncated toward zero: 25 gives 77, and -1 gives 30.
     */
    public static int CtoF(int c) {
        return (int) (c * 1.8 + 32);
    }
}
