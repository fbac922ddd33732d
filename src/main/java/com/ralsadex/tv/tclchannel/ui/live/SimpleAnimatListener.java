/*
 * Gives Animator.AnimatorListener empty callbacks, so subclasses override only the events they
 * need.
 */
package com.ralsadex.tv.tclchannel.ui.live;

import android.animation.Animator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Animator listener whose callbacks do nothing, so that subclasses override only the ones they need.
 */
public class SimpleAnimatListener implements Animator.AnimatorListener {

   /**
    * Each callback only checks that the animation is non-null and throws otherwise; an override
    * that does not call super skips this check.
    */
   @Override public void onAnimationStart(Animator animation) {
      Intrinsics.checkNotNullParameter(animation, "animation");
   }

   @Override public void onAnimationEnd(Animator animation) {
      Intrinsics.checkNotNullParameter(animation, "animation");
   }

   @Override public void onAnimationCancel(Animator animation) {
      Intrinsics.checkNotNullParameter(animation, "animation");
   }

   @Override public void onAnimationRepeat(Animator animation) {
      Intrinsics.checkNotNullParameter(animation, "animation");
   }
}
