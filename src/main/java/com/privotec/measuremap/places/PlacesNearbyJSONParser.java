package com.privotec.measuremap.places;

import com.privotec.measuremap.model.Place;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a "results" array into Places with name, location, and optional rating, first photo and
 * first type.
 */
public class PlacesNearbyJSONParser {

    public static ArrayList<Place> parse(JSONObject root) {
        ArrayList<Place> places = new ArrayList<Place>();

        // One catch wraps the whole loop, so the first bad entry stops parsing and only the places
        // before it are returned.
        try {
            JSONArray arr = root.getJSONArray("results");
            for (int i = 0; i < arr.length(); i++) {
                Place place = new Place();
                JSONObject obj = arr.getJSONObject(i);

                place.setPlaceId(obj.getString("place_id"));
                place.setAddress(obj.getString("name"));
                // The cast assumes the coordinate was parsed as a Double; an integer value fails
                // the cast and ends parsing.
                place.setPosition(((Double) obj.getJSONObject("geometry").getJSONObject("location").get("lat")).doubleValue(),
                        ((Double) obj.getJSONObject("geometry").getJSONObject("location").get("lng")).doubleValue());

                if (obj.has("rating")) {
                    place.setRating(obj.getDouble("rating"));
                }

                if (obj.has("photos")) {
                    JSONArray photoArr = obj.getJSONArray("photos");
                    if (photoArr != null && photoArr.length() > 0) {
                        place.setPhotoReference(photoArr.getJSONObject(0).getString("photo_reference"));
                    }
                }

                if (obj.has("types")) {
                    JSONArray types = obj.getJSONArray("types");
                    if (types.length() > 0)
                        place.setType(types.getString(0));
                }
               places.add(place);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return places;
    }
}
