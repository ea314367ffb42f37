/*
 * Binds each inspection row, held as a HashMap of String values in the list given by
 * ReportOftenActivity, to a recycled row view through a cached Report_List_Holder. A row shows
 * either four result options or, when its "para" value is non-empty, up to two entry fields
 * labelled from that value. Input flows back two ways: each edit or result tap is written both
 * into the row map and to the activity through setArrayVal. After a result tap,
 * notifyDataSetChanged moves the gray highlight. A non-empty "remark" locks the row by disabling
 * the entry fields, the photo button and the result taps.
 */
package zaltafen.yt.ytoffline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;

public class YTReportTCDAdapter extends BaseAdapter {

    private ReportOftenActivity mActivity;
    /**
     * Elements are HashMaps keyed by field name. Every value read in getView is cast to String and
     * has toString() called on it, so each map must hold a String for every key used there or
     * binding throws.
     */
    private ArrayList mHashMap;

    public YTReportTCDAdapter(ReportOftenActivity context, ArrayList hashmap){

        this.mActivity = context;
        this.mHashMap = hashmap;
    }

    @Override
    public int getCount() {
        // The row count follows the list directly, so a change in its size reaches the screen only
        // after notifyDataSetChanged.
        return mHashMap.size();
    }

    @Override
    public Object getItem(int position) {
        return mHashMap.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable when rows are inserted or removed.
        return position;
    }

    /**
     * Writes one key of a row map and returns the previous value, or null if the key was absent,
     * as HashMap.put does. A visible row shows the new value only after notifyDataSetChanged.
     */
    public Object setItem(int position, String idx, String value){
        return ((HashMap)mHashMap.get(position)).put(idx, value);
    }

