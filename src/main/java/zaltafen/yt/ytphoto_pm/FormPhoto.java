/*
 * Lets a user fill in a seven-character code, a part and an event, builds a photo file name from
 * them, and has the system camera write to a shared temp file. The camera result is then
 * re-encoded into MyPhotoConfig.filepath under the name returned by MyStrDes.encoderByDES.
 * onCreate reads the "RecordInfo" extras, flags parts already photographed today in the rec_file
 * table, and calls deleteForDate. The button runs TakePicture, getFileName, isRecorded and
 * startTakePhoto in that order. onActivityResult reads the name back from the photo.txt log.
 * Fields set by the spinner listeners and onCreate (oper_event, posi, due, mfg) feed getFileName.
 * Results and errors are posted to the static activityHandler with what codes 99, 98 or 5.
 */
package zaltafen.yt.ytphoto_pm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.ytdatabase.FileDBHelper;
import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.zaltafen.MySettings;

@SuppressLint("DefaultLocale")
public class FormPhoto extends Activity {

    /**
     * ActivityHandler的静态实例化调用
     *
     */
    private static ActivityHandler activityHandler;

    /**
     * ListView的静态实例化调用
     */
    private static ListView fileList;

    /**
     * Static, so every instance of this activity shares it. TakePicture sets it, and
     * onActivityResult reloads it from photo.txt before using it.
     */
    private static String fileName = "";

    private EditText mfg_no;
    private Spinner part;
    private Spinner rec_event;
    private LinearLayout rec_lin;
    private String oper_event = "";
    private String mfg = "";
    private String posi = "";
    private String due = "";

    /**
     * Holds one HashMap per part-spinner entry, in spinner order, with keys "event" and "exist",
     * so a spinner position indexes it directly; entries are only added on the "D" path of
     * onCreate.
     */
    private ArrayList recordList=new ArrayList();


    /**
     * 获取文件ListItem的方法
     */
    public ListView getFileListView() {
        return fileList;
    }


    /**
     * Stores filename in the map at the selected part's position, keyed by the displayed item
     * text; recordList must already have an entry at that position.
     */
    public void uploadArrayList(String filename){
        int position=part.getSelectedItemPosition();
        String item=part.getSelectedItem().toString();

        HashMap<String ,String > mapinfo = new HashMap<String ,String>();
        mapinfo=(HashMap<String, String>) recordList.get(position);
        mapinfo.put(item,filename);
        recordList.set(position,mapinfo);
    }

    /**
     * 构造生成照片唯一名称的方式
     */
    private String getFileName() {

        String current_user = new SharedUser(FormPhoto.this).getUser();

        // The code must be non-empty and seven characters long, and its upper-cased form must pass
        // MyPhotoUtil.RegEx with ^[0-9A-Z]{7}; otherwise a message is sent and no name is
        // produced.
        if(!(mfg_no.getText().toString().length()==0)) {
            if(!(mfg_no.getText().toString().length()==7) ||
                    (!MyPhotoUtil.RegEx(mfg_no.getText().toString().toUpperCase(), "^[0-9A-Z]{7}") && !(mfg_no.getText().toString().equals("0000000") && oper_event.equals("19")))) {
                activityHandler.sendMessage(activityHandler.obtainMessage(99, Messages.getString("FormPhoto.39")));
            	return "";
            }
            else{
                mfg=mfg_no.getText().toString().toUpperCase();
            }
        }else{
            activityHandler.sendMessage(activityHandler.obtainMessage(99, Messages.getString("FormPhoto.41")));
            return "";
        }
        if(current_user==null){
            activityHandler.sendMessage(activityHandler.obtainMessage(99,Messages.getString("FormPhoto.43")));
            return "";
        }

        // Only the first missing field gets a message; an empty user still returns "" but sends
        // nothing here.
        if (mfg.isEmpty() || posi.isEmpty() || oper_event.isEmpty() || current_user.isEmpty()) {

            if(mfg.isEmpty()){
                activityHandler.sendMessage(activityHandler.obtainMessage(99, Messages.getString("FormPhoto.45")));
            }else if(posi.isEmpty()){
                activityHandler.sendMessage(activityHandler.obtainMessage(99, Messages.getString("FormPhoto.46")));
            }else if(oper_event.isEmpty()){
                activityHandler.sendMessage(activityHandler.obtainMessage(99, Messages.getString("FormPhoto.47")));
            }

            return "";
        }


        // Worked example on the non-"D" path, where posi is "00" and due stays empty: user "u1",
        // event "12", code "AB12345" give "u1_02_12_AB12345_00_000000.jpg".
        String rec_file_name = current_user+"_"
                + MyPhotoConfig.Depart_Code+"_"
                +oper_event+"_"+mfg+"_"
                +posi+"_"+due+"000000"
                +".jpg";
        // Rejects names whose user part is the text "null" or empty.
        if(rec_file_name.startsWith("null_") || rec_file_name.substring(0,1).equals("_")){
            activityHandler.sendMessage(activityHandler.obtainMessage(99, Messages.getString("FormPhoto.57")));
            return "";
        }

        return rec_file_name;
    }

