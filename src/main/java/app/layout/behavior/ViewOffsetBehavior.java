package app.layout.behavior;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * The default implementation of {@link CoordinatorLayout.Behavior} that provides the ability to
 * control the vertical and horizontal offset of the layout child View.
 */
public abstract class ViewOffsetBehavior extends CoordinatorLayout.Behavior {

  public ViewOffsetHelper offsetHelper;

  @Override
  public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
    // The child is laid out first because the recorded top and left are read from its new
    // position.
    performLayout(parent, child, layoutDirection);
    if (offsetHelper == null) {
      // The helper is made once, on the first layout, and reused afterwards.
      offsetHelper = new ViewOffsetHelper(child);
    }
    // Record where the child was laid out, then re-apply zero offsets from that position.
    ViewOffsetHelper helper = offsetHelper;
    View view = (View) helper.view;
    helper.layoutTop = view.getTop();
    helper.layoutLeft = view.getLeft();
    ViewOffsetHelper current = offsetHelper;
    View currentView = (View) current.view;
    // layoutTop was just read from getTop, so both deltas are 0 here. For example, top 40 and
    // layoutTop 40 give an offset of 0.
    int topDelta = 0 - (currentView.getTop() - current.layoutTop);
    currentView.offsetTopAndBottom(topDelta);
    currentView.offsetLeftAndRight(0 - (currentView.getLeft() - current.layoutLeft));
    return true;
  }

  /** Performs the layout of the child view. */
  public void performLayout(CoordinatorLayout parent, View child, int layoutDirection) {
    parent.onLayoutChild(child, layoutDirection);
  }
}
