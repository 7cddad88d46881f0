// Stand-in for the Android Support Library's LinearLayoutManager: tells a RecyclerView stand-in to
// stack its rows; only the vertical orientation is supported.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = RecyclerView.VERTICAL;

    private int orientation = VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        // HORIZONTAL throws here; the library lays it out.
        if (orientation != VERTICAL) {
            throw new IllegalArgumentException("Only VERTICAL lists are supported: " + orientation);
        }
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }
}
