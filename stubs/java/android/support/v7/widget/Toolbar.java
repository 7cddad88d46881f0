// Stand-in for the Android Support Library's Toolbar: the platform android.widget.Toolbar under the
// support name, inflated from layouts.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
