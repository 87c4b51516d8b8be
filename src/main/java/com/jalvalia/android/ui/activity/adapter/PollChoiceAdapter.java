/*
 * Supplies poll-choice rows to a list view. getCount and getItem read the choice list under a
 * private lock. getView inflates list_poll_choice_item, keeps its text view in a ViewHolder tag so
 * recycled rows skip findViewById, and shows each choice's text when it is non-empty. Selection is
 * kept apart from the rows as a single index, set by selectIndex and read by getmSelectedIndex,
 * plus an integer list that callers fill through getSelectedItems and count with
 * getCheckedItemCount.
 */
package com.jalvalia.android.ui.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvalia.android.api.impl.Poll;
import com.jalvalia.android.ui.activity.PollChoiceModel;
import com.jalvalia.sdk.R;

import java.util.ArrayList;
import java.util.List;

import com.jalvalia.android.utils.StringUtils;

public class PollChoiceAdapter extends ArrayAdapter<PollChoiceModel> {
    
    private Context context;

    /**
     * Only reads of data take this lock; the constructor assigns the list without it.
     */
    private final Object mLock = new Object();

    private List<PollChoiceModel> data;

    LayoutInflater mInflater;
    /**
     * -1 means no row has been chosen yet; selectIndex stores any position without range checking.
     */
    int mSelectedIndex = -1;
    /**
     * Nothing in this class adds to this list, so it only changes through the live reference
     * handed out by getSelectedItems.
     */
    private final List<Integer> mSelectedItems = new ArrayList<Integer>();
    private List<PollChoiceModel> origitems;
    Poll pollItem;

    public static class ViewHolder {
        TextView poll_choice_name;
    }

    public PollChoiceAdapter(Context context, int textViewResourceId, List<PollChoiceModel> data,
                             Poll pollItem) {
        super(context, textViewResourceId, data);
        this.context = context;
        this.data = data;
        this.mInflater = LayoutInflater.from(context);
        this.origitems = new ArrayList<>();
        this.pollItem = pollItem;
    }

    @Override
    public PollChoiceModel getItem(int position) {
        PollChoiceModel item;
        synchronized (mLock) {
            // A null list yields null rather than throwing, while an out-of-range position still
            // throws from List.get.
            item = data != null ? this.data.get(position) : null;
        }
        return item;
    }

    public int getCheckedItemCount() {
        return this.mSelectedItems.size();
    }

    @Override
    public int getCount() {
        int count = 0;
        synchronized (mLock) {
            count = data != null ? this.data.size() : 0;
        }
        return count;
    }

    public List<Integer> getSelectedItems() {
        return mSelectedItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PollChoiceModel item;
        synchronized (mLock) {
            item = this.data.get(position);
        }
        ViewHolder holder;
        // convertView is null only when the list has no row to recycle; otherwise the holder
        // stored in its tag is reused.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_poll_choice_item, null);
            holder = new ViewHolder();
            holder.poll_choice_name = convertView.findViewById(R.id.poll_choice_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (item != null) {
            pollItem.getType().name();
            if (!StringUtils.isEmpty(item.getText())) {
                holder.poll_choice_name.setText(item.getText());
            }
        }
        return convertView;
    }

    public int getmSelectedIndex() {
        return mSelectedIndex;
    }

    public void selectIndex(int position) {
        this.mSelectedIndex = position;
    }
    
}
