/*
 * Shows the search history as a list under a header by filling BaseAdapter's item, header and
 * footer hooks. Each row shows a place's address with a star or clock icon. The header's clear
 * button deletes the signed-in user's stored places from the Firebase database. No footer is
 * built, as its factory returns null.
 */
package com.privotec.measuremap.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.privotec.measuremap.R;
import com.privotec.measuremap.model.AwesomePlace;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

/**
 * HistoryAdapter
 * Adapter class for recyclerview of Search history.
 */

public class HistoryAdapter extends BaseAdapter<HistoryAdapter.HistoryViewHolder,
        HistoryAdapter.HeaderViewHolder, RecyclerView.ViewHolder, AwesomePlace> {

    private static final String TAG = "HistoryAdapter";

    public HistoryAdapter(Context ctx, List<AwesomePlace> items) {
        super(ctx, items);
    }

    @Override
    public HistoryViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.list_history_item, parent, false);
        return new HistoryViewHolder(itemView);
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        View headerView = mLayoutInflater.inflate(R.layout.search_history_header, parent, false);
        return new HeaderViewHolder(headerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    protected void onBindItemViewHolder(HistoryViewHolder holder, AwesomePlace item, int position) {
        // Favourite places get the star icon and others the clock; both branches set an image, so
        // a recycled row never keeps the previous place's icon.
        if (item.isFavorite) {
            holder.icon.setImageResource(R.drawable.ic_action_full_star_light);
        } else {
            holder.icon.setImageResource(R.drawable.ic_clock_light);
        }
        holder.textView.setText(item.address);
    }

    @Override
    protected void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
    }

    @Override
    protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public long getItemId(int position) {
        AwesomePlace data = getItem(position);
        // The id is the hash of the place id, so a place keeps its id when rows move; when getItem
        // gives null, the position itself is the id, e.g. 3 for position 3.
        return data != null ? data.placeId.hashCode() : position;
    }

    /**
     * Row holder whose icon and title fields are filled by ButterKnife.bind in the constructor.
     */
    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.icon)
        ImageView icon;
        @BindView(R.id.title)
        TextView textView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Removes the whole places node under the current user's uid, clearing every history entry
         * for that user at once; with nobody signed in, nothing happens. The adapter's own items
         * are not touched here.
         */
        @OnClick(R.id.search_clear_history_btn)
        void onClearHistoryClick() {
            final FirebaseDatabase db = FirebaseDatabase.getInstance();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null && db != null) {
                final DatabaseReference dbRef = db.getReference();
                dbRef.child("places").child(user.getUid()).removeValue();
            }

        }
    }
}
