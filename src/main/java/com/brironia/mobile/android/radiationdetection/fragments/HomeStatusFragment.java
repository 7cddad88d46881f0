/*
 * Shows the connected detector's live reading as a bar graph with two threshold markers, a numeric
 * value with its unit, a battery icon, alarm texts and an expandable details list. The presenter
 * fills the widgets through the public setters here. The activity calls newDataAvailable() to
 * trigger a refresh, and location updates re-render the details list. onCreateView registers this
 * fragment with the activity, and starts the activity's countdown timer only when no data is
 * arriving. onDestroyView undoes both steps, so the two methods must stay paired.
 */
package com.brironia.mobile.android.radiationdetection.fragments;

import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.GraphView;
import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.Utils.ThresholdView;
import com.brironia.mobile.android.radiationdetection.adapters.DetailsListAdapter;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.beans.SecondaryDetails;
import com.brironia.mobile.android.radiationdetection.location.CustomLocationManager;
import com.brironia.mobile.android.radiationdetection.location.iLocationChangeListener;
import com.brironia.mobile.android.radiationdetection.main.MainActivity;
import com.brironia.mobile.android.radiationdetection.main.iActivityObserver;
import com.brironia.mobile.android.radiationdetection.main.iCommonActivityMessenger;
import com.brironia.mobile.android.radiationdetection.presenters.HomeStatusPresenter;
import com.brironia.mobile.android.radiationdetection.presenters.iPresenter;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import org.apache.commons.lang3.StringUtils;

public class HomeStatusFragment extends Fragment implements iFragment ,iLocationChangeListener,View.OnClickListener,ExpandableListView.OnGroupClickListener,iActivityObserver {

    private TextView alarmtext,salarmtext,nbralarmtext,neutronalarmtext,displayValue, unittxt;
    private Button storebtn;
    private GraphView barview;
    private ThresholdView thresholdView1,thresholdView2;
    private HomeStatusPresenter presenter;
    private RelativeLayout primaryAlarmlayout,storelay,storeEventLog,scalelay,scaleContainer;
    private ImageView batteryView,hdrdBadge;
    private DetailsListAdapter detailsListAdapter;
    private ExpandableListView listView;
    private iCommonActivityMessenger activityMessenger;
    View headerView;
    private View view;
    /**
     * Static, so every instance and any other class share these values.
     */
    public static String currentBarType = "";
    public static String currentDisplayUnit = "";
    private CustomLocationManager locationManager;
    private String TAG = "HOMESTATUSFRAGMENT";
    /**
     * Holds the last result of building the scale, and is reset when the view is destroyed so a
     * recreated view starts without a scale.
     */
    private boolean isScaleCreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated before the presenter is initialised, because setViews() looks up
        // its widgets inside this view.
        view = inflater.inflate(R.layout.home_status,null);
        Log.e("HomeStatusFragment", "onCreateView");
        presenter = new HomeStatusPresenter(this);
        activityMessenger = (iCommonActivityMessenger)getActivity();
        activityMessenger.addAsObserver(this);
        setHasOptionsMenu(true);
        presenter.initialise();
        locationManager = CustomLocationManager.getInstance();
        // The timer is started only when MainActivity reports that no data is being received;
        // onDestroyView cancels it on every exit.
        if(!MainActivity.isReceivingData()) {
            ((MainActivity)getActivity()).startHomeStatusCountDownTimer();
        }

