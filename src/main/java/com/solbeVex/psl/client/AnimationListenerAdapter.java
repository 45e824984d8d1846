package com.solbeVex.psl.client;

import com.nineoldandroids.animation.Animator;

/**
 * Empty AnimatorListener so callers override only the callbacks they need.
 */
public class AnimationListenerAdapter implements Animator.AnimatorListener {
	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
