/*
 * Holds its own copy of the rows and answers the count, item and id queries from it, so subclasses
 * only need getView.
 */
package com.brilatia.iotcam.ui;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A BaseAdapter over a list of objects; subclasses only build the views.
 */
public abstract class ListAdapter extends BaseAdapter {

    /**
     * Never null: setData replaces it with an empty list when given null.
     */
    private List<Object> mData = new ArrayList<>();

    public List<?> getData() {
        return mData;
    }

    public void setData(List<?> objList) {
        setData(objList, true);
    }

    public void setData(List<?> objList, boolean notifyDataChanged) {
        // The list is copied, so later changes to the caller's list do not show up until setData
        // is called again.
        mData = (objList != null) ? new ArrayList<Object>(objList) : new ArrayList<Object>();
        if (notifyDataChanged) {
            notifyDataChanged();
        }
    }

    public void clearData() {
        clearData(true);
    }

    public void clearData(boolean notifyDataChanged) {
        mData.clear();
        if (notifyDataChanged) {
            notifyDataChanged();
        }
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // A position out of range gives null rather than throwing.
        return (position >= 0 && position < mData.size()) ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not stay with an item when the data changes.
        return position;
    }
}
