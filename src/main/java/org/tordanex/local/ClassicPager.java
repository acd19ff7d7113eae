/*
 * Horizontal pager over three pages, driven by a fractional position where page i is shifted by (i
 * - position) view widths. Pages are requested from Listener.page only when first needed, selected
 * reports each committed index, and position reports every repaint. A drag is intercepted once
 * horizontal movement passes the touch slop, moves position directly, and on release select
 * animates to a neighbour or back to the committed page.
 */
package org.tordanex.local;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

final class ClassicPager extends FrameLayout {
  interface Listener {
    View page(int index);
    void selected(int index);
    void position(float position);
  }

  private final Listener listener;
  private final int slop;
  /**
   * Slots stay null until ensure creates the page; the length of three bounds every index and
   * clamp.
   */
  private final View[] pages = new View[3];
  private int index;
  /**
   * Committed page versus the displayed offset; 1.5 shows pages 1 and 2 half each.
   */
  private float position;
  private float downX, downY, start;
  private boolean vertical, dragging;
  private ValueAnimator animator;
  private VelocityTracker tracker;

  ClassicPager(Context context, int initial, Listener listener) {
    super(context);
    this.listener = listener;
    index = initial;
    position = initial;
    slop = ViewConfiguration.get(context).getScaledTouchSlop();
    setClipChildren(true);
    ensure(0);
    // Page 0 is always created; an out-of-range initial page is ignored by ensure.
    ensure(initial);
  }

  private void ensure(int page) {
    if (page < 0 || page >= pages.length || pages[page] != null) return;
    pages[page] = listener.page(page);
    addView(pages[page], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  private void paint() {
    int width = getWidth();
    for (int i = 0; i < pages.length; i++) {
      if (pages[i] == null) continue;
      pages[i].setTranslationX((i - position) * width);
      // The 1.01 tolerance keeps neighbours exactly one width away visible, so they are already
      // shown when a drag starts.
      pages[i].setVisibility(Math.abs(i - position) < 1.01f ? VISIBLE : INVISIBLE);
    }
    listener.position(position);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldW, int oldH) {
    super.onSizeChanged(w, h, oldW, oldH);
    paint();
  }

  void select(int target, boolean animated) {
    if (target < 0 || target >= pages.length) return;
    // Read before stop(), whose cancel moves position to the previous target.
    float from = position;
    stop();
    ensure(target);
    index = target;
    listener.selected(target);
    // With no width yet, translations would all be zero, so it jumps straight to the target.
    if (!animated || getWidth() == 0) {
      position = target;
      paint();
      return;
    }
    animator = ValueAnimator.ofFloat(from, target);
    animator.setDuration(220);
    animator.setInterpolator(new DecelerateInterpolator(1.5f));
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        position = (Float) animation.getAnimatedValue();
        paint();
      }
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        animator = null;
        position = target;
        paint();
      }
    });
    animator.start();
  }

  void stop() {
    if (animator != null) {
      ValueAnimator active = animator;
      animator = null;
      // cancel() reports the end synchronously, so the field is cleared first.
      active.cancel();
    }
    if (tracker != null) { tracker.recycle(); tracker = null; }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      stop();
      // A touch during a slide finishes it at once on the committed page, so the drag starts from
      // a whole page.
      position = index;
      paint();
      downX = event.getX();
      downY = event.getY();
      start = position;
      vertical = false;
      dragging = false;
      tracker = VelocityTracker.obtain();
      tracker.addMovement(event);
      return false;
    }
    if (action == MotionEvent.ACTION_MOVE && !vertical) {
      float dx = event.getX() - downX;
      float dy = event.getY() - downY;
      // Vertical wins ties, and once vertical the gesture is left to the child until the next
      // down.
      if (Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) { vertical = true; return false; }
      if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.4f) {
        dragging = true;
        // Keep ancestors from intercepting the horizontal drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
      }
    }
    return dragging;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (tracker != null) tracker.addMovement(event);
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_MOVE) {
      // Pixels become pages: dragging 540 px left on a 1080 px view from start 1 gives 1.5; max(1,
      // ...) avoids dividing by zero width.
      float next = start - (event.getX() - downX) / Math.max(1, getWidth());
      // Overscroll past either end is damped to 15%: -0.4 becomes -0.06, and 2.4 becomes 2.06.
      if (next < 0) next *= 0.15f;
      else if (next > pages.length - 1) next = pages.length - 1 + (next - pages.length + 1) * 0.15f;
      position = next;
      // Creates the pages on both sides of position, so the page being dragged in exists.
      ensure((int) Math.floor(Math.max(0, Math.min(pages.length - 1, position))));
      ensure((int) Math.ceil(Math.max(0, Math.min(pages.length - 1, position))));
      paint();
      return true;
    }
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      float velocity = 0f;
      if (tracker != null) {
        tracker.computeCurrentVelocity(1000);
        velocity = tracker.getXVelocity();
      }
      int target = index;
      float swipe = position - start;
      if (action == MotionEvent.ACTION_UP) {
        // A fling faster than 450 dp/s against the swipe sign moves one page: finger moving left
        // gives negative velocity and rising position, so velocity -1000 with swipe 0.1 targets
        // index + 1.
        if (Math.abs(velocity) > Ui.dp(getContext(), 450f) && Math.signum(velocity) == -Math.signum(swipe)) {
          target = index + (velocity < 0 ? 1 : -1);
        } else if (Math.abs(swipe) > 0.30f) {
          target = Math.round(position);
        }
      }
      target = Math.max(0, Math.min(pages.length - 1, target));
      select(target, true);
      dragging = false;
      return true;
    }
    return true;
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stopping here ends any running animation and recycles the velocity tracker.
    stop();
    super.onDetachedFromWindow();
  }
}
