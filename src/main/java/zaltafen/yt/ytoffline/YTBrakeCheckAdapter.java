/*
 * Binds brake-check rows, each a HashMap of strings, to list items that show a photo sequence, a
 * remark and a photo button. getView inflates a row only when no recycled view is offered and
 * caches its child views in a holder through setTag. It then fills the views from the map at that
 * position, and the photo button passes the position back to FormBrakeCheck.takePhoto. setItem
 * changes one field in place, so the next getView for that row shows the new value.
 */
package zaltafen.yt.ytoffline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;

public class YTBrakeCheckAdapter extends BaseAdapter {
    private FormBrakeCheck mActivity;
    /**
     * Raw list whose elements are cast to HashMap; each map must hold a String under photo_seq,
     * remark, photo_name and seq, since getView calls toString on each and a missing key would
     * throw.
     */
    private ArrayList mHashMap;

    public YTBrakeCheckAdapter(FormBrakeCheck activity, ArrayList hashMap){
        mActivity = activity;
        mHashMap = hashMap;
    }

    public int getCount(){
        return mHashMap.size();
    }
    public Object getItem(int position){
        return mHashMap.get(position);
    }
    public long getItemId(int position){
        return position;
    }

    /**
     * Returns the field's previous value, or null if it had none, as HashMap.put does; nothing is
     * redrawn here.
     */
    public Object setItem(int position, String field, String val){
        return ((HashMap)mHashMap.get(position)).put(field, val);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        YTBrakeCheckAdapter.Report_List_Holder chk_list_holder;
        if(convertView == null){
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.ofl_brake_check_item, parent, false);
            chk_list_holder = new YTBrakeCheckAdapter.Report_List_Holder();

            chk_list_holder.item_part = (TextView)convertView.findViewById(R.id.item_part);
            chk_list_holder.item_content = (TextView)convertView.findViewById(R.id.item_content);
            chk_list_holder.button_photo = (Button)convertView.findViewById(R.id.button_photo);
            convertView.setTag(chk_list_holder);
        }
        else{
            chk_list_holder = (YTBrakeCheckAdapter.Report_List_Holder)convertView.getTag();
        }

        chk_list_holder.item_part.setText(((String)((HashMap)mHashMap.get(position)).get("photo_seq")).toString());
        chk_list_holder.item_content.setText(((String)((HashMap)mHashMap.get(position)).get("remark")).toString());

        // A non-empty photo_name marks the photo as taken; an empty one shows the icon that
        // invites a shot.
        if(!((String)((HashMap)mHashMap.get(position)).get("photo_name")).toString().isEmpty()){
            chk_list_holder.button_photo.setBackgroundResource(R.drawable.pic_done);
        }
        else{
            chk_list_holder.button_photo.setBackgroundResource(R.drawable.pic_can);
        }

        // Rows with an empty seq hide the button, but INVISIBLE, unlike GONE, still keeps its
        // space in the layout.
        if(((String)((HashMap)mHashMap.get(position)).get("seq")).toString().length()==0){
            chk_list_holder.button_photo.setVisibility(View.INVISIBLE);
        }
        else{
            chk_list_holder.button_photo.setVisibility(View.VISIBLE);
        }

        // 拍照
        chk_list_holder.button_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is replaced on every bind, so a recycled row always reports the
                // position it now shows.
                mActivity.takePhoto(position);
            }
        });

        return convertView;
    }

    public static class Report_List_Holder {
        TextView item_part;
        TextView item_content;
        Button button_photo;
    }
}
