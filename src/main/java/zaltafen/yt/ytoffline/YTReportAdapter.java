/*
 * Binds inspection-report rows, each a HashMap of strings, to list items where the user picks a
 * result mark, types up to two measured values, or takes a photo. getView uses the row's para
 * field to choose between the mark bar and the value inputs. It then restores the stored marks,
 * values and photo state, and attaches listeners that write each change into the row's map and
 * also pass it to FormReport through setArrayVal. A non-empty remark locks the row: the inputs and
 * the photo button are disabled and all click listeners are removed.
 */
package zaltafen.yt.ytoffline;

import android.annotation.SuppressLint;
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

/**
 * Each row map must hold a String under every key getView reads (part, no, content, para, remark,
 * photo_name, photo, result, and para_text1 or para_text2 when para names values), because
 * toString is called on each and a missing key throws.
 */
@SuppressLint("ResourceAsColor")
public class YTReportAdapter extends BaseAdapter {
    private FormReport mActivity;
    /**
     * The listeners below change these maps in place; the list itself is never resized here.
     */
    private ArrayList mHashMap;

    public YTReportAdapter(FormReport activity, ArrayList hashMap){
        mActivity = activity;
        mHashMap = hashMap;
    }

    public int getCount(){
        return mHashMap.size();
    }
    public Object getItem(int position){
        return mHashMap.get(position);
    }
    /**
     * Ids are just positions, so an id changes whenever rows move.
     */
    public long getItemId(int position){
        return position;
    }

    /**
     * Returns the old value, as HashMap.put does, and does not redraw; notifyDataSetChanged is
     * needed to show the change.
     */
    public Object setItem(int position, String field, String val){
        return ((HashMap)mHashMap.get(position)).put(field, val);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Report_List_Holder chk_list_holder;
        if(convertView == null){
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.ofl_report_item, parent, false);
            chk_list_holder = new Report_List_Holder();

            chk_list_holder.item_part = (TextView)convertView.findViewById(R.id.item_part);
            chk_list_holder.item_content = (TextView)convertView.findViewById(R.id.item_content);

            chk_list_holder.check_result_layout = (LinearLayout) convertView.findViewById(R.id.check_result_layout);
            chk_list_holder.result_texty = (TextView) convertView.findViewById(R.id.result_texty);
            chk_list_holder.result_textx = (TextView) convertView.findViewById(R.id.result_textx);
            chk_list_holder.result_texto = (TextView) convertView.findViewById(R.id.result_texto);
            chk_list_holder.result_textn = (TextView) convertView.findViewById(R.id.result_textn);

            chk_list_holder.check_para_layout1 = (LinearLayout) convertView.findViewById(R.id.check_para_layout1);
            chk_list_holder.check_para1_text = (TextView) convertView.findViewById(R.id.check_para1_text);
            chk_list_holder.check_para1 = (EditText) convertView.findViewById(R.id.check_para1);
            chk_list_holder.check_para_unit1 = (TextView) convertView.findViewById(R.id.check_para_unit1);

            chk_list_holder.check_para_layout2 = (LinearLayout) convertView.findViewById(R.id.check_para_layout2);
            chk_list_holder.check_para2_text = (TextView) convertView.findViewById(R.id.check_para2_text);
            chk_list_holder.check_para2 = (EditText) convertView.findViewById(R.id.check_para2);
            chk_list_holder.check_para_unit2 = (TextView) convertView.findViewById(R.id.check_para_unit2);

            chk_list_holder.photo = (Button)convertView.findViewById(R.id.button_photo);

            // The holder keeps the findViewById results, so a recycled row skips the lookups.
            convertView.setTag(chk_list_holder);
        }
        else{
            chk_list_holder = (Report_List_Holder)convertView.getTag();
        }

        // Shows part and no on two lines: part A and no 3 give A, then CR LF, then 3.
        chk_list_holder.item_part.setText(((String)((HashMap)mHashMap.get(position)).get("part")).toString()+"\r\n"+((String)((HashMap)mHashMap.get(position)).get("no")).toString());
        chk_list_holder.item_content.setText(((String)((HashMap)mHashMap.get(position)).get("content")).toString());

