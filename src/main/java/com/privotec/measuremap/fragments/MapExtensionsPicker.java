/*
 * Shows the map providers in a dialog list and switches the base map to the one tapped. update
 * fills mItems from the map_providers string array and hands that list to a MapExtensionsAdapter.
 * The picker takes the clicks itself, attaching its listener to each row when the row is attached.
 * A tap either starts the purchase through the host activity, or applies the provider, stores its
 * id in the private preferences and closes the dialog.
 */
package com.privotec.measuremap.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.privotec.measuremap.R;
import com.privotec.measuremap.adapter.MapExtensionsAdapter;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.tiles.AwesomeMixedTileProvider;
import com.privotec.measuremap.utils.Constants.PrivatePrefs;

import java.util.ArrayList;

/**
 * Lists the map providers; the one picked becomes the base map and is remembered. The extra maps
 * (every provider but Google's) are listed once bought; until then the purchase row (id -2) is.
 */
public class MapExtensionsPicker extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "MapExtensionsPicker";
    /**
     * Provider ids are array indexes, so a negative id cannot clash with any of them.
     */
    private static final int ID_PURCHASE = -2;

    public BaseMainActivity mActivity;
    private final ArrayList<Item> mItems = new ArrayList<>();
    private RecyclerView mList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseMainActivity; any other host fails this cast.
        mActivity = (BaseMainActivity) context;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mList = new RecyclerView(mActivity);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        // The adapter's rows take no clicks of their own: the picker gets them.
        mList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Each row is wired as it is attached, so recycled rows and rows from a later
                // adapter get the listener too.
                view.setOnClickListener(MapExtensionsPicker.this);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        update();
        return new AlertDialog.Builder(mActivity).setTitle(R.string.map_providers).setView(mList).create();
    }

    /** Lists the providers the purchase state allows (nothing to do once the picker is closed). */
    public void update() {
        if (!isAdded()) {
            return;
        }
        String[] names = getResources().getStringArray(R.array.map_providers);
        mItems.clear();
        // A provider's id is its index in map_providers, so the array must follow the provider
        // ids. Example: without the purchase, only the Google entry is listed, followed by the
        // purchase row.
        for (int id = 0; id < names.length; id++) {
            if (id == AwesomeMixedTileProvider.PROVIDER_GOOGLE || mActivity.isExtraMapsPurchased()) {
                // a world tile of the provider stands for it
                mItems.add(new Item(id, names[id], AwesomeMixedTileProvider.getUrl(0, id, 0, 0, 0, 1)));
            }
        }
        if (!mActivity.isExtraMapsPurchased()) {
            mItems.add(new Item(ID_PURCHASE, null, null));
        }
        // A new adapter on each call, over the same mItems list that onClick indexes by position.
        mList.setAdapter(new MapExtensionsAdapter(this, mItems));
    }

    @Override
    public void onClick(View v) {
        // The purchase button is recognised by its view ID. Any other view is a row, and its
        // adapter position indexes mItems.
        int id = v.getId() == R.id.map_extension_purchase_btn ? ID_PURCHASE : mItems.get(mList.getChildAdapterPosition(v)).getId();
        if (id == ID_PURCHASE) {
            mActivity.purchaseExtraMaps();
            return;
        }
        App app = (App) mActivity.getApplication();
        app.setMapProvider(mActivity, id);
        // Stored only after the map has been switched.
        app.privatePrefs.edit().putInt(PrivatePrefs.KEY_CURRENT_TILE_PROVIDER, id).apply();
        dismiss();
    }

    public static class Item {
        private final int mId;
        private final String mTitle;
        private final String mUrl;

        Item(int id, String title, String url) {
            mId = id;
            mTitle = title;
            mUrl = url;
        }

        public int getId() {
            return mId;
        }

        public String getTitle() {
            return mTitle;
        }

        /** The provider's preview image. */
        public String getUrl() {
            return mUrl;
        }
    }
}
