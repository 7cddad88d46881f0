// Stand-in for AHBottomNavigation's AHBottomNavigationItem: one item's title, icon and colour, given
// as resource ids and read through the platform resources.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class AHBottomNavigationItem {

    private final int titleRes;
    private final int drawableRes;
    private final int colorRes;

    public AHBottomNavigationItem(int titleRes, int drawableRes, int colorRes) {
        this.titleRes = titleRes;
        this.drawableRes = drawableRes;
        this.colorRes = colorRes;
    }

    String getTitle(Context context) {
        return context.getString(titleRes);
    }

    Drawable getDrawable(Context context) {
        return context.getDrawable(drawableRes).mutate();
    }

    int getColor(Context context) {
        return context.getColor(colorRes);
    }
}
