/*
 * Runs a checklist screen for one machine serial (mfg_no) and due date. The rows come from the
 * IMPO table for the quarter derived from the due date, plus a separate item 8 that has a Y/N
 * spinner, an optional photo and optional detail labels. Before launching the camera,
 * startTakePhoto writes the target file name, the row index and the whole itemArray to text files;
 * onActivityResult reads them back through getLogFileName, stores the captured image under a
 * DES-encoded name and records the plain name in rec_file. Row 0 of itemArray is a header row, and
 * Posi 99 stands for the item-8 photo kept in file8 and filetime8. save() checks every row and
 * then rewrites the important rows for this serial and due date.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvoto.model.db.DnHelper2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytdatabase.FileDBHelper;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.zaltafen.MySettings;
import zaltafen.yt.ytphoto_mt.ImageHelper;
import zaltafen.yt.ytphoto_mt.MyPhotoConfig;

public class FormImportant extends Activity
{
    ListView listitems ;
    /**
     * Rows of the checklist, each a HashMap of string keys. Index 0 is the header row added in
     * onCreate, so list positions equal array indices, and the validation and saving loops start
     * at 1.
     */
    ArrayList itemArray = new ArrayList();
    /**
     * Defaults used when the intent carries no "D" record; onCreate then overwrites mfg_no and
     * due_date and derives quarter from the month.
     */
    String quarter="1";
    String mfg_no="7A01111";
    String due_date="2016-02-01";
    String fileName="";
    /**
     * Row index of the photo in progress, or 99 for the separate item-8 photo; it stays -1 until a
     * photo is started.
     */
    int Posi=-1;
    /**
     * Folder for the camera's temporary output tempimage.jpg, shared by startTakePhoto,
     * onActivityResult and deleteTempFile.
     */
    String fileTempPath= Environment.getExternalStorageDirectory()+"/ZaltaFen/";
    Uri picFile;
    Button import_save;
    Button import_select;
    LinearLayout import_add;
    /**
     * File name and capture time of the item-8 photo, which save() writes into its own important
     * row.
     */
    String file8="";
    String filetime8="";
    TextView strc43;
    EditText remark;
    EditText import_add_text;
    String machinespec="";
    String sname="";
    String spe_no="20191101";
    /**
     * Set to "Y" when spe_mfg_no has a row for mfg_no; checklist item "12" is listed only in that
     * case.
     */
    String tempmarkduice="";
    /**
     * Checked state of the detail-label dialog. The confirm handler reads selectItem[i] for each
     * of these seven entries, and the last entry decides whether the free-text remark is shown and
     * required.
     */
    boolean[] flags = new boolean[]{false, false, false, false, false, false, false};
    Spinner select8;
    Button photo8;
    String[] selectItem;
    public LocationClient mLocationClient = null;
    String locationaddress="";
    /**
     * Handles a location fix: three specific error codes each show a toast and end handling; any
     * other fix is used as below.
     */
    private final BDAbstractLocationListener myListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location.getLocType() == 167) {
                Toast.makeText(FormImportant.this, "定位失败，没有对应的位置信息", Toast.LENGTH_LONG).show();
            } else if (location.getLocType() == 63) {
                Toast.makeText(FormImportant.this, "网络定位失败，请检查网络是否畅通！", Toast.LENGTH_LONG).show();
            } else if (location.getLocType() == 62) {
                Toast.makeText(FormImportant.this, "无法获取定位，一般为手机原因，可以试试重启手机！", Toast.LENGTH_LONG).show();
            } else {
                String addr = location.getAddrStr();
                String city = location.getCity();
                String district = location.getDistrict();
                String street = location.getStreet();
                String streetNumber = location.getStreetNumber();
                String locationDescribe = location.getLocationDescribe();
                // A fix without an address string restarts the client to try again. With an
                // address, the client is stopped after one address has been shown.
                if (addr == null) {
                    mLocationClient.restart();
                } else {
                    // The address is the city, district, street, street number and description
                    // joined without separators, followed by a line with the longitude and
                    // latitude.
                    locationaddress = city + district + street + streetNumber + locationDescribe;
                    locationaddress = locationaddress + "\n经度:" + location.getLongitude() + ",纬度:" + location.getLatitude();
                    Toast.makeText(FormImportant.this, locationaddress, Toast.LENGTH_LONG).show();
                    if (mLocationClient != null) {
                        mLocationClient.stop();
                    }
                }
            }
        }
    };

    /**
     * Creates the two fixed picture folders if they are absent; a failure is only logged, so
     * onCreate goes on.
     */
    private void mkdirs() {
        try {
            File dirmtpMap = new File("/storage/emulated/0/MtPicDir/");
            if (!dirmtpMap.exists()) {
                dirmtpMap.mkdirs();
            }
            File dirytMap = new File("/storage/emulated/0/YTMaintain/");
            if (!dirytMap.exists()) {
                dirytMap.mkdirs();
            }
        }catch(Exception e){
            LogModel.printEx("YT**FormImportant",e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ofl_formimport);
        mkdirs();
        //取得参数
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null)
        {
            // Only a record whose first element is "D" overrides the defaults; element 1 is the
            // serial and element 2 a yyyy-MM-dd due date.
            String[] rec_info=bundle.getStringArray("RecordInfo");
            if(rec_info[0].equals("D")) {

                mfg_no=rec_info[1];
                due_date=rec_info[2];
                // Quarter is ceil(month/3). For 2016-02-01 the substring "02" gives 2/3.0, which
                // rounds up to 1; month 11 gives 4.
                quarter=String.valueOf((int)Math.ceil(Integer.parseInt(due_date.substring(5,7))/3.0));
            }
        }
        Cursor c = null;
        try {
            // Looks up spec data for the serial; if several rows match, the loop keeps the last
            // row's values.
            String sql_mfg = "select machinespec,sname,spe_no from spe_mfg_no where mfg_no=? ";
            SQLiteDatabase db = MyDBHelper.getDBHelper(this).openLink();
            c = db.rawQuery(sql_mfg, new String[]{mfg_no});
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    machinespec = c.getString(0);
                    sname = c.getString(1);
                    spe_no = c.getString(2);
                    tempmarkduice = "Y";
                }
            }
        }finally {
            // The cursor and connection are released even if the query throws, before the second
            // database is opened further down.
            if (c != null) c.close();
            MyDBHelper.getDBHelper(this).closeLink();
        }
        TextView tc=findViewById(R.id.import_info);
        tc.setText("作番:"+mfg_no+"-预保日:"+due_date);
        strc43 = findViewById(R.id.strc43);
        remark = findViewById(R.id.import_remark);
        select8 = findViewById(R.id.import_sp8);
        import_add = findViewById(R.id.import_add);
        import_select = findViewById(R.id.import_select);
        selectItem = this.getResources().getStringArray(R.array.import_add);
        import_add_text = findViewById(R.id.import_add_text);
        // Opens a multi-choice dialog over selectItem that edits flags in place, so earlier
        // choices stay checked when it is reopened.
        import_select.setOnClickListener((v) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(FormImportant.this);
            builder.setTitle(Messages.getString("FormImportant.12"));
            builder.setMultiChoiceItems(selectItem, flags, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    flags[which] = isChecked;
                }
            });
            builder.setPositiveButton(Messages.getString("FormImportant.13"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Joins the checked labels with commas in array order, so checking the first
                    // and third items gives "first,third". The remark box is shown only when the
                    // last item is checked.
                    String results = "";
                    for (int i = 0; i < flags.length; i++) {
                        if (flags[i]) {
                            if (!results.isEmpty())
                                results = results + "," + selectItem[i];
                            else results = selectItem[i];
                        }
                        if (i == flags.length - 1) {
                            if (flags[i]) remark.setVisibility(View.VISIBLE);
                            else remark.setVisibility(View.GONE);
                        }

                    }
                    import_add_text.setText(results);
                }
            });
            builder.create().show();
        });
        import_add_text = findViewById(R.id.import_add_text);
        select8.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterview, View spinnerview, int itemindex, long viewid){
                // Choosing "N" shows the detail section. Any other choice hides it and clears the
                // remark and chosen labels, so save() stores no stale text.
                if(FormImportant.this.select8.getSelectedItem().toString().equals("N"))
                {
                    import_add.setVisibility(View.VISIBLE);
                }
                else
                {
                    import_add.setVisibility(View.GONE);
                    remark.setVisibility(View.GONE);
                    remark.setText("");
                    import_add_text.setText("");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent){
            }
        });
        photo8 = findViewById(R.id.import_photo8);
        photo8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{

                    // 99 selects the separate item-8 photo rather than a checklist row.
                    startTakePhoto(99);
                }
                catch (Exception e){
                    LogModel.printEx("YT**FormImportant",e);
                    Toast.makeText(FormImportant.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        listitems = findViewById(R.id.listimportant);
        import_save = findViewById(R.id.import_save);
        // On a successful save a toast is posted through the handler and the screen closes;
        // validation failures post their own message inside save(), and exceptions are shown as a
        // toast.
        import_save.setOnClickListener((v) -> {
            try {
                if(save())
                {
                    String t = Messages.getString("FormImportant.19");
                    handler.sendMessage(handler.obtainMessage(90, t));
                    finish();
                }
            }
            catch (Exception e) {
                LogModel.printEx("YT**FormImportant",e);
                String t = e.toString();
                handler.sendMessage(handler.obtainMessage(90, t));
            }

        });

        try {
            // Header row at index 0: items holds the column title and the other fields are empty.
            HashMap<String, String> HeadMap = new HashMap<>();
            HeadMap.put("quarter","");
            HeadMap.put("no","No");
            HeadMap.put("items","点检项目");
            HeadMap.put("result","");
            HeadMap.put("photo","");
            HeadMap.put("file","");
            HeadMap.put("time","");
            itemArray.add(HeadMap);
            c = null;
            try {
                //添加List项
                LogModel.i("YT**FormImportant","quarter,"+quarter);
                SQLiteDatabase db = DnHelper2.getDBHelper(this).openLink();
                // Loads the checklist items for the computed quarter with TYPE "Z".
                String sql = "select *from IMPO where QUARTER=? and TYPE=? ";
                c = db.rawQuery(sql, new String[]{quarter,"Z"});
                if (c.getCount() > 0)
                {
                    int index1 = c.getColumnIndex("QUARTER");
                    int index2 = c.getColumnIndex("PART");
                    int index3 = c.getColumnIndex("NO");
                    int index4 = c.getColumnIndex("ITEMS");
                    int index5 = c.getColumnIndex("PHOTO");
                    int index6 = c.getColumnIndex("TYPE");
                    // i counts the rows actually added, starting at 1, so the two-digit index in a
                    // planned photo name matches that row's position in itemArray.
                    int i=1;

                    HashMap<String, String> map;
                    while (c.moveToNext()){
                        String strc1 = c.getString(index1);
                        String strc2 = c.getString(index2);
                        String strc3 = c.getString(index3);
                        String strc4 = c.getString(index4);
                        String strc5 = c.getString(index5);
                        String strc6 = c.getString(index6);

                        // Item "12" is skipped unless the serial was found in spe_mfg_no. The skip
                        // happens before i is advanced, so the numbering has no gap.
                        if(strc3.equals("12")&&!Objects.equals(tempmarkduice, "Y"))continue;
                        map = new HashMap<String, String>();
                        map.put("quarter", strc1);
                        map.put("no", strc3);
                        map.put("items", strc4);
                        // Every row starts with result "Y", which updateResult can later replace.
                        map.put("result", "Y");
                        // A row that needs a photo gets a planned file name. If rec_file already
                        // holds that name for this due date, the photo counts as taken and gets
                        // the current time. photo_name_content keeps the planned name even when
                        // file is empty, so startTakePhoto can reuse it.
                        if(strc5.equals("Y"))
                        {
                            map.put("photo", "拍摄");
                            String file=getFileName(i);
                            if(isRecorded(file))
                            {
                                map.put("file",file);
                                map.put("time",MyTime.TimeSys(0));
                            }
                            else
                            {
                                map.put("file","");
                                map.put("time","");
                            }
                            map.put("photo_name_content",file);//保存原始文件名
                        }
                        else
                        {
                            map.put("photo","");
                            map.put("photo_name_content","");
                            map.put("file","");
                            map.put("time","");
                        }
                        map.put("photo_name","");
                        i=i+1;
                        itemArray.add(map);
                    }
                }
                // The item-8 photo uses index 99, and an earlier capture recorded in rec_file is
                // reused the same way.
                String file=getFileName(99);//8番
                if(isRecorded(file))
                {
                    file8=file;
                    filetime8=MyTime.TimeSys(0);
                }
            } finally {
                if (c != null) c.close();
                DnHelper2.getDBHelper(this).closeLink();
            }
        }catch (Exception e){
            LogModel.printEx("YT**FormImportant",e);
        }
        UpdateList();
    }

    /**
     * Builds a new adapter over itemArray that shows the no, items and photo fields of each row.
     */
    private void UpdateList()
    {
        MyListAdapter listItemAdapter = new MyListAdapter(this,
                itemArray,
                R.layout.ofl_formimport_list,
                new String[] { "no","items","photo"},
                new int[] { R.id.import_no,R.id.import_items,R.id.import_p});
        listitems.setAdapter(listItemAdapter);
    }

    /**
     * Replaces the result of row position; position indexes itemArray, where 0 is the header row.
     */
    public void updateResult(int position,String res)
    {
        HashMap<String, String> map = (HashMap<String, String>) itemArray.get(position);
        map.remove("result");
        map.put("result", res);
        itemArray.set(position,map);
    }

    /**
     * Resolves the target file name, saves the name, the position and the whole itemArray to text
     * files, then starts the camera writing to tempimage.jpg through the FileProvider.
     * getLogFileName reads these files back when the result arrives.
     */
    public void startTakePhoto(int position)
    {
        try {
            Posi=position;
            if(position==99) fileName=getFileName(position);
            else fileName = ((HashMap<String, String>) itemArray.get(Posi)).get("photo_name_content");
            // An empty name, from a rejected user in getFileName or from a row without a photo,
            // starts nothing.
            if (!fileName.isEmpty())
            {
                MyLog.TxtOutput("photo.txt", "name", fileName, false);
                MyLog.TxtOutput("photoindex.txt", "index", String.valueOf(position), false);
                //将数组保存到临时文件
                Gson gson=new Gson();
                MyLog.TxtOutput("import.json",gson.toJson(itemArray));

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File file = new File(fileTempPath+"tempimage.jpg");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 设置临时权限.
                picFile = FileProvider.getUriForFile(FormImportant.this,
                        "zaltafen.yt.FileProvider",
                        file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, picFile);
                startActivityForResult(intent,
                        MyPhotoConfig.SYSTEM_CARERA_REQUESTCODE);
            }
        }
        catch (Exception e)
        {
            LogModel.printEx("YT**FormImportant",e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }
    /**
     * Builds user_01_NN_serial_0Q_yyyyMMdd000000.jpg, where NN is the position padded to two
     * digits, or 99. For user u1, position 3, serial 7A01111, quarter 1 and due date 2016-02-01 it
     * gives u1_01_03_7A01111_01_20160201000000.jpg.
     */
    private String getFileName(int position){
        String newname = "";
        //登陆用户
        SharedUser shareduser = new SharedUser(this);
        String current_user = shareduser.getUser();
        String str_no = "";
        if(position==99) str_no=String.valueOf(position);
        else str_no = position < 10 ? "0" + position : String.valueOf(position);
        String str_quarter = "0" + quarter;
        newname = current_user + "_01_" + str_no + "_" + mfg_no + "_" + str_quarter + "_" + due_date.replaceAll("-","") + "000000.jpg";
        // A name starting with "null_" or "_" is rejected with a toast and "" is returned;
        // startTakePhoto treats "" as nothing to do.
        if (newname.startsWith("null_")||newname.substring(0, 1).equals("_")) {
            String t = Messages.getString("FormImportant.86");
            handler.sendMessage(handler.obtainMessage(90, t));
            return "";
        }
        return newname;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a confirmation instead of closing; returning true consumes the key whether or
        // not the user confirms.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            CustomDialog.showAlertDialog(this,"是否退出点检界面？", getString(R.string.yes), getString(R.string.no),
                    new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            finish();
                        }
                        @Override
                        public void clickNegative() {
                        }
                    });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Restores fileName, Posi and itemArray from the files written by startTakePhoto. Each text
     * holds a key and a value split on "|", and a value is applied only when its key matches. It
     * returns null, and callers use only its side effects.
     */
    private String getLogFileName() throws IOException {
        String name=MyLog.readLog("photo.txt");
        String index=MyLog.readLog("photoindex.txt");
        if(name!=null)
        {
            // A stored text "name|u1_01_03_7A01111_01_20160201000000.jpg" gives datas[1] as the
            // file name.
            String[] datas=name.split("\\|");
            if(datas[0].equals("name"))fileName=datas[1];
        }
        if(index!=null)
        {
            String[] datas_index=index.split("\\|");
            if(datas_index[0].equals("index"))Posi=Integer.parseInt(datas_index[1]);
        }
        Gson gson=new Gson();
        Type type = new TypeToken<ArrayList<HashMap<String,String>>>() {}.getType();
        String import_txt=MyLog.readLog("import.json");
        // The JSON replaces itemArray as a whole, restoring every row as a map of strings in the
        // saved order.
        if(import_txt!=null)itemArray=gson.fromJson(import_txt,type);
        return null;
    }
    /**
     * Runs on the main thread: what 80 shows a dialog, 90 a long toast and 100 calls showItems.
     * Messages are ignored once the activity is finishing.
     */
    final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if(isFinishing())return;
            switch (msg.what){
                case 80:
                    DialogUtils.showDialog(FormImportant.this,msg);
                    break;
                case 90:
                    ToastUtils.showLong(FormImportant.this,msg);
                    break;
                case 100:
                    showItems();
                    break;
            }
        }
    };
    /**
     * Records a finished photo. It stores fileName and the current time in row Posi, or in the
     * item-8 fields for 99, deletes the temp image, adds the name to rec_file once and posts a
     * toast.
     */
    private void showItems(){
        try {
            if(Posi!=99) {
                HashMap<String, String> map = (HashMap<String, String>) itemArray.get(Posi);
                map.remove("file");
                map.remove("time");
                map.put("file", fileName);
                map.put("time", MyTime.TimeSys(0));
                itemArray.set(Posi,map);
            }
            else{
                file8=fileName;
                filetime8=MyTime.TimeSys(0);
            }

            deleteTempFile();
            //记录文件名
            if(!isRecorded(fileName))savePhotoName(fileName);
            if(Posi==99){
                String t = Messages.getString("FormImportant.105")+fileName+Messages.getString("FormImportant.106");
                handler.sendMessage(handler.obtainMessage(90, t));
            }else {
                String t = Messages.getString("FormImportant.107") + Posi + Messages.getString("FormImportant.108") + fileName + Messages.getString("FormImportant.109");
                handler.sendMessage(handler.obtainMessage(90, t));
            }
        }catch (Exception e) {
            LogModel.printEx("YT**FormImportant",e);
            AlertDialog al=new AlertDialog
                    .Builder(FormImportant.this)
                    .setTitle(Messages.getString("FormImportant.110"))
                    .setMessage(e.toString())
                    .setNegativeButton(Messages.getString("FormImportant.111"), new NoOpClickListener())
                    .create();
            al.show();
        }
    }
    /**
     * Only RESULT_OK is handled; any other result leaves the temp file and the rows unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,  Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode)
        {
            case Activity.RESULT_OK:

                try
                {
                    // Clearing fileName makes getLogFileName reload it from photo.txt, together
                    // with Posi and itemArray.
                    fileName = null;
                    if (fileName == null) getLogFileName();
                    if (fileName.isEmpty()) getLogFileName();
                    if (fileName == null) throw new Exception(Messages.getString("FormImportant.99"));
                    //保存图片
                    ImageHelper ir = new ImageHelper(fileName);
                    // ImageHelper is given the file name and loads the captured temp image as a
                    // bitmap.
                    Bitmap bitmap = ir.getImage(fileTempPath+"tempimage.jpg");
                    //保存图片到文件
                    //进行简单加密，文件名需要encode
                    String file_des = MyStrDes.encoderByDES(fileName, MySettings.DESKey);
                    File file = new File(MyPhotoConfig.filepath + file_des);
                    //存在判断
                    if (file.exists()) file.delete();
                    FileOutputStream out = new FileOutputStream(file);
                    // Written as JPEG at quality 100.
                    if (bitmap
                            .compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                        out.flush();
                        out.close();
                    }
                    // Row Posi, restored from photoindex.txt, gets the plain file name and the
                    // time; 99 goes to the item-8 fields instead.
                    if(Posi!=99) {
                        HashMap<String, String> map = (HashMap<String, String>) itemArray.get(Posi);
                        map.remove("file");
                        map.remove("time");
                        map.put("file", fileName);
                        map.put("time", MyTime.TimeSys(0));
                        itemArray.set(Posi,map);
                    }
                    else{
                        file8=fileName;
                        filetime8=MyTime.TimeSys(0);
                    }

                    deleteTempFile();
                    //记录文件名
                    if(!isRecorded(fileName))savePhotoName(fileName);
                    if(Posi==99){
                        String t = Messages.getString("FormImportant.105")+fileName+Messages.getString("FormImportant.106");
                        handler.sendMessage(handler.obtainMessage(90, t));
                    }else {
                        String t = Messages.getString("FormImportant.107") + Posi + Messages.getString("FormImportant.108") + fileName + Messages.getString("FormImportant.109");
                        handler.sendMessage(handler.obtainMessage(90, t));
                    }
                }
                catch (Exception e)
                {
                    LogModel.printEx("YT**FormImportant",e);
                    AlertDialog al=new AlertDialog
                            .Builder(FormImportant.this)
                            .setTitle(Messages.getString("FormImportant.110"))
                            .setMessage(e.toString())
                            .setNegativeButton(Messages.getString("FormImportant.111"), new NoOpClickListener())
                            .create();
                    al.show();
                }
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Removes the camera temp image after its content has been saved.
     */
    private void deleteTempFile()
    {
        File tempfile = new File(fileTempPath+"tempimage.jpg");
        if(tempfile.exists())tempfile.delete();
    }

    /**
     * Adds a rec_file row that pairs the file name with the due date; values are quoted with
     * sqlEscapeString because DoSql takes a whole statement.
     */
    private void savePhotoName(String file) {
        FileDBHelper myHelper = new FileDBHelper(this);
        myHelper.open();
        myHelper.DoSql("insert into rec_file(filename,wdate) values(" + DatabaseUtils.sqlEscapeString(file) + "," + DatabaseUtils.sqlEscapeString(due_date) + ")");
        myHelper.close();
    }
    /**
     * True when rec_file has a row with this file name and due date; any error gives false.
     */
    private boolean isRecorded(String file) {
        boolean recorded = false;
        try {
            FileDBHelper myHelper = new FileDBHelper(this);
            myHelper.open();
            String sql = "select * from rec_file where filename=" + DatabaseUtils.sqlEscapeString(file) + " and wdate=" + DatabaseUtils.sqlEscapeString(due_date);
            Cursor c = myHelper.Select(sql);
            if (c != null && c.getCount() > 0) recorded = true;
            myHelper.close();
        }catch(Exception e){
        }
        return recorded;
    }
    /**
     * Checks first and then writes. Each non-header row needs a result, and a file if it calls for
     * a photo. Choosing "N" needs at least one chosen label, plus a remark when the last label is
     * chosen. The first failure posts a toast and returns false before any database change.
     */
    private boolean save()
    {
        for(int i=1;i<itemArray.size();i++)
        {
            HashMap<String, String> checkmap = (HashMap<String, String>) itemArray.get(i);
            if(checkmap.get("result").toString().isEmpty())
            {
                String t = Messages.getString("FormImportant.114");
                handler.sendMessage(handler.obtainMessage(90, t));
                return false;
            }
            if(!checkmap.get("photo").toString().isEmpty()&&checkmap.get("file").toString().isEmpty())
            {
                String t = Messages.getString("FormImportant.117")+checkmap.get("no").toString()+Messages.getString("FormImportant.119");
                handler.sendMessage(handler.obtainMessage(90, t));
                return false;
            }
        }
        String remark1 = "";
        // Detail text is built only for "N"; otherwise remark1 stays empty.
        if(select8.getSelectedItem().toString().equals("N")){
            if(import_add_text.getText().toString().isEmpty())
            {
                String t = Messages.getString("FormImportant.122");
                handler.sendMessage(handler.obtainMessage(90, t));
                return false;
            }
            remark1 = import_add_text.getText().toString();
            if(flags[flags.length -1]){
                if(remark.getText().toString().isEmpty()){
                    String t = Messages.getString("FormImportant.123");
                    handler.sendMessage(handler.obtainMessage(90, t));
                    return false;
                }
                // The text for key FormImportant.124 inside the joined labels is replaced by the
                // typed remark.
                remark1 = remark1.replace(Messages.getString("FormImportant.124"), remark.getText().toString());
            }
        }
        SQLiteDatabase db2 = MTDBHelper.getDBHelper(this).openLink();
        try {
            // Existing rows for this serial and due date are deleted first, so saving again
            // replaces them rather than adding duplicates.
            db2.execSQL("delete from important where mfg_no=? and due_date=?", new Object[]{mfg_no, due_date});

            // This local shadows the field and ends as the last row's quarter, which the item-8
            // row below uses; with no checklist rows it stays empty.
            String quarter = "";
            for (int i = 1; i < itemArray.size(); i++) {
                HashMap<String, String> map = (HashMap<String, String>) itemArray.get(i);
                quarter=map.get("quarter").toString();
                String sql=  "insert into important(mfg_no,due_date,quarter,no,result,filepath,phototime) " +
                        "values(?,?,?,?,?,?,?)";
                db2.execSQL(sql, new Object[]{mfg_no, due_date, map.get("quarter").toString(), map.get("no").toString(),
                        map.get("result").toString(), map.get("file").toString(), map.get("time").toString()});
                Log.e("import_sql",sql);
                // For item "12" the serial's pda_spe_mfg_no1 row is replaced with spe_no, the
                // photo file, the item number as memo, the current user and the time.
                if(map.get("no").toString().equals("12")) {
                    String current_user = new SharedUser(this).getUser();
                    String sql_del = "delete from pda_spe_mfg_no1 where mfg_no=? ";
                    db2.execSQL(sql_del, new Object[]{mfg_no});
                    String time_now = MyTime.TimeSys(0);
                    sql = "insert into pda_spe_mfg_no1(mfg_no,spe_no,file_name,memo,creator,create_date) " +
                            "values(?,?,?,?,?,?)";
                    db2.execSQL(sql, new Object[]{mfg_no, spe_no, map.get("file").toString(),
                            map.get("no").toString(), current_user, time_now});
                }
            }

            // Item 8 is stored with no '8', the spinner value, the separate photo and the
            // assembled detail text.
            String sql=  "insert into important(mfg_no,due_date,quarter,no,result,filepath,phototime,remark) " +
                    "values(?,?,?,'8',?,?,?,?)";
            db2.execSQL(sql, new Object[]{mfg_no, due_date, quarter, select8.getSelectedItem().toString(), file8, filetime8, remark1});
            Log.e("import_sql",sql);
        }
        finally {
            MTDBHelper.getDBHelper(this).closeLink();
        }
        return true;
    }
}
