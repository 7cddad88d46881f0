/*
 * MainPresenter reads the fragment manager at construction, then calls setViews, setListeners and
 * initData in that order.
 */
package com.brironia.mobile.android.radiationdetection.main;

import android.support.v4.app.FragmentManager;

public interface iMain {
     void setViews();
     void setListeners();
     void initData();
     FragmentManager getActivityFragmentManager();

}
