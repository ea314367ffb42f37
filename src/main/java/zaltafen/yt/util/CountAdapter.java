/*
 * Adapter that shows a list of CountUtil items in count_item rows. Each row shows the code, and
 * shows the count and content only when they are not empty. A row is red when the item's flag is
 * 1; other rows alternate light and dark gray by position. Rows are recycled through a ViewHolder
 * stored as the view tag.
 */
package zaltafen.yt.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;

public class CountAdapter extends BaseAdapter {

    private final Context context;
    /**
     * A raw List: getView casts each element to CountUtil, so an element of any other type throws
     * ClassCastException.
     */
    private final List list;

    public CountAdapter(Context context, List list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem always returns null and getItemId always returns 0, so callers must look up
        // items in their own list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A recycled row already has its ViewHolder in the tag set below, so the findViewById
        // lookups run once per inflated row.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.count_item, null);
            viewHolder.tv_code = convertView.findViewById(R.id.tv_code);
            viewHolder.tv_count = convertView.findViewById(R.id.tv_count);
            viewHolder.tv_content = convertView.findViewById(R.id.tv_content);
            viewHolder.ll_count = convertView.findViewById(R.id.ll_count);
            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) convertView.getTag();

        }

        CountUtil util = (CountUtil)list.get(position);

        //0
        viewHolder.tv_code.setText(util.getCode());

        //2
        if(TextUtils.isEmpty(util.getCount())){

            viewHolder.tv_count.setVisibility(View.GONE);

        } else {

            viewHolder.tv_count.setVisibility(View.VISIBLE);
            viewHolder.tv_count.setText(((CountUtil)list.get(position)).getCount());

        }

        //3
        if(TextUtils.isEmpty(util.getContent())){

            viewHolder.tv_content.setVisibility(View.GONE);

        } else {

            viewHolder.tv_content.setVisibility(View.VISIBLE);
            viewHolder.tv_content.setText(((CountUtil)list.get(position)).getContent());

        }

        // Flag 1 takes precedence over striping: an unflagged item at position 3 gives 3 % 2 = 1
        // and is light gray, while one at position 4 is gray.
        if(((CountUtil)list.get(position)).getFlag() == 1){

            viewHolder.ll_count.setBackgroundColor(Color.RED);

        } else if(1 == position % 2) {

            viewHolder.ll_count.setBackgroundColor(Color.LTGRAY);

        } else {

            viewHolder.ll_count.setBackgroundColor(Color.GRAY);

        }

        return convertView;

    }

    private class ViewHolder {

        TextView tv_code;
        TextView tv_count;
        TextView tv_content;
        LinearLayout ll_count;

    }

}
