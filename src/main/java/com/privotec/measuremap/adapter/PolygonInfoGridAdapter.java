/*
 * Shows one polygon and its points as a RecyclerView list: position 0 is a header card with the
 * lock state, title, HTML description, point count, area and perimeter, and every later position
 * binds the point at index position - 1. Each point row gets its address through AddressWorker, a
 * street-view image through Glide and coordinates in the unit stored under the "coordinate-unit"
 * preference. The row's edit button opens a dialog that writes the description and visibility
 * flags back onto the point and then rebinds the whole list. The constructor overwrites the static
 * image size and inflater, so these are shared by all instances and set by the most recently built
 * one.
 */
package com.privotec.measuremap.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomePointsList;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.imageutils.AddressWorker;
import com.privotec.measuremap.imageutils.StaticMapFetcher;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Utils;
import com.rey.material.widget.Switch;

import java.text.NumberFormat;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.OSRef;
import uk.me.jstott.jcoord.UTMRef;

public class PolygonInfoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final long ANIM_DEFAULT_SPEED = 1000L;
    /**
     * View type for position 0 only; getItemViewType maps every other position to TYPE_ITEM.
     */
    static final int TYPE_HEADER = 0;
    static final int TYPE_ITEM = 1;

    /**
     * Static and reassigned by each constructor call, so every instance requests street-view
     * images of the same size.
     */
    private static int STREETVIEW_IMAGE_WIDTH;
    private static int STREETVIEW_IMAGE_HEIGHT;

    private AwesomePointsList mPoints;
    private Context mContext;
    /**
     * Static and replaced by each constructor; it also inflates the edit dialog's view, not just
     * the rows.
     */
    private static LayoutInflater mLayoutInflater;
    private NumberFormat nf;
    private App app = App.getInstance();
    private AwesomePolygon mPolygon;
    private SparseBooleanArray positionsMapper;



    /**
     * points may be null, in which case getItemCount returns 0 and not even the header is shown.
     */
    public PolygonInfoGridAdapter(Context context, AwesomePointsList points, AwesomePolygon polygon) {
        mContext = context;
        mPoints = points;
        mPolygon = polygon;

        positionsMapper = new SparseBooleanArray();
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Uses the app's current locale with up to six fraction digits, so in an English locale
        // 12.1234567 is shown as "12.123457" and 51.5 stays "51.5".
        nf = NumberFormat.getNumberInstance(App.currentLocale);
        nf.setMaximumFractionDigits(6);

        // Image width is one grid column of the screen: for example a 1080 px wide screen with 2
        // columns gives 540 px; the height is a fixed 100 dp converted to pixels.
        STREETVIEW_IMAGE_WIDTH = app.mScreenWidth / context.getResources().getInteger(R.integer.polygon_info_cols);
        STREETVIEW_IMAGE_HEIGHT = Utils.convertDipToPixels(mContext, 100);

    }

    /**
     * A null point does nothing. The dialog is prefilled from the point, and only Save copies the
     * edited values back; Cancel leaves the point untouched.
     */
    private void showPinEditDescription(final AwesomePoint aPoint){
        if(aPoint != null){

            View dialogInfo = mLayoutInflater.inflate(R.layout.pin_description_dialog, null);
            final EditText descEt = dialogInfo.findViewById(R.id.info_pin_desc_et);
            final Switch swMap = dialogInfo.findViewById(R.id.info_pin_desc_show_map);
            final Switch swReport = dialogInfo.findViewById(R.id.info_pin_desc_show_report);

            // A null description leaves the edit field empty instead of showing the text "null".
            final String desc = aPoint.getDescription();
            if(desc != null){
                descEt.setText(desc);
            }
            swMap.setChecked(aPoint.showDescription);
            swReport.setChecked(aPoint.showInReport);

            new MaterialDialog.Builder(mContext).setCancelOnTouchOutside(true)
                    .setCustomView(dialogInfo)
                    .setPositiveButton(R.string.save, new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(MaterialDialog dialogInterface, int which) {
                            // Save description
                            aPoint.showInReport = swReport.isChecked();
                            aPoint.setDescriptionVisible(swMap.isChecked());
                            aPoint.setDescription(descEt.getText().toString());

                            // Rebinds every row, header included, so the edited description shows
                            // in its row at once.
                            PolygonInfoGridAdapter.this.notifyDataSetChanged();
                            return true;
                        }
                    }).setNegativeButton(R.string.cancel, new MaterialDialog.OnClickListener() {
                @Override
                public boolean onClick(MaterialDialog dialogInterface, int which) {
                    return true;
                }
            }).create().show();

        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View vi;
        RecyclerView.ViewHolder holder;
        // Any viewType other than TYPE_HEADER gets a point row, matching getItemViewType's two
        // values.
        switch (viewType) {
            case TYPE_HEADER:
                vi = mLayoutInflater.inflate(R.layout.polygon_info_header, null);
                holder = new HeaderViewHolder(vi);
                break;
            default:
                vi = mLayoutInflater.inflate(R.layout.polygon_info_point_item, null);
                holder = new PointViewHolder(vi);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder.getItemViewType() == TYPE_HEADER){
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            if (mPolygon.isLocked) {
                headerHolder.locked.setImageResource(R.drawable.ic_locked_blue);
            } else {
                headerHolder.locked.setImageResource(R.drawable.ic_unlocked_blue);
            }
            headerHolder.title.setText(mPolygon.title == null ? "" : mPolygon.title);
            // The polygon description is parsed as HTML; a null description becomes empty text.
            headerHolder.description.setText(mPolygon.description == null ? "" : Html.fromHtml(mPolygon.description));
            headerHolder.count.setText(mPolygon.getPointsCount() + " " + mContext.getString(R.string.points).toUpperCase());
            headerHolder.area.setText(app.getAreaString(mPolygon.area));
            headerHolder.perimeter.setText(app.getIntermediateDistanceString((float) mPolygon.getPerimeter()));
        } else {
            final PointViewHolder pointHolder = (PointViewHolder) holder;

            // Position 1 maps to list index 0, so the list must hold at least getItemCount() - 1
            // points.
            final AwesomePoint point = mPoints.get(position - 1); // Subtract 1 to adjust for the header view

            // Setup address
            AddressWorker.with(mContext).load(point, pointHolder.address);

            String imgUrl = StaticMapFetcher.getStreetViewImageUrl(STREETVIEW_IMAGE_WIDTH, STREETVIEW_IMAGE_HEIGHT,
                    0, point.getPosition());
            Glide.with(mContext).load(imgUrl).crossFade().into(pointHolder.imgStreetView);

            // Setup number
            pointHolder.number.setText(position + "");

            // Setup coordinate system
            switch (App.getInstance().privatePrefs.getInt("coordinate-unit", 0)) {
                case Constants.CoordinateUnit.UNIT_DECIMAL:
                    // Decimal
                    pointHolder.latitude.setText("" + nf.format(point.latitude));
                    pointHolder.longitude.setText("" + nf.format(point.longitude));
                    pointHolder.cSystem.setText("DEC");
                    break;
                case Constants.CoordinateUnit.UNIT_DMS:
                    // DMS
                    pointHolder.latitude.setText(Utils.decimalToDMS(point.latitude));
                    pointHolder.longitude.setText(Utils.decimalToDMS(point.longitude));
                    pointHolder.cSystem.setText("DMS");
                    break;
                case Constants.CoordinateUnit.UNIT_DM:
                    // DM
                    pointHolder.latitude.setText(Utils.decimalToDM(point.latitude));
                    pointHolder.longitude.setText(Utils.decimalToDM(point.longitude));
                    pointHolder.cSystem.setText("DM");
                    break;
                case Constants.CoordinateUnit.UNIT_UTM: {
                    // UTM
                    int dIndex = App.getInstance().privatePrefs.getInt("utm-datum-index", 0);
                    UTMRef utm = Utils.toUTMRef(point.getPosition(), Constants.Ellipsoide.EQUATORIAL_RADIUS[dIndex], Constants.Ellipsoide.ECCENTRICITY_SQUARED[dIndex]);
                    // In UTM mode the latitude view shows the easting and the longitude view shows
                    // the northing followed by the zone number and latitude band letter.
                    pointHolder.latitude.setText("" + nf.format(utm.getEasting()));
                    pointHolder.longitude.setText(nf.format(utm.getNorthing()) + "  " + utm.getLngZone() + utm.getLatZone());
                    pointHolder.cSystem.setText("UTM");
                    break;
                }
                case Constants.CoordinateUnit.UNIT_OS: {
                    // OS
                    LatLng pOs = new LatLng(point.latitude, point.longitude);
                    OSRef osRef = pOs.toOSRef();
                    pointHolder.latitude.setText("" + nf.format(osRef.getEasting()));
                    pointHolder.longitude.setText("" + nf.format(osRef.getNorthing()));
                    pointHolder.cSystem.setText("OS");
                    break;

                }
                default:
                    break;
            }

            // Setup altitude
            pointHolder.altitude.setText("" + app.getIntermediateDistanceString((float) point.altitude, 4));

            // Setup Angle
            pointHolder.angle.setText(point.getAngle() + "\u00B0");

            // Setup description
            final String desc = point.getDescription();
            pointHolder.description.setText(desc == null ? "" : desc);

            // Setup functions butons

            pointHolder.openAddress.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (point != null)
                        Utils.showInGoogleMaps(mContext, point.address, point.latitude, point.longitude);
                }
            });

            pointHolder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPinEditDescription(point);
                }
            });

            pointHolder.imgStreetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showStreetView(mContext, point.latitude, point.longitude);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the header on top of the points.
        return mPoints == null ? 0 : mPoints.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        if (position == 0) {
            type = TYPE_HEADER;
        } else
            type = TYPE_ITEM;
        return type;
    }

    /**
     * Looks up every point row view once, when the row is inflated, so binding only sets values.
     */
    static class PointViewHolder extends RecyclerView.ViewHolder {

        ImageView imgStreetView;
        TextView number, description, latitude, longitude, altitude, address, angle, cSystem;
        ImageButton openAddress, edit;

        public PointViewHolder(View vi) {
            super(vi);

            number = vi.findViewById(R.id.info_pin_number);

            description = vi.findViewById(R.id.info_pin_desc);

            latitude = vi.findViewById(R.id.info_pin_lat_value);
            longitude = vi.findViewById(R.id.info_pin_lon_value);
            altitude = vi.findViewById(R.id.info_pin_alt_value);
            angle = vi.findViewById(R.id.info_pin_angle_value);

            address = vi.findViewById(R.id.info_pin_address_tv);
            cSystem = vi.findViewById(R.id.pin_info_system_tv);

            openAddress = vi.findViewById(R.id.info_pin_directions);
            edit = vi.findViewById(R.id.info_pin_edit_ib);

            imgStreetView = vi.findViewById(R.id.info_pin_street_view_iv);
        }

    }

    /**
     * Holds the header card's lock icon and text views, found once when the header is inflated.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView locked;
        TextView title, description, count, area, perimeter;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            CardView view = (CardView) itemView.findViewById(R.id.polygon_info_header_card);
            locked = itemView.findViewById(R.id.polygon_info_header_locked_iv);
            title = itemView.findViewById(R.id.polygon_info_header_title_tv);
            description = itemView.findViewById(R.id.polygon_info_header_subtitle_tv);
            count = itemView.findViewById(R.id.polygon_info_header_count_tv);
            area = itemView.findViewById(R.id.polygon_info_header_area_tv);
            perimeter = itemView.findViewById(R.id.polygon_info_header_perimeter_tv);
        }
    }
}