    /**
     * 启动系统相机拍照
     */
    public void startTakePhoto() {
    	try{
    	// Writes "name|<fileName>" to photo.txt so that getLogFileName can recover the name when
    	// the camera returns.
    	MyLog.TxtOutput("photo.txt", "name",fileName, false);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// 调用android自带的照相机

        // The camera writes to this temp path; onActivityResult reads the same path and
        // deleteTempFile removes it.
        File file=new File(filetemppath, "tempimage.jpg");

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // throws and the catch below reports the error.
        picFile= FileProvider.getUriForFile(this,"zaltafen.yt.FileProvider",file);

        intent.putExtra(MediaStore.EXTRA_OUTPUT,picFile);
        
        // onActivityResult checks only resultCode, not this request code.
        startActivityForResult(intent,
                MyPhotoConfig.SYSTEM_CARERA_REQUESTCODE);
    	}catch(Exception err){
    		activityHandler.sendMessage(activityHandler.obtainMessage(99,err.toString()));
    	}
    }

    /**
     * 初始化拍照Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ofl_photo);

            mfg_no = (EditText) findViewById(R.id.rec_mfg);
            part = (Spinner) findViewById(R.id.rec_part);
            takepicture = (Button) findViewById(R.id.takepicture);
            takepicture.setOnClickListener(takePicture);
            rec_lin = (LinearLayout) findViewById(R.id.rec_event_lin);

            part.setOnItemSelectedListener(partSelect);
            rec_event = (Spinner) findViewById(R.id.rec_event);
            rec_event.setOnItemSelectedListener(eventSelect);

            fileList = (ListView) findViewById(R.id.listFile);

        /* 保证生成sdcard上摄影机拍下的照片的目录存在 */
            File mDirs = new File(MyPhotoConfig.filepath);
            // Makes sure the photo directory exists before anything is saved into it.
            if (!mDirs.exists()) {
                mDirs.mkdirs();
            }

            Bundle bundle = getIntent().getExtras();
            if (!(bundle == null)) {
                // Layout as used here: [0] selects the mode, [1] with hyphens removed becomes due,
                // [2] is the code, and [3] is the event name.
                String rec_info[] = bundle.getStringArray("RecordInfo");
                // In mode "D" the code and event are fixed: the code field is locked and the event
                // row is hidden.
                if (rec_info[0].equals("D")) {
                    mfg_no.setText(rec_info[2]);
                    oper_event = String.valueOf(MyPhotoUtil.getEventCode(rec_info[3]));
                    // Pads to two digits, so an event code of 5 becomes "05".
                    if (oper_event.length() < 2) {
                        oper_event = "0" + oper_event;
                    }
                    due = rec_info[1].replace("-", "");
                    mfg_no.setEnabled(false);
                    rec_lin.setVisibility(View.GONE);

                    // Each non-empty item is prefixed "1" if a rec_file row from today starts with
                    // the user_dept_event_code_part_due000000 prefix for that part, otherwise "0";
                    // empty items always get "0".
                    String item[] = MyPhotoUtil.getArray(FormPhoto.this, rec_info[3]);
                    for (int i = 0; i < item.length; i++) {
                        String exist;
                        if (!item[i].isEmpty()) {
                            String position_content=MyPhotoUtil.getPart(item[i]);
                            String user=new SharedUser(this).getUser();
                            String fileInfo=user + "_" + MyPhotoConfig.Depart_Code
                                    +"_"+oper_event+"_"+mfg_no.getText().toString().toUpperCase()
                                    +"_"+position_content+"_"+due+"000000";
                            if (isRecordexist(fileInfo)) {
                                exist="1";
                            } else {
                                exist="0";
                            }
                            // From here on item[i] carries the flag, so both the map's "event"
                            // value and the spinner text include it.
                            item[i]=exist+item[i];

                            HashMap<String ,String > mapinfo = new HashMap<String ,String>();
                            mapinfo.put("event",item[i]);
                            mapinfo.put("exist",exist);
                            recordList.add(mapinfo);
                        } else {
                            HashMap<String ,String > mapinfo = new HashMap<String ,String>();
                            mapinfo.put("event",item[i]);
                            mapinfo.put("exist","0");
                            recordList.add(mapinfo);
                            item[i]="0"+item[i];
                        }
                    }
                    MySpinnerAdapter array = new MySpinnerAdapter(this, android.R.layout.simple_spinner_item, item);
                    array.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    part.setAdapter(array);
                } else {
                    // Outside mode "D" the part is fixed at "00" and the event comes from the
                    // visible spinner. With no extras at all, posi stays empty and getFileName
                    // returns "" every time.
                    posi = "00";
                    rec_lin.setVisibility(View.VISIBLE);
                }
            }

