/*
 * Lists the devices stored in the local database, opens the BLE pairing screen, and runs a
 * select-and-delete mode driven by toolbar buttons. The list is reloaded from the database on
 * resume, after a delete, and on every connection status change. The adapter reports the selection
 * count to this fragment through a Handler message, and this switches the delete button and the
 * title. A receiver for Bluetooth adapter state, registered in onCreateView and removed in
 * onDestroyView, shows a dialog that leads to the system Bluetooth settings whenever Bluetooth
 * turns off.
 */
package com.brironia.mobile.android.radiationdetection.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.CustomFragmentManager;
import com.brironia.mobile.android.radiationdetection.adapters.ManageDeviceAdapter;
import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;
import com.brironia.mobile.android.radiationdetection.main.iActivityObserver;
import com.brironia.mobile.android.radiationdetection.main.iCommonActivityMessenger;
import com.brironia.mobile.android.radiationdetection.presenters.ManageDevicePresenter;
import com.brironia.mobile.android.radiationdetection.presenters.iPresenter;
import com.brironia.mobile.android.radiationdetection.storage.DataBaseSource;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ManageDeviceFragment extends Fragment implements iFragment,iActivityObserver, Handler.Callback{
    private iCommonActivityMessenger activityMessenger;
    View view;
    ManageDevicePresenter presenter;
    TextView pairedlabel;
    Handler handler;
    /**
     * Tracks whether selection mode is active and is passed to the adapter to switch row selection
     * on or off.
     */
    boolean editClicked=false;
    List<HashMap<String,String>> eventdata,devicelist;
    RecyclerView recyclerView;
    Button pairBtn;
    ManageDeviceAdapter manageDeviceAdapter =null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view=inflater.inflate(R.layout.manage_device,null);
        activityMessenger = (iCommonActivityMessenger)getActivity();
        activityMessenger.addAsObserver(this);
        // The handler is created before the presenter is initialised, because setAdapter gives it
        // to the adapter, which uses it to report marked and unmarked rows.
        handler = new Handler(this);
        setHasOptionsMenu(true);
        presenter = new ManageDevicePresenter(this);
        presenter.initialise();
        registerReceiver();
        // If Bluetooth is already off when the screen opens, the dialog appears at once; later
        // switches to off are caught by the receiver.
        if(!BluetoothConnectionManager.getInstance(getActivity()).isEnabled())
            generateBluetoothDialog();
        return view;
    }

    @Override
    public void newDataAvailable() {

    }

    @Override
    public void updateAlarms(String alarmType, String text, String mScale, Boolean isCountDisplay) {

    }



    @Override
    public void setViews() {
        recyclerView = view.findViewById(R.id.list);
        pairedlabel=view.findViewById(R.id.pairedlabel);
        // A vertical linear list with a custom divider drawn between rows.
        LinearLayoutManager layoutmanager=new LinearLayoutManager(getActivity());
        layoutmanager.setOrientation(LinearLayoutManager.VERTICAL);
        DividerItemDecoration itemDecoration=new DividerItemDecoration(recyclerView.getContext(),layoutmanager.getOrientation());
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider,getActivity().getTheme()));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutmanager);
        pairBtn=view.findViewById(R.id.pairbtn);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Outside edit mode the toolbar shows Edit with Cancel disabled; the title and back button
        // come from setActionBar().
        activityMessenger.editButtonVisible(true);
        activityMessenger.cancelButtonEnable(false);
        setActionBar();
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public void setActionBar() {
        String t = getActivity().getResources().getString(R.string.managedevice);
        activityMessenger.setTitle(t);
        activityMessenger.setbackbutton(true);
    }

    @Override
    public void setListeners() {
        pairBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BLEPairListFragment scanLeDevicesFragment = new BLEPairListFragment();
                Bundle bundle = new Bundle();
                // The "from" argument tells the pairing screen which screen opened it.
                bundle.putString("from","ManageDeviceFragment");
                scanLeDevicesFragment.setArguments(bundle);
                CustomFragmentManager.getInstance().replaceFragment(scanLeDevicesFragment,
                        "BLEPairListFragment",true,false);
            }
        });
    }

    @Override
    public void setAdapter(iPresenter presenter) {
        // The presenter must be a ManageDevicePresenter, or the cast fails; the Handler passed in
        // is how the adapter sends EVENTS_MARKED and EVENTS_UNMARKED back to handleMessage.
        manageDeviceAdapter = new ManageDeviceAdapter(getActivity(),(ManageDevicePresenter)presenter,handler);
        recyclerView.setAdapter(manageDeviceAdapter);
        manageDeviceAdapter.addListData(devicelist);
    }

    @Override
    public void initData() {
        DataBaseSource dataBaseSource = DataBaseSource.getInstance(getActivity());
        // The database is always closed in finally; if the read throws, the error is swallowed and
        // devicelist keeps its previous value, which may be null.
        try {
            dataBaseSource.open();
            devicelist=dataBaseSource.getDeviceFromDB();
        }catch (Exception e){
        }finally {
            dataBaseSource.close();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterReceiver();
        activityMessenger.removeAsObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so devices paired on the pairing screen appear
        // after returning here.
        notifyAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void pairBtnVisible(boolean visible){
        if(visible){
            pairBtn.setVisibility(View.VISIBLE);
        }else {
            pairBtn.setVisibility(View.GONE);
        }
    }
    @Override
    public void updateToolbarView(View v) {
        // Dispatches the toolbar buttons that the activity forwards; ids not listed here are
        // ignored.
        switch (v.getId()) {

            case R.id.editBtn:
                editClicked = true;
                enableEdit(null);
                break;

            case R.id.cancelbtn:
                disableEdit();
                editClicked = false;
                break;
            case R.id.deletebtn:
                deletedialog(getActivity());
                break;
        }
    }

    private void deletedialog(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.deletemsg)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Devices are unpaired before their database rows are deleted, and both
                        // steps use the adapter's current delete list; the list is then reloaded
                        // and edit mode is left.
                        presenter.unpairDevices(getActivity(),manageDeviceAdapter.getDeleteList());
                        presenter.deleteItems(getActivity(), manageDeviceAdapter.getDeleteList());
                        notifyAdapter();
                        disableEdit();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
        builder.show();
    }

    public void notifyAdapter(){
        initData();
        // An empty or null list hides both the list and its "paired" label; the adapter still
        // receives the data so its contents match the database.
        if(devicelist == null || devicelist.size() == 0){
            recyclerView.setVisibility(View.GONE);
            pairedlabel.setVisibility(View.GONE);
        }else {
            recyclerView.setVisibility(View.VISIBLE);
            pairedlabel.setVisibility(View.VISIBLE);
        }
        manageDeviceAdapter.addListData(devicelist);
        manageDeviceAdapter.notifyDataSetChanged();
    }

    public void enableEdit(String titlename){
        String title = "Select Devices";
        // A null or empty title falls back to "Select Devices".
        if(StringUtils.isNotEmpty(titlename))title = titlename;
        activityMessenger.editButtonVisible(false);
        activityMessenger.setbackbutton(false);
        activityMessenger.closeButtonEnable(true);
        // Delete starts disabled and is turned on only after handleMessage reports a selection;
        // the pair button is hidden and Close replaces Back.
        activityMessenger.deleteButtonEnable(false);
        pairBtnVisible(false);
        activityMessenger.setTitle(title);
        editClicked=true;
        manageDeviceAdapter.selectionEnabled(editClicked);
    }

    public void disableEdit(){
        // Restores the normal toolbar and title and turns selection off in the adapter, so that
        // rows stop responding as selectable.
        activityMessenger.editButtonVisible(true);
        activityMessenger.setbackbutton(true);
        activityMessenger.closeButtonEnable(false);
        activityMessenger.deleteButtonEnable(false);
        pairBtnVisible(true);
        setActionBar();
        editClicked=false;
        manageDeviceAdapter.selectionEnabled(editClicked);
    }


    public void deleteEnabled(boolean enable,String deletetitle){
        // This always enters edit mode first, so the title is updated on every selection change;
        // unmarking passes null, which resets the title to "Select Devices".
        enableEdit(deletetitle);
        if(enable){
            activityMessenger.deleteButtonEnable(true);
        }else {
            activityMessenger.deleteButtonEnable(false);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if(msg.what == ManageDeviceAdapter.EVENTS_MARKED){
            // msg.obj must hold an Integer count. Worked titles: 1 → "1 device selected", 3 → "3
            // devices selected"; a count of 0 gives "0 device selected".
            int size = (int)msg.obj;
            String title = "";
            if(size<=1){
                title = size+" device selected";
            }else {
                title = size+" devices selected";
            }
            deleteEnabled(true,title);
        }
        else if(msg.what ==ManageDeviceAdapter.EVENTS_UNMARKED){
            deleteEnabled(false,null);
        }
        // Returning false reports the message as not handled to the Handler.
        return false;
    }

    @Override
    public void connectionStatus(BluetoothDevice device, boolean isConnected) {
        // Any connection change, connected or disconnected, reloads the whole list from the
        // database.
        notifyAdapter();
    }
    public void registerReceiver(){
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(mReceiver,filter);
    }
    public void unregisterReceiver(){
        try {
            getActivity().unregisterReceiver(mReceiver);
        }catch (IllegalArgumentException e){}
    }
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only STATE_OFF shows the dialog; turning on and the transitional states do
                // nothing.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        generateBluetoothDialog();
                        break;
                }
            }
        }
    };

    private void generateBluetoothDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.conn_failed_dialog_title));
        builder.setMessage(getActivity().getResources().getString(R.string.bl_turn_on_msg));
        builder.setPositiveButton(getActivity().getResources().getString(R.string.action_settings),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Any exception thrown while opening the system Bluetooth settings, for example
                // when no activity handles the intent, is ignored after the dialog closes.
                try {
                    Intent intent=new Intent();
                    intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intent);
                }catch (Exception e){}
            }
        });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
