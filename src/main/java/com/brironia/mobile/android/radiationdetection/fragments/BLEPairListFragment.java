/*
 * Lists nearby Bluetooth LE devices whose advertised name contains "PRD" so the user can pick one
 * to pair. onCreateView registers the fragment as an activity observer, creates its presenter and
 * hands control to the shared BluetoothConnectionManager, with this fragment set as its scan
 * listener. The listener methods drive the rest: an enable request returns through
 * onActivityResult, a successful enable starts scanning, and every scan result funnels into
 * onLeScan, which filters, de-duplicates and feeds the adapter. setViews must run before
 * setAdapter, showList or any accepted result, because those use the views and adapter it
 * prepares; scanning is stopped in onPause.
 */
package com.brironia.mobile.android.radiationdetection.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.adapters.BLEPairListAdapter;
import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;
import com.brironia.mobile.android.radiationdetection.bluetooth.iBluetoothScanListener;
import com.brironia.mobile.android.radiationdetection.main.iActivityObserver;
import com.brironia.mobile.android.radiationdetection.main.iCommonActivityMessenger;
import com.brironia.mobile.android.radiationdetection.presenters.BLEPairListPresenter;
import com.brironia.mobile.android.radiationdetection.presenters.iPresenter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Devices available for pairing are shown here.
 */
public class BLEPairListFragment extends Fragment implements iActivityObserver, iBluetoothScanListener, iFragment {

    private String TAG = "BLEPairListFragment";

    View view;
    RecyclerView recyclerView;
    BLEPairListAdapter blePairListAdapter;
    TextView searchText, nodevicetxt;
    iCommonActivityMessenger activityMessenger;
    ProgressBar markerProgress;
    Context mContext;
    String from;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Bundle data = this.getArguments();
        if(data != null)
        {
            // Keeps the optional "from" argument; with no arguments bundle it stays null.
            from = data.getString("from");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The manager is only assigned in initbluetooth, so the guard covers a pause before that
        // has run.
        if (bluetoothConnectionManager != null)
            bluetoothConnectionManager.stopScanning();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.ble_list, null);

        activityMessenger = (iCommonActivityMessenger) getActivity();
        // Paired with removeAsObserver in onDestroyView so the activity does not keep notifying a
        // destroyed view.
        activityMessenger.addAsObserver(this);

        setHasOptionsMenu(true);

        // The presenter receives this fragment as its iFragment; setAdapter later casts it back to
        // BLEPairListPresenter.
        new BLEPairListPresenter(this).initialise();


