/*
 * Lists place autocomplete predictions in a RecyclerView, extending BaseAdapter and reading its
 * inherited mLayoutInflater and mData fields. Only item rows are built here: the header and footer
 * factories return null and their bind hooks are empty. Each item row shows a prediction's primary
 * and secondary text, and row ids are taken from the hash of the place id.
 */
package com.privotec.measuremap.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.privotec.measuremap.R;
import com.google.android.gms.location.places.AutocompletePrediction;

import java.util.List;

public class SearchResultsAdapter extends BaseAdapter<SearchResultsAdapter.ViewHolder, RecyclerView.ViewHolder, RecyclerView.ViewHolder, AutocompletePrediction> {

    /**
     * One span instance shared by every row; the prediction text methods apply it to the parts
     * that match the query.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    public SearchResultsAdapter(Context ctx, List<AutocompletePrediction> data) {
        super(ctx, data);
    }


    @Override
    public ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching keeps the row root's layout parameters
        // while leaving attachment to the RecyclerView.
        View itemView = mLayoutInflater.inflate(R.layout.search_list_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    protected void onBindItemViewHolder(ViewHolder holder, AutocompletePrediction item, int position) {
        // Only the title and subtitle are set per row; the icon keeps whatever its layout defines.
        holder.title.setText(item.getPrimaryText(STYLE_BOLD));
        holder.subtitle.setText(item.getSecondaryText(STYLE_BOLD));
    }

    @Override
    protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public long getItemId(int position) {
        // Equal place ids give equal ids; when mData is null the position itself is used as the
        // id.
        return  mData != null ? mData.get(position).getPlaceId().hashCode() : position;
    }

    /**
     * Its fields are filled by ButterKnife.bind in the constructor from the three annotated view
     * ids.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.search_results_title) TextView title;
        @BindView(R.id.icon) ImageView icon;
        @BindView(R.id.search_results_subtitle) TextView subtitle;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