            // Must come before deleteForDate, which posts found files to this handler.
            activityHandler = new ActivityHandler(this);
            deleteForDate();
        } catch (Exception err) {
            Toast.makeText(this, err.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 自定义拍照键的监听事件
     */
    private View.OnClickListener takePicture = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TakePicture();
        }
    };

    private AdapterView.OnItemSelectedListener partSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            posi =MyPhotoUtil.getPart(parent.getSelectedItem().toString()) ;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private AdapterView.OnItemSelectedListener eventSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 means no event (the empty string); any other position p gives "1"
            // followed by p+1, so position 1 gives "12".
            if(position>0){
                oper_event="1"+String.valueOf(position+1);
            }else{
                oper_event="";
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    String filetemppath = Environment
            .getExternalStorageDirectory() + "/ZaltaFen/";

    private Button takepicture;

    Uri picFile;

    private void getLogFileName() throws IOException {
        String log = MyLog.readLog("photo.txt");
        if (log == null) {
            return;
        }
        String[] logString = log.split("\\|");
        if (logString[0].equals("name"))
            fileName = logString[1];
    }

    private void TakePicture() {
        fileName = getFileName();
        // An empty name means getFileName has already reported the reason; message 98 is then sent
        // and no photo is taken.
        if (fileName.isEmpty()) {
            activityHandler.sendMessage(activityHandler.obtainMessage(98,Messages.getString("FormPhoto.68")));
            return;
        }
        // A photo under the same name recorded today needs confirmation before the camera starts
        // again; the negative button does nothing.
        if (isRecorded()) {
            AlertDialog d = new AlertDialog.Builder(FormPhoto.this).setTitle(Messages.getString("FormPhoto.64"))
                    .setMessage(Messages.getString("FormPhoto.65"))
                    .setPositiveButton(Messages.getString("FormPhoto.66"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startTakePhoto();
                            return;
                        }

                    }).setNegativeButton(Messages.getString("FormPhoto.67"), null).create();
            d.show();
            return;
        }
        startTakePhoto();
        return;
    }

    private android.content.DialogInterface.OnDismissListener dismissListener = new android.content.DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key; the activity finishes only through the dialog's positive button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog al = new AlertDialog.Builder(FormPhoto.this)
                    .setTitle(Messages.getString("FormPhoto.69"))
                    .setMessage(Messages.getString("FormPhoto.70"))
                    .setNegativeButton(Messages.getString("FormPhoto.71"), null)
                    .setPositiveButton(Messages.getString("FormPhoto.72"),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    FormPhoto.this.finish();
                                }
                            }).create();
            al.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.recordmenu, menu);
        return true;
    }

    /**
     * 判断照片是否今天是否已记录
     */
    private boolean isRecorded() {
        boolean recorded = false;
        FileDBHelper myHelper = null;
        try {
            myHelper = new FileDBHelper(this);
            myHelper.open();
            // Matches the exact name for today's wdate (MyTime.TimeSys(4)). sqlEscapeString adds
            // the quotes. Any exception yields false.
            String sql = "select * from rec_file"
                    + " where filename"
                    + "=" + DatabaseUtils.sqlEscapeString(fileName) + " and wdate"
                    + "='" + MyTime.TimeSys(4) + "'";
            Cursor c = myHelper.Select(sql);
            if (c != null && c.getCount() > 0)
                recorded = true;
            myHelper.close();
        } catch (Exception e) {
        }
        return recorded;
    }


    /**
     * 判断照片是否今天是否已记录
     */
    private boolean isRecordexist(String file) {
        boolean recorded = false;
        FileDBHelper myHelper = null;
        try {
            myHelper = new FileDBHelper(this);
            myHelper.open();
            // Prefix match through LIKE with a trailing %; in SQLite LIKE each underscore in the
            // prefix also matches any single character.
            String sql = "select * from rec_file"
                    + " where filename"
                    + " like " + DatabaseUtils.sqlEscapeString(file + "%") + " and wdate"
                    + "='" + MyTime.TimeSys(4) + "'";
            Cursor c = myHelper.Select(sql);
            if (c != null && c.getCount() > 0)
                recorded = true;
            myHelper.close();
        } catch (Exception e) {
        }
        return recorded;
    }

    private void deleteForDate() {
        FileDBHelper myHelper = null;
        try {
            myHelper = new FileDBHelper(this);
            myHelper.open();
            // Drops rows whose wdate string sorts before today's.
            String sql = "delete from "
                    + "rec_file" + " where "
                    + "wdate" + "<'"
                    + MyTime.TimeSys(4)
                    + "'";
            myHelper.DoSql(sql);

            String user = new SharedUser(FormPhoto.this).getUser();
            // Each of the four underscores matches one character in LIKE, so
            // "u1_02_12_AB12345____000000.jpg" matches "u1_02_12_AB12345_03_000000.jpg" for any
            // two-character part.
            String mfgfile = user + "_" + MyPhotoConfig.Depart_Code
                    + "_" + oper_event + "_" + mfg_no.getText().toString().toUpperCase() + "____" + due
                    + "000000" + ".jpg";
            Cursor cr = myHelper.Select("select distinct filename from rec_file where " +
                    "filename like " + DatabaseUtils.sqlEscapeString(mfgfile) +" and wdate='"
                    + MyTime.TimeSys(4) + "'");
            if (!(cr == null) && cr.getCount() > 0) {
                while (cr.moveToNext()) {
                    // Each matching file still on disk is posted with what 5, the same message
                    // onActivityResult sends for a freshly saved photo.
                    File file = new File(MyPhotoConfig.filepath + MyStrDes.encoderByDES(cr.getString(0), MySettings.DESKey));
                    if (file.exists()) {
                        activityHandler.sendMessage(activityHandler.obtainMessage(5, file));
                    }
                }
            }


            myHelper.close();
        } catch (Exception e) {
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            Bitmap bitmap = null;
            // Cancelled or failed captures leave everything untouched.
            if (resultCode == RESULT_OK) {
                // fileName is read back from photo.txt here, not taken from the value set before
                // the camera started.
                getLogFileName();
                if (fileName == null) {
                    activityHandler.sendMessage(activityHandler.obtainMessage(99,Messages.getString("FormPhoto.89")));
                }
                if (fileName.isEmpty()) {
                    activityHandler.sendMessage(activityHandler.obtainMessage(99,Messages.getString("FormPhoto.90")));
                }
                MyImageHelper ImgHelper = new MyImageHelper(fileName);
                bitmap = ImgHelper.getimage(
                        filetemppath + "tempimage.jpg");
                // The stored file is named by the encoder's output, not by fileName itself, and
                // replaces any file already under that name.
                String file_des = MyStrDes.encoderByDES(fileName, MySettings.DESKey);
                File file = new File(
                        MyPhotoConfig.filepath + file_des);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // JPEG at quality 100 from the image returned by MyImageHelper.getimage.
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                            out)) {
                        out.flush();
                        out.close();
                    }

                    // Runs only when no IOException occurred; on an exception the temp file stays.
                    activityHandler.sendMessage(activityHandler.obtainMessage(
                            5, file));
                    deleteTempFile();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Removes the camera's temp output once it has been re-encoded.
     */
    private void deleteTempFile() {
        File tempfile = new File(filetemppath + "tempimage.jpg");
        if (tempfile.exists()) {
            tempfile.delete();
        }
    }


}
