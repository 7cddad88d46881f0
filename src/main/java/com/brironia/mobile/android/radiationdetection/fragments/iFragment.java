/*
 * Declares a fragment's setup steps: views, listeners, initial data, a presenter-bound adapter and
 * the action bar.
 */
package com.brironia.mobile.android.radiationdetection.fragments;

import com.brironia.mobile.android.radiationdetection.presenters.iPresenter;

public interface iFragment {

    void setViews();

    void setListeners();

    void initData();

    void setAdapter(iPresenter ipresenter);

    void setActionBar();

}
