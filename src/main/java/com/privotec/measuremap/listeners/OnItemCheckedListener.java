/*
 * Callback giving a list item's new checked state and its position.
 */
package com.privotec.measuremap.listeners;

public interface OnItemCheckedListener {
    void onItemChecked(boolean isChecked, int actualPosition);
}
