/*
 * Lists offline map areas under a header that has an update button. Each row holds a live but
 * non-interactive map preview and a title. A subtitle and progress bar reflect the area's download
 * state. A delete button asks for confirmation before removing the area and cancelling its
 * download. The preview map arrives asynchronously, so the area is framed either during binding or
 * in onMapReady, whichever runs second. No footer is built.
 */
package com.privotec.measuremap.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.main.MapOfflinerActivity;
import com.privotec.measuremap.model.OfflineArea;
import com.privotec.measuremap.tiles.TileFetcherIntentService;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.rey.material.widget.ImageButton;
import com.rey.material.widget.ProgressView;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * MapOfflinerList Adapter
 * Adapter class for recyclerview of MapOfflinerActivity.
 */
public class MapOfflinerListAdapter extends BaseAdapter<MapOfflinerListAdapter.ViewHolder,
        MapOfflinerListAdapter.HeaderViewHolder, RecyclerView.ViewHolder, OfflineArea> {

    /**
     * Collects the MapView of each item holder this adapter creates; as a set, it holds each view
     * once.
     */
    private final HashSet<MapView> mMaps = new HashSet<>();
    /**
     * The adapter's own inflater, built from the constructor's context.
     */
    private LayoutInflater mLayoutInflater;
    private SimpleDateFormat sdf;
    private Context ctx;

    public MapOfflinerListAdapter(Context ctx, List<OfflineArea> items) {
        super(ctx, items);
        this.ctx = ctx;
        Locale locale = ctx.getResources().getConfiguration().locale;
        // Formats update times as a short month name and two-digit day, in the locale of the
        // device configuration.
        sdf = new SimpleDateFormat("MMM dd", locale);

        mLayoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.map_offliner_list_item, parent, false);
        ViewHolder holder = new ViewHolder(ctx, itemView);
        // The map lifecycle starts once here at creation rather than on bind, so recycled holders
        // reuse the map they already have.
        holder.initializeMapView();
        mMaps.add(holder.mapView);
        return holder;
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        View headerView = mLayoutInflater.inflate(R.layout.map_offliner_header, parent, false);
        return new HeaderViewHolder(headerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    protected void onBindItemViewHolder(ViewHolder holder, final OfflineArea item, int position) {
        holder.area = item;
        // The tag lets onMapReady find the area bound most recently, even if the map becomes ready
        // after this bind.
        holder.mapView.setTag(item);
        // map is null until onMapReady has run for this holder; after that, the camera and map
        // type are set here directly.
        if (holder.map != null) {
            setMapLocation(ctx, holder.map, item);
        }

        holder.title.setText(item.name);
        // Progress -2 marks a finished download: the bar is hidden and the subtitle shows the size
        // and last update, with "---" when no timestamp is stored.
        if (item.progress == -2) {
            CharSequence date = "---";
            if (item.timestamp != null) {
                date = sdf.format(item.timestamp);
            }
            // Visibility is changed only when it differs from the wanted state.
            if (holder.progressView.getVisibility() == View.VISIBLE) {
                holder.progressView.setVisibility(View.GONE);
            }
            holder.subtitle.setText(Utils.humanReadableByteCount(item.size, true)
                    + " \u00b7 " + ctx.getString(R.string.updated_on) + " " + date);
        } else if (item.progress == Constants.OfflineAreaStatus.STATUS_PENDING) {
            // Pending downloads, tested before the >= 0 branch, show an indeterminate bar and a
            // waiting message.
            holder.setProgressDeterminate(false);
            if (holder.progressView.getVisibility() != View.VISIBLE) {
                holder.progressView.setVisibility(View.VISIBLE);
            }
            holder.subtitle.setText(mContext.getString(R.string.waiting_to_download) + "...");
        } else if (item.progress >= 0) {
            // Progress from 0 to 100 is a percentage: e.g. 45 sets the bar to 0.45 and the
            // subtitle to the in-progress text with 45% and the size.
            holder.setProgressDeterminate(true);
            holder.progressView.setProgress(item.progress / 100f);
            if (holder.progressView.getVisibility() != View.VISIBLE) {
                holder.progressView.setVisibility(View.VISIBLE);
            }
            holder.subtitle.setText(mContext.getString(R.string.download_in_progress)
                    + "... "
                    + item.progress
                    + "% ("
                    + Utils.humanReadableByteCount(item.size, true) + ")");
        } else {
            // Any other negative progress only hides the bar; the subtitle is not set and keeps
            // the text the view last had.
            if (holder.progressView.getVisibility() == View.VISIBLE) {
                holder.progressView.setVisibility(View.GONE);
            }
        }

        //try hooking to delete button
        holder.delete.setOnClickListener(new View.OnClickListener() {
            // A new listener replaces the old one on every bind, so it acts on this bind's item
            // and not on one from an earlier use of the recycled row.
            @Override
            public void onClick(View view) {
                //Are you sure?
                new MaterialDialog.Builder(mContext)
                        .setTitle(R.string.cancel_download)
                        .setMessage(R.string.cancel_download_msg)
                        .setCancelOnTouchOutside(true)
                        .setPositiveButton(R.string.yes, new MaterialDialog.OnClickListener() {
                            @Override
                            public boolean onClick(MaterialDialog dialog, int which) {
                                // On yes, the area record is deleted, its download is cancelled
                                // using the id's int value, and the activity's data is reloaded,
                                // in that order.
                                if (item != null) {
                                    item.delete();
                                    TileFetcherIntentService.cancelDownload(mContext, item.getId().intValue());
                                    MapOfflinerActivity.updateData(mContext);
                                }
                                return true;
                            }
                        })
                        .setNegativeButton(R.string.no, new MaterialDialog.OnClickListener() {
                            @Override
                            public boolean onClick(MaterialDialog dialog, int which) {
                                return true;
                            }
                        })
                        .create().show();
            }
        });
    }

    @Override
    protected void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
    }

    @Override
    protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public long getItemId(int position) {
        OfflineArea data = getItem(position);
        // Uses the area's stored id; the position is used only when getItem yields null.
        return data != null ? data.getId() : position;
    }

    /**
     * Frames the area in the preview and matches the map type to the area's stored type.
     */
    private static void setMapLocation(Context ctx, GoogleMap map, OfflineArea data) {
        LatLngBounds bounds;
        // Download type 1 covers the whole world, framed from -84 to 84 latitude and -175 to 175
        // longitude; its corners are given, as a builder would take the short way across 180.
        if (data.downloadType == 1) {
            //whole world map
            bounds = new LatLngBounds(new LatLng(-84, -175), new LatLng(84, 175));
        } else {
            bounds = data.getBounds();
        }
        // Padding 0 fits the bounds exactly to the row's 80dp map view, given by size as it may
        // not have been laid out yet.
        int previewSize = Utils.convertDipToPixels(ctx, 80.0f);
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, previewSize, previewSize, 0));

        //set mapType
        switch (data.mapType) {
            // Each type is set only when the map isn't already showing it; a map type outside
            // these four cases leaves the current type unchanged.
            case Constants.MapType.TYPE_MAP:
                if (map.getMapType() != GoogleMap.MAP_TYPE_NORMAL)
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case Constants.MapType.TYPE_SATELLITE:
                if (map.getMapType() != GoogleMap.MAP_TYPE_SATELLITE)
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case Constants.MapType.TYPE_HYBRID:
                if (map.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                break;
            case Constants.MapType.TYPE_TERRAIN:
                if (map.getMapType() != GoogleMap.MAP_TYPE_TERRAIN) {
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                break;
        }
    }

    /**
     * Header holder; it keeps the item view's context for the update request.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        Context context;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            ButterKnife.bind(this, itemView);
        }

        /**
         * Hands the refresh of old cached tiles to TileFetcherIntentService; nothing in the list
         * is changed here.
         */
        @OnClick(R.id.btn_update)
        void onUpdateClick() {
            TileFetcherIntentService.updateOldCache(context, null);
        }
    }

    /**
     * Row holder that is also the callback receiving its preview's GoogleMap; map stays null until
     * that happens.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {
        @BindView(R.id.map_view)
        MapView mapView;
        @BindView(R.id.progress_view)
        ProgressView progressView;
        @BindView(R.id.delete)
        ImageButton delete;
        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.subtitle)
        TextView subtitle;

        OfflineArea area;
        GoogleMap map;
        Context ctx;

        /**
         * Tracks the progress style last applied, so a style is reapplied only when it changes.
         */
        private boolean isDeterminate = false;
        /**
         * Limits initializeMapView to one run per holder.
         */
        private boolean mMapInitialized = false;

        public ViewHolder(Context ctx, View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Starts the progress view as soon as the views are bound; binding must come first,
            // since progressView is null before it.
            progressView.start();
            this.ctx = ctx;
        }

        public void initializeMapView() {
            if (mapView != null && !mMapInitialized) {
                mMapInitialized = true;
                // The MapView gets its onCreate and onResume calls here, with no saved state,
                // before the map is requested.
                mapView.onCreate(null);
                mapView.onResume();
                mapView.getMapAsync(this);
            }
        }

        public OfflineArea getOfflineArea() {
            return area;
        }

        /**
         * Because the flag starts false, a first call with false applies no style, and the bar
         * keeps the style it was inflated with.
         */
        public void setProgressDeterminate(boolean determinate) {
            if (determinate != this.isDeterminate) {
                if (determinate) {
                    progressView.applyStyle(R.style.LightDeterminateLinearProgressView);
                } else {
                    progressView.applyStyle(R.style.LightLinearProgressView);
                }
            }
            this.isDeterminate = determinate;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Initializes the maps library with the application context before the map is used.
            MapsInitializer.initialize(this.ctx.getApplicationContext());
            this.map = googleMap;
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            // Zoom controls, gestures and the toolbar are turned off, leaving the preview a static
            // picture inside the scrolling list.
            googleMap.getUiSettings().setAllGesturesEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);

            // Updates the location and zoom of the MapView
            OfflineArea data = (OfflineArea) mapView.getTag();
            // If the row was bound before the map was ready, its area is framed now from the tag.
            if (data != null) {
                setMapLocation(ctx, map, data);
            }
        }
    }

}
