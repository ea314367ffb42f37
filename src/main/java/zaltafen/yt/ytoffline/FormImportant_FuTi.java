/*
 * Shows and saves a checklist of inspection items for one record, identified by mfg_no and
 * due_date. onCreate builds itemArray by merging the item definitions in the IMPO table (type "F",
 * for the quarter taken from due_date) with the results already stored in the important table, and
 * hands the list to MyListAdapter_FuTi. The photo flow is split across two calls: startTakePhoto
 * writes the pending file name, the row index and itemArray as JSON through MyLog before it
 * launches the camera. onActivityResult then reads those three values back through getLogFileName,
 * not from the fields, and stores the encoded JPEG. save checks the rows, then deletes the
 * record's stored rows and writes them again, plus an extra row numbered "8" built from the
 * spinner, the multi-choice text and the extra photo.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvoto.model.db.DnHelper2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.ytlibs.MyToast;
import zaltafen.yt.zaltafen.MySettings;
import zaltafen.yt.ytphoto_mt.ImageHelper;
import zaltafen.yt.ytphoto_mt.MyPhotoConfig;

public class FormImportant_FuTi extends Activity {
    /**
     * Bound by UpdateList to an adapter over itemArray.
     */
    ListView listitems;
    /**
     * Shows the extra item's text with the stored photo name once a saved row "8" is found.
     */
    TextView strc43;
    /**
     * Raw list of HashMap<String,String> with keys quarter, no, items, result, photo, photo_name,
     * file and time. Index 0 is a header row, so item rows start at 1 and save skips index 0.
     * getLogFileName can replace the whole list from JSON.
     */
    ArrayList itemArray = new ArrayList();
    /**
     * Replaced in onCreate by ceil(month/3) of due_date when RecordInfo is passed; the other
     * defaults below apply only when it is not.
     */
    String quarter = "1";
    String mfg_no = "7B01111";
    String due_date = "2016-02-01";
    /**
     * Name of the pending photo; set by getFileName and reloaded from photo.txt after the camera
     * returns.
     */
    String filename = "";
    /**
     * itemArray index of the pending photo, or 99 for the extra item; -1 until a photo is started.
     */
    int Posi = -1;
    /**
     * The camera writes tempimage.jpg into this directory; onActivityResult reads it and
     * deleteTempFile removes it.
     */
    String filetemppath = Environment.getExternalStorageDirectory()
            + "/ZaltaFen/";
    Button import_save, photo8, import_select;
    String current_user = "";
    Spinner select8;
    /**
     * Photo name and time of the extra item "8". They are kept outside itemArray and written only
     * in save's final insert.
     */
    String file8 = "";
    String filetime8 = "";
    LinearLayout import_add;
    EditText import_add_text,remark;
    /**
     * Labels from R.array.import_add that are shown in the multi-choice dialog. They are indexed
     * in parallel with flags, so this array must have at least as many entries as flags.
     */
    String[] selectItem;
    /**
     * Checked state of each label. It survives dialog reopenings because the dialog writes into it
     * directly. The last entry shows the remark field and, in save, requires the remark text.
     */
    boolean[] flags={false,false,false,false,false,false,false};

    /**
     * Creates two fixed directories if they are missing; any failure is only logged, so onCreate
     * carries on.
     */
    private void mkdirs(){
        try{
            File file = new File("/storage/emulated/0/MtPicDir/");
            if (!file.exists()) {
                file.mkdirs();// 创建文件夹
            }
            file = new File("/storage/emulated/0/YTMaintain/");
            if (!file.exists()) {
                file.mkdirs();
            }
        }catch (Exception e){
            LogModel.printEx("YT**FormImportant_FuTi",e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ofl_formimport_futi);
        mkdirs();
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            String[] rec_info =bundle.getStringArray("RecordInfo");
            // RecordInfo is read as [flag, mfg_no, due_date], and only flag "D" applies it. The
            // month sits at characters 5-7 of a yyyy-MM-dd date. For example "2016-02-01" gives
            // 2/3.0 = 0.67, ceil gives "1", and month 11 gives 3.67, which becomes "4".
            if(rec_info[0].equals("D")){
                mfg_no=rec_info[1];
                due_date=rec_info[2];
                quarter=String.valueOf((int)(Math.ceil(Integer.parseInt(due_date.substring(5,7))/3.0)));
            }
        }


        // Header text built from the record key in use, defaults included.
        TextView tc = (TextView) findViewById(R.id.import_info);
        tc.setText("作番:" + mfg_no + "-预保日:" + due_date);

        /*********重要部位*******/
        strc43=(TextView)findViewById(R.id.strc43);
        remark=(EditText)findViewById(R.id.import_remark);
        select8=(Spinner)findViewById(R.id.import_sp8);
        import_add=(LinearLayout)findViewById(R.id.import_add);
        import_select=(Button)findViewById(R.id.import_select);
        selectItem=getResources().getStringArray(R.array.import_add);
        import_add_text=(EditText)findViewById(R.id.import_add_text);

        // Opens a multi-choice dialog over selectItem. The positive button turns the checked
        // labels into the text of import_add_text.
        import_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FormImportant_FuTi.this);
                builder.setTitle(Messages.getString("FormImportant.12"));
                /**
                 * flags记录哪些被选中
                 * */
                builder.setMultiChoiceItems(selectItem,flags, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Writes straight into the shared flags array, so the choice holds even if
                        // the dialog is dismissed without the positive button.
                        flags[which] = isChecked;
                    }
                });
                builder.setPositiveButton(Messages.getString("FormImportant.13"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Joins the checked labels with commas in array order; flags 0 and 2
                        // checked gives "label0,label2", and nothing checked gives "".
                        String results="";
                        for(int i=0;i<flags.length;i++){
                            if(flags[i]){
                                if(!(results.isEmpty())){
                                    results=results+","+selectItem[i];
                                }else{
                                    results=selectItem[i];
                                }
                            }
                            // Only the last flag decides whether remark is visible, once the loop
                            // reaches it.
                            if(i==flags.length-1){
                                if(flags[i]){
                                    remark.setVisibility(View.VISIBLE);
                                }else{
                                    remark.setVisibility(View.GONE);
                                }
                            }
                        }
                        import_add_text.setText(results);
                    }
                });

                builder.create().show();
            }
        });

        import_add_text=(EditText)findViewById(R.id.import_add_text);
        // Value "N" opens the extra-detail area. Any other value hides it and clears the remark
        // and the chosen-labels text, so save sees no leftover text.
        select8.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterview,
                                       View spinnerview, int itemindex, long viewid) {

                if (select8.getSelectedItem().toString().equals("N")){
                    import_add.setVisibility(View.VISIBLE);
                }else{
                    import_add.setVisibility(View.GONE);
                    remark.setVisibility(View.GONE);
                    remark.setText("");
                    import_add_text.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView arg0) {

            }
        });
        photo8 = (Button) findViewById(R.id.import_photo8);
        photo8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // 99 marks the extra item, not a list row; getFileName and onActivityResult
                    // both branch on it.
                    startTakePhoto(99);

                } catch (Exception err) {
                    // Message 90 is shown by the handler as a long toast.
                    handler.sendMessage(handler.obtainMessage(90,err.toString()));
                }
            }
        });
        /********************/

        listitems = (ListView) findViewById(R.id.listimportant);

        import_save = (Button) findViewById(R.id.import_save);
        import_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // save returns false after showing its own toast when a check fails; the
                    // screen closes only on true.
                    if (save()) {
                        new MyToast(FormImportant_FuTi.this,
                                Messages.getString("FormImportant.19"), 0).NewToast().show();
                        finish();
                    }
                } catch (Exception err) {
                    handler.sendMessage(handler.obtainMessage(90,err.toString()));

                }
            }
        });
        try {
            // list holds each stored row's no in cursor order and mylist holds the matching map,
            // so list.indexOf(no) finds that row's map. With duplicate numbers, only the first one
            // is used.
            ArrayList<String> list = new ArrayList<String>();
            ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
            String sql = "select no,result,filepath,uploaded,quarter,phototime  from important where mfg_no=? and due_date=?";
            HashMap<String, String> map_content = null;
            Cursor cr1 = null;
            try {
                cr1 = MTDBHelper.getDBHelper(this).openLink().rawQuery(sql,
                        new String[]{String.valueOf(mfg_no), String.valueOf(due_date)});
                if (cr1 != null && cr1.getCount() > 0) {
                    while (cr1.moveToNext()) {
                        list.add(cr1.getString(0));
                        HashMap<String, String> mapd = new HashMap<String, String>();
                        mapd.put("no", cr1.getString(0));
                        mapd.put("result", cr1.getString(1));
                        mapd.put("filepath", cr1.getString(2));
                        String remark="";
                        // A null uploaded value is stored as "" in the map.
                        if(cr1.getString(3)!=null){
                            remark=cr1.getString(3);
                        }
                        mapd.put("uploaded", remark);//uploaded
                        mapd.put("quarter", cr1.getString(4));//add quarter
                        mapd.put("time", cr1.getString(5));//add phototime
                        // Stored row "8" belongs to the extra item. Its photo goes into file8,
                        // filetime8 and strc43, and it never enters itemArray.
                        if (cr1.getString(0).equals("8")){
                            file8=cr1.getString(2);
                            filetime8=cr1.getString(5);
                            strc43.setText("业主未私自追加非我司功能 A已拍摄"+file8);
                        }
                        mylist.add(mapd);

                    }
                }
            } finally {
                if (cr1 != null)
                    cr1.close();
                // The link is closed in finally, so it is released even when the query throws.
                MTDBHelper.getDBHelper(this).closeLink();

            }

            // Header row at index 0, with empty values, so the adapter's first line shows the
            // column titles.
            HashMap<String, String> map1 = new HashMap<String, String>();
            map1.put("quarter", "");
            map1.put("no", "No");
            map1.put("items", "点检项目");
            map1.put("result", "");
            map1.put("photo", "");
            map1.put("file", "");
            map1.put("time", "");
            itemArray.add(map1);


            Cursor cursor = null;
            try {
                LogModel.i("YT**FormImportant_FuTi", "quarter," + quarter);
                SQLiteDatabase sql_ne = DnHelper2.getDBHelper(this).openLink();
                String sel = "select *from IMPO where QUARTER=? and TYPE=? ";
                // One map per IMPO row for this quarter with TYPE "F". It starts with result "Y",
                // and PHOTO "Y" marks items that need a photo.
                cursor = sql_ne.rawQuery(sel, new String[]{quarter, "F"});//本次使用type等于F的数据
                if (cursor.getCount() > 0)
                {
                    int index_quarter = cursor.getColumnIndex("QUARTER");
                    int index_part= cursor.getColumnIndex("PART");
                    int index_no= cursor.getColumnIndex("NO");
                    int index_items= cursor.getColumnIndex("ITEMS");
                    int index_photo= cursor.getColumnIndex("PHOTO");
                    int index_type=cursor.getColumnIndex("TYPE");
                    while (cursor.moveToNext()) {

                        String s_quarter = cursor.getString(index_quarter);
                        String s_part = cursor.getString(index_part);
                        String s_no = cursor.getString(index_no);
                        String s_items = cursor.getString(index_items);
                        String s_photo = cursor.getString(index_photo);
                        String s_type=cursor.getString(index_type);

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("quarter", s_quarter);
                        map.put("no", s_no);
                        map.put("items", s_items);
                        map.put("result", "Y");
                        if (s_photo.equals("Y")) {
                            map.put("photo", "拍摄");
                        } else {
                            map.put("photo", "");
                        }
                        map.put("photo_name", "");
                        map.put("file", "");
                        map.put("time", "");
                        // A stored result for the same no replaces the default "Y". For photo
                        // items, a stored filepath other than "" marks the photo as taken and
                        // appends its name to the item text. A null filepath also takes this
                        // branch, because only "" is compared.
                        if (list.contains(s_no)) {
                            map_content = mylist.get(list.indexOf(s_no));
                            map.put("result", map_content.get("result"));


                            if (s_photo.equals("Y")) {
                                if (!"".equals(map_content.get("filepath"))) {
                                    map.put("photo", "Y");
                                    map.put("photo_name",map_content.get("filepath"));
                                    map.put("items",
                                            s_items
                                                    + "A已拍摄"
                                                    + map_content.get("filepath"));

                                    map.put("file",map_content.get("filepath"));//filepath
                                    map.put("time",map_content.get("time"));
                                } else {
                                    map.put("photo", "拍摄");
                                }
                            } else {
                                map.put("photo", "");
                            }
                        }
                        itemArray.add(map);
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
                DnHelper2.getDBHelper(this).closeLink();

            }
        } catch (Exception e) {
            LogModel.printEx("YT**FormImportant_FuTi",e);
        }

        UpdateList();


    }

    /**
     * Binds the no, items and photo keys to three row views; each call builds a new adapter over
     * the same itemArray.
     */
    private void UpdateList() {
        MyListAdapter_FuTi listItemAdapter = new MyListAdapter_FuTi(
                FormImportant_FuTi.this, itemArray,
                R.layout.ofl_formimport_list, new String[]{"no", "items",
                "photo"}, new int[]{R.id.import_no, R.id.import_items,
                R.id.import_p});
        // 添加并且显示
        listitems.setAdapter(listItemAdapter);

    }

    /**
     * p is an itemArray index that counts the header, so item rows start at 1. The map is changed
     * in place and set back at the same index.
     */
    public void updateResult(int p, String res) {

        HashMap<String, String> map = (HashMap<String, String>) itemArray
                .get(p);
        map.remove("result");
        map.put("result", res);
        itemArray.set(p, map);

    }

    Uri picFile;

    /**
     * position is an itemArray index or 99. An empty name from getFileName means nothing is
     * launched and no log files are written.
     */
    public void startTakePhoto(int position) {

        try {
            Posi = position;
            filename = "";
            filename = getFileName(position);
            if (!filename.isEmpty()) {

                // The name, the index and the full itemArray are written to files before the
                // camera starts. After it returns, onActivityResult reads them from these files
                // rather than from the fields.
                MyLog.TxtOutput("photo.txt","name",filename,false);
                MyLog.TxtOutput("photoindex.txt","index",String.valueOf(position),false);
                Gson gson = new Gson();
                MyLog.TxtOutput("import.json",gson.toJson(itemArray));
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// "android.media.action.IMAGE_CAPTURE"
                File file = new File(filetemppath + "tempimage.jpg");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority string must match the app's FileProvider declaration. The
                // read-permission flag lets the camera app open the Uri.
                picFile = FileProvider.getUriForFile(this,"zaltafen.yt.FileProvider",file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, picFile);


                startActivityForResult(intent, MyPhotoConfig.SYSTEM_CARERA_REQUESTCODE);
            }
        } catch (Exception e) {
            // Message 80 is shown by the handler as a dialog.
            handler.sendMessage(handler.obtainMessage(80,e.toString()));
        }
    }

    /**
     * Builds user_01_code_mfg_0quarter_time000000.jpg. For user "u1", position 2, mfg_no "7B01111"
     * and quarter "1" this gives "u1_01_32_7B01111_01_" + MyTime.TimeSys(4) + "000000.jpg".
     * Position 99 gives code "99".
     */
    private String getFileName(int position) {// format name as
        // user_form_number_mfg_quarter_time
        SharedUser shared_user = new SharedUser(this);
        String current_user = shared_user.getUser();
        String index_code="";
        // A row index past the end of itemArray, other than 99, is refused with a toast and "".
        if (position >= itemArray.size() && position != 99) {
            Toast.makeText(this, Messages.getString("FormImportant.74"),
                    Toast.LENGTH_SHORT).show();
            return "";
        }
        if(position ==99){
            index_code=String.valueOf(position);
        }else{
            index_code="3"+position;
        }
        String quarter_code="0" + quarter;
        String fileStr = current_user +
                "_01_" + index_code +
                "_" + mfg_no +
                "_" + quarter_code +
                "_" + MyTime.TimeSys(4) +
                "000000.jpg";
        // A name that starts with "_" has an empty user; names that start with "_" or "null_" are
        // refused and return "".
        if(!fileStr.startsWith("null_") && !fileStr.substring(0,1).equals("_")){
            return fileStr;
        }else{
            Toast.makeText(this, Messages.getString("FormImportant.86"),
                    Toast.LENGTH_SHORT).show();
            return "";
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows a confirmation dialog and returns true, so the key is consumed; the screen
        // closes only on the positive choice.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CustomDialog.showAlertDialog(this, "是否退出点检界面？",getString(R.string.yes),getString(R.string.no),new CustomDialog.CustomClickListener() {
                @Override
                public void clickPositive() {
                    finish();
                }

                @Override
                public void clickNegative() {

                }
            });
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Each log file holds "key|value", and a field changes only when its key matches. When a file
     * is absent or the key differs, filename and Posi keep their current values. A non-numeric
     * index makes parseInt throw, and the exception reaches the caller. itemArray is replaced by
     * the JSON list saved in startTakePhoto. The method always returns null, and callers use the
     * fields it sets.
     */
    private String getLogFileName() throws IOException {

        String logFileName=MyLog.readLog("photo.txt");
        String index=MyLog.readLog("photoindex.txt");
        if(logFileName!=null)
        {
            String[] fileInfo=logFileName.split("\\|");
            if(fileInfo[0].equals("name"))
            {
                filename=fileInfo[1];
            }
        }
        if(index!=null)
        {
            String[] indexInfo=index.split("\\|");
            if(indexInfo[0].equals("index"))
            {
                Posi=Integer.parseInt(indexInfo[1]);
            }
        }
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<HashMap<String,String>>>() {}.getType();
        String import_txt=MyLog.readLog("import.json");
        if(import_txt!=null)
        {
            itemArray = gson.fromJson(import_txt,type);
        }
        return null;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            try {
                // Cleared so the name comes from photo.txt, which startTakePhoto wrote, and not
                // from the field.
                filename = null;
                if (filename == null) {
                    getLogFileName();
                }
                if (filename.isEmpty()) {
                    getLogFileName();
                }

                if (filename == null)
                    throw new Exception(Messages.getString("FormImportant.99"));

                // ImageHelper is built with the target name and decodes the camera's temporary
                // JPEG.
                ImageHelper imageHelper = new ImageHelper(filename);
                Bitmap bitmap = imageHelper.getImage(filetemppath + "tempimage.jpg");

                // On disk, the photo is named with the encoder's output for filename under
                // MyPhotoConfig.filepath. An existing file of that name is deleted first, then the
                // bitmap is written as JPEG at quality 100.
                String file_des = MyStrDes.encoderByDES(filename, MySettings.DESKey);
                File file = new File(MyPhotoConfig.filepath + file_des);
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream out = new FileOutputStream(file);

                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    out.flush();
                    out.close();
                }

                // Row photos are recorded in the row's map with the current time. A photo for 99
                // goes to file8 and filetime8, which save writes in the row numbered "8".
                if(Posi!=99){
                    HashMap<String, String> map = (HashMap<String, String>) itemArray.get(Posi);
                    map.remove("file");
                    map.remove("time");
                    map.put("file", filename);
                    map.put("time", MyTime.TimeSys(0));
                    itemArray.set(Posi, map);
                }else{
                    file8=filename;
                    filetime8=MyTime.TimeSys(0);
                }

                // The temporary camera file is removed once the encoded copy is written.
                deleteTempFile();
                if(Posi==99){
                    new MyToast(FormImportant_FuTi.this, Messages.getString("FormImportant.105") + filename +
                    		Messages.getString("FormImportant.106"), 0).NewToast().show();
                }else{
                    new MyToast(FormImportant_FuTi.this, Messages.getString("FormImportant.107") + Posi + Messages.getString("FormImportant.108")+ filename
                    		+ Messages.getString("FormImportant.109"), 0).NewToast().show();
                }
            } catch (Exception ee) {
                AlertDialog al = new AlertDialog.Builder(this)
                        .setTitle(Messages.getString("FormImportant.110"))
                        .setMessage(ee.toString())
                        .setNegativeButton(Messages.getString("FormImportant.111"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                al.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void deleteTempFile() {

        File tempfile = new File(filetemppath + "tempimage.jpg");
        if (tempfile.exists()) {
            tempfile.delete();
        }
    }

    /**
     * Every item row from index 1 must have a non-empty result; the first empty one stops the save
     * with a toast and false. After the checks pass, all rows stored for mfg_no and due_date are
     * deleted and then inserted again from itemArray.
     */
    private boolean save() {
        boolean isSaved = false;
        for (int i = 1; i < itemArray.size(); i++) {
            HashMap<String, String> map = (HashMap<String, String>) itemArray
                    .get(i);

            if (map.get("result").toString().isEmpty()) {
                new MyToast(FormImportant_FuTi.this, Messages.getString("FormImportant.114"),
                        0).NewToast().show();
                return isSaved;

            } else {
                if (!map.get("photo").toString().isEmpty()) {
                    map.get("file").toString().isEmpty();
                }
            }
        }
        // Stays "" unless the spinner is "N". With "N", a chosen-labels text is required. When the
        // last flag is checked, the remark is also required, and it replaces the FormImportant.124
        // message text inside the labels.
        String remark1="";
        if(select8.getSelectedItem().toString().equals("N")){
            if(!(import_add_text.getText().toString().isEmpty())){
                remark1=import_add_text.getText().toString();
                if (flags[flags.length-1]) {
                    if (!(remark.getText().toString().isEmpty())) {
                        remark1=remark1.replace(Messages.getString("FormImportant.124"),remark.getText().toString());
                    } else {
                        new MyToast(FormImportant_FuTi.this, Messages.getString("FormImportant.123"),
                                0).NewToast().show();
                        return false;
                    }
                }
            }else{
                new MyToast(FormImportant_FuTi.this, Messages.getString("FormImportant.122"), 0).NewToast().show();
                return false;
            }
        }
        try {
            // Database exceptions leave save and are sent by the click handler as message 90; the
            // link is closed in finally either way.
            SQLiteDatabase upDb = MTDBHelper.getDBHelper(this).openLink();
            String sql = "delete from important where mfg_no=? and due_date=?";
            upDb.execSQL(sql, new Object[]{String.valueOf(mfg_no), String.valueOf(due_date)});
            // This local shadows the quarter field. After the loop it holds the last item row's
            // quarter, or "" when itemArray has only the header, and the row numbered "8" takes
            // that value.
            String quarter="";
            for (int i = 1; i < itemArray.size(); i++) {
                HashMap<String, String> map = (HashMap<String, String>) itemArray
                        .get(i);
                quarter=map.get("quarter").toString();
                sql = "insert into important(mfg_no,due_date,quarter,no,result,filepath,phototime) values(?,?,?,?,?,?,?)";
                upDb.execSQL(sql, new Object[]{
                        String.valueOf(mfg_no),
                        String.valueOf(due_date),
                        map.get("quarter").toString(),
                        map.get("no").toString(),
                        map.get("result").toString(),
                        map.get("file").toString(),
                        map.get("time").toString()});
                Log.e("import_sql",sql);

            }
            /******************增:附添的重要部位保存*/
            sql = "insert into important(mfg_no,due_date,quarter,no,result,filepath,phototime,remark) values(?,?,?,'8',?,?,?,?)";
            upDb.execSQL(sql, new Object[]{String.valueOf(mfg_no), String.valueOf(due_date), quarter,
                    select8.getSelectedItem().toString(), String.valueOf(file8), String.valueOf(filetime8), remark1});
            Log.e("import_sql",sql);
            /*******************/
        } finally {
            MTDBHelper.getDBHelper(this).closeLink();
        }
        return true;
    }

    /**
     * Bound to the main looper, so messages sent from the click handlers update the UI on the main
     * thread. Messages that arrive while the activity is finishing are dropped. What 80 shows a
     * dialog and what 90 a long toast, and the other codes are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(isFinishing())
            {
                return;
            }
            switch (msg.what) {
                case 80: {
                    DialogUtils.showDialog(FormImportant_FuTi.this, msg);
                    break;
                }
                case 90: {
                    ToastUtils.showLong(FormImportant_FuTi.this, msg);
                    break;
                }

                default:
                    break;
            }
        }
    };

}
