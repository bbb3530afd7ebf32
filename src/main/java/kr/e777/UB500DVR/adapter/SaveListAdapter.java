/*
 * Shows each SaveListVO's name in an item_save_list row on top of BaseListAdapter. Row views and
 * their ViewHolder are reused through the view tag. The held list is the very list passed in, and
 * refreshDataFilter swaps it for another.
 */
package kr.e777.UB500DVR.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import kr.e777.UB500DVR.R;
import kr.e777.UB500DVR.vo.SaveListVO;

public class SaveListAdapter extends BaseListAdapter<SaveListVO> {

    private LayoutInflater inflater;
    private Context mCtx;

    public SaveListAdapter(Context ctx, ArrayList<SaveListVO> data) {
        super(data);
        inflater = LayoutInflater.from(ctx);
        mCtx = ctx;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // 홀더 패턴을 사용하여 속도를 향상시킨다.
        ViewHolder holder;
        // This is null only when position is at or past the end of the list. The row is then
        // returned without new text, so a reused view keeps its old name.
        SaveListVO mData = getItem(position);
        // A new row is inflated only when no reused view is given. The holder is stored in the tag
        // so that later calls skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.item_save_list, parent, false);
            holder = new ViewHolder();
            holder.item_save_name = (TextView) view.findViewById(R.id.item_save_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (mData != null) {
            holder.item_save_name.setText(mData.getName());
        }
        return view;
    }

    public void refreshDataFilter(ArrayList<SaveListVO> data) {
        // The given list object becomes the adapter's list without a copy, so later changes to it
        // show up after the next notify.
        mList = data;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        private TextView item_save_name;
    }
}
