/*
 * Operations that screens call on the hosting activity. They switch tabs, toggle the toolbar
 * buttons and title, reach the toolbar, manage the device, show the alarm badge, and add or remove
 * iActivityObserver listeners.
 */
package com.brironia.mobile.android.radiationdetection.main;

import android.support.v7.widget.Toolbar;

public interface iCommonActivityMessenger {

     void setTab(int position);
     void setbackbutton(boolean visible);
     void setTitle(String title);
     void cancelButtonEnable(boolean enable);
     void closeButtonEnable(boolean enable);
     void shareButtonEnable(boolean enable);
     void deleteButtonEnable(boolean enable);
     void selectButtonVisible(boolean enable);
     void titleVisible(boolean enable);

     void editButtonVisible(boolean enable);

     Toolbar getToolBar();
     void addAsObserver(iActivityObserver observer);
     void removeAsObserver(iActivityObserver observer);
     void manageDevice();

     void updateBadgeForAlarm(boolean isBadgeVisible);

}
