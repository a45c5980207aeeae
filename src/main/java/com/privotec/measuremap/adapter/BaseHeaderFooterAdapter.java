/*
 * Provides a RecyclerView adapter over a list of T with an optional header as the first row and an
 * optional footer as the last. getItemCount and getItemViewType follow two flags, which should
 * only change through setHeaderEnabled and setFooterEnabled so the notifications match.
 * toAdapterPosition and toDataIndex shift by one for the header, so data mutators notify at
 * adapter positions and binding reads the right item. onCreateViewHolder and onBindViewHolder pass
 * each row type to abstract hooks. setData diffs a new list against the held one by equals, in the
 * order removals, additions, moves.
 */
package com.privotec.measuremap.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseHeaderFooterAdapter<VH extends RecyclerView.ViewHolder, HV extends RecyclerView.ViewHolder, FV extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "BaseAwesomeAdapter";

    /**
     * Header and footer use negative types, so any non-negative type from getItemType cannot clash
     * with them.
     */
    private static final int VIEW_ITEM = 0;
    private static final int VIEW_HEADER = -1;
    private static final int VIEW_FOOTER = -2;

    protected Context mContext;
    protected List<T> mData;
    protected LayoutInflater mLayoutInflater;

    private boolean isFooterEnabled;
    private boolean isHeaderEnabled;
    /**
     * When false, onBindViewHolder sets no click listener, so this class never calls
     * onItemClickListener.
     */
    private boolean handleItemClick = true;

    private OnItemClickListener<T> onItemClickListener;

    public BaseHeaderFooterAdapter(Context ctx, List<T> data){
        // Defaults to handling item clicks.
        this(ctx, data, true);
    }

    public BaseHeaderFooterAdapter(Context ctx, List<T> data, boolean handleItemClick) {
        mContext = ctx;
        mData = data;
        this.handleItemClick = handleItemClick;
        mLayoutInflater = LayoutInflater.from(ctx);
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        // Example: 3 items with header and footer give 5 rows; null data with both gives 2.
        int count = 0;
        if(mData != null)
            count = mData.size();

        if(isHeaderEnabled)
            count++;

        if(isFooterEnabled)
            count++;

        return count;
    }

    @Override
    public final int getItemViewType(int position) {
        // The footer is the last row; with a header on, data rows start at 1, so the item type
        // is asked for the data index.
        return isFooterEnabled && position == getItemCount() - 1 ? VIEW_FOOTER : isHeaderEnabled && position == 0 ? VIEW_HEADER : getItemType(toDataIndex(position));
    }

    public int getItemType(int position) {
        return VIEW_ITEM;
    }

    /**
     * The header always sits at position 0, so switching it inserts or removes row 0.
     */
    public void setHeaderEnabled(boolean isEnabled) {
        if(isHeaderEnabled != isEnabled) {
            if(isEnabled)
                notifyItemInserted(0);
            else
                notifyItemRemoved(0);
        }
        isHeaderEnabled = isEnabled;
    }

    public void setFooterEnabled(boolean isEnabled) {
        if(isFooterEnabled != isEnabled) {
            // Notify runs before the flag is stored, so the count does not hold a new footer.
            if(isEnabled)
                notifyItemInserted(getItemCount());
            else
                notifyItemRemoved(getItemCount() - 1);
        }
        isFooterEnabled = isEnabled;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == VIEW_FOOTER ? onCreateFooterHolder(parent, viewType) :
               viewType == VIEW_HEADER ? onCreateHeaderHolder(parent, viewType): onCreateHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Header and footer hooks are given no position.
        if(holder.getItemViewType() == VIEW_FOOTER) {
            onBindFooterViewHolder((FV) holder);
        }
        else if(holder.getItemViewType() == VIEW_HEADER) {
            onBindHeaderViewHolder((HV)holder);
        }
        else {
            // Example: with the header on, position 1 reads data index 0; getItem gives null past
            // the end.
            final T item = getItem(toDataIndex(position));

            // The listener is replaced on every bind and captures this bind's item.
            if(handleItemClick) {
                // listen for the onClick
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Checked at click time because the listener can be set or cleared after
                        // binding; the position is read at click time too.
                        if(onItemClickListener != null)
                            onItemClickListener.onItemClick(holder, item, holder.getAdapterPosition());
                    }

                });
            }

            // The subclass gets the adapter position, not the data index.
            onBindViewHolder((VH) holder, item, position);
        }
    }

    public List<T> getData() {
        return mData;
    }

    /**
     * With no list yet, the new one is stored and fully refreshed; otherwise the held list is
     * edited in place toward newData, and newData itself is not stored.
     */
    public void setData(List<T> newData) {
        if(mData == null) {
            mData = newData;
            notifyDataSetChanged();
        } else {
            applyAndAnimateRemovals(newData);
            applyAndAnimateAdditions(newData);
            applyAndAnimateMovedItems(newData);
        }
    }

    public void addItems(List<T> data) {
        // With no list yet, setData stores data as the list itself.
        if(mData == null) {
            setData(data);
            return;
        }

        // Starts at the old size, so each item's index is known before it is added.
        int position = mData.size();
        for(T item : data) {
            mData.add(item);
            notifyItemInserted(toAdapterPosition(position++));
        }
    }

    public void addItems(int toPosition, List<T> data) {
        if(mData == null) {
            setData(data);
            return;
        }

        // Each item goes after the one before, keeping the block's order from toPosition.
        int position = toPosition;
        for(T item : data) {
            mData.add(position, item);
            notifyItemInserted(toAdapterPosition(position++));
        }
    }

    /**
     * Returns null for null data or for an index at or past the size.
     */
    public T getItem(int position) {
        if(mData != null && mData.size() > position)
            return mData.get(position);
        return null;
    }

    /**
     * With null data nothing is added and nothing is notified; the same holds for the indexed
     * overload.
     */
    public void addItem(T item) {
        if(mData != null) {
            mData.add(item);
            // The size is read after the add, so the new item's index is one less.
            notifyItemInserted(toAdapterPosition(mData.size() - 1));
        }
    }

    public void addItem(int position, T item) {
        if(mData != null) {
            mData.add(position, item);
            notifyItemInserted(toAdapterPosition(position));
        }
    }

    /**
     * toPosition is an index into the list after the item has been removed.
     */
    public void moveItem(int fromPosition, int toPosition) {
        if(mData != null) {
            final T model = mData.remove(fromPosition);
            mData.add(toPosition, model);
            notifyItemMoved(toAdapterPosition(fromPosition), toAdapterPosition(toPosition));
        }
    }

    /**
     * Returns null and notifies nothing when data is null.
     */
    public T removeItem(int position) {
        T item = null;
        if(mData != null) {
            item = mData.remove(position);
            notifyItemRemoved(toAdapterPosition(position));
        }
        return item;
    }

    /**
     * The adapter position of a data index, which is one more with the header on.
     */
    private int toAdapterPosition(int index) {
        // Example: header on, index 0 is notified as position 1.
        return isHeaderEnabled ? index + 1 : index;
    }

    /**
     * The data index of an adapter position, which is one less with the header on.
     */
    private int toDataIndex(int position) {
        return isHeaderEnabled ? position - 1 : position;
    }

    private void applyAndAnimateRemovals(List<T> newData) {
        if(mData != null) {
            // Walks from the end so that removing index i does not shift the indexes still to
            // visit.
            for (int i = mData.size() - 1; i >= 0; i--) {
                final T model = mData.get(i);
                if (!newData.contains(model)) {
                    removeItem(i);
                }
            }
        }
    }

    private void applyAndAnimateAdditions(List<T> newData) {
        if(mData != null) {
            // Example: held [A, C] and new [A, B, C]; B is missing at i = 1 and is inserted at 1.
            for (int i = 0, count = newData.size(); i < count; i++) {
                final T model = newData.get(i);
                if (!mData.contains(model)) {
                    addItem(i, model);
                }
            }
        }
    }

    private void applyAndAnimateMovedItems(List<T> newData) {
        if(mData != null) {
            // Walks backwards, moving each model to its target index. Example: held [B, A] and new
            // [A, B]; B moves from 0 to 1 and then A is already at 0.
            for (int toPosition = newData.size() - 1; toPosition >= 0; toPosition--) {
                final T model = newData.get(toPosition);
                final int fromPosition = mData.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }
    }

    /**
     * Receives the holder, its bound item (which may be null) and the adapter position at click
     * time.
     */
    public interface OnItemClickListener<T> {
        void onItemClick(RecyclerView.ViewHolder holder, T item, int position);
    }

    public abstract VH onCreateHolder(ViewGroup parent, int viewType);

    public abstract HV onCreateHeaderHolder(ViewGroup parent, int viewType);

    public abstract FV onCreateFooterHolder(ViewGroup parent, int viewType);

    /**
     * position is the adapter position, which counts the header.
     */
    protected abstract void onBindViewHolder(VH holder, T item, int position);

    protected abstract void onBindHeaderViewHolder(HV holder);

    protected abstract void onBindFooterViewHolder(FV holder);
}
