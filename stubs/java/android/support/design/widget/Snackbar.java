// Stand-in for the Android Design Support Library's Snackbar: the message is shown through a
// platform Toast.
package android.support.design.widget;

import android.view.View;
import android.widget.Toast;

public final class Snackbar {

    /**
     * This is Toast's value, not the library's -1.
     */
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;

    private final Toast toast;

    private Snackbar(Toast toast) {
        this.toast = toast;
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        return new Snackbar(Toast.makeText(view.getContext(), text, duration));
    }

    public void show() {
        toast.show();
    }
}
