/*
 * Binds task entities to list rows, showing code and name and a button whose text and style follow
 * the progress value. Every click on that button is passed, together with the row's entity, to the
 * callback supplied by the screen. Rows are reused through a ViewHolder stored as the view tag.
 */
package com.fenvoto.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StyleUtils;

/**
 * List adapter for task entries, showing code, name and a progress button.
 */
public class TaskAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Kept by reference, so changes made by the caller to this list appear on the next redraw.
     */
    private final List list;
    private final Callback mCallback;

    public TaskAdapter(Context context, List contentList, Callback callback) {
        this.list = contentList;
        this.inflater = LayoutInflater.from(context);
        this.mCallback = callback;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent, so the root layout parameters from list_item_task are
            // not applied.
            convertView = inflater.inflate(R.layout.list_item_task, null);
            holder = new ViewHolder();
            holder.tv_code = convertView.findViewById(R.id.tv_code);
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.bt_flag = convertView.findViewById(R.id.bt_flag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            final TaskEntity entity = (TaskEntity) list.get(position);
            holder.tv_code.setText(entity.getCode());
            holder.tv_name.setText(entity.getName());
            String flag = entity.getProgress();
            // A null progress throws here and is only logged, so a reused row keeps the text from
            // its previous position; any value other than "0", "1" or "2" leaves the button's
            // style and text unchanged.
            switch (flag) {
                case "0":
                    StyleUtils.changeButton(holder.bt_flag, 11);
                    holder.bt_flag.setText("去完成");
                    break;
                case "1":
                    StyleUtils.changeButton(holder.bt_flag, 10);
                    holder.bt_flag.setText("已完成");
                    break;
                case "2":
                    StyleUtils.changeButton(holder.bt_flag, 11);
                    holder.bt_flag.setText("重试");
                    break;
            }
            // The listener is set again on every bind so a recycled row never reports its previous
            // entity.
            holder.bt_flag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.click(v, entity);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**TaskAdapter", e);
        }

        return convertView;
    }


    public interface Callback {
        void click(View v, TaskEntity entity);
    }

    public static class ViewHolder {
        public TextView tv_code;
        public TextView tv_name;
        public Button bt_flag;
    }

}
