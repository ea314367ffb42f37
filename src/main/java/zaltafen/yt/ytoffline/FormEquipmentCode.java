/*
 * Lets the user pick a mfg_no, record its equipment code, registration code and three further
 * codes, and view stored records in a list. Two databases take part. MyDBHelper supplies the
 * mfg_no choices and the history list from pda_equipment_code. MTDBHelper holds the entries the
 * user saves in pda_equipment_code_rep. Selecting a spinner item clears the five text fields and
 * reloads the list through UpdateList. The save button runs save and then UpdateList("A"), the
 * query button runs UpdateListHistory, and each method opens its link and closes it in finally.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.ytlibs.MyToast;

public class FormEquipmentCode extends Activity {
    /**
     * Spinner whose first entry is "全部" (all), followed by each mfg_no. save and both list methods
     * read its current selection rather than a stored value.
     */
    Spinner mfg_no1;
    /**
     * The five text fields are the input for save, and UpdateList fills them when a single mfg_no
     * is selected.
     */
    TextView equipcode;
    TextView positcode;
    TextView othcode1;
    TextView othcode2;
    TextView othcode3;
    ArrayList itemArray=new ArrayList();

    ListView listitems;
    Button report_save;
    Button query1history;
    /**
     * Text of the last spinner selection, set by the listener and passed on to UpdateList.
     */
    String mfg_noaa;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ofl_formequipmentcode);
        try{
            mfg_no1 = (Spinner) findViewById(R.id.errmfgnow1);
            equipcode = (TextView) findViewById(R.id.equipmentcode);
            positcode = (TextView) findViewById(R.id.positioncode);
            othcode1 = (TextView) findViewById(R.id.othercode1);
            othcode2 = (TextView) findViewById(R.id.othercode2);
            othcode3 = (TextView) findViewById(R.id.othercode3);
            listitems = (ListView) findViewById(R.id.listtcd);

            SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
            try {
                // The choices come from the MyDBHelper table, so a mfg_no appears in the spinner
                // whether or not anything has been saved for it yet.
                String sql = "select mfg_no from pda_equipment_code order by  mfg_no ";
                Cursor cr = dnDb.rawQuery(sql, new String[] {});
                int cnt = cr.getCount();
                if (cnt > 0) {
                    ArrayList<String> arr = new ArrayList<String>();
                    // "全部" sits at position 0, so the initial selection the spinner reports calls
                    // UpdateList("全部") and lists every saved row unfiltered.
                    arr.add("全部");
                    for (int i = 0; i < cnt; i++) {
                        cr.moveToNext();
                        arr.add(cr.getString(0));
                    }
                    ArrayAdapter<String> ap = new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item, arr);
                    ap.setDropDownViewResource(R.layout.ofl_spinneritem);
                    mfg_no1.setAdapter(ap);
                    mfg_no1.setOnItemSelectedListener(clicklistener1);
                } else
                    new MyToast(FormEquipmentCode.this,
                            "暂无资料！", Toast.LENGTH_SHORT)
                            .NewToast().show();
            } finally {
                // The link is closed even if the query throws.
                MyDBHelper.getDBHelper(this).closeLink();
            }
            report_save=(Button) findViewById(R.id.dealstart);
            report_save.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try{
                        boolean res=false;
                        // save returns false after showing its own toast when validation fails.
                        // Database errors are thrown and land in the catch below as a toast.
                        res=save();
                        if (res) {
                            new MyToast(FormEquipmentCode.this,
                                    "设备代码等信息已保存！", Toast.LENGTH_SHORT).NewToast().show();
                            // "A" is neither "全部" nor used as a filter, so UpdateList keeps the
                            // filter built from the spinner selection, which save has already
                            // required to be a single mfg_no.
                            UpdateList("A");
                        }
                    }catch (Exception err){
                        Toast.makeText(FormEquipmentCode.this, err.toString(),
                                Toast.LENGTH_SHORT).show();
                    }
                }

            });

            query1history=(Button) findViewById(R.id.query1);
            query1history.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try{
                        // Reads pda_equipment_code, not the table save writes to, and leaves the
                        // text fields unchanged.
                        UpdateListHistory();
                        new MyToast(FormEquipmentCode.this,
                                "服务器作番设备代码资料查询完成！", Toast.LENGTH_SHORT).NewToast().show();
                    }catch (Exception err){
                        Toast.makeText(FormEquipmentCode.this, err.toString(),
                                Toast.LENGTH_SHORT).show();
                    }
                }

            });
        }catch (Exception err) {
            new MyToast(FormEquipmentCode.this, err.toString(),
                    Toast.LENGTH_SHORT).NewToast().show();
        }

    }

    /**
     * Spinner mfg点击事件,更新消息显示
     */
    private AdapterView.OnItemSelectedListener clicklistener1 = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView parent, View view, int position,
                                   long id) {
            try{
                ArrayList<String> seqList = new ArrayList<String>();
                ArrayList<HashMap<String, String>> doneList = new ArrayList<HashMap<String, String>>();
                mfg_noaa = parent.getSelectedItem().toString();
                // Fields are cleared first so a mfg_no with no saved row shows empty inputs;
                // UpdateList refills them when rows exist.
                equipcode.setText("");
                positcode.setText("");
                othcode1.setText("");
                othcode2.setText("");
                othcode3.setText("");
                UpdateList(mfg_noaa);
            } catch (Exception err) {
                new MyToast(FormEquipmentCode.this, err.toString(),
                        Toast.LENGTH_SHORT).NewToast().show();
            }
        }

        public void onNothingSelected(AdapterView parent) {
        }
    };

    /**
     * Validates the form, then writes the five fields for the selected mfg_no into
     * pda_equipment_code_rep, updating when a row exists and inserting otherwise. Returns false
     * only for the two validation failures, each after its own toast; otherwise it returns true,
     * and SQL errors propagate to the caller.
     */
    private boolean save(){
        boolean isSaved=false;
        // Saving needs a single mfg_no because the write is keyed on it.
        if (mfg_no1.getSelectedItem().toString().equals("全部")){
            new MyToast(FormEquipmentCode.this,
                    "作番不能选择全部！", Toast.LENGTH_SHORT).NewToast().show();
            return isSaved;
        }else  if (equipcode.getText().toString().isEmpty() && positcode.getText().toString().isEmpty()){
            new MyToast(FormEquipmentCode.this,
                    "设备代码 或 注册代码 至少填写一项！", Toast.LENGTH_SHORT).NewToast().show();
            return isSaved;
        }
        ArrayList<String> seqList = new ArrayList<String>();
        ArrayList<HashMap<String, String>> doneList = new ArrayList<HashMap<String, String>>();

        String tempa = "";
        String[] args = new String[] {};
        // After the check above the selection is never "全部", so this branch adds the mfg_no filter
        // whenever save gets this far.
        if(!mfg_no1.getSelectedItem().toString().equals("全部")) {
            tempa = " and mfg_no=?";
            args = new String[] { mfg_no1.getSelectedItem().toString() };
        }

        String sql_done = "select mfg_no,equipmentcode,positioncode,othercode1,othercode2,othercode3,create_date  from pda_equipment_code_rep  where 1=1  "
                + tempa;
        SQLiteDatabase upDb = null;
        Cursor cr1 = null;

        try {
            upDb = MTDBHelper.getDBHelper(this)
                    .openLink();

            cr1 = upDb.rawQuery(sql_done, args);

            // The null check guards rawQuery's result; the count check skips the loop when the
            // mfg_no has no saved row yet.
            if ((cr1 != null) && (cr1.getCount() > 0)) {
                while (cr1.moveToNext()) {
                    seqList.add(cr1.getString(0) + "-" + cr1.getString(1) + "-" + cr1.getString(2));
                    HashMap<String, String> mapd = new HashMap<String, String>();
                    mapd.put("mfg_no", cr1.getString(0));
                    mapd.put("equipmentcode", cr1.getString(1));
                    mapd.put("positioncode", cr1.getString(2));
                    mapd.put("othercode1", cr1.getString(3));
                    mapd.put("othercode2", cr1.getString(4));
                    mapd.put("othercode3", cr1.getString(5));
                    mapd.put("create_date", cr1.getString(6));
                    doneList.add(mapd);
                }
            }
            // create_date receives the MyTime.TimeSys(0) value on both the insert and the update.
            String wdate=MyTime.TimeSys(0);
            String sql="";
            Object[] bindArgs;
            // An existing row for the mfg_no, counted in seqList, turns the save into an update.
            if(seqList.size()>0){
                new MyToast(FormEquipmentCode.this,
                        "此作番已保存过，更新作番对应设备代码 ，位置码！", Toast.LENGTH_SHORT).NewToast().show();
                // The update matches on mfg_no alone, so every stored row for that mfg_no receives
                // the same values.
                sql="update pda_equipment_code_rep  set  equipmentcode =? ,  positioncode =? , othercode1=? , othercode2=?,othercode3 =? ,create_date = ? where  mfg_no=?";
                // Values are stored upper-cased; the equipment code is also trimmed.
                bindArgs = new Object[] {
                        equipcode.getText().toString().toUpperCase().trim(),
                        positcode.getText().toString().toUpperCase(),
                        othcode1.getText().toString().toUpperCase(),
                        othcode2.getText().toString().toUpperCase(),
                        othcode3.getText().toString().toUpperCase(),
                        wdate,
                        mfg_no1.getSelectedItem().toString() };
            }else{
                sql="insert into pda_equipment_code_rep(mfg_no,equipmentcode,positioncode,othercode1,othercode2,othercode3,create_date) values(?,?,?,?,?,?,? )";
                bindArgs = new Object[] {
                        mfg_no1.getSelectedItem().toString(),
                        equipcode.getText().toString().toUpperCase().trim(),
                        positcode.getText().toString().toUpperCase(),
                        othcode1.getText().toString().toUpperCase(),
                        othcode2.getText().toString().toUpperCase(),
                        othcode3.getText().toString().toUpperCase(),
                        wdate };
            }
            // execSQL binds the Object array to the ? placeholders in order, which is why the
            // update lists mfg_no last to match its where clause and the insert lists it first.
            upDb.execSQL(sql, bindArgs);
        }finally {
            if (cr1 != null)
                cr1.close();
            // Closes the MTDBHelper link even when the query or the write throws.
            MTDBHelper.getDBHelper(FormEquipmentCode.this)
                    .closeLink();
        }

        return true;
    }
    /**
     * Lists rows of pda_equipment_code_rep in the list view behind a header row, and when a single
     * mfg_no is selected copies the rows into the text fields. The filter starts from the spinner
     * selection. An argument other than "全部" or "A" replaces it with that value. Example: spinner
     * on "全部" with argument "全部" gives no filter and lists every saved row.
     */
    private void UpdateList(String mfg_noaa1){
        ArrayList<String> seqList = new ArrayList<String>();
        ArrayList<HashMap<String, String>> doneList = new ArrayList<HashMap<String, String>>();

        String tempa = "";
        String[] args = new String[] {};
        if(!mfg_no1.getSelectedItem().toString().equals("全部")) {
            tempa = " and mfg_no=?";
            args = new String[] { mfg_no1.getSelectedItem().toString() };
        }
        if(!mfg_noaa1.equals("全部")){
            // "A" leaves the spinner-based filter in place, which is how the save button reloads
            // the list for the current mfg_no.
            if(!mfg_noaa1.equals("A")) {
                tempa = " and mfg_no=?";
                args = new String[] { mfg_noaa1 };
            }
        }

        String sql_done = "select mfg_no,equipmentcode,positioncode,othercode1,othercode2,othercode3,create_date  from pda_equipment_code_rep  where 1=1  "
                + tempa ;
        SQLiteDatabase upDb = null;
        Cursor cr1 = null;

        try {
            upDb = MTDBHelper.getDBHelper(this)
                    .openLink();

            // With an empty tempa the args array is empty, matching a query that has no
            // placeholders.
            cr1 = upDb.rawQuery(sql_done, args);
            int i=0;
            if ((cr1 != null) && (cr1.getCount() > 0)) {
                while (cr1.moveToNext()) {
                    seqList.add(cr1.getString(0) + "-" + cr1.getString(1) + "-" + cr1.getString(2));
                    // A header row of column titles is added once, before the first data row, so
                    // an empty result gives an empty list with no header.
                    if(i==0){
                        HashMap<String, String> mapdaa = new HashMap<String, String>();
                        mapdaa.put("mfg_no", "作番");
                        mapdaa.put("equipmentcode", "设备代码");
                        mapdaa.put("positioncode", "注册代码");
                        mapdaa.put("othercode1", "地方赋码");
                        mapdaa.put("othercode2", "其他信息1");
                        mapdaa.put("othercode3", "其他信息2");
                        doneList.add(mapdaa);
                    }
                    HashMap<String, String> mapd = new HashMap<String, String>();
                    mapd.put("mfg_no", cr1.getString(0));
                    mapd.put("equipmentcode", cr1.getString(1));
                    mapd.put("positioncode", cr1.getString(2));
                    mapd.put("othercode1", cr1.getString(3));
                    mapd.put("othercode2", cr1.getString(4));
                    mapd.put("othercode3", cr1.getString(5));
                    mapd.put("create_date", cr1.getString(6));
                    // Each row overwrites the fields, so with several rows the last one read stays
                    // shown; with "全部" selected the fields keep whatever they held.
                    if(!mfg_no1.getSelectedItem().toString().equals("全部")) {
                        equipcode.setText(cr1.getString(1));
                        positcode.setText(cr1.getString(2));
                        othcode1.setText(cr1.getString(3));
                        othcode2.setText(cr1.getString(4));
                        othcode3.setText(cr1.getString(5));
                    }
                    doneList.add(mapd);
                    i++;
                }
            }
        }  finally {
            if (cr1 != null)
                cr1.close();
            MTDBHelper.getDBHelper(FormEquipmentCode.this)
                    .closeLink();
        }

        // Maps the six keys to the six views of each list item; create_date is kept in the map but
        // has no view.
        SimpleAdapter adapter = new SimpleAdapter(this, doneList,
                R.layout.ofl_equipmentcode_item, new String[] { "mfg_no", "equipmentcode","positioncode" ,"othercode1","othercode2","othercode3"},
                new int[] { R.id.mfg_no,R.id.equipmentcode ,R.id.positioncode ,R.id.othercode1,R.id.othercode2,R.id.othercode3});
        listitems.setAdapter(adapter);
    }
    /**
     * Builds the same header-plus-rows list as UpdateList, but from pda_equipment_code through
     * MyDBHelper. It is filtered only by the spinner selection and does not touch the text fields.
     */
    private void UpdateListHistory(){
        ArrayList<String> seqList = new ArrayList<String>();
        ArrayList<HashMap<String, String>> doneList = new ArrayList<HashMap<String, String>>();

        String tempa = "";
        String[] args = new String[] {};
        if(!mfg_no1.getSelectedItem().toString().equals("全部")) {
            tempa = " and mfg_no=?";
            args = new String[] { mfg_no1.getSelectedItem().toString() };
        }

        // Same column list as the saved table, so both lists share one item layout and key
        // mapping.
        String sql_done = "select mfg_no,equipmentcode,positioncode,othercode1,othercode2,othercode3,create_date  from pda_equipment_code  where 1=1  "
                + tempa ;
        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
        Cursor cr1 = null;

        try {
            cr1 = dnDb.rawQuery(sql_done, args);
            int i=0;
            if ((cr1 != null) && (cr1.getCount() > 0)) {
                while (cr1.moveToNext()) {
                    seqList.add(cr1.getString(0) + "-" + cr1.getString(1) + "-" + cr1.getString(2));
                    if(i==0){
                        HashMap<String, String> mapdaa = new HashMap<String, String>();
                        mapdaa.put("mfg_no", "作番");
                        mapdaa.put("equipmentcode", "设备代码");
                        mapdaa.put("positioncode", "注册代码");
                        mapdaa.put("othercode1", "地方赋码");
                        mapdaa.put("othercode2", "其他信息1");
                        mapdaa.put("othercode3", "其他信息2");
                        doneList.add(mapdaa);
                    }
                    HashMap<String, String> mapd = new HashMap<String, String>();
                    mapd.put("mfg_no", cr1.getString(0));
                    mapd.put("equipmentcode", cr1.getString(1));
                    mapd.put("positioncode", cr1.getString(2));
                    mapd.put("othercode1", cr1.getString(3));
                    mapd.put("othercode2", cr1.getString(4));
                    mapd.put("othercode3", cr1.getString(5));
                    mapd.put("create_date", cr1.getString(6));
                    doneList.add(mapd);
                    i++;
                }
            }
        } finally {
            if (cr1 != null)
                cr1.close();
            MyDBHelper.getDBHelper(FormEquipmentCode.this)
                    .closeLink();
        }
        // Replacing the adapter swaps the whole list, discarding whatever UpdateList showed
        // before.
        SimpleAdapter adapter = new SimpleAdapter(this, doneList,
                R.layout.ofl_equipmentcode_item, new String[] { "mfg_no", "equipmentcode","positioncode" ,"othercode1","othercode2","othercode3"},
                new int[] { R.id.mfg_no,R.id.equipmentcode ,R.id.positioncode ,R.id.othercode1,R.id.othercode2,R.id.othercode3});
        listitems.setAdapter(adapter);
    }
}
