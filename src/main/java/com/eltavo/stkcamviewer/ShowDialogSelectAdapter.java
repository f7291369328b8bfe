/*
 * Shows each ShowDialogBean's name as one row of the platform's one-line text layout. The row
 * position also serves as the item ID.
 */
package com.eltavo.stkcamviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevio.xiamen.dvr.dao.ShowDialogBean;

import java.util.List;

/**
 * Rows of a choice dialog, one per ShowDialogBean name.
 */
public class ShowDialogSelectAdapter extends BaseAdapter {

    private Context mContext;
    private List<ShowDialogBean> mList;

    public ShowDialogSelectAdapter(Context context, List<ShowDialogBean> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getItem and getView are not asked for any position.
        return mList == null ? 0 : mList.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because every row this adapter creates is the TextView from
        // simple_list_item_1.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            // Passing parent with attach set to false gives the row the parent's layout params
            // without adding it.
            textView = (TextView) LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        textView.setText(mList.get(position).getName());
        return textView;
    }
}
