/*
 * Presenter whose only job is initialise, which runs the event-detail fragment's setup in a fixed
 * order: views, action bar, initData, setAdapter with this presenter, listeners, and setData last.
 */
package com.brironia.mobile.android.radiationdetection.presenters;

import com.brironia.mobile.android.radiationdetection.fragments.EventDetailFragment;
import com.brironia.mobile.android.radiationdetection.fragments.iFragment;

public class EventDetailPresenter implements iPresenter {
    EventDetailFragment eventDetailFragment;
    public  EventDetailPresenter(iFragment fragment){
        // The cast throws ClassCastException unless the fragment given is an EventDetailFragment.
        this.eventDetailFragment=(EventDetailFragment)fragment;
    }
    @Override
    public void initialise() {
        eventDetailFragment.setViews();
        eventDetailFragment.setActionBar();
        eventDetailFragment.initData();
        eventDetailFragment.setAdapter(this);
        eventDetailFragment.setListeners();
        eventDetailFragment.setData();
    }
}
