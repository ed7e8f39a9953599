/*
 * Backs a single-choice list of encoding names held in the given list. One index, mCheckPos, is
 * the only selection state: setEncode or a row tap changes it, getCheckPos and getEncodeType read
 * it, and each change calls notifyDataSetChanged so every visible row redraws its check mark.
 */
package com.galrevik.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/** The encoding dialog's list: one single-choice row an entry; tapping a row checks it. */
public class EncodeListAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<String> mList;
    /**
     * An index into mList; it starts at 0, so the first entry stays checked until setEncode or a
     * tap changes it.
     */
    private int mCheckPos = 0;

    public EncodeListAdapter(Context context, List<String> list) {
        mContext = context;
        mList = list;
    }

    /** Checks the entry with that text, or the first (Auto) where none has it. */
    public void setEncode(String encodeType) {
        int pos = mList.indexOf(encodeType);
        // indexOf gives -1 for a text not in the list, so an unknown name such as a misspelt one
        // falls back to index 0.
        mCheckPos = pos < 0 ? 0 : pos;
        notifyDataSetChanged();
    }

    public int getCheckPos() {
        return mCheckPos;
    }

    public String getEncodeType() {
        return mList.get(mCheckPos);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is a row this adapter returned before, so the cast to CheckedTextView holds;
        // a new row is inflated against parent without attaching it.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        row.setText(mList.get(position));
        row.setChecked(position == mCheckPos);
        // A new listener on each bind captures the position the row shows now, so a recycled row
        // selects its current entry, not an old one.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckPos = position;
                notifyDataSetChanged();
            }
        });
        return row;
    }
}
