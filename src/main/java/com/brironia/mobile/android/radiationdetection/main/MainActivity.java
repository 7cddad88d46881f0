/*
 * Hosts the app's tabbed screen: it builds the toolbar and bottom navigation, gives the presenter
 * and the singleton managers their context, and passes Bluetooth, location and toolbar-click
 * events on to fragments registered in observersList. Once a device connects, two receivers are
 * registered: detailReceiver marks data as flowing, and alarmReceiver either beeps, vibrates and
 * updates observers while the app is in the foreground, or posts system notifications while it is
 * not. A 35-second watchdog timer plus a 3-second final check drops the device if no data arrives.
 * Deep links carrying a sign-in code are accepted only when their state matches the stored one.
 */
package com.brironia.mobile.android.radiationdetection.main;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.CustomFragmentManager;
import com.brironia.mobile.android.radiationdetection.Utils.RadResponderManager;
import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.Utils.SpectraManager;
import com.brironia.mobile.android.radiationdetection.beans.AlarmInfo;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.beans.SecondaryDetails;
import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;
import com.brironia.mobile.android.radiationdetection.bluetooth.iBluetoothConnectionListener;
import com.brironia.mobile.android.radiationdetection.fragments.BLEPairListFragment;
import com.brironia.mobile.android.radiationdetection.fragments.HomeStatusFragment;
import com.brironia.mobile.android.radiationdetection.fragments.ManageDeviceFragment;
import com.brironia.mobile.android.radiationdetection.location.CustomLocationManager;
import com.brironia.mobile.android.radiationdetection.location.iLocationChangeListener;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class MainActivity extends AppCompatActivity implements iMain, AHBottomNavigation.OnTabSelectedListener, AHBottomNavigation.OnNavigationPositionListener,iBluetoothConnectionListener, iLocationChangeListener, iCommonActivityMessenger,View.OnClickListener{

    /**
     * Not final, because requestBluetoothEnable overwrites it with the caller's code so that
     * onActivityResult compares against the code that was actually used.
     */
    private static int REQUEST_ENABLE_BT = 102;
    /**
     * Public so other code can start an activity with this code; a RESULT_OK for it in
     * onActivityResult starts the token exchange.
     */
    public static int REQUEST_RADRESPONDER = 222;
    public final static int STORAGE_PERMISSIONS_REQUEST = 100;
    /**
     * Sent with the fine-location request in btPermissionRequired and checked again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 101;
    /**
     * Notification channel used by every background alarm notification; on API 26 and above it is
     * created before each post.
     */
    private static String CHANNEL_ID = "radeye_channel_01";

    // UI components
    AHBottomNavigation bottomNavigation = null;
    FrameLayout fragmentContainer = null;
    Toolbar toolbar;
    TextView toolbarTitle;
    ImageView crossBtn;
    ImageView deleteBtn;
    ImageView shareBtn;
    Button selectBtn;
    Button cancelBtn;
    Button editBtn;

    /**
     * Created first in onCreate because fragmentManager.initManager and
     * presenter.initializeActivity both depend on it.
     */
    MainPresenter presenter;
    CustomFragmentManager fragmentManager;
    // Other objects
    CustomLocationManager locationManager;
    private boolean isLocationEnabled = false;
    /**
     * Fragments join through addAsObserver and leave through removeAsObserver. Every broadcast
     * loop skips null entries. ArrayList.add does not reject duplicates, so an observer added
     * twice receives each callback twice, and one remove call takes out only its first copy.
     */
    ArrayList<iActivityObserver> observersList = new ArrayList<iActivityObserver>();
    private RadResponderManager radResponderManager;

    private CustomSharedPreference sharedPreference;
    /**
     * Each alarm kind has its own notification id, so a new alarm of one kind replaces that kind's
     * earlier notification instead of stacking. All "alarms cleared" notifications share
     * mNotificationClrAllID.
     */
    private int mNotificationPrimaryID = 1;
    private int mNotificationNBRID = 2;
    private int mNotificationNEUTRONID = 4;
    private int mNotificationSALARMID = 6;
    private int mNotificationSpectrumID = 5;

    private int mNotificationClrAllID = 3;
    private CharSequence channelName = "RadEye";
    /**
     * Set by start and cleared by cancel; detailReceiver reads it to decide whether the watchdog
     * still needs cancelling.
     */
    private boolean isCountDownTimerRunning = false;
    /**
     * Kept in fields by checkDeviceConnectionStatus so that onDestroy can remove a pending
     * 3-second check.
     */
    private Handler deviceDataReceiveCheckHandler = null;
    private Runnable deviceConnectedStatusRunnable = null;
    /**
     * Static, so isReceivingData() can be read without an instance and the value outlives this
     * activity within the process. detailReceiver sets it to true on the first good data.
     * onDisconnected and a reconnect after a permission grant set it back to false.
     */
    private static AtomicBoolean isReceivingData = new AtomicBoolean(false);
    /**
     * Extra grace period that starts after the 35-second timer ends, before the device is dropped.
     */
    private static final long CHECK_DATA_RECEIVED_INTERVAL = 3000; // 3 seconds

    public static boolean isReceivingData() {
        return isReceivingData.get();
    }

    /**
     * Runs for 35 s and ticks every 1 s. Each tick shows the loader if no data has arrived and the
     * loader isn't already showing. If nothing has arrived when it finishes, the 3-second check is
     * queued, so a silent device is dropped about 38 s after the timer starts.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(35000, 1000) {

        public void onTick(long millisUntilFinished) {
            if (MainActivity.this.presenter != null && !MainActivity.this.presenter.isLoaderShowing() && !isReceivingData.get()) {
                MainActivity.this.presenter.startLoader();
            }
        }

        public void onFinish() {
            if (!isReceivingData.get()) {
                MainActivity.this.checkDeviceConnectionStatus();
            }
        }
    };

    /**
     * The timer is cancelled before it is started so that a second call begins a fresh 35-second
     * window rather than continuing the old one.
     */
    public void startHomeStatusCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.start();
            isCountDownTimerRunning = true;
        }
    }

    /**
     * The loader is hidden here as well, because the ticks may have shown it while the device was
     * still silent.
     */
    public void cancelHomeStatusCountDownTimer() {
        if (MainActivity.this.presenter != null && MainActivity.this.presenter.isLoaderShowing()) {
            MainActivity.this.presenter.stopLoader();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            isCountDownTimerRunning = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        presenter = new MainPresenter(this);
        // Also called from onStart; the call here covers the first launch.
        presenter.activityInForeground();
        SharedFunctions.initialiseKeyStore();
        radResponderManager = RadResponderManager.getInstance();
        radResponderManager.init(this);
        fragmentManager = CustomFragmentManager.getInstance();
        sharedPreference = CustomSharedPreference.getInstance();
        sharedPreference.initContext(MainActivity.this);
        SharedFunctions.clearBLEWriteLogTime(this);
        fragmentManager.initManager(this,presenter);

        presenter.initializeActivity();

        locationManager = CustomLocationManager.getInstance();
        isLocationEnabled = locationManager.init(this);
        locationManager.setListener(this);
        // Start the access token refresher with a pre-defined time.
        radResponderManager.startAccessTokenRefresher(3600);

    }

    /**
     * The chosen tab's fragment stack is reset even when wasSelected is true, so tapping the
     * current tab again also resets it. Returning true accepts the selection.
     */
    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        fragmentManager.resetFragmentStack(position);
        return true;
    }

    @Override
    public FragmentManager getActivityFragmentManager() {
        return getSupportFragmentManager();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clears every notification this app posted and resets the stored counter to 0, so the
        // number on the next background notification starts again at 1.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        CustomSharedPreference.getInstance().storeIntegerInPref("notificationcount", 0);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // The "alarm_action" and "spectra_action" intents come from the PendingIntents built in
        // alarmReceiver's background branch. Actions are compared without regard to case, and an
        // intent with no action is ignored.
        if (intent == null || StringUtils.isEmpty(intent.getAction())) return;
        if (intent.getAction().equalsIgnoreCase("alarm_action")) {
            // The tab switch is posted with a 1000 ms delay on the navigation view's queue instead
            // of running at once.
            bottomNavigation.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.bottomNavigation.setCurrentItem(1);
                }
            },1000);
        } else if (intent.getAction().equalsIgnoreCase("spectra_action")) {
            bottomNavigation.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.bottomNavigation.setCurrentItem(2);
                }
            },1000);
        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)){
            Uri uri = intent.getData();
            // The preference singleton is re-initialised with this activity before the saved state
            // is read.
            sharedPreference = CustomSharedPreference.getInstance();
            sharedPreference.initContext(MainActivity.this);
            // Only URIs that begin with the app's sign-in redirect prefix are processed; any other
            // VIEW intent falls through to the log line.
            if(uri !=null && uri.toString().startsWith("radeye://authorize?")) {
                String authCode;
                String responseState;
                authCode = uri.getQueryParameter("code");
                responseState = uri.getQueryParameter("state");
                // Only the redirect of the sign-in this app started carries the state it sent
                if (authCode != null && StringUtils.isNotEmpty(responseState) && responseState.equals(sharedPreference.getStringFromPref("authstate"))){
                    // The code is saved before the exchange starts. If the exchange reports false,
                    // a snackbar asks for an internet connection.
                    sharedPreference.storeStringInPref("authcode",authCode);
                    if(!radResponderManager.getAccessAndRefreshToken(MainActivity.this)){
                        SharedFunctions.displaySnackBar(fragmentContainer, getString(R.string.internet_connection_required));
                    }
                }
            }
        }
        Log.e("onNewIntent",""+intent.getAction());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // alarmReceiver branches on MainPresenter.isInForeground, which decides between an in-app
        // alarm and a system notification.
        presenter.activityInForeground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("onStop","called");
        // Called on every stop, for example when the user leaves the app while a device is still
        // connected.
        presenter.activityInBackground();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void setViews() {
        // Toolbar children are looked up inside the toolbar itself. setTitle here is the String
        // overload, which writes to the custom title TextView, not the action bar title. This must
        // run before setListeners and before setbackbutton, which dereference these fields and the
        // support action bar without null checks.
        bottomNavigation = findViewById(R.id.navigation_bar);
        fragmentContainer = findViewById(R.id.fragment_container);
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle=toolbar.findViewById(R.id.title);
        crossBtn=toolbar.findViewById(R.id.cancelbtn);
        selectBtn=toolbar.findViewById(R.id.selectbtn);
        deleteBtn=toolbar.findViewById(R.id.deletebtn);
        shareBtn=toolbar.findViewById(R.id.sharebtn);
        cancelBtn=toolbar.findViewById(R.id.cancelbtn2);
        editBtn=toolbar.findViewById(R.id.editBtn);
        setTitle(getResources().getString(R.string.tab_home));
        setSupportActionBar(toolbar);

    }

    @Override
    public void initData() {

        // Uses bottomNavigation, so it must run after setViews.
        presenter.setCustomBottomNavigationRules(bottomNavigation);

    }

    public void resetConnection ()
    {
        // Runs the whole presenter start-up sequence again, the same call onCreate makes.
        presenter.initializeActivity();
    }

    @Override
    public void setListeners() {
        bottomNavigation.setOnTabSelectedListener(this);
        bottomNavigation.setOnNavigationPositionListener(this);
        selectBtn.setOnClickListener(this);
        crossBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Both receivers are removed here. The watchdog timer and any queued 3-second check are
        // stopped so that neither fires into a destroyed activity.
        super.onDestroy();
        Log.e("onDestroy","Activity destroyed");
        // Safe to call before any connection has registered the receiver, because
        // unregisterReceiver() swallows the "not registered" exception.
        unregisterReceiver();
        countDownTimer.cancel();
        if (deviceDataReceiveCheckHandler != null) {
            deviceDataReceiveCheckHandler.removeCallbacks(deviceConnectedStatusRunnable);
        }
        radResponderManager.stopAccessTokenRefresher();
        presenter.unRegisterReceiver(this,detailReceiver);
        BluetoothConnectionManager.getInstance(this).cancelAlarm();
        presenter.releaseAllServices();
        locationManager.removeListener(this);
        locationManager.release();
        // Reset as the very last teardown step.
        BluetoothConnectionManager.autoConnectionEnableFlag = true;
    }


    @Override
    public void onBackPressed() {
        // The back stack is popped by super first; the activity then finishes only when the custom
        // fragment manager reports nothing left to show.
        super.onBackPressed();
        Log.e("onBackPressed: ", "true");
        if (fragmentManager.shouldFinish())
            finish();
    }

    @Override
    public void onConnectionInitiated() {
        // The loader stays up until onConnected hides it after 3 s, or onConnectionFailed hides it
        // at once.
        presenter.startLoader();
    }

    @Override
    public void onConnected(BluetoothDevice device) {

        // new Handler() binds to the calling thread's looper, so this callback must arrive on a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                presenter.stopLoader();
            }
        }, 3000);

        // getName can return null; it is passed into the fragment arguments as it is.
        String device_name = device.getName();
        updateConnectionStatus(device,true);
        // On the home tab, tab 0, the stack is cleared and the status fragment replaces it. If the
        // pairing list is showing on another tab, selecting tab 0 instead goes through
        // onTabSelected.
        if (fragmentManager.getCurrentTab() == 0){
            HomeStatusFragment homeStatusFragment =  new HomeStatusFragment();
            Bundle bundle = new Bundle();
            bundle.putString("device_name", device_name);
            homeStatusFragment.setArguments(bundle);
            fragmentManager.popAll();
            fragmentManager.replaceFragment(homeStatusFragment,"HomeStatusFragment",true,false);

        } else if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BLEPairListFragment){
            setTab(0);
        }
        // Receivers are registered after the UI update. registerReceiver() unregisters first, so
        // repeated connections do not register alarmReceiver twice.
        presenter.registerReceiver(this,detailReceiver);
        registerReceiver();

    }

    /**
     * device is null when called from a failure or a disconnect; observers get the same null-check
     * loop as everywhere else.
     */
    private void updateConnectionStatus(BluetoothDevice device, boolean isConnected){
        for (iActivityObserver activityObservers: observersList){
            if (activityObservers != null){
                activityObservers.connectionStatus(device, isConnected);
            }
        }
    }

    @Override
    public void onConnectionFailed() {
        presenter.stopLoader();
        updateConnectionStatus(null, false);
        Toast.makeText(this, "Connection Failed!", Toast.LENGTH_SHORT).show();
        // Tab 3 is the device-management tab, the same one manageDevice selects. From any other
        // tab the user is sent back to tab 0, posted so the switch runs after the current message.
        if (fragmentManager.getCurrentTab() != 3) {
            bottomNavigation.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.bottomNavigation.setCurrentItem(0);
                }
            });
        }
        DisplayDetails.clearInstance();
    }

    @Override
    public void onDataDiscovered(Object data) {

    }

    @Override
    public void onDisconnected() {
        // Clearing the flag means the next connection's first data again cancels the watchdog in
        // detailReceiver.
        isReceivingData.set(false);
        updateConnectionStatus(null, false);
    }

    @Override
    public void btPermissionRequired(boolean isRequired) {
        // The answer arrives in onRequestPermissionsResult under PERMISSIONS_REQUEST; false does
        // nothing.
        if(isRequired) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST);
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only grantResults[0] is checked because a single permission is requested. A denial or an
        // empty result (a cancelled request) leaves everything unchanged.
        if (requestCode == PERMISSIONS_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // When no device is connected, any half-open link is closed, the data flag is
                // cleared and a new connection is started, so the watchdog logic sees a fresh
                // connection.
                if(!BluetoothConnectionManager.getInstance(this).isDeviceConnected()) {
                    BluetoothConnectionManager.getInstance(this).disconnect();
                    isReceivingData.set(false);
                    BluetoothConnectionManager.getInstance(this).startConnection();
                    // Save the location share mode.
                    CustomSharedPreference.getInstance().storeIntegerInPref("locationshare", 1);
                }
                // Retries location start-up only when the attempt in onCreate reported it
                // disabled.
                if(!isLocationEnabled) {
                    isLocationEnabled = locationManager.init(this);
                }
            }

        }
    }

    @Override
    public void requestBluetoothEnable(Intent enableBtIntent, int requestCode) {
        // Stored so onActivityResult recognises the reply from the Bluetooth enable screen.
        REQUEST_ENABLE_BT=requestCode;
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            finish();
            return;
        }
        // A successful sign-in result starts the token exchange; a false return means it could not
        // run, and the user is told a connection is needed.
        if (requestCode == REQUEST_RADRESPONDER && resultCode == RESULT_OK) {
            if(!radResponderManager.getAccessAndRefreshToken(MainActivity.this)){
                SharedFunctions.displaySnackBar(fragmentContainer, getString(R.string.internet_connection_required));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void titleVisible(boolean isVisible) {
        if(toolbarTitle!=null) {
            if(isVisible)
                toolbarTitle.setVisibility(View.VISIBLE);
            else
                toolbarTitle.setVisibility(View.GONE);
        }

    }

    @Override
    public void setTitle(String title) {
        if(toolbarTitle!=null) {
            toolbarTitle.setText(title);

        }
    }
    @Override
    public Toolbar getToolBar(){
        return toolbar;
    }

    @Override
    public void selectButtonVisible(boolean isVisible) {
        if(selectBtn!=null) {
            if(isVisible) {
                selectBtn.setVisibility(View.VISIBLE);
            }
            else
                selectBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void editButtonVisible(boolean isVisible) {
        if(editBtn!=null) {
            if(isVisible) {
                editBtn.setVisibility(View.VISIBLE);
            }
            else
                editBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void closeButtonEnable(boolean isVisible) {
        if(crossBtn!=null) {
            if(isVisible) {
                crossBtn.setVisibility(View.VISIBLE);
            }
            else
                crossBtn.setVisibility(View.GONE);
        }

    }

    @Override
    public void cancelButtonEnable(boolean isVisible) {
        if(cancelBtn!=null) {
            if(isVisible) {
                cancelBtn.setVisibility(View.VISIBLE);
            }
            else
                cancelBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void shareButtonEnable(boolean isVisible) {
        if(shareBtn!=null) {
            if(isVisible) {
                shareBtn.setVisibility(View.VISIBLE);
            }
            else
                shareBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void deleteButtonEnable(boolean isVisible) {
        if(deleteBtn!=null) {
            if(isVisible) {
                deleteBtn.setVisibility(View.VISIBLE);
            }
            else
                deleteBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        for (iActivityObserver activityObservers: observersList){
            if (activityObservers != null){
                activityObservers.updateToolbarView(view);
            }
        }
    }

    @Override
    public void setbackbutton(boolean flag) {
        if(flag) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    public void defaultToolbarSettings ()
    {
        closeButtonEnable(false);
    }
    @Override
    public void onLocationUpdated(Location mLocation) {

    }

    @Override
    public void onPositionChange(int currentSelectedItem) {

    }

    @Override
    public void addAsObserver(iActivityObserver observers) {
        observersList.add(observers);

    }

    @Override
    public void removeAsObserver(iActivityObserver observers) {
        observersList.remove(observers);

    }

    private void removeAlarm(String alarmType)
    {
        SharedFunctions.storeInDB(false, this, true,alarmType);
        for (iActivityObserver activityObservers: observersList){
            if (activityObservers != null){
                activityObservers.updateAlarms(alarmType, null, StringUtils.EMPTY, false);
            }
        }
    }

    private void displayAlarm(String alarmType , ArrayList<String> listData)
    {
        // A null or empty list ends the call with no sound and no badge. The single-string alarms
        // are wrapped in a one-element list, so a missing extra still passes as a list holding
        // null.
        if(null == listData || listData.size() == 0) {
            return;
        }

        beepAndVibrate();
        updateBadgeForAlarm(true);
        Log.e("Neutron Alarm", "Triggered:"+alarmType);
        SharedFunctions.storeInDB(false, this, true, StringUtils.EMPTY);
        // The display text is derived from the whole list and is sent with the alarm type to every
        // observer.
        String alarmDisplay = SharedFunctions.getPrimaryDisplayAlarm(listData);
        for (iActivityObserver activityObservers: observersList){
            if (activityObservers != null){
                activityObservers.updateAlarms(alarmType, alarmDisplay, StringUtils.EMPTY, false);
            }
        }
    }

    private boolean allAlarmsCleared(){
        // True when no AlarmInfo exists or when all four alarm kinds are empty. For example, an
        // empty primary list, nbr "", neutron null and s "" gives true, while any non-empty value
        // gives false.
        AlarmInfo alarmInfo = DisplayDetails.getInstance().getAlarmInfo();
        if (alarmInfo != null){
            return (alarmInfo.getPrimaryAlarmsList() == null || alarmInfo.getPrimaryAlarmsList().size() == 0)
                    && StringUtils.isEmpty(alarmInfo.getNbrAlarm())
                    && StringUtils.isEmpty(alarmInfo.getNeutronAlarm())
                    && StringUtils.isEmpty(alarmInfo.getGammaSAlarm());
        }
        return true;
    }

    private void beepAndVibrate()
    {
        // A single 500 ms vibration, skipped if the service is unavailable.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator != null) {
            vibrator.vibrate(500);
        }

        MediaPlayer alarmBeep;
        // A new player is created for every alarm and releases itself on completion. create
        // returns null when it fails, and then only the vibration happens.
        alarmBeep = MediaPlayer.create(getApplicationContext(), R.raw.alarm);
        if(alarmBeep != null) {
            alarmBeep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            alarmBeep.start();
        }
    }

    private void registerReceiver()
    {
        // Unregisters first so that calling this on every connection never leaves alarmReceiver
        // registered twice.
        unregisterReceiver();
        IntentFilter intentFilter  = new IntentFilter();
        // Thirteen actions in all: triggered-first, triggered and cancel for each of the four
        // alarm kinds, plus one for a new spectrum.
        intentFilter.addAction("com.brironia.alarm.primary.triggered.first");
        intentFilter.addAction("com.brironia.alarm.primary.triggered");
        intentFilter.addAction("com.brironia.alarm.primary.cancel");

        intentFilter.addAction("com.brironia.alarm.nbr.triggered.first");
        intentFilter.addAction("com.brironia.alarm.nbr.triggered");
        intentFilter.addAction("com.brironia.alarm.nbr.cancel");

        intentFilter.addAction("com.brironia.alarm.s.triggered.first");
        intentFilter.addAction("com.brironia.alarm.s.triggered");
        intentFilter.addAction("com.brironia.alarm.s.cancel");

        intentFilter.addAction("com.brironia.alarm.neutron.triggered.first");
        intentFilter.addAction("com.brironia.alarm.neutron.triggered");
        intentFilter.addAction("com.brironia.alarm.neutron.cancel");

        intentFilter.addAction("com.brironia.alarm.spectrum.available");

        registerReceiver(alarmReceiver,intentFilter);
    }

    private void unregisterReceiver() {
        try {
            unregisterReceiver(alarmReceiver);
        } catch(IllegalArgumentException ex) {
            //Need to ignore if not registered - ignore case
        }
    }

    /**
     * The "first" and repeat variants of each alarm are handled the same way. Primary alarms carry
     * a string list, while the other kinds carry one string.
     */
    BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() == null)
                return;

            DisplayDetails displayDetails = DisplayDetails.getInstance();
            SecondaryDetails secondaryDetails = displayDetails.getDetailsSection();
            // Broadcasts are dropped while no display details section exists.
            if(null == displayDetails || null == secondaryDetails) {
                return;
            }

            Log.e("AlarmReceiver","onreceive");
            // In the foreground, alarms are raised in-app. In the background, the else branch
            // posts a notification instead.
            if (MainPresenter.isInForeground) {
                if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.primary.triggered.first")) {
                    ArrayList<String> alarms = intent.getStringArrayListExtra("primary_list");
                    displayAlarm("primary", alarms);
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.primary.triggered")){
                    ArrayList<String> alarms = intent.getStringArrayListExtra("primary_list");
                    displayAlarm("primary", alarms);
                }else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.primary.cancel")) {
                    removeAlarm("primary");
                }  else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.nbr.triggered.first")) {
                    String alarm = intent.getStringExtra("nbr_list");
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(alarm);// convert the string to arraylist of string
                    displayAlarm("nbr", list);
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.nbr.triggered")) {
                    String alarm = intent.getStringExtra("nbr_list");
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(alarm);// convert the string to arraylist of string
                    displayAlarm("nbr", list);
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.nbr.cancel")) {
                    removeAlarm("nbr");
                }  else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.neutron.triggered.first")) {
                    String neutronAlarm = intent.getStringExtra("neutron_list");
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(neutronAlarm);// convert the string to arraylist of string
                    Log.e("Neutron Alarm","Triggered");

                    displayAlarm("neutron", list);
                }else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.neutron.triggered")) {
                    String neutronAlarm = intent.getStringExtra("neutron_list");
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(neutronAlarm);// convert the string to arraylist of string
                    Log.e("Neutron Alarm","Triggered");

                    displayAlarm("neutron", list);
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.neutron.cancel")) {
                    removeAlarm("neutron");

                }  else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.s.triggered.first") || intent.getAction().equalsIgnoreCase("com.brironia.alarm.s.triggered")) {
                    String alarm = intent.getStringExtra("s_list");
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(alarm);// convert the string to arraylist of string

                    displayAlarm("s_alarm", list);
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.s.cancel")) {
                    removeAlarm("s_alarm");
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.spectrum.available")) {
                    // Acts only when tab 2 is already current and no spectrum download is running.
                    // Re-selecting the same tab runs onTabSelected again and reloads that tab.
                    if (null != bottomNavigation && bottomNavigation.getCurrentItem() == 2) {
                        if(!SpectraManager.getInstance(MainActivity.this).isDownloading) {
                            bottomNavigation.setCurrentItem(2);
                        }
                    }
                }

            } else {
                //in background
                Intent repeating_intent = new Intent(context, MainActivity.class);
                // Tapping the notification brings the activity to the front with this action, and
                // onNewIntent then opens tab 2 for a spectrum or tab 1 for an alarm.
                repeating_intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                if(intent.getAction().equalsIgnoreCase("com.brironia.alarm.spectrum.available")) {
                    repeating_intent.setAction("spectra_action");
                } else {
                    repeating_intent.setAction("alarm_action");
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, repeating_intent, 0);
                NotificationManager manager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                // Creating a channel whose id already exists does nothing, so repeating this on
                // every broadcast is harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                    manager.createNotificationChannel(notificationChannel);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_status_bar);
                builder.setContentIntent(pendingIntent);
                Uri sound;
                // Sound is the same raw alarm resource that beepAndVibrate plays in the
                // foreground.
                sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm);
                if(sound != null) {
                    builder.setSound(sound);
                }
                // Timings in milliseconds, starting with the delay: wait 1 s, vibrate 1 s, pause 1
                // s, vibrate 1 s, pause 1 s.
                long[] pattern = {1000,1000,1000,1000,1000};
                builder.setVibrate(pattern);
                builder.setAutoCancel(true);
                // -1 is taken as "no stored count". Every posted notification adds one and the
                // total is saved at the end; for example, two alarms while in the background show
                // 1 and then 2. onResume resets the count to 0.
                int count = CustomSharedPreference.getInstance().getIntegerFromPref("notificationcount");
                if (count == -1) count = 0;
                // Every notification gets this text; the spectrum branch blanks it.
                builder.setContentText(SharedFunctions.doseandCount());
                if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.primary.triggered.first")) {
                    ArrayList<String> primaryAlarms = intent.getStringArrayListExtra("primary_list");
                    count++;
                    builder.setNumber(count);
                    builder.setContentTitle(SharedFunctions.getPrimaryDisplayAlarm(primaryAlarms));
                    manager.notify(mNotificationPrimaryID, builder.build());
                    SharedFunctions.storeInDB(false, MainActivity.this, true,"");
                    updateBadgeForAlarm(true);
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.primary.triggered")){
                    ArrayList<String> primaryAlarms = intent.getStringArrayListExtra("primary_list");
                    count++;
                    builder.setNumber(count);
                    builder.setContentTitle(SharedFunctions.getPrimaryDisplayAlarm(primaryAlarms));
                    manager.notify(mNotificationPrimaryID, builder.build());
                    SharedFunctions.storeInDB(false, MainActivity.this, true,"");
                    updateBadgeForAlarm(true);
                }else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.primary.cancel")) {
                    // Only when every alarm kind is empty is an "alarms cleared" notification
                    // posted and the count raised. Otherwise, if alarms remain, the cancel is
                    // stored without a notification. For example, a primary cancel while a neutron
                    // alarm is active only stores.
                    if (allAlarmsCleared()) {
                        count++;
                        builder.setNumber(count);
                        builder.setContentTitle(MainActivity.this.getResources().getString(R.string.alarmclear));
                        manager.notify(mNotificationClrAllID, builder.build());
                        updateBadgeForAlarm(true);
                        SharedFunctions.storeInDB(false, MainActivity.this, true,"primary notif");
                    }else if( DisplayDetails.getInstance().isHasAlarms()) {
                        SharedFunctions.storeInDB(false, MainActivity.this, true, "primary notif");
                    }
                }  else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.nbr.triggered.first")) {
                    String nbrAlarm = intent.getStringExtra("nbr_list");
                    count++;
                    builder.setNumber(count);
                    builder.setContentTitle(nbrAlarm);
                    manager.notify(mNotificationNBRID, builder.build());
                    SharedFunctions.storeInDB(false, MainActivity.this, true,"");
                    updateBadgeForAlarm(true);
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.nbr.triggered")) {
                    String nbrAlarm = intent.getStringExtra("nbr_list");
                    count++;
                    builder.setNumber(count);
                    builder.setContentTitle(nbrAlarm);
                    manager.notify(mNotificationNBRID, builder.build());
                    SharedFunctions.storeInDB(false, MainActivity.this, true,"");
                    updateBadgeForAlarm(true);
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.nbr.cancel")) {
                    // Same rule as the primary cancel: a notification only when nothing else is
                    // still alarming.
                    if (allAlarmsCleared()) {
                        count++;
                        builder.setNumber(count);
                        builder.setContentTitle(MainActivity.this.getResources().getString(R.string.alarmclear));
                        manager.notify(mNotificationClrAllID, builder.build());
                        updateBadgeForAlarm(true);
                        SharedFunctions.storeInDB(false, MainActivity.this, true,"primary notif");
                    }else if( DisplayDetails.getInstance().isHasAlarms()) {
                        SharedFunctions.storeInDB(false, MainActivity.this, true, "primary notif");
                    }
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.neutron.triggered.first")) {
                    String neutronAlarm = intent.getStringExtra("neutron_list");
                    count++;
                    builder.setNumber(count);
                    builder.setContentTitle(neutronAlarm);
                    manager.notify(mNotificationNEUTRONID, builder.build());
                    SharedFunctions.storeInDB(false, MainActivity.this, true,"");
                    updateBadgeForAlarm(true);
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.neutron.triggered")) {
                    String neutronAlarm = intent.getStringExtra("neutron_list");
                    count++;
                    builder.setNumber(count);
                    builder.setContentTitle(neutronAlarm);
                    manager.notify(mNotificationNEUTRONID, builder.build());
                    SharedFunctions.storeInDB(false, MainActivity.this, true,"");
                    updateBadgeForAlarm(true);
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.neutron.cancel")) {
                    // Same cleared-or-still-active split, stored with a neutron label.
                    if (allAlarmsCleared()) {
                        count++;
                        builder.setNumber(count);
                        builder.setContentTitle(MainActivity.this.getResources().getString(R.string.alarmclear));
                        manager.notify(mNotificationClrAllID, builder.build());
                        updateBadgeForAlarm(true);
                        SharedFunctions.storeInDB(false, MainActivity.this, true,"neutron notif");
                    }else if( DisplayDetails.getInstance().isHasAlarms()) {
                        SharedFunctions.storeInDB(false, MainActivity.this, true, "neutron notif");
                    }
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.s.triggered.first") || intent.getAction().equalsIgnoreCase("com.brironia.alarm.s.triggered")) {
                    String gammasAlarm = intent.getStringExtra("s_list");
                    count++;
                    builder.setNumber(count);
                    builder.setContentTitle(gammasAlarm);
                    manager.notify(mNotificationSALARMID, builder.build());
                    SharedFunctions.storeInDB(false, MainActivity.this, true,"");
                    updateBadgeForAlarm(true);
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.s.cancel")) {
                    // Same cleared-or-still-active split as the other cancel actions.
                    if (allAlarmsCleared()) {
                        count++;
                        builder.setNumber(count);
                        builder.setContentTitle(MainActivity.this.getResources().getString(R.string.alarmclear));
                        manager.notify(mNotificationClrAllID, builder.build());
                        updateBadgeForAlarm(true);
                        SharedFunctions.storeInDB(false, MainActivity.this, true,"s-alarm notif");
                    }else if( DisplayDetails.getInstance().isHasAlarms()) {
                        SharedFunctions.storeInDB(false, MainActivity.this, true, "s-alarm notif");
                    }
                } else if (intent.getAction().equalsIgnoreCase("com.brironia.alarm.spectrum.available")){
                    // Counts like an alarm but leaves the DB and the event-log badge alone.
                    count++;
                    builder.setNumber(count);
                    builder.setContentTitle("New spectrum available.");
                    builder.setContentText("");
                    manager.notify(mNotificationSpectrumID, builder.build());
                }
                // Saved even when a cancel posted nothing, in which case the value is unchanged.
                CustomSharedPreference.getInstance().storeIntegerInPref("notificationcount",count);
            }
        }
    };
    @Override
    public void updateBadgeForAlarm(boolean isRequired) {
        if(presenter != null) {
            if(isRequired) {
                presenter.setBadgeOnEventLogTab(bottomNavigation);
            } else {
                presenter.removeBadgeFromEventLogTab(bottomNavigation);
            }
        }
    }
    // This function is used only for testing.
    private void testNotification() {

        Intent repeating_intent = new Intent(this, MainActivity.class);
        repeating_intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        repeating_intent.setAction("alarm_action");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, repeating_intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_status_bar);
        builder.setContentIntent(pendingIntent);
        builder.setColor(getResources().getColor(R.color.red));
        builder.setContentTitle("test");
        builder.setNumber(4);
        NotificationManager mNotificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(mNotificationPrimaryID, builder.build());
    }

    @Override
    public void setTab(int pos)
    {
        // Ignored until setViews has found the navigation bar.
        if(bottomNavigation!=null)
            bottomNavigation.setCurrentItem(pos);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void manageDevice() {
        // Tab 3 is selected first and the management fragment is then pushed on top, with both
        // flags true.
        bottomNavigation.setCurrentItem(3);
        ManageDeviceFragment newfrag = new ManageDeviceFragment();
        CustomFragmentManager.getInstance().replaceFragment(newfrag,"ManageDeviceFragment",true,true);
    }

    @Override
    public void notCompatibleDialog(String message) {
        generateDialog(MainActivity.this, message);
    }


    void generateDialog(Context context, String message) {
        // Pressing OK dismisses the dialog and returns to tab 0.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                bottomNavigation.setCurrentItem(0);

            }
        });
        builder.show();
    }

    private void checkDeviceConnectionStatus() {
        // A new main-looper handler and runnable replace the fields on each call. When the
        // runnable fires 3 s later it checks the flag again, so data that arrived during the grace
        // period keeps the connection.
        deviceDataReceiveCheckHandler = new Handler(Looper.getMainLooper());
        deviceConnectedStatusRunnable = new Runnable() {
            @Override
            public void run() {
                if (isReceivingData.get()) {
                    return;
                }
                // With still no data, the device is disconnected and onDisconnected clears the
                // flag and tells observers. The loader is hidden, the failure dialog is shown, and
                // the user is moved to tab 3.
                BluetoothConnectionManager.getInstance(MainActivity.this).disconnect();
                onDisconnected();
                presenter.stopLoader();
                showDeviceFailedConnectionDialog();
                bottomNavigation.setCurrentItem(3);
            }
        };
        deviceDataReceiveCheckHandler.postDelayed(deviceConnectedStatusRunnable, CHECK_DATA_RECEIVED_INTERVAL);
    }

    BroadcastReceiver detailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as false, so only broadcasts marked as having data do
            // anything.
            boolean success = intent.getBooleanExtra("data_avail",false);
            Log.e("DetailReceiver","inOnreceive "+success);
            if(success) {
                // Stored with the third argument false, unlike the alarm paths, which pass true.
                SharedFunctions.storeInDB(false,MainActivity.this,false,StringUtils.EMPTY);
                for (iActivityObserver activityObservers: observersList){
                    if (activityObservers != null ){
                        activityObservers.newDataAvailable();
                        // The flag flips at the first non-null observer, and at that point the
                        // watchdog is cancelled. With no registered observers the flag never
                        // becomes true and the watchdog keeps running.
                        if (!isReceivingData.get()) {
                            if (isCountDownTimerRunning) {
                                cancelHomeStatusCountDownTimer();
                            }
                            isReceivingData.set(true);
                        }
                    }
                }
            }
        }
    };

    private void showDeviceFailedConnectionDialog() {
        // Only informs the user; the disconnect and the tab change have already been done by the
        // caller.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connection_failed_title);
        builder.setMessage(R.string.connection_failed_msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
