package com.Ralritec.djremixviral.populer2021;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that computes the span count based on the
 * width of the {@link RecyclerView} and a target number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  protected int columns;
  /**
   * A weak reference, so the layout manager does not keep a detached RecyclerView alive. While it
   * is empty, computeSpanCount() returns the requested columns unchanged.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

  public ColumnGridLayoutManager(Context context, int columns) {
      super(context, columns);
  }

  /**
   * Computes the span count.
   */
  protected final int computeSpanCount(int columns) {
      RecyclerView rv = this.recyclerViewRef.get();
      if (rv == null) {
          return columns;
      }
      // The width is 0 until the first layout pass. The listener recomputes the count once the
      // view has been measured.
      if (rv.getWidth() == 0) {
          // If the RecyclerView isn't fully initialized then add a layout listener
          SpanCountUpdater layoutListener = new SpanCountUpdater(rv);
          rv.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
          return columns;
      }
      // Compute number of columns for phones and tablets
      int count;
      Context context = rv.getContext();
      if (ScreenUtils.isTablet(context)) {
          // The target column width is based on the given number of columns and the width of the screen
          int width = rv.getWidth();
          int screenWidth = ScreenUtils.getScreenWidth(context);
          // columns must be above 0 or this divides by zero. Example: with a 1200 px screen and 4
          // columns, the target is 300 px. A 1800 px view gives diffs of 150, 60, 0 and 43 for 4
          // to 7 columns, so the loop stops at 7 and picks 6.
          int targetColumnWidth = screenWidth / columns;
          // Try an incremental number of columns and stop when the difference between the column
          // width and the target starts increasing (optimum number of columns)
          int optimumColumns = columns;
          int minDiff = Integer.MAX_VALUE;
          int prevDiff = Integer.MAX_VALUE;
          // At most 9 counts are tried, from columns to columns + 8.
          for (int newCols = columns; newCols < columns + 9; newCols++) {
              int newColWidth = width / newCols;
              int newDiff = Math.abs(newColWidth - targetColumnWidth);
              if (newDiff < minDiff) {
                  optimumColumns = newCols;
                  minDiff = newDiff;
              } else if (newDiff > prevDiff) {
                  break; // Difference is increasing, stop the loop
              }
              prevDiff = newDiff;
          }
          count = optimumColumns;
      } else {
          count = columns;
      }

      return count;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
      super.onAttachedToWindow(view);
      this.recyclerViewRef = new WeakReference<>(view);
      int count = computeSpanCount(this.columns);
      setSpanCount(count);
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
      super.onDetachedFromWindow(view, recycler);
      this.recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
      super.setSpanCount(spanCount);
      // columns follows the last applied count, and later recomputations start from it.
      this.columns = spanCount;
  }

  /**
   * Adjusts the span count of the grid
   * after the layout is available.
   */
  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

      private RecyclerView recyclerView;

      public SpanCountUpdater(RecyclerView recyclerView) {
          this.recyclerView = recyclerView;
      }

      @Override
      public final void onGlobalLayout() {
          // Must be removed or it's triggered indefinitely
          // Below API 16 the removal method has the older name.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
              this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          } else {
              this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
          // This cast requires the RecyclerView's layout manager to be a GridLayoutManager.
          GridLayoutManager glm = (GridLayoutManager) this.recyclerView.getLayoutManager();
          int count = computeSpanCount(ColumnGridLayoutManager.this.columns);
          glm.setSpanCount(count);
      }

  }

}
