/*
 * Lists fault codes from a list of FaultCurrentUtil items, one row per item, showing the code and,
 * depending on each item's flag, a title or one or two buttons. Row views are recycled through a
 * ViewHolder kept in the row's tag. Both buttons use the adapter itself as their click listener,
 * and it hands every click to the Callback given to the constructor. The callback then reads the
 * tags on the clicked button to learn which button, code and position were pressed.
 */
package com.fenvoto.mpua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.fenvoto.mpua.FaultCurrentUtil;

import java.util.List;

import zaltafen.yt.R;

public class FaultAdapter extends BaseAdapter implements View.OnClickListener{

    private List list;
    private LayoutInflater inflater;

    /**
     * The callback stored here is the only place button clicks go, so it has to be set before any
     * button can be pressed.
     */
    public FaultAdapter(Context context, List list, Callback callback) {
        this.list = list;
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
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered. Its child views are looked up
        // once and cached in the holder, so later binds skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_fault, null);
            holder = new ViewHolder();
            holder.tv_code = (TextView) convertView
                    .findViewById(R.id.tv_code);
            holder.tv_title = (TextView) convertView
                    .findViewById(R.id.tv_title);
            holder.bt_detail = (Button) convertView
                    .findViewById(R.id.bt_detail);
            holder.bt_guide = (Button) convertView
                    .findViewById(R.id.bt_guide);
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // bind data
        FaultCurrentUtil entity = (FaultCurrentUtil) list.get(position);
        holder.tv_code.setText(entity.getCode());
        // Flag 1 shows only the title, 2 only the detail button, and 3 both buttons. Flag 0 and
        // any other value change no visibility.
        switch (entity.getFlag()) {
            case 0:
                break;
            case 1:
                holder.tv_title.setVisibility(View.VISIBLE);
                holder.bt_detail.setVisibility(View.GONE);
                holder.bt_guide.setVisibility(View.GONE);
                break;
            case 2:
                holder.tv_title.setVisibility(View.GONE);
                holder.bt_detail.setVisibility(View.VISIBLE);
                holder.bt_guide.setVisibility(View.GONE);
                break;
            case 3:
                holder.tv_title.setVisibility(View.GONE);
                holder.bt_detail.setVisibility(View.VISIBLE);
                holder.bt_guide.setVisibility(View.VISIBLE);
                break;
        }

        // Tags are rewritten on every bind because a recycled row's buttons still carry the
        // previous item's code and position. The key view holds 1 for the detail button and 2 for
        // the guide button, so one callback can tell them apart; for example, tapping guide on row
        // 4 gives view 2 and position 4.
        holder.bt_detail.setOnClickListener(this);
        holder.bt_detail.setTag(R.id.view, 1);
        holder.bt_detail.setTag(R.id.code, entity.getCode());
        holder.bt_detail.setTag(R.id.position, position);

        holder.bt_guide.setOnClickListener(this);
        holder.bt_guide.setTag(R.id.view, 2);
        holder.bt_guide.setTag(R.id.code, entity.getCode());
        holder.bt_guide.setTag(R.id.position, position);


        return convertView;
    }



    public class ViewHolder {
        public TextView tv_code;
        public TextView tv_title;
        public Button bt_detail;
        public Button bt_guide;

    }




    /**
     * Each click is passed on unchanged with the button view, and the meaning comes from the tags
     * set in getView.
     */
    @Override
    public void onClick(View v) {
    // Callback
        mCallback.click(v);
    }

    public interface Callback {
        void click(View v);
    }

    private Callback mCallback;



}
