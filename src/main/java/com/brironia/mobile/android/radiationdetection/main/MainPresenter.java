/*
 * Keeps the start-up, status bar, Bluetooth and navigation logic for the main screen out of
 * MainActivity. initializeActivity runs set-up in a fixed order. First the shared preferences get
 * their context, then the Bluetooth manager is started and connected with the activity as its
 * listener, and finally the activity builds its views, listeners and data. The presenter also
 * registers the data-available receiver and tracks foreground state in a static flag. It builds
 * the four-tab bottom bar with an event-log badge and shows or hides one reusable connecting
 * dialog.
 */
package com.brironia.mobile.android.radiationdetection.main;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.app.FragmentManager;
import android.view.Window;
import android.view.WindowManager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

public class MainPresenter {

    BluetoothConnectionManager bluetoothConnectionManager;
    CustomSharedPreference pref;
    MainActivity mainActivity;
    private FragmentManager fm;
    /**
     * The flag is static, so every presenter shares one foreground state, and
     * isActivityInForeground returns whichever value was set last.
     */
    public static boolean isInForeground;
    private ProgressDialog dialog;

    public MainPresenter(iMain mainActivity) {
        // The activity is cast to MainActivity, so any other iMain implementation fails here with
        // a ClassCastException. The fragment manager is captured once, at construction.
        this.mainActivity = (MainActivity) mainActivity;
        fm = mainActivity.getActivityFragmentManager();
        updateStatusBarColor();
    }

    public void updateStatusBarColor() {
        try {

            // Any exception while styling the window is printed and ignored, so start-up carries
            // on with the default bar.
            Window window = mainActivity.getWindow();
            // draw the system bar background and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Set the Status Bar Color
            window.setStatusBarColor(mainActivity.getResources().getColor(R.color.greyforstatus, mainActivity.getTheme()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method initializes the Shared Preference instance to be working across the application.
     */
    private void initSharedPref() {
        pref = CustomSharedPreference.getInstance();
        pref.initContext(mainActivity);
    }

    public void initializeActivity() {
        // Preferences receive the activity context first, so they have it before the Bluetooth
        // manager and the activity's own set-up run.
        initSharedPref();
        initBluetoothManager();
        mainActivity.setViews();
        mainActivity.setListeners();
        mainActivity.initData();
    }

    public void registerReceiver(Context context, BroadcastReceiver receiver) {
        final IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with the data_avail_event action reach the receiver.
        intentFilter.addAction("data_avail_event");
        context.registerReceiver(receiver, intentFilter);
    }


    public void unRegisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered. It is
            // swallowed here so this method can be called more than once.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {

        }
    }


    public void releaseAllServices() {
        // The service is stopped before the connection is dropped. The field is then nulled, so a
        // second call does nothing.
        if (bluetoothConnectionManager != null) {
            bluetoothConnectionManager.stopBluetoothService();
            bluetoothConnectionManager.disconnect();
        }

        bluetoothConnectionManager = null;

    }

    void initBluetoothManager() {
        // The activity acts as the connection listener, and the service is started before
        // startConnection is called.
        bluetoothConnectionManager = BluetoothConnectionManager.getInstance(mainActivity);
        bluetoothConnectionManager.setBluetoothConnectionListener(mainActivity);
        bluetoothConnectionManager.startBluetoothService();
        bluetoothConnectionManager.startConnection();
    }

    /**
     * It defines the variable of the Activity which is in Foreground
     */
    public void activityInForeground() {
        isInForeground = true;
    }

    public FragmentManager getFragmentManager() {
        return fm;
    }

    public boolean isActivityInForeground() {
        return isInForeground;
    }

    /**
     * It defines the variable of the Activity which is in Background
     */
    public void activityInBackground() {
        isInForeground = false;
    }

    public void setCustomBottomNavigationRules(AHBottomNavigation bottomNavigation) {
        // The order of the tabs fixes the indices used elsewhere: 0 is home, 1 the event log, 2
        // spectra and 3 settings.
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.tab_home, R.drawable.home, R.color.colorPrimary);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.tab_eventlog, R.drawable.eventlog, R.color.colorPrimary);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.tab_spectra, R.drawable.spectra, R.color.colorPrimary);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(R.string.tab_settings, R.drawable.settings, R.color.colorPrimary);

        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);
        bottomNavigation.addItem(item4);


        bottomNavigation.setDefaultBackgroundColor(mainActivity.getResources().getColor(R.color.colorPrimary, mainActivity.getTheme()));

        // In coloured mode the selected item is red and the unselected ones light grey.
        bottomNavigation.setColoredModeColors(mainActivity.getResources().getColor(R.color.red, mainActivity.getTheme()), mainActivity.getResources().getColor(R.color.lightgray_2, mainActivity.getTheme()));

        bottomNavigation.setBehaviorTranslationEnabled(true);
        bottomNavigation.setForceTint(false);
        bottomNavigation.setTranslucentNavigationEnabled(true);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setColored(true);
        bottomNavigation.setCurrentItem(0);
    }

    public void setBadgeOnEventLogTab(AHBottomNavigation bottomNavigation) {
        // The badge at index 1 is skipped while the event log tab is already open, and a null bar
        // is tolerated.
        if (bottomNavigation != null && bottomNavigation.getCurrentItem() != 1) {
            bottomNavigation.setNotification("!", 1);
        }
    }

    public void removeBadgeFromEventLogTab(AHBottomNavigation bottomNavigation) {
        // An empty text clears the badge on the event log tab.
        bottomNavigation.setNotification("", 1);
    }

    /**
     * One dialog is reused. If it is already showing, it is dismissed and shown again with the
     * same settings, so repeated calls do not stack dialogs.
     */
    void startLoader() {
        if (dialog == null)
            dialog = new ProgressDialog(mainActivity);
        else if (dialog.isShowing())
            dialog.dismiss();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(mainActivity.getResources().getString(R.string.connecting));
        dialog.show();
    }

    /**
     * Returns false when no dialog has been created, and after stopLoader.
     */
    public boolean isLoaderShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

    void stopLoader() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // Dropping the reference makes the next startLoader build a fresh dialog.
        dialog = null;
    }


}
