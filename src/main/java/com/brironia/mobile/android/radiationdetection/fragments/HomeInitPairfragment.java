/*
 * Home screen with a single pair button that replaces this fragment with BLEPairListFragment,
 * tagged "BLEPairListFragment". The toolbar is set to its plain state: the title "Home", all
 * action buttons hidden, and no back button.
 */
package com.brironia.mobile.android.radiationdetection.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.CustomFragmentManager;
import com.brironia.mobile.android.radiationdetection.main.iCommonActivityMessenger;

public class HomeInitPairfragment extends Fragment implements View.OnClickListener{

    Button pairBtn;
    private iCommonActivityMessenger activityMessenger;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.home_fragment_view, null);
        // The hosting activity must implement iCommonActivityMessenger, or this cast throws.
        activityMessenger = (iCommonActivityMessenger) getActivity();
        pairBtn = view.findViewById(R.id.pairBtn);
        pairBtn.setOnClickListener(this);


        // Needed so that onCreateOptionsMenu runs and configures the activity's shared toolbar.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Turns off every action button that other screens may have left enabled.
        activityMessenger.titleVisible(true);
        activityMessenger.closeButtonEnable(false);
        activityMessenger.shareButtonEnable(false);
        activityMessenger.selectButtonVisible(false);
        activityMessenger.cancelButtonEnable(false);
        activityMessenger.editButtonVisible(false);
        activityMessenger.setbackbutton(false);
        setActionBar();

    }

    public void setActionBar() {
        activityMessenger.setTitle("Home");
    }


    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.pairBtn){
            CustomFragmentManager.getInstance().replaceFragment(new BLEPairListFragment(),"BLEPairListFragment", true, false);
        }

    }
}
