package com.dorsadex.android.custom.robototextview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Hands out Roboto typefaces by code, created once and cached; the system sans-serif families
 * are Roboto, so no font assets are needed.
 */
public class RobotoTypefaceManager {

    public static final int ROBOTO_MEDIUM = 16;

    private static final SparseArray<Typeface> sTypefaces = new SparseArray<>();

    public static Typeface obtainTypeface(Context context, int typefaceValue) {
        // The lock makes the lookup and the put one step, so each typeface is created only once
        // across threads.
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(typefaceValue);
            if (typeface == null) {
                // ROBOTO_MEDIUM is the only code served; any other code throws.
                if (typefaceValue != ROBOTO_MEDIUM) {
                    throw new IllegalArgumentException("Unknown typeface code " + typefaceValue);
                }
                // The system medium sans-serif, so no font file is loaded.
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                sTypefaces.put(typefaceValue, typeface);
            }
            return typeface;
        }
    }
}
