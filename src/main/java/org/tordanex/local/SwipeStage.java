/*
 * Lets the user drag its first child sideways to open a neighbouring page, deciding per gesture
 * whether a move is a horizontal swipe or belongs to vertical scrolling. onInterceptTouchEvent
 * classifies the gesture with the touch slop and a 1.4 ratio, then onTouchEvent moves the page and
 * a preview view obtained from the Listener and reports progress. On ACTION_UP,
 * MotionPolicy.commit decides whether the Listener gets swipe() or the page animates back through
 * settleHome(). While blocked or settling, every touch is consumed and nothing moves.
 */
package org.tordanex.local;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;

final class SwipeStage extends FrameLayout {
  interface Listener {
    void progress(float amount);

    void swipe(boolean inbound, float distance, float velocity);

    View preview(boolean inbound);
  }

  private final int slop;
  private final int minFling;
  private AnimatorSet settling;
  private VelocityTracker velocity;
  private View active;
  private View neighbor;
  private Listener listener;
  private float downX;
  private float downY;
  private float offset;
  private long returnDuration = 180;
  private int gestureTop;
  /**
   * When true an opening drag goes right and the preview waits one width to the left; when false
   * the reverse.
   */
  private boolean contacts;
  private boolean blocked;
  private boolean dragging;
  /**
   * Locks the gesture out of swiping: set by a vertical move, a second finger or a touch above
   * gestureTop, cleared by reset().
   */
  private boolean vertical;

  SwipeStage(Context context) {
    super(context);
    ViewConfiguration touch = ViewConfiguration.get(context);
    slop = touch.getScaledTouchSlop();
    minFling = touch.getScaledMinimumFlingVelocity();
    setClipChildren(true);
  }

  void configure(boolean contacts, Listener listener) {
    this.contacts = contacts;
    this.listener = listener;
  }

  void block(boolean blocked) {
    this.blocked = blocked;
  }

  void setGestureTop(int top) {
    gestureTop = top;
  }

  void setReturnDuration(long duration) {
    returnDuration = duration;
  }

  private void track(MotionEvent event) {
    if (velocity == null) velocity = VelocityTracker.obtain();
    velocity.addMovement(event);
  }

  private void reset() {
    dragging = false;
    vertical = false;
    if (velocity != null) {
      velocity.recycle();
      velocity = null;
    }
  }