        return view;
    }

    @Override
    public void newDataAvailable() {
        updateUI();
    }

    @Override
    public void connectionStatus(BluetoothDevice device, boolean isConnected) {

    }


    @Override
    public void setViews() {
        // The graph, thresholds, value, battery and alarm widgets all sit in a separate header
        // layout, not in the fragment's own layout, so every lookup below goes through headerView.
        headerView = getActivity().getLayoutInflater().inflate(R.layout.bar_graph_lay,null);
        listView = view.findViewById(R.id.detailsview);
        barview = headerView.findViewById(R.id.barlayout);

        thresholdView1 = headerView.findViewById(R.id.threshold1);
        thresholdView1.imageResource(R.drawable.threshold1);

        thresholdView2 = headerView.findViewById(R.id.threshold2);
        thresholdView2.imageResource(R.drawable.threshold2);

        scalelay = headerView.findViewById(R.id.scalelay);

        storelay = headerView.findViewById(R.id.storelay);

        storebtn =headerView.findViewById(R.id.storebtn);

        primaryAlarmlayout = headerView.findViewById(R.id.alarmlayout);
        batteryView = headerView.findViewById(R.id.batteryview);
        displayValue = headerView.findViewById(R.id.readingtxt);
        unittxt = headerView.findViewById(R.id.unittxt);
        alarmtext = headerView.findViewById(R.id.alarmtext);
        salarmtext = headerView.findViewById(R.id.salarmtext);
        nbralarmtext = headerView.findViewById(R.id.nbralarmtext);
        neutronalarmtext = headerView.findViewById(R.id.neutronalarmtext);

        storebtn.setOnClickListener(this);

        scalelay.post(new Runnable() {
            @Override
            public void run() {

            }
        });
        // The header is added to the list so the graph section scrolls together with the details
        // groups; the header must be attached before the list's adapter is set.
        listView.addHeaderView(headerView);
        hdrdBadge = headerView.findViewById(R.id.hdrd_badge);
        scaleContainer = headerView.findViewById(R.id.scale_container);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // On this screen only the title is shown; the close, share, select, cancel, edit and back
        // controls are all turned off.
        super.onCreateOptionsMenu(menu,inflater);
        activityMessenger.titleVisible(true);
        activityMessenger.closeButtonEnable(false);
        activityMessenger.shareButtonEnable(false);
        activityMessenger.selectButtonVisible(false);
        activityMessenger.cancelButtonEnable(false);
        activityMessenger.editButtonVisible(false);
        activityMessenger.setbackbutton(false);
        setActionBar();

    }

    @Override
    public void setActionBar() {
        // The title comes from the "device_name" argument, then from the stored "peripheralname"
        // preference; if both are null, the existing title is left unchanged.
        String title = null;
        if (getArguments() != null) {
            title = getArguments().getString("device_name", null);
        }

        if (title == null) {
            title = CustomSharedPreference.getInstance().getStringFromPref("peripheralname");
        }
        if (title != null)
            activityMessenger.setTitle(title);
        Log.e("title", "" + title);
    }

    /**
     * The value goes unchanged to the GraphView; these setters are called by the presenter.
     */
    public void setBarPercentage(float p) {
        barview.set(p);
    }

    public void setThreshold1View(float p)
    {
        thresholdView1.set(p);
    }

    public void setThreshold2View(float p)
    {
        thresholdView2.set(p);
    }
    public void setBarThresholds(float p1, float p2, float p3) {
        barview.setThreshold(p1, p2, p3);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    public void displaySuccess()
    {
        SharedFunctions.displaySnackBar(view,getString(R.string.reading_stored_success));
    }
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.storebtn:
                // true is passed to the presenter's store call; displaySuccess() is the callback
                // that shows the confirmation snackbar.
                presenter.storeInDB(true);
                break;
        }
    }

    /**
     * Both value and type must be non-null, because toString() is called on each of them.
     */
    public void displayValue(String value, String type)
    {
        displayValue.setText(value.toString());
        unittxt.setText(type.toString());

    }


    public void displayBarValue(final String scale[])
    {
        // A null or empty scale array is ignored, so any scale already drawn stays in place.
        if(scale !=null && scale.length >0) {
            // Build the scale once the layout has been measured
            scalelay.post(new Runnable() {
                @Override
                public void run() {
                    isScaleCreated = presenter.createCustomScaleAfterInfo(getActivity(), scalelay, scale);
                }
            });
        }
    }

    @Override
    public void setListeners() {
        if(locationManager!=null) {
            locationManager.setListener(this);
        }
        if(listView != null)
        listView.setOnGroupClickListener(this);
    }

    @Override
    public void setAdapter(iPresenter presenter) {
        // A fresh adapter starts with no entries; rows are added later through updateListItems(),
        // which hands the adapter to the presenter.
        detailsListAdapter = new DetailsListAdapter(getActivity());
        listView.setAdapter(detailsListAdapter);
        detailsListAdapter.notifyDataSetChanged();
    }

    public void updateUI() {
        // The presenter's populateData does the work here; the null check covers calls that arrive
        // before onCreateView has created the presenter.
        if(presenter!=null)
            presenter.populateData(getActivity());
    }

    public void setBatteryView(Drawable drawable)
    {
        // A null drawable keeps the previous battery icon instead of clearing it.
        if(drawable!=null) {
            batteryView.setImageDrawable(drawable);
        }
    }


    @Override
    public void initData() {

    }

    public void updateListItems(SecondaryDetails details)
    {
        presenter.setListData(getActivity(),detailsListAdapter ,details);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("HomeStatusFragment", "onDestroyView");
        isScaleCreated = false;
        // The location listener, the activity observer and the countdown timer are released in the
        // reverse of their setup in onCreateView, so no callbacks reach a destroyed view.
        locationManager.removeListener(this);
        activityMessenger.removeAsObserver(this);
        ((MainActivity)getActivity()).cancelHomeStatusCountDownTimer();
    }

    @Override
    public void updateToolbarView(View view) {
    }


    @Override
    public void onLocationUpdated(Location location) {
        // The details are read from the shared DisplayDetails instance and not from the Location
        // argument; when no details exist yet, nothing is redrawn.
        SecondaryDetails secondaryData = DisplayDetails.getInstance().getDetailsSection();
        if(secondaryData == null){return;}
        updateListItems(secondaryData);
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPos, long groupId) {
        ImageView imageView = view.findViewById(R.id.plussign);
        // The group's state is read before the list toggles it. For example, a group that is
        // expanded now will collapse, so it gets the primary colour and a plus sign; a collapsed
        // group gets light grey and a minus sign.
        if (expandableListView.isGroupExpanded(groupPos)) {
            view.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary, getActivity().getTheme()));
            imageView.setImageDrawable(getActivity().getDrawable(R.drawable.plus));
        } else {
            view.setBackgroundColor(getActivity().getResources().getColor(R.color.lightgray, getActivity().getTheme()));
            imageView.setImageDrawable(getActivity().getDrawable(R.drawable.minus));
        }
        // Returning false lets the ExpandableListView carry out its default expand or collapse.
        return false;
    }

    @Override
    public void updateAlarms(String type, String text, String mScale, Boolean isCountDisplay) {
        Log.d("updateAlarms", "Alarm type = " + type + ", isCountDisplay = " + isCountDisplay);
        // The type is matched without regard to case against five known kinds, and any other type
        // is ignored. For the four text alarms, non-empty text shows that alarm's view, while
        // empty or null text hides it with GONE.
        if ("primary".equalsIgnoreCase(type)) {
            if (StringUtils.isNotEmpty(text)) {
                alarmtext.setVisibility(View.VISIBLE);
                Log.e("homestatusalarm", text);
                alarmtext.setText(text);
                updateBadge();
            } else
                alarmtext.setVisibility(View.GONE);
        } else if ("s_alarm".equalsIgnoreCase(type)) {
            if (StringUtils.isNotEmpty(text)) {
                salarmtext.setVisibility(View.VISIBLE);
                salarmtext.setText(text);
                updateBadge();
            } else
                salarmtext.setVisibility(View.GONE);
        } else if ("nbr".equalsIgnoreCase(type)) {
            if (StringUtils.isNotEmpty(text)) {
                nbralarmtext.setVisibility(View.VISIBLE);
                nbralarmtext.setText(text);
                updateBadge();
            } else
                nbralarmtext.setVisibility(View.GONE);
        } else if ("neutron".equalsIgnoreCase(type)) {
            if (StringUtils.isNotEmpty(text)) {
                neutronalarmtext.setVisibility(View.VISIBLE);
                neutronalarmtext.setText(text);
                updateBadge();
            } else
                neutronalarmtext.setVisibility(View.GONE);
        } else if ("hdrd".equalsIgnoreCase(type)) {
            // For "hdrd" the text only selects active or inactive; the text itself is never
            // displayed.
            if (StringUtils.isNotEmpty(text))
                showHDRDActive(mScale, isCountDisplay);
            else
                showHDRDNotActive();
        }
    }

    public void updateBadge(){}

    private void showHDRDActive(String mScale, Boolean isCountDisplay) {
        hdrdBadge.setVisibility(View.VISIBLE);
        // isCountDisplay is unboxed here, so it must not be null when an hdrd alarm is active; a
        // count display hides the scale, for example true → scale GONE.
        if (isCountDisplay)
            scaleContainer.setVisibility(View.GONE);
        else
            scaleContainer.setVisibility(View.VISIBLE);
    }

    private void showHDRDNotActive() {
        // INVISIBLE keeps the badge's space in the layout, so the layout does not shift when HDRD
        // turns on or off.
        hdrdBadge.setVisibility(View.INVISIBLE);
        scaleContainer.setVisibility(View.VISIBLE);
    }
}
