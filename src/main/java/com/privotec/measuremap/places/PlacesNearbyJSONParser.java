/*
 * Turns a nearby-search JSON response into Place objects, reading from each entry of the results
 * array its id, its name as address and its location, and, when present, its rating, first photo
 * reference and first type.
 */
package com.privotec.measuremap.places;

import com.privotec.measuremap.model.Place;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacesNearbyJSONParser {

    public static ArrayList<Place> parse(JSONObject root) {
        ArrayList<Place> places = new ArrayList<Place>();

        // One try covers the whole loop, so an exception at any entry ends parsing and the places
        // added before it are still returned; a missing results array yields an empty list.
        try {
            JSONArray arr = root.getJSONArray("results");
            for (int i = 0; i < arr.length(); i++) {
                Place place = new Place();
                JSONObject result = arr.getJSONObject(i);

                place.setPlaceId(result.getString("place_id"));
                place.setAddress(result.getString("name"));
                place.setPosition(((Double) result.getJSONObject("geometry").getJSONObject("location").get("lat")).doubleValue(),
                        ((Double) result.getJSONObject("geometry").getJSONObject("location").get("lng")).doubleValue());

                if (result.has("rating")) {
                    place.setRating(result.getDouble("rating"));
                }

                if (result.has("photos")) {
                    JSONArray photoArr = result.getJSONArray("photos");
                    // An empty photos array leaves the photo reference unset.
                    if (photoArr != null && photoArr.length() > 0) {
                        place.setPhotoReference(photoArr.getJSONObject(0).getString("photo_reference"));
                    }
                }

                if (result.has("types")) {
                    JSONArray types = result.getJSONArray("types");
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
