/*
 * Shows a connection-failed screen and, as soon as its views are bound, a dialog offering to
 * retry. The dialog's positive button and the retry button both call retryEvent, which restarts
 * the shared BluetoothConnectionManager and reconnects to its last known address; the manage link
 * hands off to the activity. The toolbar title comes from the "device_name" argument, else the
 * stored "peripheralname" preference, else the home tab text. The dialog created in onCreateView
 * is dismissed in onDestroyView.
 */
package com.brironia.mobile.android.radiationdetection.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;
import com.brironia.mobile.android.radiationdetection.main.iCommonActivityMessenger;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

/**
 * Fragment to give warning to user that device connection failed
 */
public class ConnectionFailedFragment extends Fragment implements View.OnClickListener {


    Button retryBtn;
    TextView manageTxt;
    View view;
    private iCommonActivityMessenger activityMessenger;
    /**
     * Holds the shown dialog so onDestroyView can dismiss it; assigned during onCreateView.
     */
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.connection_failed, null);

        activityMessenger = (iCommonActivityMessenger) getActivity();

        setHasOptionsMenu(true);

        // setView must run before setListener, which attaches listeners to the buttons setView
        // binds.
        setView();
        setListener();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        activityMessenger.selectButtonVisible(false);
        activityMessenger.shareButtonEnable(false);
        activityMessenger.setbackbutton(false);
        activityMessenger.editButtonVisible(false);
        activityMessenger.cancelButtonEnable(false);
        activityMessenger.deleteButtonEnable(false);
        activityMessenger.closeButtonEnable(false);

        String deviceName = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Title fallback: with argument "Sensor A" the title is "Sensor A"; with no argument
            // and no stored name it is the home tab text.
            deviceName = getArguments().getString("device_name", null);
        }
        if (deviceName == null) {
            deviceName = CustomSharedPreference.getInstance().getStringFromPref("peripheralname");
        }

        if (deviceName != null) {
            activityMessenger.setTitle(deviceName);
        } else {
            activityMessenger.setTitle(getResources().getString(R.string.tab_home));
        }
    }

    /**
     * Setting listeners
     */
    void setListener() {
        retryBtn.setOnClickListener(this);
        manageTxt.setOnClickListener(this);
    }

    /**
     * Setting view
     */
    void setView() {
        retryBtn = view.findViewById(R.id.retrybtn);
        manageTxt = view.findViewById(R.id.managetxt);
        // The retry dialog pops up every time this view is created, not only on a user action.
        generateDialog();
    }


    /**
     * Shows a dialog offering to retry the connection.
     */
    private void generateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.conn_failed_dialog_title));
        builder.setMessage(getActivity().getResources().getString(R.string.conn_failed_dialog_msg));
        builder.setPositiveButton(getActivity().getResources().getString(R.string.retry_connection), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                retryEvent();
            }
        });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialog = builder.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the dialog from outliving the fragment's view.
        dialog.dismiss();
    }

    /**
     * Retries the connection with the last known device address.
     */
    private void retryEvent() {

        BluetoothConnectionManager manager = BluetoothConnectionManager.getInstance(getActivity());
        // startConnection runs before the address is read; when no address is known, nothing is
        // connected.
        manager.startConnection();
        String address = manager.getmDeviceAddress();
        if (address != null) {
            BluetoothConnectionManager.getInstance(getActivity()).connectDevice(address);
        }

    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.retrybtn:
                retryEvent();
                break;

            case R.id.managetxt:
                // The activity decides what managing the device means.
                activityMessenger.manageDevice();
                break;
        }

    }
}
