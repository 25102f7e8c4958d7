package com.dalmero.SADSONGoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Simple variation of GridLayoutManager that sets the number of columns
 * to a consistent number for most display sizes.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Span count last requested through setSpanCount, used as the base for each recomputation.
     */
    protected int spanCount;
    /**
     * Weak so the manager does not keep a detached RecyclerView alive. It is empty while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    // Offsets added to the requested span count while searching for the best column count
    private final static int   SPAN_SEARCH_MINIMUM = 0;
    /**
     * Offsets 0 to 8 are tried; the maximum is exclusive.
     */
    private final static int   SPAN_SEARCH_MAXIMUM = 9;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * One-shot: it removes itself before recomputing, so it runs on the first layout only.
         * Older versions only have the deprecated removal method.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The adjusted count is not stored as the base, so a later recomputation starts again
            // from the requested count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Picks the span count, from spanCount to spanCount + 8, whose cell width in this view is
     * closest to the cell width spanCount gives on the full display. With a display width of 1080
     * and spanCount 3, the target is 360. For a view 1800 wide, 3 gives 600, 4 gives 450, 5 gives
     * 360 and 6 gives 300, so 5 is returned.
     */
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ColumnLayoutListener(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.shouldAdjustColumns(context)) {
            int bestCount = spanCount;
            int bestDiff = Integer.MAX_VALUE;
            // Target cell width for the requested span count on the full display
            int optimumWidth = DisplayUtils.getDisplayWidth(context) / bestCount;
            int lastDiff = Integer.MAX_VALUE;
            int viewWidth = recyclerView.getWidth();
            for (int i = SPAN_SEARCH_MINIMUM;  i < SPAN_SEARCH_MAXIMUM; ++i) {
                int count = spanCount + i;
                int actualWidth = viewWidth / count;
                int currDiff = Math.abs(actualWidth - optimumWidth);
                if (currDiff < bestDiff) {
                    // This is the lowest difference so far, remember it and the count
                    // that produced it.  But keep looping to see if an even lower one
                    // can be found.
                    bestDiff = currDiff;
                    bestCount = count;
                } else if (currDiff > bestDiff) {
                    // Stops early only once the difference rises from one step to the next.
                    if (currDiff > lastDiff) {
                        // The difference is growing again, so no better value follows.
                        return bestCount;
                    }
                }
                lastDiff = currDiff;
            }
            // Return whichever span count produced the smallest difference.
            return bestCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // If the view has no width yet, this keeps the current count and the listener recomputes
        // after layout. The base stays the requested count, so reattaching gives the same count.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