  void cancelMotion() {
    if (settling != null) {
      AnimatorSet animation = settling;
      settling = null;
      animation.cancel();
    }
    if (active != null) active.setTranslationX(0);
    if (neighbor != null) {
      removeView(neighbor);
      neighbor = null;
    }
    if (listener != null) listener.progress(0);
    reset();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (blocked || settling != null) return true;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // settling is null here, so this only zeroes a page left translated by a completed swipe
        // and drops a stale preview.
        cancelMotion();
        active = getChildCount() > 0 ? getChildAt(0) : null;
        downX = event.getX();
        downY = event.getY();
        offset = 0;
        track(event);
        // Touches above the gesture area never start a horizontal swipe.
        vertical = downY < gestureTop;
        return false;
      case MotionEvent.ACTION_POINTER_DOWN:
        vertical = true;
        return false;
      case MotionEvent.ACTION_MOVE:
        if (vertical) break;
        float horizontal = event.getX() - downX;
        // This local shadows the field, which is why the next lines set the field through this.
        float vertical = event.getY() - downY;
        if (Math.abs(vertical) > slop && Math.abs(vertical) >= Math.abs(horizontal)) {
          this.vertical = true;
          return false;
        }
        // Example with slop 8: dx 20, dy 10 starts a drag since 20 > 14, while dx 20, dy 15 waits
        // because 20 is not above 21.
        if (Math.abs(horizontal) > slop && Math.abs(horizontal) > Math.abs(vertical) * 1.4f) {
          dragging = true;
          if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        reset();
        break;
    }
    return dragging;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (blocked || settling != null) return true;
    track(event);
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
        float horizontal = event.getX() - downX;
        float vertical = event.getY() - downY;
        // Events can reach here without passing the intercept tests, for instance when no child
        // took ACTION_DOWN, so the same classification is repeated; returning true keeps the event
        // stream coming.
        if (!dragging) {
          if (this.vertical || (Math.abs(vertical) > slop && Math.abs(vertical) >= Math.abs(horizontal))) {
            this.vertical = true;
            return true;
          }
          if (Math.abs(horizontal) <= slop || Math.abs(horizontal) <= Math.abs(vertical) * 1.4f) return true;
          dragging = true;
        }
        boolean opening = contacts ? horizontal > 0 : horizontal < 0;
        int travel = getWidth();
        // Opening drags are clamped to plus or minus the width; drags the other way go through
        // MotionPolicy.resist.
        offset = opening ? Math.max(-travel, Math.min(getWidth(), horizontal)) : MotionPolicy.resist(horizontal, travel);
        // The preview is requested once per gesture, on the first opening move, and added only if
        // the Listener returns one.
        if (opening && neighbor == null && listener != null) {
          neighbor = listener.preview(!contacts);
          if (neighbor != null) addView(neighbor, new LayoutParams(-1, -1));
        }
        if (active != null) active.setTranslationX(offset);
        // Keeps the preview one width beside the page: with contacts, width 1000 and offset 300 it
        // sits at -700.
        if (neighbor != null) neighbor.setTranslationX((contacts ? -getWidth() : getWidth()) + offset);
        if (listener != null) listener.progress(opening ? offset : 0);
        return true;
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        float speed = 0;
        if (velocity != null) {
          // Units of 1000 give pixels per second; the speed is read before reset() recycles the
          // tracker.
          velocity.computeCurrentVelocity(1000);
          speed = velocity.getXVelocity();
        }
        // A second finger or a lifted finger also ends the gesture, but only ACTION_UP can
        // complete it; the others snap back.
        boolean complete = event.getActionMasked() == MotionEvent.ACTION_UP
            && MotionPolicy.commit(offset, speed, getWidth(), slop, minFling, contacts);
        float distance = offset;
        reset();
        if (complete && listener != null) {
          if (neighbor != null) {
            removeView(neighbor);
            neighbor = null;
          }
          listener.swipe(distance < 0, distance, speed);
          return true;
        }
        settleHome(speed);
        return true;
    }
    return true;
  }

  /**
   * The parameter shadows the tracker field. Page, preview and reported progress run back to rest
   * together, and settling stays non-null until the end listener clears it.
   */
  private void settleHome(float velocity) {
    if (active == null) return;
    View page = active;
    View preview = neighbor;
    float start = offset;
    settling = new AnimatorSet();
    ArrayList<Animator> animations = new ArrayList<>();
    animations.add(ObjectAnimator.ofFloat(page, "translationX", start, 0));
    if (preview != null) {
      float fromX = preview.getTranslationX();
      float toX = contacts ? -getWidth() : getWidth();
      animations.add(ObjectAnimator.ofFloat(preview, "translationX", fromX, toX));
    }
    ValueAnimator progress = ValueAnimator.ofFloat(start, 0);
    progress.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        if (listener != null) listener.progress((Float) animation.getAnimatedValue());
      }
    });
    animations.add(progress);
    settling.playTogether(animations);
    // A return duration of 0 means instant; otherwise the shorter of it and MotionPolicy.duration
    // wins, so 180 against 120 gives 120.
    settling.setDuration(returnDuration == 0 ? 0 : Math.min(returnDuration, MotionPolicy.duration(start, getWidth(), velocity)));
    settling.setInterpolator(new DecelerateInterpolator(1.6f));
    settling.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator done) {
        page.setTranslationX(0);
        if (preview != null) removeView(preview);
        neighbor = null;
        if (listener != null) listener.progress(0);
        settling = null;
      }
    });
    settling.start();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stops a running return, removes the preview and recycles the tracker before the view leaves
    // the window.
    cancelMotion();
    super.onDetachedFromWindow();
  }
}
