/*
 * Keeps a RecyclerView under the activity's search field in step with the field's text. As the
 * field's text watcher and editor action listener, it shows the history adapter while the text is
 * empty. Otherwise it asks the Places API for predictions around the crosshair and shows them only
 * if the text has not changed since. Firebase pushes the history into onDataChange, which sorts
 * and rebinds it. Everything goes through ActivitySearchDropdownCommunicator, and the listeners
 * added in onViewCreated are removed in onDestroyView.
 */
package com.privotec.measuremap.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.privotec.measuremap.adapter.BaseAdapter;
import com.privotec.measuremap.adapter.HistoryAdapter;
import com.privotec.measuremap.adapter.SearchResultsAdapter;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.listeners.ActivitySearchDropdownCommunicator;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePlace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The list under the toolbar's search field: the search history (Firebase places/<uid>, newest
 * first) while the field is empty, place predictions for what is typed. Typed "lat, lng" and the
 * search key go straight to that position.
 */
public class SearchDropdownFragment extends Fragment implements TextWatcher, TextView.OnEditorActionListener,
        ValueEventListener {

    /**
     * Two decimal numbers, each with an optional minus, split by a comma, semicolon or whitespace.
     * matches() requires the whole text, so "48.2, 16.37" and "48.2;16.37" pass, while "48.2N
     * 16.37E" and "1e5, 2" do not.
     */
    private static final Pattern COORDINATES = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*[,;\\s]\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
    /** Half size, in degrees, of the area around the crosshair that predictions favour. */
    private static final double BIAS_DEGREES = 0.5;

    private ActivitySearchDropdownCommunicator mCommunicator;
    private RecyclerView mList;
    private HistoryAdapter mHistoryAdapter;
    private SearchResultsAdapter mResultsAdapter;
    private DatabaseReference mPlacesRef;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCommunicator = (ActivitySearchDropdownCommunicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new RecyclerView(inflater.getContext());
        mList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        mList.setBackgroundColor(Color.WHITE);
        return mList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHistoryAdapter = new HistoryAdapter(getContext(), new ArrayList<AwesomePlace>());
        mHistoryAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener<AwesomePlace>() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, AwesomePlace place, int position) {
                // A history entry shows its stored position with its name and closes the search.
                mCommunicator.showLocation(new LatLng(place.position.latitude, place.position.longitude), place.name);
                mCommunicator.hideSearchView();
            }
        });
        mResultsAdapter = new SearchResultsAdapter(getContext(), new ArrayList<AutocompletePrediction>());
        mResultsAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener<AutocompletePrediction>() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, AutocompletePrediction item, int position) {
                // A prediction has a place id but no position, so the host fetches the place
                // details to go there.
                mCommunicator.hideSoftKeyboard();
                mCommunicator.queryPlacesDetails(item.getPlaceId());
            }
        });
        EditText search = mCommunicator.getSearchEditText();
        if (search == null) {
            // Restored with a new activity, whose search field starts closed.
            getFragmentManager().beginTransaction().remove(this).commit();
            // Returns before registering anything, so the null checks in onDestroyView skip the
            // removals.
            return;
        }
        search.addTextChangedListener(this);
        search.setOnEditorActionListener(this);
        mPlacesRef = App.getInstance().getPlacesReference();
        // With no places reference the history stays empty.
        if (mPlacesRef != null) {
            mPlacesRef.addValueEventListener(this);
        }
        // Fills the list once for text already in the field, because no change event comes for
        // that text.
        afterTextChanged(search.getText());
    }

    @Override
    public void onDestroyView() {
        EditText search = mCommunicator.getSearchEditText();
        if (search != null) {
            // Unregistered here because the field belongs to the activity and outlives this view.
            search.removeTextChangedListener(this);
            search.setOnEditorActionListener(null);
        }
        if (mPlacesRef != null) {
            mPlacesRef.removeEventListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        final String query = s.toString().trim();
        if (query.isEmpty()) {
            mList.setAdapter(mHistoryAdapter);
            return;
        }
        LatLng center = mCommunicator.getCrosshairCenter();
        // Example: a crosshair at 48.2, 16.4 gives the box from 47.7, 15.9 to 48.7, 16.9.
        LatLngBounds bias = new LatLngBounds(new LatLng(center.latitude - BIAS_DEGREES, center.longitude - BIAS_DEGREES),
                new LatLng(center.latitude + BIAS_DEGREES, center.longitude + BIAS_DEGREES));
        // Each change sends its own request; replies can arrive out of order, which the text check
        // in onResult handles.
        Places.GeoDataApi.getAutocompletePredictions(mCommunicator.getGoogleApiClient(), query, bias, null)
                .setResultCallback(new ResultCallback<AutocompletePredictionBuffer>() {
                    @Override
                    public void onResult(AutocompletePredictionBuffer buffer) {
                        List<AutocompletePrediction> predictions = new ArrayList<>();
                        for (AutocompletePrediction p : buffer) {
                            predictions.add(p);
                        }
                        // The buffer is released once its predictions have been collected.
                        buffer.release();
                        // Answers to an older text than the field holds now are dropped.
                        if (isAdded() && query.equals(mCommunicator.getSearchEditText().getText().toString().trim())) {
                            mResultsAdapter.setNewData(predictions);
                            mResultsAdapter.notifyDataSetChanged();
                            mList.setAdapter(mResultsAdapter);
                        }
                    }
                });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Matcher m = COORDINATES.matcher(v.getText());
        // Any action other than search, or text that is not a coordinate pair, returns false so
        // the field handles the key as usual.
        if (actionId != EditorInfo.IME_ACTION_SEARCH || !m.matches()) {
            return false;
        }
        double lat = Double.parseDouble(m.group(1));
        double lng = Double.parseDouble(m.group(2));
        // Out-of-range pairs such as "95, 10" are not treated as coordinates either.
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return false;
        }
        LatLng pos = new LatLng(lat, lng);
        // The typed text, trimmed, is stored in the local search history together with the
        // position.
        AwesomeTables.SearchHistory.addSearchHistory(getContext().getContentResolver(), v.getText().toString().trim(), pos);
        mCommunicator.showLocation(pos);
        mCommunicator.hideSearchView();
        return true;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        List<AwesomePlace> places = new ArrayList<>();
        for (DataSnapshot child : snapshot.getChildren()) {
            places.add(child.getValue(AwesomePlace.class));
        }
        Collections.sort(places, new Comparator<AwesomePlace>() {
            @Override
            public int compare(AwesomePlace a, AwesomePlace b) {
                // Comparing b with a sorts by updatedAt descending, newest first.
                return Long.compare(b.updatedAt, a.updatedAt);
            }
        });
        // The history's clear button removes places/<uid>; the local table goes with it.
        if (places.isEmpty() && !mHistoryAdapter.getData().isEmpty()) {
            // The old list is still held when this check runs, so only a change from some entries
            // to none clears the table; a first empty snapshot leaves it alone.
            AwesomeTables.SearchHistory.clear(getContext().getContentResolver());
        }
        mHistoryAdapter.setNewData(places);
        // The header shows only above a non-empty history.
        mHistoryAdapter.setHeaderViewEnabled(!places.isEmpty());
        mHistoryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }
}
