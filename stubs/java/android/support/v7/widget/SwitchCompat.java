// Stand-in for the Android Support Library's SwitchCompat: the platform android.widget.Switch under
// the support name, inflated from layouts.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchCompat extends Switch {

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
