/*
 * Shows a popup grid of spot icons dropped down under an anchor view and reports the tapped icon
 * to a listener. The constructor builds the popup at once through create, whose adapter draws each
 * cell from SpotIconFetcher.SPOT_ICONS, so show can be called right after construction. A tap
 * passes the cell's position and drawable resource id to the listener and then closes the popup.
 */
package com.privotec.measuremap.fragments;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.privotec.measuremap.R;
import com.privotec.measuremap.imageutils.SpotIconFetcher;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Utils;

public class SpotIconPicker {
    private Activity mActivity;
    private PopupWindow mPopupWindow;
    private App app;
    private View mAnchor;
    private OnIconPickedListener onIconPickedListener;

    public SpotIconPicker(Activity activity, View anchor, OnIconPickedListener onIconPickedListener) {
        this.mActivity = activity;
        this.onIconPickedListener = onIconPickedListener;
        app = (App) activity.getApplication();
        mAnchor = anchor;
        // Building the popup in the constructor means mPopupWindow is never null when show runs;
        // calling create again replaces it with a fresh one.
        create();
    }

    public void create() {
        View view = View.inflate(mActivity, R.layout.spot_icon_picker, null);
        GridView gridview = (GridView) view.findViewById(R.id.gridview);
        gridview.setAdapter(new BaseAdapter() {
            public int getCount() {
                // The grid size follows the icon array length, so adding an icon there adds a cell
                // without other changes.
                return SpotIconFetcher.SPOT_ICONS.length;
            }

            public Object getItem(int position) {
                return SpotIconFetcher.SPOT_ICONS[position];
            }

            public long getItemId(int position) {
                // The item id is the drawable resource id itself, which is also what the click
                // handler reports.
                return SpotIconFetcher.SPOT_ICONS[position];
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView;
                // A recycled cell from the grid is reused and only its image and layout params are
                // reset, so a cell must never keep state from its previous position.
                if (convertView == null) {
                    imageView = new ImageView(mActivity);
                } else {
                    imageView = (ImageView) convertView;
                }
                imageView.setImageResource(SpotIconFetcher.SPOT_ICONS[position]);
                imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.WRAP_CONTENT,
                        GridView.LayoutParams.WRAP_CONTENT));
                return imageView;
            }
        });
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onIconPickedListener != null) {
                    onIconPickedListener.onIconPicked(position, SpotIconFetcher.SPOT_ICONS[position]);
                }
                // The popup closes on every tap, even when no listener was given.
                mPopupWindow.dismiss();
            }
        });
        // Width is a fixed 350 dp converted to pixels for the device, while the height wraps the
        // grid content.
        mPopupWindow = new PopupWindow(view, Utils.convertPixelsFromDp(app, 350.0F), WindowManager.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        // A background drawable is set because a PopupWindow on older Android versions only
        // dismisses on outside touches or the back key when it has one.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    public void show() {
        mPopupWindow.showAsDropDown(mAnchor);
    }

    public interface OnIconPickedListener {
        void onIconPicked(int position, int drawable);
    }
}
