/*
 * Backs the device-management screen. initialise runs the fragment's setup steps, and the unpair
 * and delete methods act on a selection of device maps, each read through its "address" key.
 * Deleting removes the devices and their logs from the database, then clears the stored peripheral
 * details if one of the devices is the saved peripheral, then refreshes the fragment's adapter.
 */
package com.brironia.mobile.android.radiationdetection.presenters;

import android.content.Context;

import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;
import com.brironia.mobile.android.radiationdetection.fragments.ManageDeviceFragment;
import com.brironia.mobile.android.radiationdetection.fragments.iFragment;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;
import com.brironia.mobile.android.radiationdetection.storage.DataBaseSource;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ManageDevicePresenter implements iPresenter {

    ManageDeviceFragment fragment;

    public ManageDevicePresenter(iFragment frag) {
        // Throws ClassCastException unless the fragment is a ManageDeviceFragment.
        fragment = (ManageDeviceFragment) frag;
    }

    @Override
    public void initialise() {
        // The fragment's setup runs in this order: views, action bar, data, adapter (which
        // receives this presenter), then listeners.
        fragment.setViews();
        fragment.setActionBar();
        fragment.initData();
        fragment.setAdapter(this);
        fragment.setListeners();
    }

    public void unpairDevices(Context context, List<HashMap<String, String>> itemsList) {
        // A null or empty selection returns before the Bluetooth manager is fetched.
        if ((itemsList == null) || (itemsList.size() == 0)) {
            return;
        }

        // Unpair each selected device
        for (HashMap<String, String> device : itemsList) {
            // A map with no "address" entry passes null as the address.
            BluetoothConnectionManager.getInstance(context).unpairDevice(device.get("address"));
        }
    }

    public void deleteItems(Context context, List<HashMap<String, String>> itemsList) {

        // The shared database source is opened here and closed in the finally block, whatever the
        // outcome.
        DataBaseSource dataBaseSource = DataBaseSource.getInstance(context);
        try {
            dataBaseSource.open();
            // Remove device from DB and delete log data
            dataBaseSource.removeDevicefromDB(itemsList);
            // Both calls share one try, so if removing the devices throws, their logs are not
            // cleared.
            dataBaseSource.clearLogsForDevice(itemsList);

        } catch (Exception e) {
            // Database errors are ignored; the stored connection is still cleared below
        }
        finally {
            if (dataBaseSource != null) {
                dataBaseSource.close();
            }
        }
        // Runs even when the database work failed, because the exception above is swallowed.
        removeCurrentConnectedFromSF(itemsList);
        // The adapter is notified last, after both the database and the stored connection have
        // been updated.
        fragment.notifyAdapter();
    }

    private void removeCurrentConnectedFromSF(List<HashMap<String, String>> itemsList) {
        CustomSharedPreference sharedPreference = CustomSharedPreference.getInstance();

        for (HashMap<String, String> device : itemsList) {

            // The saved address is read again on each pass. After a match clears it, later devices
            // see an empty value and are skipped.
            String currentlyPairedAddress = sharedPreference.getStringFromPref("peripheraladdress");
            String presentAddress = device.get("address");

            if (StringUtils.isNotEmpty(currentlyPairedAddress)
                    && StringUtils.isNotEmpty(presentAddress)) {

                String tempOldAdd = currentlyPairedAddress.trim();
                String tempNewAdd = presentAddress.trim();

                // Matching trims both sides and ignores case, so a saved " AB:CD " matches a
                // device address "ab:cd".
                if (tempOldAdd.equalsIgnoreCase(tempNewAdd)) {

                    String pname = "";
                    String paddr = "";
                    String ptype = "";

                    // Stores empty strings for all three peripheral keys rather than removing
                    // them.
                    sharedPreference
                            .storeStringInPref("peripheralname", pname);
                    sharedPreference
                            .storeStringInPref("peripheraladdress", paddr);
                    sharedPreference
                            .storeStringInPref("peripheraltype", ptype);

                    // Reset Auto connection flag so that auto connection is enabled.
                    BluetoothConnectionManager.autoConnectionEnableFlag = true;
                }
            }
        }
    }
}
