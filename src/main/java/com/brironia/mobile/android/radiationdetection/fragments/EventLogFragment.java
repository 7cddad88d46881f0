/*
 * Shows the device's stored events as a list with two tabs, "alarms only" and "all", above a line
 * with the current reading and one label per alarm type. fetchFromDB starts an EventLogLoader on
 * the thread pool, and the loader hands its rows back through mHandler to handleMessage. The same
 * handler also receives selection counts from EventLogAdapter and a 999 message that cancels
 * selection. The fragment observes the activity: updateAlarms and newDataAvailable refresh the
 * labels and reload the list, with reloads from new data throttled by a stored interval. The
 * toolbar's select, cancel and share buttons switch a selection mode that hides the tabs, and
 * sharing asks for storage permission first.
 */
package com.brironia.mobile.android.radiationdetection.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.adapters.EventLogAdapter;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.beans.SecondaryDetails;
import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;
import com.brironia.mobile.android.radiationdetection.loader.EventLogLoader;
import com.brironia.mobile.android.radiationdetection.main.MainActivity;
import com.brironia.mobile.android.radiationdetection.main.iActivityObserver;
import com.brironia.mobile.android.radiationdetection.main.iCommonActivityMessenger;
import com.brironia.mobile.android.radiationdetection.presenters.EventLogPresenter;
import com.brironia.mobile.android.radiationdetection.presenters.iPresenter;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;
import com.brironia.mobile.android.radiationdetection.storage.StorageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class EventLogFragment extends Fragment implements iFragment, Handler.Callback, TabLayout.OnTabSelectedListener,
        iActivityObserver {

    private RecyclerView eventList;
    private EventLogAdapter elAdapter;
    private View view;
    private iCommonActivityMessenger activityMessenger;
    private Handler mHandler;
    private TextView emptytext;
    private LinearLayout readinglay;
    /**
     * Last row list delivered by a loader; each row is a key/value map.
     */
    private ArrayList<HashMap<String, String>> eventdata;
    private TextView readingtext;
    private TabLayout tabLayout;
    /**
     * 0 means the "ALARMS ONLY" tab and 1 means "ALL". It picks the empty-list text and the filter
     * used by background reloads.
     */
    private int tabSelectedIndex = 0;
    private TextView primaryalarm, salarm, nbralarm, neutronalarm;
    private EventLogPresenter presenter;

    /**
     * While true, onCreateOptionsMenu leaves the select button hidden, so a menu rebuild during
     * selection does not bring it back.
     */
    private boolean selectClicked = false;
    /**
     * Set when each load starts; isTimeToRefresh measures the elapsed time from this value.
     */
    private long lastupdatedTime=0;
    /**
     * Only the newest load is kept. The previous one is cancelled with cancel(false), so a task
     * already running is not interrupted.
     */
    private EventLogLoader eventLogLoader;
    String from;

    @Override
    public void setListeners() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Passed to shareEventDialog to identify which screen is sharing.
        from = EventLogFragment.class.getSimpleName();
        view = inflater.inflate(R.layout.event_log, null);
        activityMessenger = (iCommonActivityMessenger) getActivity();
        // Registered here and removed in onDestroyView, so activity callbacks only arrive while
        // this view exists.
        activityMessenger.addAsObserver(this);
        setHasOptionsMenu(true);
        // A Handler built without a Looper binds to the current thread, which here is the main
        // thread. Loader results and delayed reloads therefore run where views can be touched.
        mHandler = new Handler(this);
        presenter = new EventLogPresenter(this);
        presenter.initialise();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, updateAlarms and newDataAvailable could reach views that have already been
        // destroyed.
        activityMessenger.removeAsObserver(this);
    }

    @Override
    public void setViews() {
        tabLayout = view.findViewById(R.id.tabs);

        emptytext = view.findViewById(R.id.emptytext);
        primaryalarm = view.findViewById(R.id.primaryalarm);
        salarm = view.findViewById(R.id.salarm);
        nbralarm = view.findViewById(R.id.nbralarm);
        neutronalarm = view.findViewById(R.id.neutronalarm);
        readingtext = view.findViewById(R.id.readingtext);
        readinglay = view.findViewById(R.id.readinglay);

        // The empty text stays hidden until a load returns no rows.
        emptytext.setVisibility(View.GONE);

        // Tabs are added before the listener is attached, so the initial selection of tab 0 does
        // not trigger onTabSelected; initData performs the first load instead.
        setupTabText();
        tabLayout.setOnTabSelectedListener(this);

        eventList = view.findViewById(R.id.eventlist);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        // Opening the log clears the activity's alarm badge.
        activityMessenger.updateBadgeForAlarm(false);
        eventList.setLayoutManager(linearLayoutManager);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void initData() {
        // The initial load is filtered to alarms, matching tab 0, which setupTabText selects.
        fetchFromDB(true);
        setReadingtext();

        // Stored alarms are pushed to the presenter only while a device is connected.
        if (presenter != null && BluetoothConnectionManager.getInstance(getActivity()).isDeviceConnected())
            presenter.populateStoredAlarms(DisplayDetails.getInstance());
    }

    private void setReadingtext() {
        // Computed even when disconnected, but used only in the connected branch.
        String displayValue = SharedFunctions.computeDisplayText(DisplayDetails.getInstance(), SecondaryDetails.getInstance());
        if (BluetoothConnectionManager.getInstance(getActivity()).isDeviceConnected()) {

            if (StringUtils.isNotEmpty(displayValue)) {
                // A display mode M and value V produce "M: <b>V</b>", which Html.fromHtml renders
                // with the value in bold.
                readingtext.setText(Html.fromHtml(DisplayDetails.getInstance().getDisplayMode() +
                        ": <b>" + displayValue + "</b>"));
                readingtext.setVisibility(View.VISIBLE);
            } else
                readingtext.setVisibility(View.GONE);
        } else {
            readingtext.setText(getActivity().getString(R.string.devicenotconn));
            readingtext.setVisibility(View.VISIBLE);
        }
    }

    private void fetchFromDB(boolean onlyalarms) {
        // Reloads also come from delayed runnables and observer callbacks, which can fire after
        // the fragment is detached.
        if (getActivity() == null)
            return;

        // The timestamp is taken before the load starts, so the refresh interval counts from the
        // request, not from its completion.
        lastupdatedTime = Calendar.getInstance().getTimeInMillis();
        if (eventLogLoader != null)
            eventLogLoader.cancel(false);
        eventLogLoader = new EventLogLoader(getActivity(), onlyalarms, mHandler);
        eventLogLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Resets the shared toolbar to the browsing state each time the menu is rebuilt.
        activityMessenger.setbackbutton(false);
        activityMessenger.editButtonVisible(false);
        activityMessenger.shareButtonEnable(false);
        activityMessenger.deleteButtonEnable(false);
        activityMessenger.closeButtonEnable(false);
        activityMessenger.cancelButtonEnable(false);
        activityMessenger.titleVisible(true);
        setActionBar();
        if(!selectClicked)
            activityMessenger.selectButtonVisible(true);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void setActionBar() {
        // The title source is chosen in order: the "device_name" argument, then the
        // "peripheralname" preference, then the fixed "Event Log".
        String deviceName = null;
        if (getArguments() != null)
            deviceName = getArguments().getString("device_name", null);

        if (deviceName == null)
            deviceName = CustomSharedPreference.getInstance().getStringFromPref("peripheralname");

        if (StringUtils.isNotEmpty(deviceName))
            activityMessenger.setTitle(deviceName);
        else
            activityMessenger.setTitle("Event Log");
    }

    @Override
    public void setAdapter(iPresenter presenter) {
        // The adapter gets mHandler so it can report EVENTS_MARKED and EVENTS_UNMARKED back to
        // handleMessage.
        elAdapter = new EventLogAdapter(getActivity(), mHandler);
        eventList.setAdapter(elAdapter);
        elAdapter.notifyDataSetChanged();
    }

    private void setupTabText() {

        // onTabSelected matches tabs by these exact texts (ignoring case), so any rename must be
        // made in both places.
        tabLayout.addTab(tabLayout.newTab().setText("ALARMS ONLY"));
        tabLayout.addTab(tabLayout.newTab().setText("ALL"));
        tabLayout.getTabAt(0).select();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg) {

        // Messages that arrive after detachment are dropped.
        if(getActivity()==null)
            return false;

        if(msg.what==EventLogAdapter.EVENTS_MARKED) //it is a msg to enable select bar when atleast one item is selected
        {
            // Example: a count of 1 gives "1 event selected" and 3 gives "3 events selected". A
            // count of 0 also takes the singular form.
            int count = (int) msg.obj;
            String selectText="";
            if(count<=1)
                selectText=count + " event selected";
            else
                selectText=count + " events selected";

            // Re-enters selection mode with the count as the title and enables share.
            shareEnabled(true, selectText);
        }
        else if(msg.what==EventLogAdapter.EVENTS_UNMARKED)//that is when while editing selection bar is shown
        {
            // Passing null makes enableSelection fall back to the "Select events" title, with
            // share off.
            shareEnabled(false, null);
        }

        else if(msg.what==999)//that is when while editing selection bar is cancelled
        {
            // Ends selection and restores the tabs and reading bar, the same as the cancel button.
            disableSelection();
            enableTopTabs(true);
        }

        else
        {
            // Any message code not matched above is treated as a loader result.
            eventdata = (ArrayList<HashMap<String, String>>) msg.obj;
            if (eventdata == null || eventdata.size() == 0) {
                eventList.setVisibility(View.GONE);

                emptytext.setVisibility(View.VISIBLE);

                // The empty message depends on the tab that is current when the result arrives.
                if (tabSelectedIndex == 1) {
                    if (getActivity() != null)
                        emptytext.setText(getActivity().getString(R.string.allempty));
                } else if (tabSelectedIndex == 0) {
                    if (getActivity() != null)
                        emptytext.setText(getActivity().getString(R.string.alarmonlyempty));
                }

            } else {
                if(getActivity()!=null)
                {
                        eventList.setVisibility(View.VISIBLE);
                        elAdapter.setEventData(eventdata);
                        emptytext.setVisibility(View.GONE);
                }
            }
        }
        return false;
    }


    void hideTabs(boolean hide) {
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The order of setting tabSelectedIndex and calling fetchFromDB does not matter: the
        // result is handled later on this same thread, after this method returns.
        if (StringUtils.isNotEmpty(tab.getText())) {
            if (tab.getText().toString().equalsIgnoreCase("ALL")) {
                fetchFromDB(false);
                tabSelectedIndex = 1;
            } else if (tab.getText().toString().equalsIgnoreCase("ALARMS ONLY")) {
                tabSelectedIndex = 0;
                fetchFromDB(true);
            }
        }
        Log.e("taboperations", "tabchanged");
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }



    @Override
    public void updateToolbarView(View buttonview) {

        // Selection mode hides the tabs and reading bar; cancel brings them back. Share acts only
        // when at least one event is selected.
        switch (buttonview.getId()) {
            case R.id.selectbtn:
                selectClicked = true;
                enableSelection(null);
                enableTopTabs(false);
                break;

            case R.id.cancelbtn:
                disableSelection();
                enableTopTabs(true);
                break;

            case R.id.sharebtn:
                if (elAdapter != null) {
                    if (elAdapter.getSelectedEvents() != null && elAdapter.getSelectedEvents().size() > 0) {

                        if(!StorageManager.getInstance(getActivity()).checkForPermission(getActivity()))
                        {
                            // Returns without sharing; onRequestPermissionsResult resumes the
                            // share if permission is granted.
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.STORAGE_PERMISSIONS_REQUEST);
                            return;
                        }

                        // A false result ends selection mode; a true result leaves it on.
                        if (!SharedFunctions.shareEventDialog(getActivity(), elAdapter.getSelectedEvents(), mHandler, from)) {
                            disableSelection();
                            enableTopTabs(true);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant of the first requested permission resumes sharing. A denial leaves
        // selection mode as it was.
        if (requestCode == MainActivity.STORAGE_PERMISSIONS_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (!SharedFunctions.shareEventDialog(getActivity(), elAdapter.getSelectedEvents(), mHandler, from)) {
                disableSelection();
                enableTopTabs(true);
            }
        }
    }

    /**
     * The reading bar and the tabs are always shown or hidden together.
     */
    void enableTopTabs(boolean enable){

        if(!enable) {
            readinglay.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }
        else {
            readinglay.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    public void enableSelection(String selectBarText) {

        // A null or empty text falls back to "Select events". Share stays off until shareEnabled
        // turns it on.
        String Headerbartext = StringUtils.isEmpty(selectBarText)?"Select events":selectBarText;

        activityMessenger.selectButtonVisible(false);
        activityMessenger.closeButtonEnable(true);
        activityMessenger.shareButtonEnable(false);
        activityMessenger.setTitle(Headerbartext);
        selectClicked = true;
        elAdapter.selectionEnabled(true);

    }

    public void disableSelection() {

        activityMessenger.selectButtonVisible(true);
        activityMessenger.closeButtonEnable(false);
        activityMessenger.shareButtonEnable(false);

        // Restores the device-name title that selection mode had replaced.
        setActionBar();
        selectClicked = false;
        elAdapter.selectionEnabled(false);
    }

    public void shareEnabled(boolean enable, String selectBarText) {
        // enableSelection always switches share off first, so this branch decides its final state.
        enableSelection(selectBarText);
        if (enable) {
            activityMessenger.shareButtonEnable(true);
        } else {
            activityMessenger.shareButtonEnable(false);
        }
    }

    @Override
    public void updateAlarms(String alarm, String alarmvalue, String alarmmode, Boolean enable) {
        Log.e("Event log updateAlarms", alarm + ":  " + alarmvalue);

        if (StringUtils.isEmpty(alarm))
            return;

        // Alarm keys are matched ignoring case, and unknown keys are ignored. An empty value hides
        // that alarm's label. Each known key schedules a list reload one second later.
        if (alarm.equalsIgnoreCase("primary")) {
            if (StringUtils.isNotEmpty(alarmvalue)) {
                primaryalarm.setVisibility(View.VISIBLE);
                primaryalarm.setText(alarmvalue);
            } else {
                primaryalarm.setVisibility(View.GONE);
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // tabSelectedIndex is read when the runnable runs, so a tab switch within the
                    // delay changes which filter is reloaded.
                    fetchFromDB(tabSelectedIndex == 0);
                }
            }, 1000);

        } else if (alarm.equalsIgnoreCase("s_alarm")) {
            if (StringUtils.isNotEmpty(alarmvalue)) {
                salarm.setVisibility(View.VISIBLE);
                salarm.setText(alarmvalue);
            } else {
                salarm.setVisibility(View.GONE);
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchFromDB(tabSelectedIndex == 0);
                }
            }, 1000);

        } else if (alarm.equalsIgnoreCase("nbr")) {
            if (StringUtils.isNotEmpty(alarmvalue)) {
                nbralarm.setVisibility(View.VISIBLE);
                nbralarm.setText(alarmvalue);
            } else {
                nbralarm.setVisibility(View.GONE);
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchFromDB(tabSelectedIndex == 0);
                }
            }, 1000);

        } else if (alarm.equalsIgnoreCase("neutron")) {
            if (StringUtils.isNotEmpty(alarmvalue)) {
                neutronalarm.setVisibility(View.VISIBLE);
                neutronalarm.setText(alarmvalue);
            } else {
                neutronalarm.setVisibility(View.GONE);
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchFromDB(tabSelectedIndex == 0);
                }
            }, 1000);
        }

    }

    @Override
    public void connectionStatus(BluetoothDevice mac, boolean connected) {
    }

    @Override
    public void newDataAvailable() {

        // The reading line updates on every callback, but the list reloads only once the interval
        // has passed.
        setReadingtext();
        if(isTimeToRefresh())
            fetchFromDB(tabSelectedIndex==0);

    }

    private boolean isTimeToRefresh()
    {
        // The preference holds an index from 0 to 5, not a number of minutes. The comments below
        // give each index's meaning.
        int mins = CustomSharedPreference.getInstance().getIntegerFromPref("eventtimeinterval");
        long timenow = Calendar.getInstance().getTimeInMillis();
        int timerefresh=0;

        // A stored value of -1 is treated as index 2, which is 15 minutes.
        if(mins==-1)
            mins=2;

        if(mins==0) //1 min
            timerefresh = 60*1000;
        else if(mins==1) //5 min
            timerefresh = 5*60*1000;
        else if(mins==2) //15 min
            timerefresh = 15*60*1000;
        else if(mins==3) //30 min
            timerefresh = 30*60*1000;
        else if(mins==4) //1 hr
            timerefresh = 60*60*1000 ;
        else if(mins==5) // never
            timerefresh = -1 ;

        // Index 5 disables background reloads. Any index outside 0–5 leaves timerefresh at 0, so
        // any elapsed time above zero triggers a reload.
        if(timerefresh==-1)
            return false;

        // Example: index 1 gives 300000 ms. A load started 301000 ms ago returns true, while one
        // started exactly 300000 ms ago returns false.
        if(timenow-lastupdatedTime>timerefresh)
            return true;

        return false;

    }



}
