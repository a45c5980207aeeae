/*
 * Lists a mix of polygons and spots as RecyclerView rows, each with a small Google map preview
 * that cannot be panned or zoomed, a title, and buttons for details and deletion. Each holder
 * creates and starts its MapView once, and the GoogleMap arrives asynchronously in onMapReady.
 * Because of that, every bind stores the row's geometry in the MapView's tag for onMapReady to
 * read back, and it draws directly only when the map is already there. setMapLocation clears the
 * map and draws either a spot marker or a polygon with a fitted camera. Deletion asks for
 * confirmation, removes the geometry from the app model when that model holds any, then removes it
 * from this adapter's list and notifies the view.
 */
package com.privotec.measuremap.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.imageutils.SpotIconFetcher;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.PolygonInfoActivity;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GeometriesAdapter extends BaseAdapter<GeometriesAdapter.ViewHolder, RecyclerView.ViewHolder, RecyclerView.ViewHolder, AwesomeGeometry> {
    private static final String TAG = "GeometriesAdapter";
    private static LayoutInflater mLayoutInflater;
    private App app;
    private Context context;
    /**
     * This list is what getItemCount, getItemId, getItemAt and both delete handlers read and
     * change.
     */
    private ArrayList<AwesomeGeometry> data;
    private final int thumbSize;
    /**
     * Holds each MapView that onCreateItemViewHolder creates, one per holder; as a set, adding the
     * same view again has no effect.
     */
    private final HashSet<MapView> mMaps = new HashSet<>();

    public GeometriesAdapter(App app, Context ctx, ArrayList<AwesomeGeometry> data) {
        super(app, data);
        this.data = data;
        context = ctx;
        this.app = app;
        thumbSize = Utils.convertDipToPixels(app, 60.0f);
        mLayoutInflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(context, mLayoutInflater.inflate(R.layout.menu_child_row, null));
        // The map is started when the holder is created, not on every bind, so recycled rows keep
        // their running map; its ready callback may arrive after the first bind.
        holder.initializeMapView();
        mMaps.add(holder.mapView);
        return holder;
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
    protected void onBindItemViewHolder(final ViewHolder holder, final AwesomeGeometry geometry, final int position) {
        final int geoType = geometry.getType();
        // The tag is set before any drawing so that a map which becomes ready later draws this
        // row's geometry, not one bound earlier to the same recycled holder.
        holder.mapView.setTag(geometry);
        // map stays null until onMapReady has run for this holder; after that, each bind redraws
        // directly.
        if (holder.map != null) {
            setMapLocation(app, holder.map, geometry);
        }
        if (geoType == AwesomeGeometry.TYPE_POLYGON) {
            final AwesomePolygon poly = (AwesomePolygon) geometry;
            int shape = poly.getShape();
            holder.title.setText(poly.title);
            holder.subtitle.setVisibility(View.VISIBLE);
            switch (shape) {
                case AwesomePolygon.SHAPE_POLYGON:
                case AwesomePolygon.SHAPE_CIRCLE:
                    holder.subtitle.setText(poly.getPointsCount() + " " + context.getString(R.string.points).toUpperCase());
                    break;
                case AwesomePolygon.SHAPE_RECTANGLE:
                    int pointsCount = poly.getPointsCount();
                    // Rectangles show at most 4 points, so a stored count of 5 still reads "4
                    // POINTS", while polygons and circles show their full count.
                    if (pointsCount > 4)
                        pointsCount = 4;
                    holder.subtitle.setText(pointsCount + " " + context.getString(R.string.points).toUpperCase());
                    break;
            }
            // The marker shows for unlocked polygons and is hidden for locked ones.
            holder.currentPoly.setVisibility(!poly.isLocked ? View.VISIBLE : View.GONE);
            // Listeners are replaced on every bind, so a recycled holder's buttons act on the row
            // it now shows.
            holder.moreInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // the row's current position: the one of bind time is stale after earlier removals
                    int position = holder.getAdapterPosition();
                    // The geometry's id is read from this adapter's list at that position, and the
                    // info screen opens for it.
                    PolygonInfoActivity.showPolygonInfo(app, GeometriesAdapter.this.data.get(position).getId());
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removal waits for "yes" in a dialog that also closes when touched outside;
                    // the title in its message is the one the polygon had at bind time.
                    MaterialDialog dlg = new MaterialDialog.Builder(context)
                            .setTitle(app.getString(R.string.remove_polygon))
                            .setMessage(app.getString(R.string.msg_remove_polygon) + " '" + poly.title + "'?")
                            .setCancelOnTouchOutside(true)
                            .setPositiveButton(app.getString(R.string.yes), new MaterialDialog.OnClickListener() {
                                @Override
                                public boolean onClick(MaterialDialog dialogInterface, int which) {
                                    int position = holder.getAdapterPosition();
                                    // The app model is changed only while it still reports
                                    // polygons, but the list entry is removed either way, and
                                    // notifyItemRemoved updates just that one row.
                                    if (app.hasPolygons())
                                        app.removeGeometry(GeometriesAdapter.this.data.get(position));
                                    GeometriesAdapter.this.data.remove(position);
                                    notifyItemRemoved(position);
                                    return true;
                                }
                            })
                            .setNegativeButton(context.getString(R.string.no), new MaterialDialog.OnClickListener() {
                                @Override
                                public boolean onClick(MaterialDialog dialogInterface, int which) {
                                    return true;
                                }
                            }).create();
                    dlg.show();
                }
            });
        } else if (geoType == AwesomeGeometry.TYPE_SPOT) {
            // Spots have no subtitle or current marker, so both are hidden; this also matters for
            // a recycled holder that last showed a polygon.
            final Spot spot = (Spot) geometry;
            holder.title.setText(spot.name);
            holder.subtitle.setVisibility(View.GONE);
            holder.currentPoly.setVisibility(View.GONE);
            holder.moreInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For a spot, the details button opens the spot's own info window instead of a
                    // separate screen.
                    spot.showInfoWindow();
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MaterialDialog dlg = new MaterialDialog.Builder(context)
                            .setTitle(app.getString(R.string.remove_spot))
                            .setMessage(app.getString(R.string.msg_remove_spot) + " '" + spot.name + "'?")
                            .setCancelOnTouchOutside(true)
                            .setPositiveButton(app.getString(R.string.yes), new MaterialDialog.OnClickListener() {
                                @Override
                                public boolean onClick(MaterialDialog dialogInterface, int which) {
                                    int position = holder.getAdapterPosition();
                                    // Same order as for polygons: the app model is changed only
                                    // while it reports spots, then the list entry goes and that
                                    // row is notified.
                                    if (app.hasSpots())
                                        app.removeGeometry(GeometriesAdapter.this.data.get(position));
                                    GeometriesAdapter.this.data.remove(position);
                                    notifyItemRemoved(position);
                                    return true;
                                }
                            })
                            .setNegativeButton(context.getString(R.string.no), new MaterialDialog.OnClickListener() {
                                @Override
                                public boolean onClick(MaterialDialog dialogInterface, int which) {
                                    return true;
                                }
                            }).create();
                    dlg.show();
                }
            });
        }
    }

    @Override
    protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public long getItemId(int position) {
        // Ids are the geometry's own id, so they stay with a geometry when earlier rows are
        // deleted; with no list, every id is 0.
        return data != null ? data.get(position).getId() : 0;
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    public AwesomeGeometry getItemAt(int position) {
        // A position outside the list throws from ArrayList.get; only a null list yields null.
        return data != null ? data.get(position) : null;
    }

    /**
     * Holds one row's views and its map, and serves as that map's ready callback, so each holder
     * receives its own GoogleMap.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {
        @BindView(R.id.map_view)
        MapView mapView;
        @BindView(R.id.menu_row_title)
        TextView title;
        @BindView(R.id.menu_row_subtitle)
        TextView subtitle;
        @BindView(R.id.menu_current_poly_iv)
        ImageView currentPoly;
        @BindView(R.id.menu_options_ib)
        ImageButton moreInfo;
        @BindView(R.id.menu_ib_icon)
        ImageButton delete;
        Context ctx;

        GoogleMap map;

        /**
         * Guards initializeMapView so that a second call cannot create and resume the same MapView
         * again.
         */
        private boolean mMapInitialized = false;

        public ViewHolder(Context ctx, View itemView) {
            super(itemView);
            this.ctx = ctx;
            ButterKnife.bind(this, itemView);
        }

        public void initializeMapView() {
            if (mapView != null && !mMapInitialized) {
                mMapInitialized = true;
                // The MapView lives outside any activity lifecycle, so it is created with no saved
                // state and resumed by hand before getMapAsync is asked for the map.
                mapView.onCreate(null);
                mapView.onResume();
                mapView.getMapAsync(this);
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Initializes the Maps classes before CameraUpdateFactory and marker icons are used in
            // setMapLocation.
            MapsInitializer.initialize(ctx.getApplicationContext());
            map = googleMap;
            // Gestures and zoom controls are turned off so the preview stays at the camera that
            // setMapLocation sets.
            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            googleMap.clear();

            // The tag holds the geometry from the latest bind; if it is still null, nothing is
            // drawn now, and the next bind draws once map is set.
            AwesomeGeometry data = (AwesomeGeometry) mapView.getTag();

            if (data != null)
                setMapLocation(ctx, map, data);

        }
    }

    /**
     * Called both from bind and from onMapReady; clearing first keeps a recycled map from showing
     * the previous row's marker or polygon.
     */
    private static void setMapLocation(Context ctx, GoogleMap map, AwesomeGeometry data) {

        map.clear();

        switch (data.getType()) {
            case AwesomeGeometry.TYPE_SPOT:
                // The spot icon is a 20dp square, and the camera centres on the spot at zoom 16.
                int spotSize = Utils.convertDipToPixels(ctx, 20.0f);
                Spot spot = (Spot) data;
                LatLng center = spot.getPosition();
                map.addMarker(new MarkerOptions()
                        .position(center)
                        .icon(SpotIconFetcher.getBitmap(ctx, spot.getSpotIconId(), spotSize, spotSize))
                        .title(spot.getName()));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 16.0f));
                break;
            case AwesomeGeometry.TYPE_POLYGON:
                AwesomePolygon poly = (AwesomePolygon) data;
                PolygonOptions polygonOptions = poly.getPreviewPolygonOptions();
                // A polygon is drawn and the camera moved only when the preview options have at
                // least one point; otherwise the map stays cleared at its current camera.
                if ((polygonOptions != null) && (polygonOptions.getPoints() != null) && (polygonOptions.getPoints().size() > 0)) {
                    map.addPolygon(polygonOptions);
                    LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
                    // The bounds come from the polygon's own points, not from the preview options
                    // that were drawn.
                    List<LatLng> locations = poly.getPoints();

                    for (LatLng location : locations) {
                        boundsBuilder.include(location);
                    }
                    // The camera fits every polygon vertex with 30px padding in the row's 60dp
                    // preview, given by size as the map view may not have been laid out yet.
                    int previewSize = Utils.convertDipToPixels(ctx, 60.0f);
                    // For example, if 60dp converts to 120px, 30px of padding on each side leaves
                    // a 60px square for the bounds.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), previewSize, previewSize, 30));
                }
                break;
        }
    }
}
