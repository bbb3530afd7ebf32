/*
 * Base list adapter that keeps a List and answers count and item lookups from it. A null list
 * counts as empty, and an index past the end gives null. Subclasses still provide getView and
 * getItemId. The add methods notify the view, the replace methods do not, and the refresh methods
 * swap the list and notify.
 */
package kr.e777.UB500DVR.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected List<T> mList;

    public BaseListAdapter() {
    }

    public BaseListAdapter(List<T> list) {
        mList = list;
    }

    @Override
    public int getCount() {
        // The no-argument constructor leaves mList null, and this check makes that case show as an
        // empty list.
        if (mList == null) return 0;
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        // Returns null only at or past the end. A negative position still reaches mList.get, which
        // throws.
        if (mList == null || mList.size() <= position) return null;
        return mList.get(position);
    }

    public void addItem(T item) {
        // Needs a non-null mList, so after the no-argument constructor, first set a list through
        // refreshList or replaceList.
        mList.add(item);
        notifyDataSetChanged();
    }

    public void addList(List<T> list) {
        mList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Java picks this more specific overload for any argument typed as ArrayList. Such a call
     * replaces the held list instead of appending to it.
     */
    public void addList(ArrayList<T> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public void replaceList(List<T> list) {
        // Does not call notifyDataSetChanged, so the list on screen changes only at the next
        // notify.
        this.mList = list;
    }

    public void replaceList(ArrayList<T> list) {
        this.mList = list;
    }

    public void refreshList(List<T> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

    public void refreshList(ArrayList<T> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

}
