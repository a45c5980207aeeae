/*
 * Callback reporting a clicked list row view and its position.
 */
package com.privotec.measuremap.listeners;

import android.view.View;

public interface OnRecyclerViewItemClickListener{
    void onItemClick(View view, int position);
}
