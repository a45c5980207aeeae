/*
 * Turns a cursor of places into search result rows, each with a title and a subtitle. newView
 * inflates a row and stores its two TextViews in a ViewHolder tag. bindView fills them from the
 * Place that the kept AwesomePlacesCursor reports, with the first matched substring highlighted.
 * swapCursor takes the AwesomePlacesCursor out of each incoming CursorWrapper, so getPlace and
 * getPlaces read the same data the list shows.
 */
package com.privotec.measuremap.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privotec.measuremap.R;
import com.privotec.measuremap.model.Place;
import com.privotec.measuremap.places.AwesomePlacesCursor;
import com.privotec.measuremap.utils.Utils;

import java.util.HashMap;
import java.util.List;

public class SearchCursorAdapter extends CursorAdapter {

    /**
     * Static, so all instances share one inflater; each constructor replaces it with one built
     * from its own context.
     */
    private static LayoutInflater inflater = null;
    private AwesomePlacesCursor placesCursor;

    public SearchCursorAdapter(Context context, AwesomePlacesCursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        placesCursor = c;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View v, Context ctx, Cursor cursor) {
        ViewHolder holder = (ViewHolder) v.getTag();

        // Reads from placesCursor rather than the cursor argument, so both must be positioned on
        // the same row.
        Place place = placesCursor.getPlace();

        // Setting description lines
        HashMap<Integer, String> terms = place.terms;
        String title = "";
        String subtitle = "";

        if (terms != null) {
            int i = 0;
            int size = terms.size();

            // The term at offset 0 becomes the title and the rest are joined into the subtitle;
            // since i counts every key, offset 0 included, a comma follows each term except the
            // one visited last. Keys visited as 0 "Main St", 10 "Springfield", 22 "USA" give title
            // "Main St" and subtitle "Springfield, USA".
            for (int offset : terms.keySet()) {
                String term = terms.get(offset);

                if (offset == 0) {
                    title = term;
                } else {
                    subtitle += term;
                    if (i < (size - 1)) {
                        subtitle += ", ";
                    }
                }
                i++;
            }
        } else {
            // With no terms, the whole address is the title and the subtitle stays empty.
            title = place.getAddress();
        }

        // Setting highlight color text; only the first matched substring is highlighted
        boolean bolden = true;
        Spanned spannedTitle = Html.fromHtml(title);
        HashMap<Integer, Integer> matchedSubstrings = place.matchedSubstrings;
        if (matchedSubstrings != null) {
            // bolden lets only the first entry visited change the title; the highlight is built
            // from the raw title using that entry's offset and length.
            for (int offset : matchedSubstrings.keySet()) {
                Integer length = matchedSubstrings.get(offset);
                if (bolden) {
                    bolden = false;
                    spannedTitle = Utils.highlightText(title, offset, length, "#0099cc");
                }
            }

        }

        holder.title.setText(spannedTitle);
        holder.subtitle.setText(subtitle);
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        View vi = inflater.inflate(R.layout.search_list_item, null, false);

        final ViewHolder holder = new ViewHolder();
        holder.title = (TextView) vi.findViewById(R.id.search_results_title);
        holder.subtitle = (TextView) vi.findViewById(R.id.search_results_subtitle);
        vi.setTag(holder);

        return vi;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {

        AwesomePlacesCursor placesCursor = null;
        if (newCursor != null) {
            // Expects a CursorWrapper around an AwesomePlacesCursor, and any other cursor type
            // fails this cast; a null cursor clears the field, so getPlaces then returns null.
            CursorWrapper cw = (CursorWrapper) newCursor;
            placesCursor = (AwesomePlacesCursor) cw.getWrappedCursor();
        }
        this.placesCursor = placesCursor;

        return super.swapCursor(newCursor);
    }

    public Place getPlace(int position) {
        return placesCursor.getPlace(position);
    }

    public AwesomePlacesCursor getPlacesCursor() {
        return placesCursor;
    }

    public List<Place> getPlaces() {
        return (placesCursor != null) ? placesCursor.getPlaces() : null;
    }

    static class ViewHolder {
        TextView title;
        TextView subtitle;
    }
}
