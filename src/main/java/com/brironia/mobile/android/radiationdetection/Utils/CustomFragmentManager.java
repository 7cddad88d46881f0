package com.brironia.mobile.android.radiationdetection.Utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;
import com.brironia.mobile.android.radiationdetection.fragments.ConnectionFailedFragment;
import com.brironia.mobile.android.radiationdetection.fragments.EventLogFragment;
import com.brironia.mobile.android.radiationdetection.fragments.HomeInitPairfragment;
import com.brironia.mobile.android.radiationdetection.fragments.HomeStatusFragment;
import com.brironia.mobile.android.radiationdetection.fragments.SettingsFragment;
import com.brironia.mobile.android.radiationdetection.fragments.SpectraFragment;
import com.brironia.mobile.android.radiationdetection.main.MainActivity;
import com.brironia.mobile.android.radiationdetection.main.MainPresenter;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the back stack of the visible tab in the fragment container: each tab
 * starts from its root screen, and the screens opened from it are stacked on top.
 */
public class CustomFragmentManager {

    private static CustomFragmentManager customFragmentManager;

    private MainActivity activity;
    private MainPresenter presenter;
    private int currentTab = 0;

    private CustomFragmentManager() {
    }

    public static CustomFragmentManager getInstance() {
        if (customFragmentManager == null) {
            customFragmentManager = new CustomFragmentManager();
        }
        return customFragmentManager;
    }

    /**
     * Must run before any other call, because every transaction uses the presenter's fragment
     * manager and the activity's toolbar.
     */
    public void initManager(MainActivity activity, MainPresenter presenter) {
        this.activity = activity;
        this.presenter = presenter;
    }

    /**
     * Clears the stack and shows the root screen of the given tab.
     */
    public void resetFragmentStack(int position) {
        // Set first, so getCurrentTab already gives the new tab while its root is shown.
        currentTab = position;
        popAll();
        // Position 0 and any unknown position show home.
        switch (position) {
            case 1:
                // Roots go on the back stack too, so a back press on a root empties it and
                // shouldFinish returns true.
                replaceFragment(new EventLogFragment(), "EventLogFragment", true, false);
                break;
            case 2:
                replaceFragment(new SpectraFragment(), "SpectraFragment", true, false);
                break;
            case 3:
                replaceFragment(new SettingsFragment(), "SettingsFragment", true, false);
                break;
            default:
                showHome();
                break;
        }
    }

    /**
     * Home shows the live status when connected or reconnecting to the stored device,
     * the failed connection when it is stored but not connected, else the pair screen.
     */
    private void showHome() {
        BluetoothConnectionManager bluetoothConnectionManager = BluetoothConnectionManager.getInstance(activity);
        String storedAddress = CustomSharedPreference.getInstance().getStringFromPref("peripheraladdress");
        // Order matters: a live connection wins even with no stored address. A stored address goes
        // to the failed screen unless auto-connect is on and previousBLEDevice returns true.
        if (bluetoothConnectionManager.isDeviceConnected()) {
            replaceFragment(new HomeStatusFragment(), "HomeStatusFragment", true, false);
        } else if (StringUtils.isEmpty(storedAddress)) {
            replaceFragment(new HomeInitPairfragment(), "HomeInitPairfragment", true, false);
        } else if (BluetoothConnectionManager.autoConnectionEnableFlag && bluetoothConnectionManager.previousBLEDevice()) {
            replaceFragment(new HomeStatusFragment(), "HomeStatusFragment", true, false);
        } else {
            replaceFragment(new ConnectionFailedFragment(), "ConnectionFailedFragment", true, false);
        }
    }

    /**
     * Shows the fragment in the container, on the back stack when asked, with the
     * toolbar's back arrow for sub screens.
     */
    public void replaceFragment(Fragment fragment, String tag, boolean addToBackStack, boolean showBackButton) {
        FragmentTransaction transaction = presenter.getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // commit throws once the activity's state is saved. In the background the transaction is
        // committed anyway, and it may be lost if the activity is recreated.
        if (presenter.isActivityInForeground()) {
            transaction.commit();
        } else {
            transaction.commitAllowingStateLoss();
        }
        activity.setbackbutton(showBackButton);
    }

    /**
     * Empties the stack; in the background, where the stack can't change any more, the
     * next screen is stacked on top instead.
     */
    public void popAll() {
        if (presenter.isActivityInForeground()) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, roots included.
            presenter.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Called after a back press has popped the stack: nothing left to show.
     */
    public boolean shouldFinish() {
        return presenter.getFragmentManager().getBackStackEntryCount() == 0;
    }
}
