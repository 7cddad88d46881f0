// Stand-in for Crashlytics: the crash-reporting kit handed to Fabric.with; the remote service is not
// reached here, so it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
