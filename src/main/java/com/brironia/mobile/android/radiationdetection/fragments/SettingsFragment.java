/*
 * Drives the settings screen of a radiation-detector app: device name and connection, current
 * reading, stored alarm values, notification and location status, app version and RadResponder
 * sign-in state. onCreateView sets up shared singletons, registers the fragment with the host
 * activity as an observer and hands control to SettingsPresenter.initialise(). setViews must run
 * before setListeners and initData, because both use the views that setViews looks up. After that,
 * initData refreshes every section on resume and on menu creation. The activity pushes live
 * changes through newDataAvailable, connectionStatus and updateAlarms, and the location dialog
 * reports back through handleMessage.
 */
package com.brironia.mobile.android.radiationdetection.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.ConnectionDetector;
import com.brironia.mobile.android.radiationdetection.Utils.CustomFragmentManager;
import com.brironia.mobile.android.radiationdetection.Utils.RadResponderManager;
import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.adapters.EventLogAdapter;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.beans.SecondaryDetails;
import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;
import com.brironia.mobile.android.radiationdetection.location.CustomLocationManager;
import com.brironia.mobile.android.radiationdetection.main.iActivityObserver;
import com.brironia.mobile.android.radiationdetection.main.iCommonActivityMessenger;
import com.brironia.mobile.android.radiationdetection.presenters.SettingsPresenter;
import com.brironia.mobile.android.radiationdetection.presenters.iPresenter;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;
import com.brironia.mobile.android.radiationdetection.storage.DataBaseSource;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SettingsFragment extends Fragment implements iFragment, iActivityObserver, View.OnClickListener, Handler.Callback, AdapterView.OnItemSelectedListener {

    /**
     * Row layouts used as click targets or shown and hidden as a group; all stay null until
     * setViews looks them up.
     */
    private RelativeLayout locationaccesslay, managelay, editloclay, editnotiflay, clearloglay, devicestatuslay;
    private RelativeLayout pairlay, signinlay;
    private Context context;
    private Spinner timespinner;
    private View view;
    private TextView devicename, devicestatus, readingtext, notifiationdis, primaryalarm, salarm, nbralarm, neutronalarm, appversion;
    private TextView signin, locstatus, locationinfo, notifstatus, locaccessstatus, ntwrkstatus;
    private iCommonActivityMessenger activityMessenger;
    private RecyclerView eventList;
    private SettingsPresenter presenter;
    private EventLogAdapter elAdapter;
    /**
     * Shared preference store that holds the spinner position, the paired device name and address,
     * and the location-sharing flag.
     */
    CustomSharedPreference customSharedPreference;
    BluetoothConnectionManager bluetoothConnectionManager;
    /**
     * handler wraps this fragment as a Handler.Callback, so messages sent by the location dialog
     * come back to handleMessage.
     */
    private Handler handler,mHandler;

    /**
     * Spinner position of the event time interval; -1 means no position has been chosen or stored
     * yet.
     */
    int selectionIndex = -1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept in a field because setViews and the snackbar calls look up views through it.
        view = inflater.inflate(R.layout.settings, null);
        context = getActivity();
        // Created on the main thread, so messages posted to it are handled on the UI thread where
        // views can be updated.
        handler = new Handler(this);
        customSharedPreference = CustomSharedPreference.getInstance();
        activityMessenger = (iCommonActivityMessenger) getActivity();
        // Registration is paired with removeAsObserver in onDestroyView; without that removal the
        // activity would keep calling into a fragment whose views are gone.
        activityMessenger.addAsObserver(this);
        bluetoothConnectionManager = BluetoothConnectionManager.getInstance(context);
        presenter = new SettingsPresenter(this);
        // Runs after context, handler, preferences and messenger are set, so any callback the
        // presenter makes into this fragment finds them ready.
        presenter.initialise();
        // Makes the framework call onCreateOptionsMenu, which sets up the toolbar and runs
        // initData.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void setActionBar() {
        activityMessenger.setTitle(context.getResources().getString(R.string.tab_settings));
    }

    @Override
    public void updateToolbarView(View view) {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
        // Stores the position index, not a time value. Setting the selection in code in setViews
        // can fire this too, which just writes the same index again.
        customSharedPreference.storeIntegerInPref("eventtimeinterval", i);
        selectionIndex = i;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void setListeners() {
        // Every view used here comes from setViews, so calling this first would throw a
        // NullPointerException. locationaccesslay gets no listener.
        managelay.setOnClickListener(this);
        signinlay.setOnClickListener(this);
        editloclay.setOnClickListener(this);
        editnotiflay.setOnClickListener(this);
        clearloglay.setOnClickListener(this);
        devicestatuslay.setOnClickListener(this);
        pairlay.setOnClickListener(this);
        timespinner.setOnItemSelectedListener(this);
    }

    @Override
    public void setAdapter(iPresenter iPresenter) {

    }

    @Override
    public void setViews() {
        devicename = view.findViewById(R.id.devicename);
        devicestatus = view.findViewById(R.id.devicestatus);
        primaryalarm = view.findViewById(R.id.primaryalarm);
        salarm = view.findViewById(R.id.salarm);
        nbralarm = view.findViewById(R.id.nbralarm);
        neutronalarm = view.findViewById(R.id.neutronalarm);
        timespinner = view.findViewById(R.id.timespinner);
        // A stored -1 counts as no choice. The spinner then defaults to position 2, and that
        // default is saved so later reads find 2 instead of -1.
        selectionIndex = customSharedPreference.getIntegerFromPref("eventtimeinterval");
        if (selectionIndex == -1) {
            timespinner.setSelection(2);
            selectionIndex = 2;
            customSharedPreference.storeIntegerInPref("eventtimeinterval", 2);
        } else {
            timespinner.setSelection(selectionIndex);
        }
        notifstatus = view.findViewById(R.id.notifstatus);
        readingtext = view.findViewById(R.id.readingtext);
        notifiationdis = view.findViewById(R.id.notifiationdis);
        managelay = view.findViewById(R.id.managelay);
        editloclay = view.findViewById(R.id.editloclay);
        editnotiflay = view.findViewById(R.id.editnotiflay);
        locationaccesslay = view.findViewById(R.id.locationaccesslay);
        clearloglay = view.findViewById(R.id.clearloglay);
        signinlay = view.findViewById(R.id.signinlay);
        devicestatuslay = view.findViewById(R.id.devicestatuslay);
        pairlay = view.findViewById(R.id.pairdevicelay);
        signin = view.findViewById(R.id.signin);
        locstatus = view.findViewById(R.id.locstatus);
        locationinfo = view.findViewById(R.id.locationinfo);
        locaccessstatus = view.findViewById(R.id.locaccstatus);
        ntwrkstatus = view.findViewById(R.id.ntwrkstatus);
        appversion = view.findViewById(R.id.versionvalue);

    }

    @Override
    public void onClick(View view) {
        // Each case matches a row's view id. Ids not listed here do nothing.
        switch (view.getId()) {
            case R.id.managelay:
                ManageDeviceFragment manageDeviceFragment = new ManageDeviceFragment();
                CustomFragmentManager manager = CustomFragmentManager.getInstance();
                manager.replaceFragment(manageDeviceFragment, "ManageDeviceFragment", true, true);
                break;
            case R.id.editloclay:
                // The dialog reports its outcome through handler, which ends in handleMessage and
                // refreshes the location labels.
                SharedFunctions.locationAccessDialog(context,handler);
                break;
            case R.id.editnotiflay:
                // Opens the system per-app notification settings. The legacy app_package/app_uid
                // extras and the provider APP_PACKAGE extra are all set so that both older and
                // newer Android versions can find this package.
                Intent intent1 = new Intent();
                intent1.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent1.putExtra("app_package", context.getPackageName());
                intent1.putExtra("app_uid", context.getApplicationInfo().uid);
                intent1.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                context.startActivity(intent1);
                break;
            case R.id.clearloglay:
                clearAlldialog(getActivity());
                break;
            case R.id.signinlay:
                // When signed in, the tap asks for confirmation to sign out. Otherwise, if online,
                // it starts the RadResponder auth flow in an external browser, and any exception
                // while building or launching the URI is swallowed.
                if(RadResponderManager.getInstance().isSignedIn()){
                    signoutRadresponder(getActivity());
                }else {
                    if (ConnectionDetector.getInstance().isConnectingToInternet(context)){
                        RadResponderManager radResponderManager = RadResponderManager.getInstance();
                        radResponderManager.init(getActivity());
                        try {
                            // init must come before setup, which returns the object that supplies
                            // the auth location URI.
                            String uri = radResponderManager.setup().getLocationUri();
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            getActivity().startActivity(i);
                        } catch (Exception e) {
                            // Unable to launch RadResponder Auth.
                        }
                    }else {
                        // Uses the fragment's root view (this.view), because the view parameter of
                        // this method is the clicked row.
                        SharedFunctions.displaySnackBar(this.view, getString(R.string.internet_connection_required));
                    }
                }

                // Runs on every path through this case, but it reads the state only after a
                // one-second delay. A browser sign-in finishes later, and onResume refreshes the
                // label when the user comes back.
                setRadResponderStatus();
                break;
            case R.id.devicestatuslay:
                // The row acts as a toggle: it disconnects the live device, or reconnects to the
                // address saved under "peripheraladdress".
                if (bluetoothConnectionManager.isDeviceConnected()) {
                    bluetoothConnectionManager.disconnect();
                } else {
                    String btAddress = CustomSharedPreference.getInstance().getStringFromPref("peripheraladdress");
                    bluetoothConnectionManager.connectDevice(btAddress);

                }
                break;
            case R.id.pairdevicelay:
                // The "from" argument tells BLEPairListFragment that it was opened from this
                // screen.
                Bundle bundle = new Bundle();
                bundle.putString("from", "SettingsFragment");
                BLEPairListFragment fragment = new BLEPairListFragment();
                fragment.setArguments(bundle);
                CustomFragmentManager customFragmentManager = CustomFragmentManager.getInstance();
                customFragmentManager.replaceFragment(fragment, "BLEPairListFragment", true, false);
                break;
        }


    }

    /**
     * Asks for confirmation before deleting all stored event logs. Only the positive button
     * touches the database.
     */
    private void clearAlldialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.clearlogmsg)
                .setPositiveButton(R.string.clearall, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        DataBaseSource dataBaseSource = DataBaseSource.getInstance(context);
                        try {
                            // The database is closed in finally, so it is released even when open
                            // or clearAllLogs throws. The exception itself is dropped, and the
                            // snackbar is shown either way.
                            dataBaseSource.open();
                            dataBaseSource.clearAllLogs();
                        } catch (Exception e) {
                        } finally {
                            dataBaseSource.close();
                        }
                        SharedFunctions.displaySnackBar(view, getString(R.string.logs_cleared));

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        });
        builder.show();
    }

    /**
     * On confirmation it signs out, stops the token refresher so no further refresh is attempted,
     * and then schedules a refresh of the sign-in labels.
     */
    private void signoutRadresponder(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.signoutmsg)
                .setPositiveButton(R.string.signout, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        RadResponderManager.getInstance().signOut();
                        RadResponderManager.getInstance().stopAccessTokenRefresher();
                        setRadResponderStatus();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        });
        builder.show();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume means the screen is current after the user returns from
        // system settings or the RadResponder browser flow.
        initData();
    }

    @Override
    public void initData() {
        // Each setter reads live state from singletons, preferences or the database, so initData
        // can be called repeatedly without harm.
        setReadingtext();
        setdeviceName();
        setNotificationStatus();
        setLocationStatus();
        setAppversion();
        setRadResponderStatus();
        if (presenter != null) {
            // Asks the presenter to load the stored alarm values from the DisplayDetails
            // singleton. The null check covers calls made before onCreateView has created the
            // presenter.
            presenter.populateStoredAlarms(DisplayDetails.getInstance());
        }
    }

    private void setRadResponderStatus() {
        /*
         * To apply delay to refresh the signin status on setting screen
         */
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                if(RadResponderManager.getInstance().isSignedIn()){
                    signin.setText(context.getString(R.string.signout));
                    ntwrkstatus.setText(context.getString(R.string.connected));
                }else {
                    signin.setText(context.getString(R.string.signin));
                    ntwrkstatus.setText(context.getString(R.string.notconnected));
                }
            }
        };
        // The one-second delay gives sign-in or sign-out time to settle before the labels are
        // read.
        handler.postDelayed(r, 1000);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Resets the shared toolbar so that buttons left visible by other screens are hidden here.
        activityMessenger.titleVisible(true);
        activityMessenger.closeButtonEnable(false);
        activityMessenger.shareButtonEnable(false);
        activityMessenger.selectButtonVisible(false);
        activityMessenger.setbackbutton(false);
        activityMessenger.editButtonVisible(false);
        activityMessenger.cancelButtonEnable(false);
        setActionBar();
         // With this call, rebuilding the menu also refreshes the screen, in addition to onResume.
         initData();
    }

    /**
     * Shows versionName, followed by the build date in parentheses when one is available. For
     * example, versionName "2.0" with build date B gives "2.0 (B)", and no build date gives "2.0".
     * Any exception leaves the label as it was.
     */
    private void setAppversion() {
        String version = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
            String appBuildDate = SharedFunctions.getBuildDate(context);
            if (StringUtils.isNotEmpty(appBuildDate)) {
                appversion.setText(version + " (" + appBuildDate + ")");
            } else {
                appversion.setText("" + version);
            }
        } catch (Exception e) {

        }


    }

    private void setNotificationStatus() {
        boolean areNotificationsEnabled = isNotificationEnabled();
        if (areNotificationsEnabled) {
            // notifiationdis is a hint shown only while notifications are disabled.
            notifiationdis.setVisibility(View.GONE);
            notifstatus.setText(context.getResources().getString(R.string.enabled));
        } else {
            notifiationdis.setVisibility(View.VISIBLE);
            notifstatus.setText(context.getResources().getString(R.string.disabled));
        }
    }

    private void setLocationStatus() {
        boolean isLocationEnabled = isLocationEnabled();
        if (isLocationEnabled) {
            locstatus.setText(context.getResources().getString(R.string.enabled));
            locaccessstatus.setText(context.getResources().getString(R.string.enabled));
            // locationaccesslay is hidden in both branches. Only the status texts and the
            // locationinfo hint change with the result.
            locationinfo.setVisibility(View.GONE);
            locationaccesslay.setVisibility(View.GONE);

        } else {
            locationaccesslay.setVisibility(View.GONE);
            locationinfo.setVisibility(View.VISIBLE);
            locstatus.setText(context.getResources().getString(R.string.disabled));
            locaccessstatus.setText(context.getResources().getString(R.string.disabled));
        }
    }


    private boolean isNotificationEnabled() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Reports the system-level setting for this app, which the user changes on the screen
        // opened by the editnotiflay row.
        return notificationManagerCompat.areNotificationsEnabled();

    }

    private boolean isLocationEnabled() {
        int locationSharePref = CustomSharedPreference.getInstance().getIntegerFromPref("locationshare");
        // A stored 0 in "locationshare" means sharing is off, so the result is true only when the
        // stored value is not 0 and permission is granted. For example, a stored 0 gives false
        // whatever the permission, while a stored 1 with permission granted gives true.
        boolean storedPrefLoc = locationSharePref == 0 ? true : false;
        return !storedPrefLoc && CustomLocationManager.getInstance().checkLocationPermission();
    }

    /**
     * Shows the current reading, or a "not connected" message when no device is connected.
     */
    private void setReadingtext() {

        // Builds the text from the DisplayDetails and SecondaryDetails singletons. It is shown
        // only while a device is connected and the text is not empty, as "mode: <b>text</b>"
        // rendered through Html.fromHtml.
        String readings = SharedFunctions.computeDisplayText(DisplayDetails.getInstance(), SecondaryDetails.getInstance());
        boolean devicestatus = BluetoothConnectionManager.getInstance(context).isDeviceConnected();
        if (devicestatus) {
            if (StringUtils.isNotEmpty(readings)) {
                readingtext.setText(Html.fromHtml(DisplayDetails.getInstance().getDisplayMode() + ": " + "<b>" + readings + "</b>"));
                readingtext.setVisibility(View.VISIBLE);
            } else {
                readingtext.setVisibility(View.GONE);
            }

        } else {
            // When disconnected, the "not connected" message replaces any previous reading.
            readingtext.setText(context.getString(R.string.devicenotconn));
            readingtext.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Populate BLE name in to UI
     */
    private void setdeviceName() {
        // The stored device list is only used below when no device name is saved, to choose
        // between the manage row and the pair row.
        DataBaseSource dataBaseSource = DataBaseSource.getInstance(getActivity());
        List<HashMap<String, String>> listofdevices = null;
        try {
            dataBaseSource.open();
            listofdevices = dataBaseSource.getDeviceFromDB();
        } catch (Exception e) {
        } finally {
            dataBaseSource.close();
        }
        String deviceNamePref = CustomSharedPreference.getInstance().getStringFromPref("peripheralname");
        if (StringUtils.isNotEmpty(deviceNamePref)) {
            // Keeps tokens containing "PRD" with no leading space and tokens containing a digit
            // with a leading space, and drops all others. For example, "Foo PRD 123" gives "PRD
            // 123". A token with both goes through the "PRD" branch.
            String[] inputString = deviceNamePref.split(" ");
            StringBuilder stringBuilder = new StringBuilder("");
            if (inputString != null) {
                for (int i = 0; i < inputString.length; i++) {
                    if (inputString[i].contains("PRD")) {
                        stringBuilder.append(inputString[i]);
                    } else if (inputString[i].matches(".*\\d+.*")) {
                        stringBuilder.append(" ");
                        stringBuilder.append("" + inputString[i]);
                    }
                }
            }
            devicename.setText(stringBuilder.toString());
            boolean devicestatus = BluetoothConnectionManager.getInstance(context).isDeviceConnected();
            if (devicestatus) {
                this.devicestatus.setText(getResources().getString(R.string.connected));
            } else {
                this.devicestatus.setText(getResources().getString(R.string.notconnected));
            }
            // Three layouts are possible. With a saved name, the status toggle and manage rows
            // show. With no name but stored devices, only manage shows. With neither, only the
            // pair row shows.
            pairlay.setVisibility(View.GONE);
            devicestatuslay.setVisibility(View.VISIBLE);
            managelay.setVisibility(View.VISIBLE);


        } else {
            if(listofdevices != null && listofdevices.size()>0){
                pairlay.setVisibility(View.GONE);
                devicestatuslay.setVisibility(View.GONE);
                managelay.setVisibility(View.VISIBLE);
            }else {
                pairlay.setVisibility(View.VISIBLE);
                devicestatuslay.setVisibility(View.GONE);
                managelay.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activityMessenger.removeAsObserver(this);
    }

    @Override
    public void newDataAvailable() {
        // Only the reading depends on new detector data, so only that section is refreshed.
        setReadingtext();
    }

    @Override
    public void updateAlarms(String displayMode, String cps, String doseRate, Boolean fromBT) {
        Log.e("Settings updateAlarms",displayMode+":  "+cps);
        // Matches displayMode without regard to case against one of four alarm labels. A null or
        // empty cps hides that label. An empty or unknown mode changes nothing.
        if(StringUtils.isNotEmpty(displayMode)){

            if(displayMode.equalsIgnoreCase("primary")){
                if(StringUtils.isNotEmpty(cps)){
                    primaryalarm.setVisibility(View.VISIBLE);
                    primaryalarm.setText(cps);
                }else {
                    primaryalarm.setVisibility(View.GONE);
                }
            }else if(displayMode.equalsIgnoreCase("s_alarm")){
                if(StringUtils.isNotEmpty(cps)){
                    salarm.setVisibility(View.VISIBLE);
                    salarm.setText(cps);
                }else {
                    salarm.setVisibility(View.GONE);
                }
            }else if(displayMode.equalsIgnoreCase("nbr")){
                if(StringUtils.isNotEmpty(cps)){
                    nbralarm.setVisibility(View.VISIBLE);
                    nbralarm.setText(cps);
                }else {
                    nbralarm.setVisibility(View.GONE);
                }
            }else if(displayMode.equalsIgnoreCase("neutron")){
                if(StringUtils.isNotEmpty(cps)){
                    neutronalarm.setVisibility(View.VISIBLE);
                    neutronalarm.setText(cps);
                }else {
                    neutronalarm.setVisibility(View.GONE);
                }
            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void connectionStatus(BluetoothDevice dev, boolean devStatus) {
            // Runs for both connect and disconnect, so the reading text and the status row switch
            // between connected and not connected.
            setReadingtext();
            setdeviceName();
        // On disconnect all four alarm labels are hidden by passing a null cps for each mode, so
        // values from the last device are not left on screen.
        if(!devStatus){
            if (presenter != null) {
                updateAlarms("primary", null, "",false);
                updateAlarms("s_alarm", null, "",false);
                updateAlarms("nbr", null, "",false);
                updateAlarms("neutron", null, "",false);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Skips the update once the fragment is detached, because setLocationStatus uses the
        // context and views. Returning false lets the Handler also run its own handleMessage.
        if (getActivity() != null) {
            setLocationStatus();
        }
        return false;
    }
}
