/*
 * Helpers that play a YoYo animation technique on a view with an accelerate-decelerate
 * interpolator and clear the view's animation when it ends. They differ only in duration and
 * visibility. animateWithoutHiding runs 700 ms and leaves visibility alone, fadeOutAndHide sets
 * the view to GONE after 500 ms, and fadeInAndShow makes it VISIBLE as its 500 ms animation
 * starts.
 */
package com.solbeVex.psl.client;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

public class ViewAnimations {
	public static void animateWithoutHiding(final View view, Techniques technique) {
		AnimationListenerAdapter listener = new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.clearAnimation();
			}
		};
		YoYo.with(technique)
				.duration(700)
				.interpolate(new AccelerateDecelerateInterpolator())
				.withListener(listener)
				.playOn(view);
	}

	public static void fadeOutAndHide(final View view, Techniques technique) {
		AnimationListenerAdapter hideListener = new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.clearAnimation();
				view.setVisibility(View.GONE);
			}
		};
		YoYo.with(technique)
				.duration(500)
				.interpolate(new AccelerateDecelerateInterpolator())
				.withListener(hideListener)
				.playOn(view);
	}

	public static void fadeInAndShow(final View view, Techniques technique) {
		AnimationListenerAdapter showListener = new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.clearAnimation();
			}

			// Visibility is set at the start, not the end, so the view is on screen while it
			// animates in.
			@Override
			public void onAnimationStart(Animator animation) {
				view.setVisibility(View.VISIBLE);
			}
		};
		YoYo.with(technique)
				.duration(500)
				.interpolate(new AccelerateDecelerateInterpolator())
				.withListener(showListener)
				.playOn(view);
	}
}
