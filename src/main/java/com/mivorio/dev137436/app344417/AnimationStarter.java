/*
 * Runnable that starts a stored animation on a view when run. It holds the view only through a
 * weak reference, so a queued instance does not keep the view reachable.
 */
package com.mivorio.dev137436.app344417;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

  private final Animation animation;
  private final WeakReference<View> viewRef;

  public AnimationStarter(View v, Animation animation) {
    viewRef = new WeakReference<View>(v);
    // A null animation is accepted here, and run then does nothing.
    this.animation = animation;
  }

  @Override public final void run() {
    View view = viewRef.get();
    // Nothing starts once the view is collected or GONE.
    if (view != null && animation != null && view.getVisibility() != View.GONE) {
      view.startAnimation(animation);
    }
  }
}
