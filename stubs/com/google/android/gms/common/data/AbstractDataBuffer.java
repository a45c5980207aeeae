// Stand-in for Google Play services data buffers: a list of results that the caller releases.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T> {
    private final List<T> mItems;

    protected AbstractDataBuffer(List<T> items) {
        mItems = new ArrayList<>(items);
    }

    public int getCount() {
        return mItems.size();
    }

    public T get(int position) {
        return mItems.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return mItems.iterator();
    }

    public void release() {
        mItems.clear();
    }
}
