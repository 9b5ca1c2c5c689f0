package com.lorrolia.djopusremixviral;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on wide screens, adds columns so each cell's width comes close to the
 * base item width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so a detached RecyclerView is not kept alive by its layout manager.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Holds the last value passed to setSpanCount. Computed counts go straight to the super
     * class, so each recomputation starts from this raw count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);

        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int rawSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)
            return rawSpanCount;

        // If recycler view is not yet measured, then add OnGlobalLayoutListener so we can update again
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return rawSpanCount;
        }

        // If screen is wide then determine the best column count
        if (ScreenUtils.isWideScreen(recyclerView.getContext())) {
            final int screenWidth = recyclerView.getWidth();
            // Example: width 1200, base 600, raw 2 gives a target of 300. 3 columns differ by 100,
            // 4 by 0, 5 by 60; the search stops there and picks 4.
            final int minItemWidth = ScreenUtils.getBaseWidth(recyclerView.getContext()) / rawSpanCount;

            int optimalWidthDifference = Integer.MAX_VALUE;
            int selectedColumnCount = rawSpanCount;
            int lastWidthDifference = Integer.MAX_VALUE;
            // Tries from rawSpanCount up to rawSpanCount + 8 columns, stopping once the difference
            // starts growing.
            for (int i = 0; i < 9; i++) {
                final int numberOfColumns = rawSpanCount + i;
                final int cellWidth = screenWidth / numberOfColumns;
                final int widthDifference = Math.abs(cellWidth - minItemWidth);

                if (widthDifference < optimalWidthDifference) {
                    optimalWidthDifference = widthDifference;
                    selectedColumnCount = numberOfColumns;
                } else if (widthDifference > lastWidthDifference) {
                    break;
                }

                lastWidthDifference = widthDifference;
            }

            return selectedColumnCount;
        } else {
            return rawSpanCount;
        }
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView target;

        public SpanCountUpdater(RecyclerView target) {
            this.target = target;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so each registration fires once. computeSpanCount may register
            // a new listener if the width is still 0.
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                target.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
