/*
 * Joins several list adapters end to end into one adapter. Each combined position is routed to the
 * child whose range holds it, and that child's local index is used. Item counts and view type
 * counts are summed over the children in the order they were added. View types are shifted by the
 * type counts of the earlier children.
 */
package com.zenrenex.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.zenrenex.util.Ii;

import java.util.ArrayList;
import java.util.List;

public class MultiAdapter extends BaseAdapter {
    public List<Adapter> mGroups;

    public MultiAdapter() {
        mGroups = new ArrayList<Adapter>();
    }

    public MultiAdapter add(Adapter adapter) {
        mGroups.add(adapter);
        return this;
    }

    @Override
    public int getCount() {
        int count = 0;

        for (Adapter group : mGroups) {
            count += group.getCount();
        }

        return count;
    }

    /**
     * Walks the children in order and subtracts each count until the position falls inside one.
     * For example, with counts 3 and 5, position 4 maps to the second child at local index 1. A
     * position past the total gives null.
     */
    private Ii<Adapter, Integer> getRoute(int position) {
        for (Adapter group : mGroups) {
            int count = group.getCount();
            if (position < count)
                return new Ii<Adapter, Integer>(group, position);
            else
                position -= count;
        }

        return null;
    }

    @Override
    public Object getItem(int position) {
        Ii<Adapter, Integer> pair = getRoute(position);
        if (pair == null) return null;
        return pair.fst().getItem(pair.snd());
    }

    @Override
    public long getItemId(int position) {
        // The combined position is used as the id; the child's own item ids are not consulted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Ii<Adapter, Integer> pair = getRoute(position);
        if (pair == null) return null;
        return pair.fst().getView(pair.snd(), convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        // The offset adds up the view type counts of earlier children. With type counts 2 and 1,
        // the second child's type 0 is reported as 2.
        int offset = 0;
        for (Adapter group : mGroups) {
            int count = group.getCount();
            if (position < count) {
                return offset + group.getItemViewType(position);
            }
            else {
                offset += group.getViewTypeCount();
                position -= count;
            }
        }

        return -1;
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Adapter group : mGroups) {
            count += group.getViewTypeCount();
        }

        // Even an adapter with no children reports at least one view type.
        return Math.max(1, count);
    }
}
