/*
 * Plays an entrance animation on a view, and both methods do the same steps. They first snap the
 * view to a start pose that is pushed down by screenHeight pixels, tilted 45 degrees around the X
 * axis and shrunk to 70% width and 55% height. They then animate it back to its resting pose over
 * duration milliseconds, slowing as it arrives. A null view is ignored.
 */
package com.dorsadex.android.custom.nowdesign;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class Animations {

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void doGoogleNowAnimation(View toAnimate, float screenHeight, int duration){
		
		if(toAnimate != null){
			DecelerateInterpolator sPollInterpolator = new DecelerateInterpolator();
			
			toAnimate.setTranslationX(0);
			// If screenHeight is the display height, the view starts a full screen below its place
			// and slides up from off screen.
			toAnimate.setTranslationY(screenHeight);
			toAnimate.setRotationX(45); 
			toAnimate.setScaleX((float) 0.7); 
			toAnimate.setScaleY((float) 0.55); 

			// rotationY is also driven to 0 though it is not set above, which clears any earlier Y
			// rotation; a start delay of 0 begins the motion at once.
			toAnimate.animate()
			.rotationX(0)
			.rotationY(0)
			.translationX(0)
			.translationY(0)
			.setDuration(duration)
			.scaleX(1)
			.scaleY(1)
			.setInterpolator(sPollInterpolator)
			.setStartDelay(0)
			.start();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void doGooglePlusAnimation(View toAnimate, float screenHeight, int duration){

		if(toAnimate != null){
			DecelerateInterpolator sPollInterpolator = new DecelerateInterpolator();
			
			toAnimate.setTranslationX(0);
			toAnimate.setTranslationY(screenHeight);
			toAnimate.setRotationX(45); 
			toAnimate.setScaleX((float) 0.7); 
			toAnimate.setScaleY((float) 0.55); 

			toAnimate.animate()
			.rotationX(0)
			.rotationY(0)
			.translationX(0)
			.translationY(0)
			.setDuration(duration)
			.scaleX(1)
			.scaleY(1)
			.setInterpolator(sPollInterpolator)
			.setStartDelay(0)
			.start();
		}
	}
}
