/*
 * Shows cloud devices as RecyclerView rows, one per DeviceInfo, through the item, header and
 * footer hooks of BaseAdapter, where only item rows get holders and content here. Each row is
 * inflated from the device list layout, and the holder binds its views by id with ButterKnife. The
 * row is then filled with the device's type icon, name, relative time of the last upload and its
 * counts of polygons, points and spots. A single PrettyTime instance, made in the constructor,
 * formats the upload time of every row.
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

import com.privotec.measuremap.R;
import com.privotec.measuremap.model.DeviceInfo;
import com.privotec.measuremap.utils.Constants;

import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class CloudDevicesAdapter
        extends BaseAdapter<CloudDevicesAdapter.ItemViewHolder, CloudDevicesAdapter.HeaderViewHolder, RecyclerView.ViewHolder, DeviceInfo> {

    /**
     * One formatter built with the adapter and reused on every bind.
     */
    private PrettyTime prettyTime;

    public CloudDevicesAdapter(Context ctx, List<DeviceInfo> data) {
        super(ctx, data);
        prettyTime = new PrettyTime();
    }

    @Override
    public long getItemId(int position) {
        DeviceInfo item = getItem(position);
        // The id comes from the device's deviceId hash rather than its position, so a device keeps
        // its id when the list reorders; if no item is found at position 3, the id is simply 3.
        return item != null ? item.deviceId.hashCode() : position;
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so its layout params apply, but attachToRoot is false because the
        // RecyclerView attaches the row itself.
        View view = mLayoutInflater.inflate(R.layout.cloud_device_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    protected void onBindItemViewHolder(ItemViewHolder holder, DeviceInfo device, int position) {
        // Phones and 7-inch tablets have their own icons; any other deviceType value, including an
        // unknown one, falls through to the 10-inch tablet icon.
        switch (device.deviceType) {
            case Constants.DeviceType.TYPE_PHONE:
                holder.image.setImageResource(R.drawable.ic_hardware_phone_light);
                break;
            case Constants.DeviceType.TYPE_TABLET_7:
                holder.image.setImageResource(R.drawable.ic_hardware_tablet7_light);
                break;
            default:
                holder.image.setImageResource(R.drawable.ic_hardware_tablet10_light);
                break;
        }
        holder.name.setText(device.name);
        // Date reads lastUploadTimestamp as epoch milliseconds, and PrettyTime turns it into a
        // relative phrase that follows the localized prefix, such as the prefix plus "2 hours
        // ago".
        holder.lastSave.setText(mContext.getString(R.string.last_save)+" "+prettyTime.format(new Date(device.lastUploadTimestamp)));
        // The count comes first and the localized noun follows it, so 5 polygons render as "5 "
        // followed by the polygons string.
        holder.polygons.setText(device.polygonsCount+" "+mContext.getString(R.string.polygons));
        holder.points.setText(device.pointsCount+" "+mContext.getString(R.string.points));
        holder.spots.setText(device.spotsCount+" "+mContext.getString(R.string.spots));
    }

    @Override
    protected void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
    }

    @Override
    protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.device_type_img) ImageView image;
        @BindView(R.id.device_name) TextView name;
        @BindView(R.id.last_save) TextView lastSave;
        @BindView(R.id.polygons_count) TextView polygons;
        @BindView(R.id.points_count) TextView points;
        @BindView(R.id.spots_count) TextView spots;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // This fills the six annotated fields from itemView; until it runs, all of them are
            // null.
            ButterKnife.bind(this, itemView);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
