/*
 * Shows the spectra stored on a connected detector, with the current reading and alarm banners
 * above the list, and lets the user select spectra and download them to share or email.
 * SpectraManager delivers the list through spectraList and the download progress through
 * downloadUpdate; the host activity pushes alarm and reading updates through the iActivityObserver
 * callbacks. Selection and share choices arrive as Handler messages in handleMessage, from the
 * adapter and from the share chooser. The files and selectedSpectraStructure lists collect results
 * across one download run and are cleared on refresh, cancel and each new share. downloadDialog
 * must run before collection starts, because downloadUpdate only records results while the
 * dialog's progress bar is shown.
 */
package com.brironia.mobile.android.radiationdetection.fragments;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.Utils.SpectraManager;
import com.brironia.mobile.android.radiationdetection.Utils.SpectraObserver;
import com.brironia.mobile.android.radiationdetection.adapters.SpectraListAdapter;
import com.brironia.mobile.android.radiationdetection.beans.AlarmInfo;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.beans.SecondaryDetails;
import com.brironia.mobile.android.radiationdetection.beans.SpectrumStructure;
import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;
import com.brironia.mobile.android.radiationdetection.main.MainActivity;
import com.brironia.mobile.android.radiationdetection.main.iActivityObserver;
import com.brironia.mobile.android.radiationdetection.main.iCommonActivityMessenger;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;
import com.brironia.mobile.android.radiationdetection.storage.StorageManager;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SpectraFragment extends Fragment implements iActivityObserver, SwipeRefreshLayout.OnRefreshListener, Handler.Callback, SpectraObserver {

    Context context;
    View v;
    TextView primaryalarm, nbralarm, salarm, neutronalarm, readingtext, infotext, spectranumber;
    RecyclerView recyclerview;

    SpectraListAdapter spectraListAdapter;
    SpectraManager spectraManager;
    private ArrayList<SpectraManager.SpectrumQuickInfo> spectradata;
    private iCommonActivityMessenger activityMessenger;
    SwipeRefreshLayout mySwipeRefreshLayout;
    private LinearLayout readinglay;
    Handler handler;
    /**
     * File names collected as each selected spectrum reaches 100%; option 1 emails them.
     */
    private ArrayList<String> files;
    /**
     * Spectrum data collected alongside files; option 0 passes it to shareRadAction.
     */
    private ArrayList<SpectrumStructure> selectedSpectraStructure;
    /**
     * Stays -1 until handler message 0 or 1 sets it; downloadComplete acts only on 0 or 1.
     */
    private int selectedShareOption = -1;
    /**
     * Null until downloadDialog creates it; downloadUpdate checks both null and isShown before
     * using it.
     */
    ProgressBar progressBar;
    boolean selectClicked = false;
    /**
     * Created by downloadDialog and dismissed once the last selected spectrum finishes
     * downloading.
     */
    Dialog dialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        context = getActivity();
        v = inflater.inflate(R.layout.spectra, null);

        // setViews must come first: setAdapter uses the recyclerview and the handler that setViews
        // creates.
        setViews();
        setAdapter();

        files = new ArrayList<>();
        selectedSpectraStructure = new ArrayList<>();
        spectraManager = SpectraManager.getInstance(context);
        spectraManager.setObserver(this);
        // Casting the host activity throws ClassCastException unless it implements
        // iCommonActivityMessenger.
        activityMessenger = (iCommonActivityMessenger) getActivity();
        activityMessenger.addAsObserver(this);

        mySwipeRefreshLayout.setOnRefreshListener(SpectraFragment.this);
        setHasOptionsMenu(true);
        initData();

        String deviceType = CustomSharedPreference.getInstance().getStringFromPref("peripheraltype");

        // The spinner starts only when the stored peripheral type matches the sprd string and a
        // device is connected; otherwise the info text stays visible until spectraList reports
        // entries.
        if (deviceType.contains(context.getString(R.string.sprd)) && BluetoothConnectionManager.getInstance(getActivity()).isDeviceConnected()) {
            mySwipeRefreshLayout.setRefreshing(true);
        } else {
            infotext.setVisibility(View.VISIBLE);
            recyclerview.setVisibility(View.GONE);
        }

        recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list is at its bottom, which is when
                // the next page is requested, if the manager reports more to fetch.
                if (!recyclerView.canScrollVertically(1)) {
                    if (spectraManager.canFetchMore()) {
                        mySwipeRefreshLayout.setRefreshing(true);
                        spectraManager.fetchNextSpectra(false);
                    }
                }
            }
        });

        // Requests the full list; the spinner is stopped and the list or info text is shown when
        // spectraList is called back.
        startCommands();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the manager's download flag, which downloadDialog sets true and the final
        // download step sets false.
        spectraManager.isDownloading = false;
    }

    @Override
    public void onRefresh() {
        Log.i("SpectraFragment", "onRefresh called from SwipeRefreshLayout");
        // Selections and adapter entries are dropped before reloading, so no stale rows or
        // selections outlive the refresh.
        files.clear();
        selectedSpectraStructure.clear();
        spectraListAdapter.clearList();
        startCommands();
    }

    private void setViews() {

        readinglay = v.findViewById(R.id.readinglay);
        infotext = v.findViewById(R.id.prdinfotext);
        primaryalarm = v.findViewById(R.id.primaryalarm);
        salarm = v.findViewById(R.id.salarm);
        nbralarm = v.findViewById(R.id.nbralarm);
        recyclerview = v.findViewById(R.id.recyclerview);
        readingtext = v.findViewById(R.id.readingtext);
        neutronalarm = v.findViewById(R.id.neutronalarm);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerview.setLayoutManager(linearLayoutManager);
        mySwipeRefreshLayout = v.findViewById(R.id.swiperefresh);

        // Built on the thread running onCreateView, so messages from the adapter and the share
        // chooser reach handleMessage on the UI thread.
        handler = new Handler(this);
    }

    private void setAdapter() {
        // The adapter gets the handler so it can post SPECTRA_MARKED and SPECTRA_UNMARKED
        // messages.
        spectraListAdapter = new SpectraListAdapter(context, handler);

        recyclerview.setAdapter(spectraListAdapter);
        recyclerview.setVisibility(View.VISIBLE);
    }

    void startCommands() {
        spectraManager.refreshAllSpectra();
    }

    public void initData() {
        // Fills the reading text and alarm banners from the stored singletons, so they show before
        // the next live update.
        setReadingtext();

        populateStoredAlarms(DisplayDetails.getInstance());

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void spectraList(ArrayList<SpectraManager.SpectrumQuickInfo> eventDatalist) {
        // The adapter is given the list even when it is null or empty; only the visibility choice
        // below depends on that case.
        spectraListAdapter.setSpectraList(eventDatalist);
        mySwipeRefreshLayout.setRefreshing(false);
        if (eventDatalist == null || eventDatalist.size() == 0) {
            infotext.setVisibility(View.VISIBLE);
            recyclerview.setVisibility(View.GONE);
        } else {
            infotext.setVisibility(View.GONE);
            recyclerview.setVisibility(View.VISIBLE);
        }

    }

    private void setReadingtext() {
        // Computed first but used only when a device is connected; a disconnected device shows the
        // devicenotconn string instead.
        String displayValue = SharedFunctions.computeDisplayText(DisplayDetails.getInstance(), SecondaryDetails.getInstance());

        if (BluetoothConnectionManager.getInstance(getActivity()).isDeviceConnected()) {
            if (StringUtils.isNotEmpty(displayValue)) {
                // For a display mode "Dose" and value "0.12" this renders "Dose: 0.12" with the
                // value in bold.
                readingtext.setText(Html.fromHtml(DisplayDetails.getInstance().getDisplayMode() + ": <b>" + displayValue + "</b>"));
                readingtext.setVisibility(View.VISIBLE);
            } else {
                readingtext.setVisibility(View.GONE);
            }
        } else {
            readingtext.setText(getActivity().getString(R.string.devicenotconn));
            readingtext.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages arriving after the fragment has left its activity are ignored, since every
        // branch drives activity-bound UI.
        if (getActivity() != null) {
            if (msg.what == SpectraListAdapter.SPECTRA_MARKED) {
                // SPECTRA_MARKED carries the number of selected spectra as an Integer in obj.
                int count = (int) msg.obj;
                String title = "";
                // A count of 1 gives "1 spectrum selected" and 3 gives "3 spectra selected"; 0
                // also takes the singular.
                if (count <= 1) {
                    title = count + " spectrum selected";
                } else {
                    title = count + " spectra selected";
                }
                shareEnabled(true, title);
            } else if (msg.what == SpectraListAdapter.SPECTRA_UNMARKED) {
                // The null title makes enableSelection fall back to "Select Spectra", so selection
                // mode stays on with sharing disabled.
                shareEnabled(false, null);
                files.clear();
                selectedSpectraStructure.clear();
            } else if (msg.what == 999) {
                // Message 999 leaves selection mode, shows the reading layout again and drops any
                // collected results.
                disableSelection();
                enableTopTabs(true);
                files.clear();
                selectedSpectraStructure.clear();
            } else if (msg.what == 0) {
                // Messages 0 and 1 record the share option before the download begins;
                // downloadComplete reads it after the last spectrum arrives.
                selectedShareOption = 0;
                onShareBtnPressed();
            } else if (msg.what == 1) {
                selectedShareOption = 1;
                onShareBtnPressed();
            }
        }
        // Returning false lets the Handler's own handleMessage run too, which does nothing for a
        // plain Handler.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Puts the toolbar into its non-selection state each time the options menu is created.
        activityMessenger.titleVisible(true);
        activityMessenger.closeButtonEnable(false);
        activityMessenger.shareButtonEnable(false);
        activityMessenger.selectButtonVisible(false);
        // The select button is hidden and then shown, so it ends up visible.
        activityMessenger.selectButtonVisible(true);
        activityMessenger.cancelButtonEnable(false);
        activityMessenger.editButtonVisible(false);
        activityMessenger.setbackbutton(false);

        setActionBar();
    }

    public void setActionBar() {

        // The title comes from the "device_name" argument, then the stored "peripheralname", and
        // is "Spectra" when both are null or empty.
        String deviceName = null;
        if (getArguments() != null) {
            deviceName = getArguments().getString("device_name", null);
        }

        if (deviceName == null)
            deviceName = CustomSharedPreference.getInstance().getStringFromPref("peripheralname");

        if (StringUtils.isNotEmpty(deviceName))
            activityMessenger.setTitle(deviceName);
        else
            activityMessenger.setTitle("Spectra");
    }


    @Override
    public void updateAlarms(String updateType, String alarmText, String displayMode, Boolean isCountRate) {
        Log.e("Spectra updateAlarms", updateType + ":  " + alarmText);
        // updateType is matched case-insensitively against four banner keys and unknown keys are
        // ignored; empty or null text hides that banner.
        if (StringUtils.isNotEmpty(updateType)) {
            if (updateType.equalsIgnoreCase("primary")) {
                if (StringUtils.isNotEmpty(alarmText)) {
                    primaryalarm.setVisibility(View.VISIBLE);
                    primaryalarm.setText(alarmText);
                } else {
                    primaryalarm.setVisibility(View.GONE);
                }
            } else if (updateType.equalsIgnoreCase("s_alarm")) {
                if (StringUtils.isNotEmpty(alarmText)) {
                    salarm.setVisibility(View.VISIBLE);
                    salarm.setText(alarmText);
                } else
                    salarm.setVisibility(View.GONE);
            } else if (updateType.equalsIgnoreCase("nbr")) {
                if (StringUtils.isNotEmpty(alarmText)) {
                    nbralarm.setVisibility(View.VISIBLE);
                    nbralarm.setText(alarmText);
                } else
                    nbralarm.setVisibility(View.GONE);
            } else if (updateType.equalsIgnoreCase("neutron")) {
                if (StringUtils.isNotEmpty(alarmText)) {
                    neutronalarm.setVisibility(View.VISIBLE);
                    neutronalarm.setText(alarmText);
                } else
                    neutronalarm.setVisibility(View.GONE);
            }
        }
    }


    /**
     * With option 0 the collected structures go to shareRadAction and selection stays as is; with
     * option 1 the files are emailed, then selection mode ends and both lists are cleared. A false
     * argument does nothing.
     */
    public void downloadComplete(boolean isComplete) {
        if (isComplete) {
            if (selectedShareOption == 0) {
                SharedFunctions.shareRadAction(context, selectedSpectraStructure, null, handler, "spectra");
            } else if (selectedShareOption == 1) {
                SharedFunctions.composeSpectraEmail(context, files);
                disableSelection();
                enableTopTabs(true);
                files.clear();
                selectedSpectraStructure.clear();
            }
        }
    }

    @Override
    public void updateToolbarView(View view) {

        // Dispatches the toolbar button the user tapped by its view id.
        switch (view.getId()) {
            case R.id.cancelbtn:
                disableSelection();
                enableTopTabs(true);
                files.clear();
                selectedSpectraStructure.clear();
                break;
            case R.id.selectbtn:
                selectClicked = true;
                enableSelection(null);
                enableTopTabs(false);
                break;
            case R.id.sharebtn:
                // Sharing starts only when at least one spectrum is selected.
                if (spectraListAdapter != null && spectraListAdapter.getSelectedEvents() != null && spectraListAdapter.getSelectedEvents().size() > 0) {
                    // Without the storage permission it is requested and this press returns
                    // without starting the share flow.
                    if (!StorageManager.getInstance(getActivity()).checkForPermission(getActivity())) {
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.STORAGE_PERMISSIONS_REQUEST);
                        return;
                    }
                    // Local and manager result lists are cleared so results from an earlier share
                    // are not mixed in; the choice then comes back as handler message 0 or 1.
                    files.clear();
                    selectedSpectraStructure.clear();
                    spectraManager.selectedSpectraStructure.clear();
                    SharedFunctions.shareSpectraPressed(getActivity(), handler, "Spectra");
                }

                break;
        }
    }


    /**
     * The order matters: clear results, clear the Bluetooth queue, open the dialog (which creates
     * progressBar and sets isDownloading), and only then start collecting the selected spectra.
     */
    public void onShareBtnPressed() {

        files.clear();
        selectedSpectraStructure.clear();
        spectraManager.selectedSpectraStructure.clear();

        // Drops pending Bluetooth commands so the spectrum collection is not queued behind them.
        BluetoothConnectionManager.getInstance(context).clearAllQueue();

        downloadDialog(context, handler);

        spectraManager.startSpectrumCollection(spectraListAdapter.getSelectedEvents());
    }

    @Override
    public void newDataAvailable() {
        setReadingtext();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending Bluetooth commands are dropped and activity updates stop once the view is gone.
        BluetoothConnectionManager.getInstance(context).clearAllQueue();
        activityMessenger.removeAsObserver(this);
    }


    @Override
    public void connectionStatus(BluetoothDevice device, boolean connectionState) {

    }

    /**
     * Each of the four banners is set either to its stored text or to "" to hide it; a null
     * DisplayDetails or AlarmInfo returns early and leaves the banners unchanged.
     */
    private void populateStoredAlarms(DisplayDetails displayDetails) {
        if (displayDetails == null)
            return;
        AlarmInfo alarmInfo = displayDetails.getAlarmInfo();
        if (alarmInfo == null)
            return;
        String neutronAlarm = alarmInfo.getNeutronAlarm();
        String nbrAlarm = alarmInfo.getNbrAlarm();
        String sAlarm = alarmInfo.getGammaSAlarm();
        ArrayList<String> primaryAlarms = alarmInfo.getPrimaryAlarmsList();


        if (primaryAlarms != null && primaryAlarms.size() > 0) {
            // The primary alarm list is combined into one text; isCountRate is true when the bar
            // type equals "Count Rate", ignoring case.
            updateAlarms("primary", SharedFunctions.getPrimaryDisplayAlarm(primaryAlarms), displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate") ? true : false);
        } else {
            updateAlarms("primary", "", displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate") ? true : false);
        }

        if (StringUtils.isNotEmpty(nbrAlarm))
            updateAlarms("nbr", nbrAlarm, displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate") ? true : false);
        else {
            updateAlarms("nbr", "", displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate") ? true : false);
        }
        if (StringUtils.isNotEmpty(sAlarm))
            updateAlarms("s_alarm", sAlarm, displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate") ? true : false);
        else {
            updateAlarms("s_alarm", "", displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate") ? true : false);
        }
        if (StringUtils.isNotEmpty(neutronAlarm))
            updateAlarms("neutron", neutronAlarm, displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate") ? true : false);
        else {
            updateAlarms("neutron", "", displayDetails.getDisplayMode(), displayDetails.getBarType().equalsIgnoreCase("Count Rate") ? true : false);
        }
    }

    /**
     * Hides readinglay while spectra are being selected and shows it again afterwards.
     */
    void enableTopTabs(boolean isEnable) {
        if (!isEnable) {
            readinglay.setVisibility(View.GONE);
        } else {
            readinglay.setVisibility(View.VISIBLE);
        }
    }


    /**
     * A null or empty title becomes "Select Spectra"; sharing stays disabled until shareEnabled
     * turns it on.
     */
    public void enableSelection(String selectionTitle) {

        if (StringUtils.isEmpty(selectionTitle))
            selectionTitle = "Select Spectra";

        activityMessenger.selectButtonVisible(false);
        activityMessenger.closeButtonEnable(true);
        activityMessenger.shareButtonEnable(false);
        activityMessenger.setTitle(selectionTitle);

        selectClicked = true;
        spectraListAdapter.selectionEnabled(true);
    }


    /**
     * Restores the normal title through setActionBar and tells the adapter to stop selection.
     */
    public void disableSelection() {

        activityMessenger.selectButtonVisible(true);
        activityMessenger.closeButtonEnable(false);
        activityMessenger.shareButtonEnable(false);

        setActionBar();
        selectClicked = false;
        spectraListAdapter.selectionEnabled(false);
    }

    public void shareEnabled(boolean enabled, String selectionTitle) {

        // enableSelection always disables sharing first, so the share button ends up matching
        // enabled.
        enableSelection(selectionTitle);

        if (enabled) {
            activityMessenger.shareButtonEnable(true);
        } else {
            activityMessenger.shareButtonEnable(false);
        }
    }


    @Override
    public void downloadUpdate(final int currentPercent, int indexCount, final String fileName, final SpectrumStructure spectrumData) {
        // Progress and results are recorded only while the dialog's bar is shown; after dismissal
        // by cancel or an outside touch, isShown is false and updates no longer collect results or
        // finish the run.
        if (progressBar != null && progressBar.isShown()) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(currentPercent);
            // With 3 selected, an update at 100% with indexCount 2 collects the next pending
            // spectrum, while indexCount 3 completes the run after 200 ms.
            if (currentPercent == 100 && indexCount == spectraListAdapter.getSelectedEvents().size()) {
                if (files != null && fileName != null)
                    files.add(fileName);
                if (spectrumData != null)
                    selectedSpectraStructure.add(spectrumData);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadComplete(true);
                        dialog.dismiss();
                        spectraManager.isDownloading = false;
                        Toast.makeText(context, "Downloading complete.", Toast.LENGTH_LONG).show();
                    }
                }, 200);
            } else if (currentPercent == 100) {
                if (files != null && fileName != null)
                    files.add(fileName);
                if (spectrumData != null)
                    selectedSpectraStructure.add(spectrumData);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Asks the manager for the next pending spectrum and resets the bar for
                        // it.
                        spectraManager.CollectPendingSpectrum();
                        progressBar.setProgress(0);

                    }
                }, 200);
            }
        }
        // The counter updates even while the bar is hidden, for example "Downloading spectra 2 /
        // 3".
        if (spectranumber != null)
            spectranumber.setText("Downloading spectra " + indexCount + " / " + spectraListAdapter.getSelectedEvents().size());
    }

    /**
     * Creates the dialog and assigns progressBar and spectranumber, which downloadUpdate depends
     * on; the cancel button only dismisses the dialog.
     */
    public void downloadDialog(final Context context, Handler handler) {


        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams wlmp = dialog.getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(wlmp);
        dialog.getWindow()
                .setBackgroundDrawable(
                        new ColorDrawable(Color.WHITE));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.download_dialog);
        progressBar = dialog.findViewById(R.id.circle_progress_bar);
        progressBar.setIndeterminate(false);
        spectranumber = dialog.findViewById(R.id.spectranumber);

        final Button cancelbtn = dialog.findViewById(R.id.cancelbtn);
        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
        // Marks the manager as downloading; the final downloadUpdate step and onResume set it back
        // to false.
        spectraManager.isDownloading = true;
    }


}
