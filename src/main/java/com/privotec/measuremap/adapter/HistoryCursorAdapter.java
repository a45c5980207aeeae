package com.privotec.measuremap.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privotec.measuremap.R;

public class HistoryCursorAdapter extends CursorAdapter {
    /**
     * Static, so each new adapter replaces the inflater for every instance, and it keeps the last
     * context it was built from.
     */
    private static LayoutInflater inflater = null;

    public HistoryCursorAdapter(Context context, Cursor cursor) {
        // Passing true turns on auto-requery, so the list follows changes to the underlying
        // cursor.
        super(context, cursor, true);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Inflate the list item and set up a view holder to save the references
        View vi = inflater.inflate(R.layout.list_history_item, null, false);
        HistoryViewHolder holder = new HistoryViewHolder(vi);
        vi.setTag(holder);
        return vi;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Populate the row view using values from the Cursor, accessed through the ViewHolder
        HistoryViewHolder holder = (HistoryViewHolder) view.getTag();
        // Reads column 1 of the current row, so the cursor's second column must hold the text to
        // show.
        holder.textView.setText(cursor.getString(1));
    }

    static class HistoryViewHolder {
        TextView textView;

        public HistoryViewHolder(View itemView) {
            textView = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