        initbluetooth();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                if (scanResultArrayList != null) {
                    scanResultArrayList.size();
                }


            }
        }, 10000);


        return view;
    }

    public void registerReceiver(){
        // Only adapter on/off changes reach mReceiver, which reacts to STATE_OFF alone.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(mReceiver,filter);
    }

    public void unregisterReceiver(){
        // Android throws IllegalArgumentException for a receiver that is not registered, so
        // catching it lets onDestroyView call this whether or not registerReceiver ran.
        try {
            getActivity().unregisterReceiver(mReceiver);
        }catch(IllegalArgumentException e){

        }
    }
    /**
     * Sets up the toolbar buttons and title.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

            // Cancel is the only toolbar action enabled here; its press comes back through
            // updateToolbarView.
            activityMessenger.titleVisible(true);
            activityMessenger.closeButtonEnable(false);
            activityMessenger.cancelButtonEnable(true);
            activityMessenger.shareButtonEnable(false);
            activityMessenger.selectButtonVisible(false);
            activityMessenger.editButtonVisible(false);
            activityMessenger.setbackbutton(false);


        setActionBar();

    }

    /**
     * Binds the views that showList, setAdapter and onLeScan use; calling those first would hit
     * null fields. Ends in the searching state.
     */
    public void setViews() {
        searchText = view.findViewById(R.id.searchingtxt);
        nodevicetxt = view.findViewById(R.id.nodevicetxt);
        markerProgress = view.findViewById(R.id.marker_progress);
        recyclerView = view.findViewById(R.id.recyclerview);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        showList(false);

    }

    /**
     * true shows the list and hides the no-device text but leaves the searching text and progress
     * as they are; false hides the list and shows the searching text and spinner.
     */
    private void showList(boolean visible) {

        if (visible) {
            recyclerView.setVisibility(View.VISIBLE);
            nodevicetxt.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            searchText.setVisibility(View.VISIBLE);
            markerProgress.setVisibility(View.VISIBLE);
            nodevicetxt.setVisibility(View.GONE);
        }

    }

    @Override
    public void initData() {
    }

    @Override
    public void setListeners() {
    }

    @Override
    public void setActionBar() {
        activityMessenger.setTitle(getActivity().getString(R.string.pair_a_device_title));
    }

    @Override
    public void setAdapter(iPresenter presenter) {
        // The cast requires the presenter to be a BLEPairListPresenter, otherwise a
        // ClassCastException is thrown.
        blePairListAdapter = new BLEPairListAdapter(getActivity(), (BLEPairListPresenter) presenter);
        recyclerView.setAdapter(blePairListAdapter);

    }

    @Override
    public void updateToolbarView(View view) {

        // Only the cancel button is handled; the null check skips it once the fragment is
        // detached.
        switch (view.getId()) {
            case R.id.cancelbtn2:
                if (getActivity() != null)
                    getActivity().onBackPressed();
                break;
            default:
                break;
        }


    }

    public void setTab(int pos){
        activityMessenger.setTab(pos);
    }

    @Override
    public void newDataAvailable() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the observer registration and the state-change receiver set up for this view.
        activityMessenger.removeAsObserver(this);
        unregisterReceiver();

    }

   public void connectBL(BluetoothDevice device)
    {
        // Requires initbluetooth to have assigned the manager.
        bluetoothConnectionManager.connect( device);
    }

    @Override
    public void updateAlarms(String s, String s1, String s2, Boolean aBoolean) {

    }
    // MARK : BLUETOOTH CODE

    int REQUEST_ENABLE_BT = 0;
    /**
     * Obtained through getInstance, the same shared manager ConnectionFailedFragment uses.
     */
    BluetoothConnectionManager bluetoothConnectionManager;
    /**
     * Devices already accepted, used by onLeScan to reject repeats and by isEnabled to decide on
     * the empty state.
     */
    ArrayList<BluetoothDevice> scanResultArrayList = new ArrayList<>();


    private void initbluetooth() {
        bluetoothConnectionManager = BluetoothConnectionManager.getInstance(getActivity());
        // The listener is set before startConnection so its callbacks reach this fragment.
        bluetoothConnectionManager.setBluetoothScanListener(this);

        bluetoothConnectionManager.startConnection();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // A missing extra yields ERROR, which falls through the switch like every state
                // except STATE_OFF.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        generateBluetoothDialog();
                        break;
                }
            }
        }
    };
    @Override
    public void onScanResult(int callbackType, ScanResult result) {

        Log.e("Scanresult:", result.toString());
        // Single and batch results both go through onLeScan; no scan record is passed.
        onLeScan(result.getDevice(), result.getRssi(), null);

    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult s : results) {
            Log.e("Scanresults:", s.toString());
            onLeScan(s.getDevice(), s.getRssi(), null);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        if (device != null) {
            // Case-sensitive filter: "PRD-1234" is accepted, while "prd-1" or a device with no
            // name is not.
            if (StringUtils.isNotEmpty(device.getName()) && device.getName().contains("PRD")) {

                // BluetoothDevice equality compares addresses, so a device reported twice (for
                // example once singly and once in a batch) is added only once.
                if (!scanResultArrayList.contains(device)) {
                    scanResultArrayList.add(device);
                    blePairListAdapter.addSingleData(device);
                    showList(true);
                }
            } else {
                // A non-matching device only triggers the empty state while nothing has been
                // accepted yet.
                int size = scanResultArrayList.size();
                if(size == 0){
                    emptyList();
                }
            }
        } else {
            emptyList();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result code of 0 (RESULT_CANCELED) for the enable request means the user refused, so
        // the activity finishes and the early return skips super. Any other result, including
        // other request codes, starts scanning.
        if (requestCode ==REQUEST_ENABLE_BT && resultCode == 0) {
            //Bluetooth not enabled so finish
            getActivity().finish();
            return;
        } else {

            bluetoothConnectionManager.startScanning();

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void requestBluetoothEnable(Intent enableBtIntent, int REQUEST_ENABLE_BT) {
        // Stores the manager's request code so onActivityResult can recognise the reply.
        this.REQUEST_ENABLE_BT = REQUEST_ENABLE_BT;
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

    }

    @Override
    public void isEnabled(boolean success) {
        // On failure the empty state is only chosen when no device has been accepted.
        if (success) {
            bluetoothConnectionManager.startScanning();

        } else {
            if (scanResultArrayList == null || scanResultArrayList.size() == 0) {
                emptyList();


            }
        }
    }

    @Override
    public void connectionStatus(BluetoothDevice device, boolean connect) {

    }

    /**
     * Pushes the whole accepted list into the adapter at once; an empty list chooses the empty
     * state.
     */
    private void sendUpdatedDeviceData() {

        if (scanResultArrayList != null) {

            if (scanResultArrayList.size() > 0) {
                blePairListAdapter.addListData(scanResultArrayList);
                showList(true);
            } else {
                emptyList();
            }
        } else {
            emptyList();
        }

    }

    private void emptyList() {
    }



    /**
     * Dialog shown when Bluetooth turns off, offering the system Bluetooth settings.
     */
    private void generateBluetoothDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.conn_failed_dialog_title));
        builder.setMessage(getActivity().getResources().getString(R.string.bl_turn_on_msg));
        builder.setPositiveButton(getActivity().getResources().getString(R.string.action_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // startActivity throws ActivityNotFoundException if nothing handles the settings
                // action; the exception is swallowed and the dialog is already dismissed.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

}
