// Stand-in for the Android Support Library's RecyclerView: a small vertical list. Once it has an
// adapter and a layout manager, it creates and binds one holder per item and keeps every row as a
// child view, stacked top to bottom; it scrolls when the rows are taller than the view and reports
// scroll states to its OnScrollListeners.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public static final int VERTICAL = 1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        // One view type unless a subclass tells the types apart.
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Each notify here re-creates every row through onCreateViewHolder, where the library
         * rebinds and reuses its existing holders.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.populate();
            }
        }
    }

    /**
     * Both methods are abstract here, so a decoration must implement both. In the library they
     * have empty defaults, so a decoration there may override only one.
     */
    public abstract static class ItemDecoration {
        public abstract void getItemOffsets(Rect outRect, View view, RecyclerView parent);

        public abstract void onDraw(Canvas canvas, RecyclerView parent);
    }

    /**
     * The library's listener also has onScrolled for scroll distances; this stub reports only
     * state changes.
     */
    public abstract static class OnScrollListener {
        // A listener hears scroll state changes only if it overrides this.
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }

    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final int touchSlop;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private int contentHeight;
    private int scrollState = SCROLL_STATE_IDLE;
    private boolean dragging;
    private float lastY;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        populate();
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        populate();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
        invalidate();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    private void populate() {
        removeAllViews();
        if (adapter != null && layoutManager != null) {
            addRows(adapter);
        }
    }

    private <VH extends ViewHolder> void addRows(Adapter<VH> rows) {
        for (int position = 0; position < rows.getItemCount(); position++) {
            VH holder = rows.onCreateViewHolder(this, rows.getItemViewType(position));
            rows.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
    }

    private Rect offsets(View child) {
        Rect total = new Rect();
        Rect one = new Rect();
        for (ItemDecoration decoration : decorations) {
            decoration.getItemOffsets(one, child, this);
            total.left += one.left;
            total.top += one.top;
            total.right += one.right;
            total.bottom += one.bottom;
        }
        return total;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rowsSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int width = 0;
        int height = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            Rect offsets = offsets(child);
            measureChildWithMargins(child, widthMeasureSpec, offsets.left + offsets.right, rowsSpec, 0);
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            width = Math.max(width, child.getMeasuredWidth() + params.leftMargin + params.rightMargin
                    + offsets.left + offsets.right);
            height += child.getMeasuredHeight() + params.topMargin + params.bottomMargin + offsets.top + offsets.bottom;
        }
        contentHeight = height;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            Rect offsets = offsets(child);
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + params.leftMargin + offsets.left;
            y += offsets.top + params.topMargin;
            child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight() + params.bottomMargin + offsets.bottom;
        }
        scrollTo(0, getScrollY());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return new MarginLayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return contentHeight;
    }

    /**
     * The library's RecyclerView does not scroll on scrollTo and only logs a warning. This stub
     * honors it, clamped between 0 and the content height less the view height.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, Math.max(0, Math.min(y, contentHeight - getHeight())));
    }

    // A scroll made outside a drag (by code, or the re-fit after a layout) completes at once.
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!dragging) {
            setScrollState(SCROLL_STATE_SETTLING);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    private void setScrollState(int state) {
        if (state != scrollState) {
            scrollState = state;
            for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
                listener.onScrollStateChanged(this, state);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        return true;
    }

    private boolean track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = lastY - event.getY();
                if (!dragging && Math.abs(dy) > touchSlop && canScrollVertically((int) Math.signum(dy))) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                if (dragging) {
                    int step = (int) dy;
                    scrollBy(0, step);
                    lastY -= step;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release stops the scroll at once with no fling. The library would settle using
                // the finger's velocity before going idle; this stub goes straight to IDLE.
                if (dragging) {
                    dragging = false;
                    setScrollState(SCROLL_STATE_IDLE);
                }
                break;
            default:
                break;
        }
        return dragging;
    }
}
