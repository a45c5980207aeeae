/*
 * A MatrixCursor that also holds a list of Place objects. While the list is set, its size rather
 * than the matrix rows drives getCount, and getPlace reads the place at the cursor's current
 * position.
 */
package com.privotec.measuremap.places;

import android.database.MatrixCursor;

import com.privotec.measuremap.model.Place;

import java.util.ArrayList;

public class AwesomePlacesCursor extends MatrixCursor {
	
	private ArrayList<Place> mPlaces;
	
	public AwesomePlacesCursor(String[] columnNames) {
		this(columnNames, new ArrayList<Place>());
	}

	public AwesomePlacesCursor(String[] columnNames, ArrayList<Place> places) {
		super(columnNames);
		mPlaces = places;
	}

	@Override
	public int getCount() {
		return mPlaces != null ? mPlaces.size() : super.getCount();
	}

	public boolean addPlace(Place place) {
		// With a null list nothing is stored and false is returned.
		return mPlaces != null ? mPlaces.add(place) : false;
	}

	public ArrayList<Place> getPlaces() {
		return mPlaces;
	}

	public void setPlaces(ArrayList<Place> places) {
		this.mPlaces = places;
	}
	
	public Place getPlace() {
		return mPlaces != null ? mPlaces.get(getPosition()) : null;
	}

	public Place getPlace(int index) {
		return mPlaces != null ? mPlaces.get(index) : null;
	}

	@Override
	public void close() {
		super.close();
	}
}