    @Override
    public View getView(final int position, View view, ViewGroup arg2) {

        Report_List_Holder chk_list_holder = null;

        // Child views are inflated and looked up only for a fresh row. Recycled rows reuse the
        // holder kept in the tag, which is why every later step sets visibility, text, enabled
        // state and listeners in both branches instead of relying on layout defaults.
        if(view==null){

            // With the parent given and attachToRoot false, the parent's layout params apply but
            // the view is not added, because the list adds it itself.
            view = LayoutInflater.from(mActivity).inflate(
                    R.layout.ofl_report_tcditem, arg2, false);
            chk_list_holder = new Report_List_Holder();

            chk_list_holder.item_part = (TextView) view.findViewById(R.id.item_part);
            chk_list_holder.item_content = (TextView) view.findViewById(R.id.item_content);
            chk_list_holder.check_result_layout = (LinearLayout) view.findViewById(R.id.check_result_layout);
            chk_list_holder.result_texty = (TextView) view.findViewById(R.id.result_texty);
            chk_list_holder.result_textx = (TextView) view.findViewById(R.id.result_textx);
            chk_list_holder.result_texto = (TextView) view.findViewById(R.id.result_texto);
            chk_list_holder.result_textn = (TextView) view.findViewById(R.id.result_textn);
            chk_list_holder.check_para_layout1 = (LinearLayout) view.findViewById(R.id.check_para_layout1);
            chk_list_holder.check_para1_text = (TextView) view.findViewById(R.id.check_para1_text);
            chk_list_holder.check_para1 = (EditText) view.findViewById(R.id.check_para1);
            chk_list_holder.check_para_unit1 = (TextView) view.findViewById(R.id.check_para_unit1);
            chk_list_holder.check_para_layout2 = (LinearLayout) view.findViewById(R.id.check_para_layout2);
            chk_list_holder.check_para2_text = (TextView) view.findViewById(R.id.check_para2_text);
            chk_list_holder.check_para2 = (EditText) view.findViewById(R.id.check_para2);
            chk_list_holder.check_para_unit2 = (TextView) view.findViewById(R.id.check_para_unit2);
            chk_list_holder.photo = (Button) view.findViewById(R.id.button_photo);

            view.setTag(chk_list_holder);
        }else{

            chk_list_holder = (Report_List_Holder)view.getTag();
        }
        //view显示部分
        chk_list_holder.item_part.setText(((String)((HashMap)mHashMap.get(position)).get("part")).toString()+"\r\n"+
                                                ((String)((HashMap)mHashMap.get(position)).get("no")).toString());
        chk_list_holder.item_content.setText(((String)((HashMap)mHashMap.get(position)).get("content")).toString());

        // A non-empty "para" switches the row from the result options to data entry. An empty one
        // takes the else branch, which shows the result options and hides both entry layouts.
        String para = ((String)((HashMap)mHashMap.get(position)).get("para")).toString();
        if(!para.isEmpty() && !para.equals("")){
            chk_list_holder.check_result_layout.setVisibility(View.GONE);
            chk_list_holder.check_para_layout1.setVisibility(View.VISIBLE);

            // Only parts 0 and 1 are bound to views. The second layout is visible only when there
            // are exactly two parts; otherwise it is INVISIBLE, so it keeps its space.
            String[] paras = para.split(",");
            if(paras.length == 2){
                chk_list_holder.check_para_layout2.setVisibility(View.VISIBLE);
            }else{
                chk_list_holder.check_para_layout2.setVisibility(View.INVISIBLE);
            }

            for(int i = 0; i < paras.length; i++){
                String _para = paras[i];

                // Splits at the first "(" so the unit keeps its bracket: "Speed(m/s)" gives name
                // "Speed" and unit "(m/s)". With no "(" both stay empty, and the label and unit
                // views are hidden below.
                int index = _para.indexOf("(");
                String name = "";
                String unit = "";
                if(index != -1){
                    name = _para.substring(0, index);
                    unit = _para.substring(index);
                }


                if(i == 0){
                    //数据录入参数1
                    if(name.equals("")){
                        chk_list_holder.check_para1_text.setVisibility(View.GONE);
                    }else{
                        chk_list_holder.check_para1_text.setVisibility(View.VISIBLE);
                        chk_list_holder.check_para1_text.setText(name);
                    }
                    if(unit.equals("")){
                        chk_list_holder.check_para_unit1.setVisibility(View.GONE);
                    }else{
                        chk_list_holder.check_para_unit1.setVisibility(View.VISIBLE);
                        chk_list_holder.check_para_unit1.setText(unit);
                    }
                    // Shows the stored value, so typed text survives scrolling only if the focus
                    // listener below has already saved it into the map.
                    chk_list_holder.check_para1.setText(((String)((HashMap)mHashMap.get(position)).get("para_text1")).toString());
                    String remark = ((String)((HashMap)mHashMap.get(position)).get("remark")).toString();
                    if(!remark.isEmpty()){ //显示不可录入
                        chk_list_holder.check_para1.setEnabled(false);
                    }else{
                        chk_list_holder.check_para1.setEnabled(true);
                    }

                    //focus
                    chk_list_holder.check_para1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        // Saves only when focus leaves the field, so text that has not yet lost
                        // focus is in neither the map nor the activity. The listener is replaced
                        // on every bind, so it writes to the position of the latest bind.
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            //失去焦点更新
                            if(!hasFocus){
                                ((HashMap)mHashMap.get(position)).put("para_text1", ((EditText)v).getText().toString());

                                mActivity.setArrayVal(position, "para_text1", ((EditText)v).getText().toString());

                            }
                        }
                    });
                }else if(i == 1){
                    //数据录入参数2
                    if(name.equals("")){
                        chk_list_holder.check_para2_text.setVisibility(View.GONE);
                    }else{
                        chk_list_holder.check_para2_text.setVisibility(View.VISIBLE);
                        chk_list_holder.check_para2_text.setText(name);
                    }
                    if(unit.equals("")){
                        chk_list_holder.check_para_unit2.setVisibility(View.GONE);
                    }else{
                        chk_list_holder.check_para_unit2.setVisibility(View.VISIBLE);
                        chk_list_holder.check_para_unit2.setText(unit);
                    }
                    chk_list_holder.check_para2.setText(((String)((HashMap)mHashMap.get(position)).get("para_text2")).toString());
                    String remark = ((String)((HashMap)mHashMap.get(position)).get("remark")).toString();
                    if(!remark.isEmpty()){  //显示不可录入
                        chk_list_holder.check_para2.setEnabled(false);
                    }else{
                        chk_list_holder.check_para2.setEnabled(true);
                    }

                    // Same handling as the first field, with the "para_text2" key.
                    chk_list_holder.check_para2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            //失去焦点更新
                            if(!hasFocus){
                                ((HashMap)mHashMap.get(position)).put("para_text2", ((EditText)v).getText().toString());

                                mActivity.setArrayVal(position, "para_text2", ((EditText)v).getText().toString());
                            }
                        }
                    });
                }
            }
        }else{
            chk_list_holder.check_result_layout.setVisibility(View.VISIBLE);
            chk_list_holder.check_para_layout1.setVisibility(View.GONE);
            chk_list_holder.check_para_layout2.setVisibility(View.GONE);
        }

        // Icon priority: a non-empty photo_name shows pic_done. Otherwise "Y" in "photo" shows
        // pic, and any other value shows pic_can.
        String photoName = ((String)((HashMap)mHashMap.get(position)).get("photo_name")).toString();
        if(!photoName.isEmpty()){
            chk_list_holder.photo.setBackgroundResource(R.drawable.pic_done);
        }else{
            String photo = ((String)((HashMap)mHashMap.get(position)).get("photo")).toString();
            if(photo.equals("Y")){
                chk_list_holder.photo.setBackgroundResource(R.drawable.pic);
            }else{
                chk_list_holder.photo.setBackgroundResource(R.drawable.pic_can);
            }
        }
        // A locked row also disables the photo button, and its click listener is cleared further
        // down.
        String remark = ((String)((HashMap)mHashMap.get(position)).get("remark")).toString();
        if(!remark.isEmpty()){ //显示不可以拍照
            chk_list_holder.photo.setEnabled(false);
        }else{
            chk_list_holder.photo.setEnabled(true);
        }

        // Only the option that matches "result" is highlighted. Any other value, such as an empty
        // string, clears all four backgrounds.
        String result = ((String)((HashMap)mHashMap.get(position)).get("result")).toString();
        if(result.equals("√")){
            int colorBg = R.color.gray;
            chk_list_holder.result_texty.setBackgroundResource(colorBg);
            chk_list_holder.result_textn.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_textx.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_texto.setBackgroundResource(android.R.color.transparent);
        }else if(result.equals("×")){
            chk_list_holder.result_texty.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_textn.setBackgroundResource(android.R.color.transparent);
            int colorBg = R.color.gray;
            chk_list_holder.result_textx.setBackgroundResource(colorBg);
            chk_list_holder.result_texto.setBackgroundResource(android.R.color.transparent);
        }else if(result.equals("o")){
            chk_list_holder.result_texty.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_textn.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_textx.setBackgroundResource(android.R.color.transparent);
            int colorBg = R.color.gray;
            chk_list_holder.result_texto.setBackgroundResource(colorBg);
        }else if(result.equals("/")){
            chk_list_holder.result_texty.setBackgroundResource(android.R.color.transparent);
            int colorBg = R.color.gray;
            chk_list_holder.result_textn.setBackgroundResource(colorBg);
            chk_list_holder.result_textx.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_texto.setBackgroundResource(android.R.color.transparent);
        }else{
            chk_list_holder.result_texty.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_textn.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_textx.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_texto.setBackgroundResource(android.R.color.transparent);
        }

        //事件
        //备注显示的不可以点拍照和点勾
        String remarkText = ((String)((HashMap)mHashMap.get(position)).get("remark")).toString();
        // Click handlers are attached only to rows without a remark. A row with a remark has them
        // cleared in this bind.
        if(remarkText.isEmpty()){
            //拍照
            chk_list_holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Photo capture is left to the activity, identified by list position.
                    mActivity.takePhoto(position);
                }
            });

            //点勾
            chk_list_holder.result_texty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //更新值个界面
                    mActivity.setArrayVal(position,"result", "√");
                    //更新值-》数组
                    ((HashMap)mHashMap.get(position)).put("result", "√");
                    // getView reads "result" from the row map, so the map must be updated before
                    // this redraw. The redraw then grays the tapped option and clears the other
                    // three.
                    notifyDataSetChanged();
                }
            });

            chk_list_holder.result_texto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //更新值个界面
                    mActivity.setArrayVal(position,"result", "o");
                    //更新值-》数组
                    ((HashMap)mHashMap.get(position)).put("result", "o");
                    notifyDataSetChanged();
                }
            });

            chk_list_holder.result_textn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //更新值个界面
                    mActivity.setArrayVal(position,"result", "/");
                    //更新值-》数组
                    ((HashMap)mHashMap.get(position)).put("result", "/");
                    notifyDataSetChanged();
                }
            });

            chk_list_holder.result_textx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //更新值个界面
                    mActivity.setArrayVal(position,"result", "×");
                    //更新值-》数组
                    ((HashMap)mHashMap.get(position)).put("result", "×");
                    notifyDataSetChanged();
                }
            });

        }else{
            // Clearing is needed because a recycled view may still carry listeners from an
            // unlocked row bound to it earlier.
            chk_list_holder.photo.setOnClickListener(null);
            chk_list_holder.result_texty.setOnClickListener(null);
            chk_list_holder.result_texto.setOnClickListener(null);
            chk_list_holder.result_textn.setOnClickListener(null);
            chk_list_holder.result_textx.setOnClickListener(null);
        }

        return view;
    }

    /**
     * Holds the child views of one row view. It is stored as the view's tag, so findViewById runs
     * only once, at inflation.
     */
    public static class Report_List_Holder{

        TextView item_part;
        TextView item_content;
        LinearLayout check_result_layout;
        TextView result_texty;
        TextView result_textx;
        TextView result_texto;
        TextView result_textn;

        LinearLayout check_para_layout1;
        TextView check_para1_text;
        EditText check_para1;
        TextView check_para_unit1;
        LinearLayout check_para_layout2;
        TextView check_para2_text;
        EditText check_para2;
        TextView check_para_unit2;

        Button photo;

    }

}
