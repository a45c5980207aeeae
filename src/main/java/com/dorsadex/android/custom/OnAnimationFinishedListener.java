/*
 * Callback with one method, called when a flip animation ends.
 */
package com.dorsadex.android.custom;

public interface OnAnimationFinishedListener {
	public void onAnimationFinished();
}
