// Stand-in for Fabric (io.fabric.sdk.android): crash reporting is a remote service not reached here,
// so Fabric only keeps the kits it was started with and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Fabric {

    private static Fabric instance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric(Collections.unmodifiableList(Arrays.asList(kits.clone())));
        }
        return instance;
    }
}
