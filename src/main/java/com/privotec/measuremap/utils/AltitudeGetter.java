package com.privotec.measuremap.utils;

import android.os.AsyncTask;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.BasePoint;
import com.google.maps.android.PolyUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fetches point elevations over HTTP and writes them into each point's altitude field; every
 * network call here runs off the calling thread.
 */
public class AltitudeGetter {
	private static final String TAG = "AltitudeGetter";

	/**
	 * Splits the points into batches of at most 512 and fetches each batch in turn on the task's
	 * background thread.
	 */
	static class AltitudeGetterTask extends AsyncTask<BasePoint, Void, Boolean> {
		private OnElevationFetched onElevationFetched; 
		
		public AltitudeGetterTask () { this(null); }
		public AltitudeGetterTask (OnElevationFetched onElevationFetched) {
			this.onElevationFetched = onElevationFetched;
		}
		
		@Override
		protected Boolean doInBackground(BasePoint... points) {
			// update the elevation of the points in batches
			List<BasePoint> update = new ArrayList<BasePoint>();
			for (BasePoint point : points) {
				update.add(point);
				if (update.size() >= 512) {
					// The list overload reports each batch to the callback.
					AltitudeGetter.getAltitude(onElevationFetched, update);
					update.clear();
				}
			}
			// update so there are no stragglers left over below the 512 cap
			if (update.size() > 0) {
				AltitudeGetter.getAltitude(onElevationFetched, update);
			}
			// Returns true even if a batch failed, because the result of each batch is ignored.
			return true;
		}
	}
	
	public interface OnElevationFetched {
		/**
		 * The points passed back are the same objects whose altitude was set, so callers can read
		 * the new values from them.
		 */
		void onElevationFetched(boolean success, BasePoint... points);
	}
	
	public static void getAltitudeAsync(final BasePoint aPoint) {
		getAltitudeAsync(aPoint, null);
	}
	/**
	 * Uses a plain thread rather than the task, so a single point gets no batching and the
	 * callback runs on that thread.
	 */
	public static void getAltitudeAsync(final BasePoint aPoint, final OnElevationFetched onElevationFetched) {
		new Thread(new Runnable() { 
			public void run() { getAltitude(onElevationFetched, aPoint); }}).start();
	}
	
	/** updates the altitude/elevation for all of the points in this polygon by calling AsyncTask **/
	public static void updateElevationAsync(AwesomePolygon poly) {
		updateElevationAsync(poly, null);
	}
	public static void updateElevationAsync(AwesomePolygon poly, OnElevationFetched onElevationFetched) {
		// Null polygons, null point lists and empty polygons are ignored, and no callback fires
		// for them.
		if ((poly != null) && (poly.points != null) && (poly.points.size() > 0)) {
			List<BasePoint> points = new ArrayList<BasePoint>();
			// Copies the list so changes to the polygon while the task runs do not affect the
			// batch.
			points.addAll(poly.points);
			updateElevationAsync(points, onElevationFetched);
		}
	}
	public static void updateElevationAsync(List<BasePoint> points, final OnElevationFetched onElevationFetched) {
		if ((points != null) && (points.size() > 0)) { 
			BasePoint[] toUpdate = new BasePoint[points.size()];
			points.toArray(toUpdate);
			(new AltitudeGetterTask(onElevationFetched)).execute(toUpdate);
		}
	}
	
	/** grabs the list of elevations from the Google Maps API **/
	private static boolean getAltitude(OnElevationFetched onElevationFetched, List<BasePoint> points) {
		boolean success = false;	// assumed to start as a failure
		
		/*  the url string is limited to 2048 characters 
		 */
		final String urlStr = "https://maps.googleapis.com/maps/api/elevation/json?locations=enc:"+PolyUtil.encodeAwesome(points) + "&sensor=false";
		// Requests of 2048 characters or more are never sent; such a batch is fetched in two
		// halves instead, and true is returned only if both succeed.
		if (urlStr.length() >= 2048 && points.size() > 1) {
			boolean first = getAltitude(onElevationFetched, points.subList(0, points.size() / 2));
			return getAltitude(onElevationFetched, points.subList(points.size() / 2, points.size())) && first;
		}
		if (urlStr.length() < 2048) {
			Logger.i(TAG, "getAltitude("+points.size()+"; length="+urlStr.length()+") - "+urlStr);
			try {
				URL url = new URL(urlStr);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setRequestMethod("GET");
				try {
					// Connecting to web-service
					urlConnection.connect();
					
					// reading response
					InputStream in = new BufferedInputStream(
							urlConnection.getInputStream());
					
					// each entry of "results" carries the elevation of the matching point
					ObjectMapper om = new ObjectMapper();
					JsonNode root = om.readTree(in);
					int index = 0;
					// Results are matched to points by position, so they must come back in request
					// order; extra results would throw and reach the catch.
					for (Iterator<JsonNode> it = root.path("results").elements(); it.hasNext();) {
						double altitude = it.next().path("elevation").asDouble();
						// If the response lacks an elevation, asDouble gives 0, so the altitude is
						// set to 0.
						points.get(index++).altitude = altitude;
					}
					
					success = true;
				} finally {
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				Logger.e(TAG, urlStr);
				e.printStackTrace();
			}
			if (onElevationFetched != null) {
				onElevationFetched.onElevationFetched(success, points.toArray(new BasePoint[points.size()]));
			}
		} // if (urlStr.length ...)
		
		return success;
	}
	
	/**
	 * Same as the list version, and it also reports to the callback, including failures, as long
	 * as the URL was short enough.
	 */
	private static boolean getAltitude(OnElevationFetched onElevationFetched, BasePoint... points) {
		boolean success = false;	// assumed to start as a failure
		
		/*  the url string is limited to 2048 characters 
		 */
		final String urlStr = "https://maps.googleapis.com/maps/api/elevation/json?locations=enc:"+PolyUtil.encodeAwesome(points) + "&sensor=false";
		if (urlStr.length() < 2048) {
			Logger.i(TAG, "getAltitude("+points.length+"; length="+urlStr.length()+") - "+urlStr);
			try {
				URL url = new URL(urlStr);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setRequestMethod("GET");
				try {
					// Connecting to web-service
					urlConnection.connect();
					
					// reading response
					InputStream in = new BufferedInputStream(
							urlConnection.getInputStream());
					
					// each entry of "results" carries the elevation of the matching point
					ObjectMapper om = new ObjectMapper();
					JsonNode root = om.readTree(in);
					int index = 0;
					for (Iterator<JsonNode> it = root.path("results").elements(); it.hasNext();) {
						double altitude = it.next().path("elevation").asDouble();
						points[index++].altitude = altitude;
					}
					
					success = true;
				} finally {
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				Logger.e(TAG, urlStr);
				e.printStackTrace();
			}
			// The callback does not run when the URL is too long, so callers waiting on it get no
			// reply.
			if (onElevationFetched != null) { 
				onElevationFetched.onElevationFetched(success, points);
			}
		} // if (urlStr.length ...)
		
		return success;
	}
}
