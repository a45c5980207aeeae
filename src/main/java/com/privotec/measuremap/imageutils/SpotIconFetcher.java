/*
 * Maps spot icon numbers to the drawable resources in SPOT_ICONS and turns them into Google Maps
 * BitmapDescriptors, either directly from the resource or decoded and scaled to a requested size.
 * Scaled descriptors are kept in a static map keyed "icon-width-height". The getBitmap overloads
 * return null for any number outside 0 to SPOT_ICONS.length - 1, while the two resource lookups
 * index the array unchecked.
 */
package com.privotec.measuremap.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.privotec.measuremap.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.HashMap;

public class SpotIconFetcher {


    private final static String TAG = "SpotIconHolder";
    /**
     * Static, so entries outlive any one caller and grow with each new icon and size combination;
     * for example, icon 3 at 48 by 48 is stored under "3-48-48".
     */
    private static HashMap<String, BitmapDescriptor> scaledBitmaps = new HashMap<String, BitmapDescriptor>();

    /**
     * These negative values never match an array index, so every getBitmap overload returns null
     * for them.
     */
    final static int CUSTOM_SPOT_RED = -1;
    final static int CUSTOM_SPOT_ORANGE = -2;
    final static int CUSTOM_SPOT_BLUE = -3;
    final static int CUSTOM_SPOT_GREEN = -4;
    final static int CUSTOM_SPOT_PURPLE = -5;

    /**
     * An icon's position in this array is the number passed to every lookup, so reordering entries
     * changes which image a stored number shows.
     */
    public static final int[] SPOT_ICONS = {
            R.drawable.ic_spot_star,
            R.drawable.ic_spot_love,
            R.drawable.ic_spot_check,
            R.drawable.ic_spot_home,
            R.drawable.ic_spot_finance,
            R.drawable.ic_spot_camera,
            R.drawable.ic_spot_person,
            R.drawable.ic_spot_clock,
            R.drawable.ic_spot_money,
            R.drawable.ic_spot_medic,
            R.drawable.ic_spot_cafe,
            R.drawable.ic_spot_car,
            R.drawable.ic_spot_bus,
            R.drawable.ic_spot_stream,
            R.drawable.ic_spot_briefcase,
            R.drawable.ic_spot_bag
    };

    public static BitmapDescriptor getBitmap(int icon){
        // The '1' is never read by the two-argument overload, so both overloads give the same
        // result.
        return getBitmap(icon,'1');
    }

    /**
     * Returns null for a negative index, such as the CUSTOM_SPOT values, and for an index equal to
     * or beyond the array length; custom_key is not read.
     */
    public static BitmapDescriptor getBitmap(int icon, char custom_key){
        BitmapDescriptor bd = null;

        if(icon >= 0 && icon < SPOT_ICONS.length){
            bd = BitmapDescriptorFactory.fromResource(SPOT_ICONS[icon]);
        }
        else if(icon == SPOT_ICONS.length){

        }
        return bd;
    }



    /**
     * Decodes and scales only on the first request for a given icon and size; later calls return
     * the stored descriptor, so ctx is used only on that first call.
     */
    public static BitmapDescriptor getBitmap(Context ctx, int icon, int width, int height){

        BitmapDescriptor bd = null;
        int resourceId = 0;

        if(icon >= 0 && icon < SPOT_ICONS.length){
            // scaled descriptors are cached per icon and size
            bd = scaledBitmaps.get(icon+"-"+width+"-"+height);
            if(bd == null) {
                resourceId = getResourceFromId(icon);
                Bitmap bitmap = getScaledBitmap(ctx, resourceId, width, height);
                bd = BitmapDescriptorFactory.fromBitmap(bitmap);
                if(bd != null)
                    scaledBitmaps.put(icon+"-"+width+"-"+height, bd);
            }
        }
        else if(icon == SPOT_ICONS.length){

        }

        return bd;
    }



    /**
     * Indexes the array directly, so a negative value (such as a CUSTOM_SPOT constant) or a value
     * of 16 or more throws ArrayIndexOutOfBoundsException.
     */
    public static int getResourceById(int id){

        return SPOT_ICONS[id];

    }





    private static Bitmap getScaledBitmap(Context ctx, int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId);
        // Scales with filtering to exactly the requested width and height, whatever the source's
        // aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static int getResourceFromId(int id) {
        return SPOT_ICONS[id];
    }

}
