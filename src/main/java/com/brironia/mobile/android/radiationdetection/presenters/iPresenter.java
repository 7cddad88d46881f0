/*
 * Contract for presenters: initialise runs the setup of the screen each presenter drives.
 */
package com.brironia.mobile.android.radiationdetection.presenters;

public interface iPresenter {
    void initialise();
}
