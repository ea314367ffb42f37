/*
 * Adapter that shows CurrentUtil items in current_item rows. Each row shows the code, and shows
 * the sub code, reset text and content only when they are neither null nor empty. The background
 * is red for flag 1 and otherwise alternates light gray for odd positions and gray for even ones.
 * Inflated rows keep their looked-up views in a static ViewHolder tag, so recycled rows skip
 * findViewById.
 */
package zaltafen.yt.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;

public class CurrentAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Elements are cast to CurrentUtil in getView, so any other element type throws
     * ClassCastException.
     */
    private final List list;

    public CurrentAdapter(Context context, List list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, and getItemId returns 0, so item lookups must go
        // through the caller's list.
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
        if (convertView == null) {

            viewHolder = new ViewHolder();
            // Inflating with a null parent means the row is not attached here; the ListView
            // attaches the returned view.
            convertView = LayoutInflater.from(context).inflate(R.layout.current_item, null);
            viewHolder.tv_code = convertView.findViewById(R.id.tv_code);
            viewHolder.tv_reset = convertView.findViewById(R.id.tv_reset);
            viewHolder.tv_content = convertView.findViewById(R.id.tv_content);
            viewHolder.ll_count = convertView.findViewById(R.id.ll_count);
            viewHolder.tv_sub_code = convertView.findViewById(R.id.tv_sub_code);
            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) convertView.getTag();

        }

        CurrentUtil util = (CurrentUtil)list.get(position);

        //0
        viewHolder.tv_code.setText(util.getCode());

        //1
        String tempSubCode = util.getSubCode();
        // A null or empty sub code hides the view instead of showing blank text; each field below
        // follows the same rule.
        if(null != tempSubCode && tempSubCode.length() != 0) {
            viewHolder.tv_sub_code.setVisibility(View.VISIBLE);
            viewHolder.tv_sub_code.setText(tempSubCode);
        } else {
            // Visibility is reset on every bind, so a recycled row does not keep the state of its
            // earlier item.
            viewHolder.tv_sub_code.setVisibility(View.GONE);
        }

        //2
        String tempReset = util.getReset();
        if(null != tempReset && tempReset.length() != 0) {
            viewHolder.tv_reset.setVisibility(View.VISIBLE);
            viewHolder.tv_reset.setText(tempReset);
        } else {
            viewHolder.tv_reset.setVisibility(View.GONE);
        }

        //3
        String tempContent = util.getContent();
        if(null != tempContent && tempContent.length() != 0) {
            viewHolder.tv_content.setVisibility(View.VISIBLE);
            viewHolder.tv_content.setText(tempContent);
        } else {
            viewHolder.tv_content.setVisibility(View.GONE);
        }

        // Flag 1 marks a row red whatever its position; otherwise position 5 gives light gray and
        // position 6 gives gray.
        if(((CurrentUtil)list.get(position)).getFlag() == 1){

            viewHolder.ll_count.setBackgroundColor(Color.RED);

        } else if(1 == position % 2) {

            viewHolder.ll_count.setBackgroundColor(Color.LTGRAY);

        } else {

            viewHolder.ll_count.setBackgroundColor(Color.GRAY);

        }

        return convertView;

    }

    private static class ViewHolder {

        TextView tv_code;
        TextView tv_sub_code;
        TextView tv_reset;
        TextView tv_content;
        LinearLayout ll_count;

    }

}
