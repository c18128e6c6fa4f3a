/*
 * Lays out a grid whose column count can be raised so each column stays close to the width it
 * would have if the display's available width were split into the base count. The manager keeps a
 * weak reference to the RecyclerView it is attached to and clears it on detach. While that view
 * has no width yet, the calculation is put off to a one-shot global layout listener. The search
 * runs only when DisplayUtils reports adaptive columns enabled; otherwise the base count is kept.
 */
package com.bravotra.aasongs;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A null referent means the manager is not attached, and computeSpanCount then returns its
     * input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /** The span count given to the constructor. Each recompute starts from it. */
    protected final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    protected final int computeSpanCount(int aSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
            return aSpanCount;
        // The width is 0 before the first layout pass, so the listener repeats the calculation
        // once the view is sized.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
            return aSpanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isAdaptiveColumnsEnabled(context)) {
            int recyclerWidth = recyclerView.getWidth();
            int availableWidth = DisplayUtils.getAvailableWidth(context);
            // The column width that the base count would give on the full available width.
            int desiredWidth = availableWidth / aSpanCount;
            int widthDiff = Integer.MAX_VALUE;
            int newSpanCount = aSpanCount;
            int oldWidthDiff = widthDiff;
            final int triedSpanCounts = 9;
            // Tries counts from aSpanCount up to aSpanCount+8, keeps the one whose column width is
            // closest to desiredWidth, and stops once the difference grows from the previous
            // guess. Example: availableWidth 1080 and aSpanCount 2 give desiredWidth 540; with
            // recyclerWidth 2160 the guesses 2, 3, 4 and 5 give differences 540, 180, 0 and 108,
            // so the loop stops at 5 and returns 4. The result is never below aSpanCount.
            for (int spanCountDiff = 0; spanCountDiff < triedSpanCounts; ++ spanCountDiff) {
                int guessSpanCount = aSpanCount + spanCountDiff;
                int guessWidth = recyclerWidth / guessSpanCount;
                int guessWidthDiff = Math.abs(guessWidth - desiredWidth);
                if (guessWidthDiff < widthDiff) {
                    widthDiff = guessWidthDiff;
                    newSpanCount = guessSpanCount;
                } else if (guessWidthDiff > oldWidthDiff) {
                    break;
                }
                oldWidthDiff = guessWidthDiff;
            }
            return newSpanCount;
        } else {
            return aSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        // Starting from baseSpanCount rather than the current count keeps repeated attaches from
        // compounding.
        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

     protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // removeGlobalOnLayoutListener is the name used before API 16; removing the
                // listener first makes it run only once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The count is applied to the view's current layout manager, but computed from this
            // manager's recyclerRef, which falls back to baseSpanCount once the manager is
            // detached.
            layoutManager.setSpanCount(computeSpanCount(baseSpanCount));
        }
    }
 }
