package com.privotec.measuremap.places;

import com.privotec.measuremap.model.Place;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses an autocomplete-style response with a "predictions" array into Place objects.
 */
public class PlaceJSONParser {

	/** Receives a JSONObject and returns a list */
	public static ArrayList<Place> parse(JSONObject jObject){

		JSONArray jPlaces = null;
		try {
			/** Retrieves all the elements in the 'predictions' array */
			jPlaces = jObject.getJSONArray("predictions");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing or malformed "predictions" array yields an empty list instead of null.
		if (jPlaces == null) {
			return new ArrayList<Place>();
		}
		/** Invoking getPlaces with the array of json object
		 * where each json object represent a place
		 */
		return getPlaces(jPlaces);
	}

	private static ArrayList<Place> getPlaces(JSONArray jPlaces){
		int placesCount = jPlaces.length();

		ArrayList<Place> placesList = new ArrayList<Place>();
		Place place;

		/** Taking each place, parses and adds to list object */
		for(int i=0; i<placesCount;i++){
			try {
				/** Call getPlace with place JSON object to parse the place */
				place = getPlace((JSONObject)jPlaces.get(i));
				placesList.add(place);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return placesList;
	}

	/** Parsing the Place JSON object */
	private static Place getPlace(JSONObject jPlace){

		// Fields are filled in order, so a missing key leaves the later fields unset, yet the
		// partial Place is still returned.
		Place place = new Place();

		try {
			place.setAddress(jPlace.getString("description"));
			place.setPlaceId(jPlace.getString("place_id"));
			place.matchedSubstrings = getMatchedSubstrings(jPlace.getJSONArray("matched_substrings"));
			place.terms = getTerms(jPlace.getJSONArray("terms"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return place;
	}

	private static HashMap<Integer, Integer> getMatchedSubstrings(JSONArray jMatchedSubs){
		int subsCount = jMatchedSubs.length();

		HashMap<Integer, Integer> subs = new HashMap<Integer, Integer>();

		/** Taking each sub, parses and adds to map object */
		for(int i=0; i<subsCount;i++){
			try {
				JSONObject sub = (JSONObject)jMatchedSubs.get(i);
				// The key is the offset, so two matches with the same offset keep only the last
				// length.
				subs.put(sub.getInt("offset"), sub.getInt("length"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return subs;
	}

	private static HashMap<Integer, String> getTerms(JSONArray jTerms){
		int termsCount = jTerms.length();

		HashMap<Integer, String> terms = new HashMap<Integer, String>();

		/** Taking each term, parses and adds to map object */
		for(int i=0; i<termsCount;i++){
			try {
				JSONObject jTerm = (JSONObject)jTerms.get(i);
				// Terms are keyed by character offset, and a duplicate offset overwrites the
				// earlier term.
				terms.put(jTerm.getInt("offset"), jTerm.getString("value"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return terms;
	}
}
