/*
 * Handles touches on an image button drawn inside a map marker's info window. It swaps the button
 * between its normal and pressed drawables and asks the marker to show its info window after each
 * swap so the displayed window reflects the change. A release inside the button's bounds confirms
 * a click after a short delay. The subclass receives that click along with the current marker,
 * unless the press was cancelled or dragged outside first.
 */
package com.dorsadex.android.custom;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;

import com.privotec.measuremap.main.App;
import com.google.android.gms.maps.model.Marker;

public abstract class OnInfoWindowElemTouchListener implements OnTouchListener {
	
	private final ImageButton imageButton;
	private final Drawable drawableNormal;
	private final Drawable drawablePressed;
	/**
	 * Created on the constructing thread, so the delayed confirmation runs on that thread's
	 * looper.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Set through setMarker; while it is null, drawable swaps are not followed by showing the info
	 * window.
	 */
	private Marker marker;
	/**
	 * True from startPress until endPress; endPress reports whether it was set, which decides if a
	 * click is confirmed.
	 */
	private boolean pressed = false;
	
	public OnInfoWindowElemTouchListener(App app, ImageButton imageButton, Drawable drawableNormal, Drawable drawablePressed, boolean tint) {
		this.imageButton = imageButton;
		this.drawableNormal = drawableNormal;
		this.drawablePressed = drawablePressed;
		if (tint) {
			// Tints the pressed drawable object itself with the theme color; SRC_ATOP colors only
			// its non-transparent pixels.
			drawablePressed.setColorFilter(app.themeColor, PorterDuff.Mode.SRC_ATOP);
		}
	}

	public OnInfoWindowElemTouchListener(App app, ImageButton imageButton, int resourceNormal, int resourcePressed) {
		this(app, imageButton, app.getResources().getDrawable(resourceNormal), app.getResources().getDrawable(resourcePressed));
	}
	
	public OnInfoWindowElemTouchListener(App app, ImageButton imageButton, int resourceNormal, int resourcePressed, boolean tint) {
		this(app, imageButton, app.getResources().getDrawable(resourceNormal), app.getResources().getDrawable(resourcePressed), tint);
	}
	
	public OnInfoWindowElemTouchListener(App app, ImageButton imageButton, Drawable drawableNormal, Drawable drawablePressed) {
		// The drawable form without a flag tints by default.
		this(app, imageButton, drawableNormal, drawablePressed, true);
	}
	
	public void setMarker(Marker marker) {
		this.marker = marker; 
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Compares the event coordinates to the button's size: x = -1, or any x beyond the width,
		// counts as outside.
		if (0 <= event.getX() && event.getX() <= imageButton.getWidth() && 0 <= event.getY() && event.getY() <= imageButton.getHeight()) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startPress();
				break;
			case MotionEvent.ACTION_UP:
				// The click is not confirmed at once: it runs 150 ms later, so the pressed
				// drawable stays visible briefly, and a new press in that time cancels it.
				handler.postDelayed(confirmClickRunnable, 150);
				break; 
			case MotionEvent.ACTION_CANCEL:	
				endPress();
				break;
			default: 
				break;
			} 
		}
		else {
			// If the touch goes beyond the button's boundaries it is no longer to be considered a button-press.
			endPress();
		} 
		// Returning false leaves the event unconsumed, so other handlers still receive it.
		return false;
	}

	private void startPress() {
		pressed = true;
		// Drops a confirmation still pending from an earlier release so it cannot fire during this
		// press.
		handler.removeCallbacks(confirmClickRunnable);
		imageButton.setImageDrawable(drawablePressed);
		if (marker != null)
			marker.showInfoWindow();
	}

	private boolean endPress() {
		if (pressed) {
			this.pressed = false; 
			handler.removeCallbacks(confirmClickRunnable);
			imageButton.setImageDrawable(drawableNormal);
			if (marker != null)
				marker.showInfoWindow();
			return true;
		}
		else
			return false;
	} 

	private Runnable confirmClickRunnable = new Runnable() {
		public void run() { 
			// endPress returns true only while still pressed, so a press ended by a cancel or by
			// leaving the bounds is never reported as a click.
			if (endPress()) { 
				onClickConfirmed(imageButton, marker);
			}
		}
	};

	/**
	 * This is called after a successful click 
	 */ 
	protected abstract void onClickConfirmed(View v, Marker marker); 
}
