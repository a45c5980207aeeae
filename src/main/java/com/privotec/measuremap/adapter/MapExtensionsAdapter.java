/*
 * Lists map styles for MapExtensionsPicker, each with a title, a preview image and a mark on the
 * style in use, plus a purchase row. An item with id -2 is the purchase row. getItemViewType turns
 * that id into VIEW_TYPE_PURCHASE_MAPS, so onCreateViewHolder builds a PurchaseHolder.
 * onBindViewHolder repeats the same test before casting, so the two checks must stay in step. The
 * selected style is read from the application's tile provider.
 */
package com.privotec.measuremap.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.privotec.measuremap.R;
import com.privotec.measuremap.fragments.MapExtensionsPicker;
import com.privotec.measuremap.main.App;

import java.util.ArrayList;

/**
 * Map Extensions Adapter
 * Adapter class for MapExtensionsPicker.
 */
public class MapExtensionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    final static int VIEW_TYPE_ITEM = 0;
    final static int VIEW_TYPE_PURCHASE_MAPS = 1;
    private ArrayList<MapExtensionsPicker.Item> mData;
    private App app;
    private MapExtensionsPicker picker;
    /**
     * Static, so it holds the inflater of the most recently built adapter, and all instances share
     * it.
     */
    static LayoutInflater inflater;

    public MapExtensionsAdapter(MapExtensionsPicker picker, ArrayList<MapExtensionsPicker.Item> data) {
        this.picker = picker;
        this.app = (App)picker.mActivity.getApplication();
        mData = data;
        inflater = picker.mActivity.getLayoutInflater();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The purchase layout is inflated against the parent, so it gets layout params from the
        // RecyclerView; item layouts are inflated with no parent.
        return (viewType == VIEW_TYPE_PURCHASE_MAPS)
                    ? new PurchaseHolder(inflater.inflate(R.layout.map_extensions_purchase_item, parent, false))
                    : new AwesomeHolder(View.inflate(picker.mActivity, R.layout.map_extension_item, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MapExtensionsPicker.Item item = mData.get(position);
        if(item.getId() == -2) {
            PurchaseHolder pholder = (PurchaseHolder)holder;
            // Clicks on the purchase button go straight to the picker, which acts as the listener.
            pholder.purchase.setOnClickListener(picker);
        } else {
            AwesomeHolder aholder = (AwesomeHolder) holder;
            aholder.title.setText(item.getTitle());
            Glide.with(picker.mActivity)
                    .load(item.getUrl())
                    .crossFade()
                    .into(aholder.img);
            // With no tile provider, the selection mark's visibility is not touched; otherwise the
            // mark shows only where the item id equals the provider's current map provider.
            if (app.mTileProvider != null) {
                if (item.getId() == app.mTileProvider.getMapProvider()) {
                    aholder.selection.setVisibility(View.VISIBLE);
                } else {
                    aholder.selection.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        MapExtensionsPicker.Item item = mData.get(position);
        return (item.getId() == -2) ? VIEW_TYPE_PURCHASE_MAPS : VIEW_TYPE_ITEM;
    }

    static class AwesomeHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView img;
        ImageView selection;

        public AwesomeHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.map_extension_title);
            img = (ImageView)itemView.findViewById(R.id.map_extension_img);
            selection = (ImageView)itemView.findViewById(R.id.map_extension_selection);
        }
    }

    static class PurchaseHolder extends RecyclerView.ViewHolder {
        Button purchase;

        public PurchaseHolder(View itemView) {
            super(itemView);
            purchase = (Button)itemView.findViewById(R.id.map_extension_purchase_btn);
        }
    }
}
