// Stand-in for AHBottomNavigation (com.aurelhubert:ahbottomnavigation): a LinearLayout row of items,
// each a clickable view with its icon, title and a notification badge. Selecting an item (by click or
// setCurrentItem) always tells the OnTabSelectedListener, also when the item was already selected.
// The bar never moves, so OnNavigationPositionListener is kept but has no position change to report.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {

    public enum TitleState {
        SHOW_WHEN_ACTIVE,
        ALWAYS_SHOW,
        ALWAYS_HIDE
    }

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    public interface OnNavigationPositionListener {
        void onPositionChange(int y);
    }

    private static final class Cell {
        FrameLayout frame;
        ImageView icon;
        TextView title;
        TextView badge;
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final List<Cell> cells = new ArrayList<>();
    private OnTabSelectedListener tabSelectedListener;
    private OnNavigationPositionListener navigationPositionListener;
    private int currentItem;
    private int defaultBackgroundColor = Color.WHITE;
    private int activeColor = Color.BLACK;
    private int inactiveColor = Color.GRAY;
    private boolean colored;
    private boolean forceTint = true;
    private boolean behaviorTranslationEnabled;
    private boolean translucentNavigationEnabled;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(AHBottomNavigationItem item) {
        Context context = getContext();
        Cell cell = new Cell();
        cell.icon = new ImageView(context);
        cell.icon.setImageDrawable(item.getDrawable(context));
        cell.title = new TextView(context);
        cell.title.setText(item.getTitle(context));
        cell.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.addView(cell.icon);
        column.addView(cell.title);
        cell.badge = new TextView(context);
        cell.badge.setTextColor(Color.WHITE);
        cell.badge.setBackgroundColor(Color.RED);
        cell.badge.setVisibility(GONE);
        FrameLayout frame = new FrameLayout(context);
        cell.frame = frame;
        frame.addView(column, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        frame.addView(cell.badge, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        final int position = items.size();
        frame.setOnClickListener(v -> setCurrentItem(position));
        items.add(item);
        cells.add(cell);
        addView(frame, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        refresh();
    }

    public void setCurrentItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        if (tabSelectedListener != null && !tabSelectedListener.onTabSelected(position, position == currentItem)) {
            return;
        }
        currentItem = position;
        refresh();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setNotification(String title, int itemPosition) {
        if (itemPosition < 0 || itemPosition >= cells.size()) {
            return;
        }
        TextView badge = cells.get(itemPosition).badge;
        badge.setText(title);
        badge.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        tabSelectedListener = listener;
    }

    public void setOnNavigationPositionListener(OnNavigationPositionListener listener) {
        navigationPositionListener = listener;
    }

    public void setDefaultBackgroundColor(int color) {
        defaultBackgroundColor = color;
        refresh();
    }

    /**
     * Here these two colours tint the items whether or not coloured mode is on, unlike the
     * library, where setColoredModeColors applies only in coloured mode and setAccentColor and
     * setInactiveColor set the colours otherwise.
     */
    public void setColoredModeColors(int activeColor, int inactiveColor) {
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
        refresh();
    }

    public void setColored(boolean colored) {
        this.colored = colored;
        refresh();
    }

    public void setForceTint(boolean forceTint) {
        this.forceTint = forceTint;
        refresh();
    }

    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
        refresh();
    }

    /**
     * The flag is only stored and never read in this stub, so the bar does not hide or show on
     * scroll as the library's behaviour translation makes it do.
     */
    public void setBehaviorTranslationEnabled(boolean enabled) {
        behaviorTranslationEnabled = enabled;
    }

    /**
     * Only stored and never read here, so no room is made for a translucent system navigation bar
     * as the library does.
     */
    public void setTranslucentNavigationEnabled(boolean enabled) {
        translucentNavigationEnabled = enabled;
    }

    // Colours the items: the current one in the active colour, the others in the inactive colour;
    // in coloured mode the bar takes the current item's own colour.
    private void refresh() {
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            boolean current = i == currentItem;
            int color = current ? activeColor : inactiveColor;
            cell.title.setTextColor(color);
            cell.title.setVisibility(titleState == TitleState.ALWAYS_SHOW
                    || (titleState == TitleState.SHOW_WHEN_ACTIVE && current) ? VISIBLE : GONE);
            if (forceTint) {
                cell.icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                cell.icon.clearColorFilter();
            }
            cell.frame.setSelected(current);
        }
        setBackgroundColor(colored && currentItem < items.size()
                ? items.get(currentItem).getColor(getContext()) : defaultBackgroundColor);
    }
}
