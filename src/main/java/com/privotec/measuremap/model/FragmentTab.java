package com.privotec.measuremap.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Holds one tab's fragment with its tag, class, arguments, title and type.
 */
public class FragmentTab {
    /* The fragment to be attached */
    public final Fragment fragment;
    /* Fragment tag */
    public final String tag;
    /* Fragment class */
    public final Class<?> clss;
    /* Arguments provided to the fragment at instantiation */
    public Bundle args;
    /* Fragment title */
    public final String title;
    /* Fragment type */
    public final int tabType;

    public FragmentTab(Fragment _fragment, String _tag, Class<?> _class, Bundle _args, String _title, int _type) {
        fragment = _fragment;
        tag = _tag;
        clss = _class;
        args = _args;
        title = _title;
        tabType = _type;
    }
    @Override
    public String toString() {
        // The title is what lists and adapters show for this tab.
        return title;
    }
}
