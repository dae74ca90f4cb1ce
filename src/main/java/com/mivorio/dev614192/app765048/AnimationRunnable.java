/*
 * A Runnable that starts an animation on a weakly held view, so a queued task does not keep the
 * view alive; it skips the view if it was collected or is GONE.
 */
package com.mivorio.dev614192.app765048;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationRunnable implements Runnable {

	private final WeakReference<View> viewRef;
	private final Animation animation;

	public AnimationRunnable(final View view, final Animation animation) {
		viewRef = new WeakReference<>(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		final View view = viewRef.get();

		if (view != null && animation != null && view.getVisibility() != View.GONE) {
			view.startAnimation(animation);
		}
	}
}
