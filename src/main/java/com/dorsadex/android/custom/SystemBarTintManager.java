package com.dorsadex.android.custom;

import android.app.Activity;

/**
 * The served SystemBarTint manager under the name the app imports; its SystemBarConfig gives the
 * status and navigation bar insets.
 */
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager {

    /**
     * Everything apart from the constructor is inherited unchanged.
     */
    public SystemBarTintManager(Activity activity) {
        super(activity);
    }
}
