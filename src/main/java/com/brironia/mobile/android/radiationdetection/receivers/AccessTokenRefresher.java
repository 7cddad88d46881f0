/*
 * Broadcast receiver that ignores the intent's contents. On every delivery it asks the shared
 * RadResponderManager to regenerate the token task, using the receiving context.
 */
package com.brironia.mobile.android.radiationdetection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brironia.mobile.android.radiationdetection.Utils.RadResponderManager;

public class AccessTokenRefresher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RadResponderManager.getInstance().regenerateTokenTask(context);
    }
}
