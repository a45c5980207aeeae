/*
 * Plays a one-shot 3D flip on a view: animating in turns it from edge-on (90 degrees) to flat (0),
 * and animating out turns it from flat to -90 degrees. Both entry points set static state and then
 * share one builder that centers the rotation on the view, sets its timing and easing, and
 * notifies an optional listener when the flip ends. Because every field is static, each call and
 * instance shares the same duration and step counter.
 */
package com.dorsadex.android.custom;

import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

public class AwesomeViewAnimator {

	public static final String TAG = "View Switcher";
	private static final float DEPTH = 0.0f;
	/**
	 * Flip length in milliseconds, shared by every call.
	 */
	private static int mDuration = 200;
	/**
	 * Static, so resetting it in the constructor or in animationIn affects all uses.
	 */
	private static int step = 0;
	private static boolean isIn;

	public AwesomeViewAnimator() {
		step = 0;
	}

	public static void animationIn(View container, WindowManager windowManager, boolean horizontal) {
		animationIn(container, windowManager, horizontal, null);
	}

	public static void animationIn(View container, WindowManager windowManager, boolean horizontal, OnAnimationFinishedListener listener) {
		step = 0;
		isIn = true;
		// Starts edge-on and ends flat, so the view appears.
		apply3DRotation(90, 0, false, container, windowManager, horizontal, listener);
	}

	public static void animationOut(View container, WindowManager windowManager, boolean horizontal) {
		animationOut(container, windowManager, horizontal, null);
	}

	public static void animationOut(View container, WindowManager windowManager, boolean horizontal, OnAnimationFinishedListener listener) {
		isIn = false;
		// Starts flat and ends edge-on the other way, so the view disappears.
		apply3DRotation(0, -90, true, container, windowManager, horizontal, listener);
	}

	private static void apply3DRotation(float startAngle, float endAngle, boolean turnAround, View container, WindowManager windowManager, 
			boolean horizontal, final OnAnimationFinishedListener listener) {
		windowManager.getDefaultDisplay();
		// Pivot at the view's center: a 300x100 view turns around (150, 50); a view not yet laid
		// out has size 0 and pivots at (0, 0).
		final float centerX = container.getWidth() / 2.0f;
		final float centerY = container.getHeight() / 2.0f;
		FlipVertical3dAnimation rotation = new FlipVertical3dAnimation(startAngle, endAngle, centerX, centerY, DEPTH, turnAround, horizontal);
		rotation.reset();
		if (step > 0) {
			rotation.setDuration(mDuration / 2);
		} else {
			rotation.setDuration(mDuration);
		}
		// Keeps the final transform after the end, so a view flipped out stays edge-on instead of
		// snapping back.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The listener may be null; otherwise it is called once, when the rotation ends.
				if (listener != null) {
					listener.onAnimationFinished();
				}
			}
		});
		if (container != null) {
			container.startAnimation(rotation);
		}
	}
}
