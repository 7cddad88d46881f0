/*
 * Presenter for a Bluetooth pair-list fragment: initialise runs the fragment's setup calls in a
 * fixed order and passes this presenter to setAdapter, while connectWithDevice and setTab only
 * forward their argument to the fragment.
 */
package com.brironia.mobile.android.radiationdetection.presenters;

import android.bluetooth.BluetoothDevice;

import com.brironia.mobile.android.radiationdetection.fragments.BLEPairListFragment;
import com.brironia.mobile.android.radiationdetection.fragments.iFragment;

public class BLEPairListPresenter implements iPresenter{
    BLEPairListFragment blePairListFragment;
    public BLEPairListPresenter(iFragment fragment){
        // The cast throws ClassCastException unless the fragment given is a BLEPairListFragment.
        this.blePairListFragment=(BLEPairListFragment)fragment;
    }
    @Override
    public void initialise() {
        blePairListFragment.setViews();
        blePairListFragment.setActionBar();
        blePairListFragment.setAdapter(this);
        blePairListFragment.registerReceiver();
        blePairListFragment.initData();
        blePairListFragment.setListeners();
    }


    public void connectWithDevice(BluetoothDevice device){
        blePairListFragment.connectBL(device);
    }

    public void setTab(int position){
        blePairListFragment.setTab(position);
    }
}
