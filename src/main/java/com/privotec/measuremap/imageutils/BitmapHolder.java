/*
 * Caches Google Maps BitmapDescriptors for a fixed table of marker and label drawables. Each
 * descriptor is built on first request and kept in static maps for the life of the process.
 * getIdFromKey and getKeyFromResId translate between the KEY_ constants and drawable resource ids.
 * Unscaled descriptors live in a SparseArray, and scaled ones in a HashMap keyed by a string of
 * key, width and height. Scaled entries are built by decoding the drawable and stretching it to
 * the exact size.
 */
package com.privotec.measuremap.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.privotec.measuremap.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.HashMap;

public class BitmapHolder {
    
    /**
     * Unscaled descriptors, indexed by KEY_ value.
     */
    private static SparseArray<BitmapDescriptor> bitmaps = new SparseArray<BitmapDescriptor>();
    /**
     * Scaled descriptors keyed as key-width-height, so each size of a drawable has its own entry;
     * KEY_PIN_BLUE at 48 by 64, for example, is stored as "1-48-64".
     */
    private static HashMap<String, BitmapDescriptor> scaledBitmaps = new HashMap<>();
    
    /**
     * The KEY_ values 0 to 11 serve as cache indices and as prefixes of scaled cache keys, so
     * getIdFromKey needs a case for each of them.
     */
    public static final int KEY_PIN_RED = 0;
    public static final int KEY_PIN_BLUE = 1;
    public static final int KEY_PIN_GRAY = 2;
    public static final int KEY_PIN_PURPLE = 3;
    public static final int KEY_PIN_GREEN = 4;
    
    public static final int KEY_LABEL_BLUE = 5;
    public static final int KEY_LABEL_WHITE = 6;
    public static final int KEY_LABEL_ORANGE = 7;
    public static final int KEY_LABEL_GREEN = 8;
    public static final int KEY_LABEL_PURPLE = 9;
    public static final int KEY_LABEL_RED = 10;
    
    public static final int KEY_CLUSTER = 11;
    
    public static BitmapDescriptor getBitmap(int key) {
        
        BitmapDescriptor b = bitmaps.get(key);
        
        // An unknown key maps to -1, so nothing is built or cached and null is returned unless an
        // entry already exists.
        int resId = getIdFromKey(key);

        if (b == null && resId != -1) {

            b = BitmapDescriptorFactory.fromResource(resId);
            if (b != null) {
                bitmaps.put(key, b);
            }
        }
        
        return b;
        
    }
            
    public static BitmapDescriptor getBitmapFromResource(int resId) {
        
        // The cache is read under the table key for resId, which is -1 for a drawable outside the
        // table.
        int key = getKeyFromResId(resId);
        
        BitmapDescriptor bd = bitmaps.get(key);
        
        if (bd == null && resId != -1) {
            bd = BitmapDescriptorFactory.fromResource(resId);

            if (bd != null) {
                bitmaps.put(resId, bd);
            }
        }
        
        return bd;
        
    }
    
    public static BitmapDescriptor getBitmapFromResource(Context ctx, int resId, int w, int h) {
        
        int key = getKeyFromResId(resId);
        // A drawable outside the table is cached under its own resource id, so each one keeps its
        // own entry; resource ids never equal a KEY_ value.
        if (key == -1) key = resId;
        
        // This method and getBitmapFromKey read and fill the same map, so a table drawable at one
        // size is built only once. R.drawable.ic_pin_blue here and KEY_PIN_BLUE there, both at 48
        // by 64, use the same key "1-48-64".
        BitmapDescriptor bd = scaledBitmaps.get(key + "-" + w + "-" + h);
        
        if (bd == null && resId != -1) {
            
            Bitmap b = getScaledBitmap(ctx, resId, w, h);
            if (b != null) {
                bd = BitmapDescriptorFactory.fromBitmap(b);

                if (bd != null) {
                    scaledBitmaps.put(key + "-" + w + "-" + h, bd);
                }
            }
        }
        
        return bd;
        
    }
    
    /**
     * Like the resource variant, but addressed by KEY_ constant; an unknown key builds nothing.
     */
    public static BitmapDescriptor getBitmapFromKey(Context ctx, int key, int w, int h) {
        
        int resId = getIdFromKey(key);
        
        BitmapDescriptor bd = scaledBitmaps.get(key + "-" + w + "-" + h);
        
        if (bd == null && resId != -1) {
            
            Bitmap b = getScaledBitmap(ctx, resId, w, h);
            if (b != null) {
                bd = BitmapDescriptorFactory.fromBitmap(b);

                if (bd != null) {
                    scaledBitmaps.put(key + "-" + w + "-" + h, bd);
                }
            }
        }
        
        return bd;
        
    }
    
    /**
     * Stretches the decoded drawable to exactly w by h pixels with filtering and does not keep its
     * aspect ratio. w and h must be positive, because createScaledBitmap rejects zero or negative
     * sizes.
     */
    private static Bitmap getScaledBitmap(Context ctx, int resId, int w, int h) {
        Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), resId);
        b = Bitmap.createScaledBitmap(b, w, h, true);
        return b;
    }
    
    /**
     * Maps each KEY_ constant to its drawable and any other value to -1; getKeyFromResId is its
     * inverse, so the two switches must be changed together.
     */
    private static int getIdFromKey(int key) {
        
        switch (key) {
            case KEY_PIN_RED:
                return R.drawable.ic_pin_red;
            case KEY_PIN_BLUE:
                return R.drawable.ic_pin_blue;
            case KEY_PIN_GRAY:
                return R.drawable.ic_pin_grey;
            case KEY_PIN_PURPLE:
                return R.drawable.ic_pin_purple;
            case KEY_PIN_GREEN:
                return R.drawable.ic_pin_green;
            case KEY_LABEL_BLUE:
                return R.drawable.bubble_blue;
            case KEY_LABEL_WHITE:
                return R.drawable.bubble_white;
            case KEY_LABEL_ORANGE:
                return R.drawable.bubble_orange;
            case KEY_LABEL_GREEN:
                return R.drawable.bubble_green;
            case KEY_LABEL_PURPLE:
                return R.drawable.bubble_purple;
            case KEY_LABEL_RED:
                return R.drawable.bubble_red;
            case KEY_CLUSTER:
                return R.drawable.ic_cluster_markers;
            default:
                return -1;
        }
    }
    
    /**
     * A drawable outside the table gives -1, which callers treat as having no table key.
     */
    private static int getKeyFromResId(int resId) {
        
        switch (resId) {
            case R.drawable.ic_pin_red:
                return KEY_PIN_RED;
            case R.drawable.ic_pin_blue:
                return KEY_PIN_BLUE;
            case R.drawable.ic_pin_grey:
                return KEY_PIN_GRAY;
            case R.drawable.ic_pin_purple:
                return KEY_PIN_PURPLE;
            case R.drawable.ic_pin_green:
                return KEY_PIN_GREEN;
            case R.drawable.bubble_blue:
                return KEY_LABEL_BLUE;
            case R.drawable.bubble_white:
                return KEY_LABEL_WHITE;
            case R.drawable.bubble_orange:
                return KEY_LABEL_ORANGE;
            case R.drawable.bubble_green:
                return KEY_LABEL_GREEN;
            case R.drawable.bubble_purple:
                return KEY_LABEL_PURPLE;
            case R.drawable.bubble_red:
                return KEY_LABEL_RED;
            case R.drawable.ic_cluster_markers:
                return KEY_CLUSTER;
            default:
                return -1;
        }
    }
}
