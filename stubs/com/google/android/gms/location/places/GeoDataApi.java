// Stand-in for Google Play services places: search and details hand on to Android's Geocoder.
// Each address found becomes a place with an id; the ids given out stay known for the process,
// so getPlaceById answers for every prediction made before. Bounds bias the order (nearest first).
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class GeoDataApi {
    private static final int MAX_RESULTS = 5;
    private final Map<String, Place> mKnown = new HashMap<>();
    private Context mContext;
    private Geocoder mGeocoder;

    GeoDataApi() {
    }

    /**
     * The filter is ignored. Predictions come from Android's Geocoder, at most five addresses, not
     * from the Places service. Bounds only reorder the results, nearest to their centre first.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        final PendingResult<AutocompletePredictionBuffer> result = new PendingResult<>();
        geocoder(client).getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                List<GeocodedPlace> places = new ArrayList<>();
                for (Address a : addresses) {
                    places.add(remember(a, query));
                }
                if (bounds != null) {
                    final LatLng c = bounds.getCenter();
                    Collections.sort(places, new Comparator<GeocodedPlace>() {
                        @Override
                        public int compare(GeocodedPlace a, GeocodedPlace b) {
                            return Float.compare(a.distanceTo(c), b.distanceTo(c));
                        }
                    });
                }
                result.setResult(new AutocompletePredictionBuffer(new ArrayList<AutocompletePrediction>(places)));
            }

            @Override
            public void onError(String message) {
                // A geocoder error gives an empty buffer; the real API reports a failed status.
                result.setResult(new AutocompletePredictionBuffer(Collections.<AutocompletePrediction>emptyList()));
            }
        });
        return result;
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> places = new ArrayList<>();
        synchronized (mKnown) {
            for (String id : placeIds) {
                // Only ids given out earlier in this process resolve. Any other id is skipped, so
                // the buffer can be shorter than placeIds.
                if (mKnown.containsKey(id)) {
                    places.add(mKnown.get(id));
                }
            }
        }
        PendingResult<PlaceBuffer> result = new PendingResult<>();
        result.setResult(new PlaceBuffer(places));
        return result;
    }

    private synchronized Geocoder geocoder(GoogleApiClient client) {
        Context context = client.getContext().getApplicationContext();
        if (mGeocoder == null || mContext != context) {
            mContext = context;
            mGeocoder = new Geocoder(context);
        }
        return mGeocoder;
    }

    private GeocodedPlace remember(Address a, String query) {
        StringBuilder address = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            address.append(i > 0 ? ", " : "").append(a.getAddressLine(i));
        }
        String name = a.getFeatureName() != null ? a.getFeatureName() : address.toString();
        GeocodedPlace place = new GeocodedPlace(name, address.length() > 0 ? address.toString() : name,
                new LatLng(a.getLatitude(), a.getLongitude()), query);
        synchronized (mKnown) {
            mKnown.put(place.getId(), place);
        }
        return place;
    }

    private static final class GeocodedPlace implements Place, AutocompletePrediction {
        private final String mId;
        private final String mName;
        private final String mAddress;
        private final LatLng mLatLng;
        private final String mQuery;

        GeocodedPlace(String name, String address, LatLng latLng, String query) {
            // Ids are a hex hash of the name and coordinates, not service place ids. The same
            // address found twice gets the same id.
            mId = Integer.toHexString(Objects.hash(name, latLng.latitude, latLng.longitude));
            mName = name;
            mAddress = address;
            mLatLng = latLng;
            mQuery = query;
        }

        float distanceTo(LatLng p) {
            float[] d = new float[1];
            Location.distanceBetween(mLatLng.latitude, mLatLng.longitude, p.latitude, p.longitude, d);
            return d[0];
        }

        /** text with each occurrence of a word of the query marked with style. */
        private CharSequence marked(String text, CharacterStyle style) {
            SpannableString s = new SpannableString(text);
            String lower = text.toLowerCase(Locale.ROOT);
            for (String word : mQuery.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
                for (int i = word.isEmpty() ? -1 : lower.indexOf(word); style != null && i >= 0; i = lower.indexOf(word, i + 1)) {
                    s.setSpan(CharacterStyle.wrap(style), i, i + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return s;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getPlaceId() {
            return mId;
        }

        @Override
        public CharSequence getName() {
            return mName;
        }

        @Override
        public CharSequence getAddress() {
            return mAddress;
        }

        @Override
        public LatLng getLatLng() {
            return mLatLng;
        }

        @Override
        public float getRating() {
            // Always 0 here; the real Place gives a value below 0 when it has no rating.
            return 0;
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle matchStyle) {
            return marked(mName, matchStyle);
        }

        @Override
        public CharSequence getSecondaryText(CharacterStyle matchStyle) {
            return marked(mAddress, matchStyle);
        }
    }
}
