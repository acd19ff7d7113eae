/*
 * Swaps the page shown in this frame, either at once or by sliding the new and old pages
 * horizontally together, and swallows every touch while a slide runs. present() always calls
 * finish() first, so a running slide is cut to its end state before the next begins. afterMotion()
 * defers work until the slide ends, and the end listener posts it.
 */
package org.tordanex.local;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

final class ScreenStage extends FrameLayout {
  private AnimatorSet motion;
  /**
   * While true, both touch overrides return true, so children receive no events mid-slide.
   */
  private boolean blocked;
  /**
   * Holds at most one deferred action; a later afterMotion() call replaces an earlier one.
   */
  private Runnable pending;
  private View current;

  ScreenStage(Context context) {
    super(context);
    setClipChildren(true);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    return blocked || super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return blocked || super.onTouchEvent(event);
  }

  boolean isMoving() {
    return motion != null;
  }

  void afterMotion(Runnable action) {
    if (motion == null) {
      action.run();
      return;
    }
    pending = action;
  }

  void finish() {
    // Cleared before cancel(), because cancel() still fires onAnimationEnd, which would otherwise
    // post the action.
    pending = null;
    if (motion != null) {
      AnimatorSet animation = motion;
      motion = null;
      animation.cancel();
    }
    if (current != null) {
      for (int i = getChildCount() - 1; i >= 0; i--) {
        View child = getChildAt(i);
        if (child != current) removeViewAt(i);
      }
      current.setTranslationX(0);
      current.setAlpha(1);
    }
    blocked = false;
  }

  void present(View next, View previous, boolean back, long duration) {
    finish();
    current = next;
    removeAllViews();
    int width = getWidth();
    // Jumps straight to next when there is nothing to slide from, before layout gives a width, or
    // with no duration.
    if (previous == null || previous == next || width <= 0 || duration <= 0) {
      // A view may have only one parent, so addView would throw if next still sat in another
      // group.
      detach(next);
      addView(next, new LayoutParams(-1, -1));
      next.setTranslationX(0);
      return;
    }
    detach(next);
    detach(previous);
    // Going back, the old page stays on top and slides away to the right.
    if (back) {
      addView(next, new LayoutParams(-1, -1));
      addView(previous, new LayoutParams(-1, -1));
    } else {
      addView(previous, new LayoutParams(-1, -1));
      addView(next, new LayoutParams(-1, -1));
    }
    // With width 1000, going forward next enters from 1000 while previous drifts to -220; going
    // back next starts at -220 and previous leaves to 1000.
    float leave = back ? width : -width * 0.22f;
    float start = back ? -width * 0.22f : width;
    next.setTranslationX(start);
    previous.setTranslationX(0);
    blocked = true;
    motion = new AnimatorSet();
    motion.playTogether(
        ObjectAnimator.ofFloat(next, "translationX", start, 0),
        ObjectAnimator.ofFloat(previous, "translationX", 0, leave));
    motion.setDuration(duration);
    motion.setInterpolator(new DecelerateInterpolator(1.6f));
    motion.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator done) {
        removeView(previous);
        next.setTranslationX(0);
        previous.setTranslationX(0);
        blocked = false;
        motion = null;
        Runnable action = pending;
        pending = null;
        if (action != null) post(action);
      }
    });
    motion.start();
  }

  private void detach(View child) {
    if (child.getParent() instanceof ViewGroup) {
      ((ViewGroup) child.getParent()).removeView(child);
    }
  }
}