        // An empty para means the item is judged by a result mark alone; otherwise it asks for one
        // or two typed values, and the mark bar is removed with GONE.
        String para = ((String)((HashMap)mHashMap.get(position)).get("para")).toString();
        if(para.isEmpty() || para.equals("")){
            chk_list_holder.check_result_layout.setVisibility(View.VISIBLE);
            chk_list_holder.check_para_layout1.setVisibility(View.GONE);
            chk_list_holder.check_para_layout2.setVisibility(View.GONE);
        }
        else{
            chk_list_holder.check_result_layout.setVisibility(View.GONE);
            chk_list_holder.check_para_layout1.setVisibility(View.VISIBLE);

            // Values are comma-separated, and split drops trailing empty pieces, so "A(x)," gives
            // one piece. Only exactly two pieces show the second input; any other count hides it
            // with INVISIBLE. The loop fills only pieces 0 and 1.
            String[] paras = para.split(",");
            if(paras.length == 2){
                chk_list_holder.check_para_layout2.setVisibility(View.VISIBLE);
            }else{
                chk_list_holder.check_para_layout2.setVisibility(View.INVISIBLE);
            }

            for (int i = 0 ; i < paras.length ; i++){
                String _para = paras[i];
                // Each piece is split at its first '(' and the unit keeps the parenthesis:
                // Speed(m/s) gives name Speed and unit (m/s). A piece without '(' leaves both
                // strings empty, so both labels are hidden.
                int index = _para.indexOf("(");
                String name = "";
                String unit = "";
                if(index != -1) {
                    name = _para.substring(0, index);
                    unit = _para.substring(index);
                }

                if(i == 0){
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

                    // The stored text is restored on every bind, replacing whatever the recycled
                    // EditText still held.
                    chk_list_holder.check_para1.setText(((String)((HashMap)mHashMap.get(position)).get("para_text1")).toString());

                    if(!((String)((HashMap)mHashMap.get(position)).get("remark")).toString().isEmpty()) {
                        // 紀錄原因不為空不予編輯
                        chk_list_holder.check_para1.setEnabled(false);
                    } else {
                        chk_list_holder.check_para1.setEnabled(true);
                    }

                    // 輸入監聽
                    chk_list_holder.check_para1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Only losing focus commits the text, so a typed value is not stored
                            // until focus moves away; both the row map and the activity then
                            // receive it.
                            if(!hasFocus) {
                                // 失焦
                                ((HashMap) mHashMap.get(position)).put("para_text1", ((EditText) v).getText().toString());
                                mActivity.setArrayVal(position, "para_text1", ((EditText) v).getText().toString());
                            }
                        }
                    });
                }else if(i == 1){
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

                    // Same restore, lock and commit steps as the first input, applied to
                    // para_text2.
                    chk_list_holder.check_para2.setText(((String)((HashMap)mHashMap.get(position)).get("para_text2")).toString());

                    if(!((String)((HashMap)mHashMap.get(position)).get("remark")).toString().isEmpty()) {
                        // 紀錄原因不為空不予編輯
                        chk_list_holder.check_para2.setEnabled(false);
                    } else {
                        chk_list_holder.check_para2.setEnabled(true);
                    }

                    // 輸入監聽
                    chk_list_holder.check_para2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(!hasFocus) {
                                // 失焦
                                ((HashMap) mHashMap.get(position)).put("para_text2", ((EditText) v).getText().toString());
                                mActivity.setArrayVal(position, "para_text2", ((EditText) v).getText().toString());
                            }
                        }
                    });
                }
            }
        }

        // Icon priority: a saved photo_name comes first, then photo equal to Y, and otherwise the
        // can-take icon.
        if(!((String)((HashMap)mHashMap.get(position)).get("photo_name")).toString().isEmpty()){
            chk_list_holder.photo.setBackgroundResource(R.drawable.pic_done);
        }
        else{
            if(((String)((HashMap)mHashMap.get(position)).get("photo")).toString().equals("Y")){
                chk_list_holder.photo.setBackgroundResource(R.drawable.pic);
            }
            else{
                chk_list_holder.photo.setBackgroundResource(R.drawable.pic_can);
            }
        }

        // Disabling covers the look of the button; its click listener is also cleared further down
        // for locked rows.
        if(!((String)((HashMap)mHashMap.get(position)).get("remark")).toString().isEmpty()) {
            // 紀錄原因不為空不予編輯
            chk_list_holder.photo.setEnabled(false);
        } else {
            chk_list_holder.photo.setEnabled(true);
        }

        String result = ((String)((HashMap)mHashMap.get(position)).get("result")).toString();
        // Exactly one of the four marks is highlighted: √ on texty, × on textx, o on texto and /
        // on textn. Any other result value clears all four backgrounds.
        if(result.equals("√")){
            chk_list_holder.result_texty.setBackgroundResource(R.color.gray);
            chk_list_holder.result_textn.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_textx.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_texto.setBackgroundResource(android.R.color.transparent);
        }
        else if(result.equals("×")){
            chk_list_holder.result_texty.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_textn.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_textx.setBackgroundResource(R.color.gray);
            chk_list_holder.result_texto.setBackgroundResource(android.R.color.transparent);
        }
        else if(result.equals("o")){
            chk_list_holder.result_texty.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_textn.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_textx.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_texto.setBackgroundResource(R.color.gray);
        }
        else if(result.equals("/")){
            chk_list_holder.result_texty.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_textn.setBackgroundResource(R.color.gray);
            chk_list_holder.result_textx.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_texto.setBackgroundResource(android.R.color.transparent);
        }
        else{
            // Also covers an empty result, so a row with no mark yet shows no highlight.
            chk_list_holder.result_texty.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_textn.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_textx.setBackgroundResource(android.R.color.transparent);
            chk_list_holder.result_texto.setBackgroundResource(android.R.color.transparent);
        }

        // 這兩項只保留√與×選項
        if(((String)((HashMap)mHashMap.get(position)).get("content")).toString().equals("业主五方通话是否正常") ||
                ((String)((HashMap)mHashMap.get(position)).get("content")).toString().equals("是否使用有线对讲机")){
            // These two items are matched by their exact content text. INVISIBLE keeps the space
            // of o and /, so the bar's layout does not shift.
            chk_list_holder.result_texto.setVisibility(View.INVISIBLE);
            chk_list_holder.result_textn.setVisibility(View.INVISIBLE);
        } else {
            chk_list_holder.result_texto.setVisibility(View.VISIBLE);
            chk_list_holder.result_textn.setVisibility(View.VISIBLE);
        }

        // Listeners are attached only to unlocked rows and set to null otherwise. A recycled view
        // would otherwise keep the previous row's listeners and could write a result or open the
        // camera for that row's position.
        if(((String)((HashMap)mHashMap.get(position)).get("remark")).toString().isEmpty()){
            // 紀錄原因不為空不予編輯
            // 拍照
            chk_list_holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // takePhoto receives the position captured when this row was bound.
                    mActivity.takePhoto(position);
                }
            });

            // 巡檢結果
            chk_list_holder.result_texty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The activity is updated first, then the local map. The list then redraws so
                    // the highlight moves to the new mark, and the other three result handlers
                    // follow the same order.
                    mActivity.setArrayVal(position, "result","√");

                    ((HashMap)mHashMap.get(position)).put("result","√");
                    YTReportAdapter.this.notifyDataSetChanged();
                }
            });

            // 巡檢結果
            chk_list_holder.result_texto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.setArrayVal(position, "result","o");

                    ((HashMap)mHashMap.get(position)).put("result","o");
                    YTReportAdapter.this.notifyDataSetChanged();
                }
            });

            // 巡檢結果
            chk_list_holder.result_textn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.setArrayVal(position, "result","/");

                    ((HashMap)mHashMap.get(position)).put("result","/");
                    YTReportAdapter.this.notifyDataSetChanged();
                }
            });

            // 巡檢結果
            chk_list_holder.result_textx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.setArrayVal(position, "result","×");

                    ((HashMap)mHashMap.get(position)).put("result","×");
                    YTReportAdapter.this.notifyDataSetChanged();
                }
            });
        } else {
            chk_list_holder.photo.setOnClickListener(null);
            chk_list_holder.result_texty.setOnClickListener(null);
            chk_list_holder.result_texto.setOnClickListener(null);
            chk_list_holder.result_textn.setOnClickListener(null);
            chk_list_holder.result_textx.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Holds the child views of one inflated row; getView fills it once per inflation and reads it
     * back from the view's tag.
     */
    public static class Report_List_Holder {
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
