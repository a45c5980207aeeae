/*
 * Provides a RecyclerView adapter over a list of T that can wrap the data rows with an optional
 * header, an optional footer and an optional progress row at the top or bottom. Rows run in this
 * order: top progress, header, data, footer, bottom progress. getItemCount and getItemViewType
 * work out that layout from three flags and the progress position. onCreateViewHolder and
 * onBindViewHolder build progress rows themselves and pass every other type to abstract hooks. The
 * mutators edit mData first and then notify at adapter positions from toAdapterPosition, so the
 * flags must only change through their setters to keep notifications in step.
 */
package com.privotec.measuremap.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privotec.measuremap.R;
import com.rey.material.widget.ProgressView;

import java.util.List;

/**
 * VH, HV and FV are the holder types for data, header and footer rows; the adapter itself uses the
 * plain ViewHolder type so progress holders also fit, and binding casts back to the subclass
 * types.
 */
public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder, HV extends RecyclerView.ViewHolder, FV extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "BaseAwesomeAdapter";

    /**
     * Values for the progressPosition argument of setProgressEnabled; bottom is the default.
     */
    public static final int PROGRESS_POSITION_TOP = 0;
    public static final int PROGRESS_POSITION_BOTTOM = 1;

    /**
     * A data-row type of 1, 2 or 3 from getItemType would be built and bound by the header, footer
     * or progress branch instead of the item hooks.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_FOOTER = 2;
    private static final int VIEW_TYPE_PROGRESS = 3;

    protected Context mContext;
    /**
     * Held by reference, not copied, so the mutators below change the caller's list in place.
     */
    protected List<T> mData;
    protected LayoutInflater mLayoutInflater;

    private int mProgressPosition = PROGRESS_POSITION_BOTTOM;
    private boolean isProgressEnabled;
    private boolean mIsFooterEnabled = false;
    private boolean mIsHeaderEnabled = false;

    protected OnItemClickListener<T> onItemClickListener;

    public BaseAdapter(Context ctx, List<T> data) {
        mContext = ctx;
        mData = data;
        mLayoutInflater = LayoutInflater.from(ctx);
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        // Null data counts as zero rows, so with only a header and a footer enabled the count is
        // 2.
        int count = 0;
        if(mData != null)
            count = mData.size();

        if(isProgressEnabled) {
            count++;
        }

        if(mIsHeaderEnabled) {
            count++;
        }

        if(mIsFooterEnabled) {
            count++;
        }

        return count;
    }

    @Override
    public final int getItemViewType(int position) {

        // Example with 3 items, header, footer and bottom progress: the count is 6, position 5 is
        // progress, 4 is the footer (count minus 2), 0 is the header and 1 to 3 are data. With top
        // progress instead, 0 is progress, 1 the header, 2 to 4 data and 5 the footer.
        if(isProgressEnabled && mProgressPosition == PROGRESS_POSITION_BOTTOM && position >= getItemCount() - 1 ||
                isProgressEnabled && mProgressPosition == PROGRESS_POSITION_TOP && position == 0) {
            return VIEW_TYPE_PROGRESS;
        }
        else if(mIsHeaderEnabled && isProgressEnabled && mProgressPosition == PROGRESS_POSITION_TOP && position == 1) {
            return VIEW_TYPE_HEADER;
        }
        else if(mIsHeaderEnabled && position == 0) {
            return VIEW_TYPE_HEADER;
        }
        else if(mIsFooterEnabled && isProgressEnabled && mProgressPosition == PROGRESS_POSITION_BOTTOM && position == getItemCount() - 2) {
            return VIEW_TYPE_FOOTER;
        }
        else if(mIsFooterEnabled && position == getItemCount() - 1) {
            return VIEW_TYPE_FOOTER;
        }
        // Data rows reach getItemType with the adapter position, not the data index.
        return getItemType(position);
    }

    public int getItemType(int position) {
        return VIEW_TYPE_ITEM;
    }

    public void setProgressEnabled(boolean isEnabled) {
        // Keeps the progress position already stored.
        setProgressEnabled(isEnabled, mProgressPosition);
    }

    /**
     * The notify calls run before the flag is stored, so getItemCount() still reflects the old
     * state; a row leaves from the position it had. Changing only the position while enabled
     * sends no notification.
     */
    public void setProgressEnabled(boolean isEnabled, int progressPosition) {
        if(isProgressEnabled != isEnabled) {
            if(isEnabled) {
                // Inserts at 0 for a top row, or at the old count, which becomes the last row once
                // the flag is set. Example: 4 rows with bottom progress inserts at 4.
                notifyItemInserted(progressPosition == PROGRESS_POSITION_TOP ? 0 : getItemCount());
            }
            else {
                // Removal uses the stored position, where the row is shown now, not the argument.
                notifyItemRemoved(mProgressPosition == PROGRESS_POSITION_TOP ? 0 : getItemCount() - 1);
            }
        }
        mProgressPosition = progressPosition;
        isProgressEnabled = isEnabled;
    }

    public void setHeaderViewEnabled(boolean isHeaderEnabled) {
        if(isHeaderEnabled != mIsHeaderEnabled) {
            int position;
            // A header sits below a top progress row at 1, otherwise at 0.
            if(isProgressEnabled && mProgressPosition == PROGRESS_POSITION_TOP) {
                position = 1;
            }
            else {
                position = 0;
            }

            if(isHeaderEnabled) {
                notifyItemInserted(position);
            }
            else {
                notifyItemRemoved(position);
            }
        }
        mIsHeaderEnabled = isHeaderEnabled;
    }

    public void setFooterViewEnabled(boolean isFooterEnabled) {
        if(isFooterEnabled != mIsFooterEnabled) {
            int position;
            // The position is computed from the count before the flag changes: a new footer goes
            // in at it (ahead of a bottom progress row); a present one sits one before it.
            if(isProgressEnabled && mProgressPosition == PROGRESS_POSITION_BOTTOM) {
                position = getItemCount() - 1;
            }
            else {
                position = getItemCount();
            }

            if(isFooterEnabled) {
                notifyItemInserted(position);
            }
            else {
                notifyItemRemoved(position - 1);
            }
        }
        mIsFooterEnabled = isFooterEnabled;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Progress rows are inflated here from item_progress; the other types come from subclass
        // hooks.
        if(viewType == VIEW_TYPE_PROGRESS) {
            View rootView = mLayoutInflater.inflate(R.layout.item_progress, parent, false);
            holder = new ProgressViewHolder(rootView);
        }
        else if(viewType == VIEW_TYPE_HEADER) {
            holder = onCreateHeaderViewHolder(parent, viewType);
        }
        else if(viewType == VIEW_TYPE_FOOTER) {
            holder = onCreateFooterViewHolder(parent, viewType);
        }
        else {
            holder = onCreateItemViewHolder(parent, viewType);
        }

        return holder;
    }

    /**
     * The casts to HV, FV and VH are unchecked and hold only if the create hooks return those
     * types for the matching view types.
     */
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // check if this position is a progress
        if(holder.getItemViewType() == VIEW_TYPE_PROGRESS) {
            ((ProgressViewHolder)holder).progressView.start();
        }
        else if(holder.getItemViewType() == VIEW_TYPE_HEADER) {
            onBindHeaderViewHolder((HV) holder, position);
        }
        else if(holder.getItemViewType() == VIEW_TYPE_FOOTER) {
            onBindFooterViewHolder((FV) holder, position);
        }
        else {
            // Turns the adapter position back into a data index. Example: top progress and header
            // on, position 2 gives index 0.
            int itemPos = position;
            if(mIsHeaderEnabled)
                itemPos--;

            if(isProgressEnabled && mProgressPosition == PROGRESS_POSITION_TOP)
                itemPos--;

            // getItem returns null for an index at or past the size, so item may be null.
            final T item = getItem(itemPos);

            // listen for the onClick
            if(onItemClickListener != null) {
                // A fresh listener is attached on each bind, but only while a listener is
                // registered; it captures this bind's item.
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Checked again at click time because the listener can be cleared after
                        // binding; the position reported is the one at click time.
                        if(onItemClickListener != null)
                            onItemClickListener.onItemClick(holder, item, holder.getAdapterPosition());
                    }

                });
            }

            // The subclass gets the adapter position, not itemPos.
            onBindItemViewHolder((VH) holder, item, position);
        }
    }

    public List<T> getData() {
        return mData;
    }

    /**
     * Swaps the list without any notification, so the view is not told of the change.
     */
    public void setNewData(List<T> newData) {
        mData = newData;
    }

    /**
     * With no list yet, the new one is stored and fully refreshed; otherwise the held list is
     * edited in place toward newData with per-row notifications, and newData itself is not stored.
     * Removals run first, so additions and moves index into a list without stale rows.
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

        int position = mData.size();
        for(T item : data) {
            mData.add(item);
            // Positions are data indexes, notified past a header and a top progress row.
            notifyItemInserted(toAdapterPosition(position++));
        }
    }

    public void addItems(int toPosition, List<T> data) {
        if(mData == null) {
            setData(data);
            return;
        }

        // Each item goes after the one before, so the block keeps its order starting at
        // toPosition.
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
            // The size is taken after the add, so the new item's index is one less.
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
     * The adapter position of a data index: data rows follow a top progress row and the header.
     */
    private int toAdapterPosition(int index) {
        int position = index;
        if(mIsHeaderEnabled)
            position++;

        if(isProgressEnabled && mProgressPosition == PROGRESS_POSITION_TOP)
            position++;
        return position;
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
            // Example: held [A, C] and new [A, B, C]; B is missing at i = 1 and is inserted at 1,
            // giving [A, B, C].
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
            // Walks backwards, moving each model from where it now sits to its target. Example:
            // held [B, A] and new [A, B]; at toPosition 1, B moves from 0 to 1 giving [A, B], and
            // at 0 A is already in place.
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
     * Holder for progress rows; the progress view is looked up once here and started on each bind.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressView progressView;

        public ProgressViewHolder(View v) {
            super(v);
            progressView = (ProgressView) v.findViewById(R.id.progress_view);
        }
    }

    /**
     * Receives the holder, its bound item (which may be null) and the adapter position at click
     * time.
     */
    public interface OnItemClickListener<T> {
        void onItemClick(RecyclerView.ViewHolder holder, T item, int position);
    }

    /**
     * Data rows are created with whatever type getItemType returned.
     */
    public abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract HV onCreateHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract FV onCreateFooterViewHolder(ViewGroup parent, int viewType);

    /**
     * position is the adapter position, which counts header and top progress rows.
     */
    protected abstract void onBindItemViewHolder(VH holder, T item, int position);

    protected abstract void onBindHeaderViewHolder(HV holder, int position);

    protected abstract void onBindFooterViewHolder(FV holder, int position);

    /**
     * Redeclared abstract, so every subclass has to supply item ids.
     */
    @Override
    public abstract long getItemId(int position);
}
