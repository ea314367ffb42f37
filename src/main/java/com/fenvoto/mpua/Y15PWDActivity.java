package com.fenvoto.mpua;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.mpua.models.Y12Deal;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.local.LocalActivity;

import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.PermitUtils;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.ytapis.AuthAPI;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.ytlibs.YTSpeAdapter;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytoffline.DeviceListActivity;

public class Y15PWDActivity extends LocalActivity {

    private Button bt_read;
    private ListView lsvdata;
    private TextView txtmfg;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ann_pwdread);
        this.txtmfg = (TextView) findViewById(R.id.pwdmfg);
        this.bt_read = (Button) findViewById(R.id.bt_read);
        this.lsvdata = (ListView) findViewById(R.id.lsvdata);
        this.bt_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isLocation = PermitUtils.checkBTPermission(Y15PWDActivity.this);
                LogModel.i("YT**Y15PWDActivity","isLocation:"+isLocation);
                // A failed permission check only shows a toast; the read still goes ahead.
                if (!isLocation) {
                    Toast.makeText(mContext, getString(R.string.open_permission), Toast.LENGTH_SHORT).show();
                }
                // Serial work runs off the main thread; UI updates go back through the handler.
                new Thread() {
                    public void run() {
                        try {
                            SerialModel mSerialModel = new SerialModel(Y15PWDActivity.this);
                            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                            // With a connected port the mode is switched to 15 and the read starts
                            // right away.
                            if (mISerialPort!=null && mISerialPort.getConnectionStatus()) {
                                mSerialModel.change(15);
                                read();
                            } else {
                                mSerialModel.findSerialPort(15, false, handler);
                                ISerialPort mSerialPort = MyApplication.getInstance().getSerialPort();
                                // A USB port can be read at once; any other port type needs a
                                // device to be picked first, and that picker is started on the
                                // main thread.
                                if (mSerialPort instanceof UsbSerialPort) {
                                    read();
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = DeviceListActivity.initIntent(mContext, 15);
                                            // Request code 1 is handled in onActivityResult, which
                                            // starts the read only on RESULT_OK.
                                            Y15PWDActivity.this.startActivityForResult(intent, 1);
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            // Code 80 shows the same error dialog as code 9, which read() uses for
                            // its own failures.
                            handler.sendMessage(handler.obtainMessage(80, e.toString()));
                        }
                    }


                }.start();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    new Thread() {
                        public void run() {
                            read();
                        }

                    }.start();
                }
                break;
        }
    }

    private void read() {
        handler.sendMessage(handler.obtainMessage(10));
        try {
            Y15RW.initContent(false);
            Thread.sleep(10);
            Y15RW.initPDA();
            String mfg_no = Y15Model.getNumY15();
            MyApplication.getInstance().setMfgBase(mfg_no);
            Thread.sleep(100);
            handler.sendMessage(handler.obtainMessage(0, mfg_no));
            // Each block read is 16 bytes and must yield at least 32 hex characters (two per
            // byte), because the substrings below index up to character 32 of the 0x407B40 block.
            str407B00 = Y12Deal.GetString(Y15RW.readAddr(0x407B00L, 16), 6, 32);
            str407B10 = Y12Deal.GetString(Y15RW.readAddr(0x407B10L, 16), 6, 32);
            str407B20 = Y12Deal.GetString(Y15RW.readAddr(0x407B20L, 16), 6, 32);
            str407B30 = Y12Deal.GetString(Y15RW.readAddr(0x407B30L, 16), 6, 32);
            str407B40 = Y12Deal.GetString(Y15RW.readAddr(0x407B40L, 16), 6, 32);
            str407A60 = Y12Deal.GetString(Y15RW.readAddr(0x407A60L, 8), 6, 16);
            // The 0x407B40 block is shared out four bytes per column, so each column holds 20
            // bytes (40 characters): column 1 takes bytes 0x407B40-43, column 2 0x407B44-47, and
            // so on.
            String strCol1 = str407B00 + str407B40.substring(0, 8);
            String strCol2 = str407B10 + str407B40.substring(8, 16);
            String strCol3 = str407B20 + str407B40.substring(16, 24);
            String strCol4 = str407B30 + str407B40.substring(24, 32);
            // A manufacturing number containing '*' counts as abnormal, so nothing is stored or
            // sent for authorisation and only a toast is shown.
            if (mfg_no.contains("*") == false) {
                insertdata(mfg_no, new String[]{strCol1, strCol2, strCol3, strCol4});
                // Authorisation errors are only logged, so they never raise the error dialog after
                // the table has already been saved.
                try {

                    AuthAPI.getY15Code(this,mfg_no);
                    Y15Model.collectAuth(this,mfg_no,"83");
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15PWDActivity",e);
                }

            } else {
                handler.sendMessage(handler.obtainMessage(90, getString(R.string.mfg_abnormal) + mfg_no));
            }
        } catch (Exception err) {
            handler.sendMessage(handler.obtainMessage(9, err.toString()));
        } finally {
            // Sent on every path, so the progress dialog opened by message 10 is always closed.
            handler.sendMessage(handler.obtainMessage(11));
        }
    }

    String str407B00;
    String str407B10;
    String str407B20;
    String str407B30;
    String str407B40;
    String str407A60;

    private void insertdata(String mfg, String[] strCols) {
        SQLiteDatabase sql = MTDBHelper.getDBHelper(this).openLink();
        try {
            // Old rows for this number are deleted before the 80 new ones are inserted.
            String del = "delete from  pwdck where mfg_no=?";
            sql.execSQL(del, new String[]{mfg.toUpperCase()});
            // Reusing one ContentValues is fine because every pass overwrites all four keys before
            // inserting.
            ContentValues cv4 = new ContentValues();
            String Date = MyTime.TimeSys(0);
            for (int j = 0; j < 4; j++) {
                for (int i = 0; i < 20; i++) {
                    cv4.put("mfg_no", mfg);
                    cv4.put("time_1", Date);
                    if (i < 16) {
                        // Example: j=1, i=3 gives 0x407B00 + 3 + 16 = 0x407B13.
                        cv4.put("address", Y12Deal.PadLeft(Long.toString(0x407B00 + i + j * 16, 16).toUpperCase(), 4, "0"));
                    } else {
                        // Example: j=2, i=17 gives 0x407B40 + 1 + 8 = 0x407B49, matching the
                        // column split used in read().
                        cv4.put("address", Y12Deal.PadLeft(Long.toString((0x407B40 + (i - 16) + j * 4), 16).toUpperCase(), 4, "0"));
                    }
                    cv4.put("data", strCols[j].substring(i * 2, i * 2 + 2));
                    sql.insert("pwdck", null, cv4);

                }
            }

        } finally {
            MTDBHelper.getDBHelper(this).closeLink();
        }
        // The table is posted only after the str407 fields have been assigned in read(), so the
        // handler sees filled strings.
        handler.sendMessage(handler.obtainMessage(1, ""));
    }


    Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // Messages from worker threads can arrive after the screen has been closed; they are
            // dropped instead of touching views.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    txtmfg.setText(getString(R.string.mfg) + " : " + msg.obj.toString());
                    break;
                case 9:
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 10:
                    showProgressDialog(getString(R.string.reading));
                    break;
                case 11:
                    hideProgressDialog();
                    break;
                case 1:
                    // The first row is a header that repeats the address and value labels for all
                    // four columns.
                    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("address1", getString(R.string.address));
                    map.put("data1", getString(R.string.value));
                    map.put("address2", getString(R.string.address));
                    map.put("data2", getString(R.string.value));
                    map.put("address3", getString(R.string.address));
                    map.put("data3", getString(R.string.value));
                    map.put("address4", getString(R.string.address));
                    map.put("data4", getString(R.string.value));
                    listItem.add(map);
                    for (int i = 0; i < 20; i++) {
                        map = new HashMap<String, Object>();
                        if (i < 16) {
                            map.put("address1", Y12Deal.PadLeft(Long.toString(0x407B00 + i, 16).toUpperCase(), 4, "0"));
                            map.put("data1", str407B00.substring(i * 2, i * 2 + 2));
                        } else {
                            map.put("address1", Y12Deal.PadLeft(Long.toString((0x407B40 + (i - 16)), 16).toUpperCase(), 4, "0"));
                            map.put("data1", str407B40.substring((i - 16) * 2, (i - 16) * 2 + 2));
                        }
                        if (i < 16) {
                            map.put("address2", Y12Deal.PadLeft(Long.toString(0x407B10 + i, 16).toUpperCase(), 4, "0"));
                            map.put("data2", str407B10.substring(i * 2, i * 2 + 2));
                        } else {
                            // The offsets i-12, i-8 and i-4 map rows 16-19 onto bytes 4-7, 8-11
                            // and 12-15 of the 0x407B40 block, the same four-byte split that
                            // insertdata uses.
                            map.put("address2", Y12Deal.PadLeft(Long.toString((0x407B40 + (i - 12)), 16).toUpperCase(), 4, "0"));
                            map.put("data2", str407B40.substring((i - 12) * 2, (i - 12) * 2 + 2));
                        }

                        if (i < 16) {
                            map.put("address3", Y12Deal.PadLeft(Long.toString(0x407B20 + i, 16).toUpperCase(), 4, "0"));
                            map.put("data3", str407B20.substring(i * 2, i * 2 + 2));
                        } else {
                            map.put("address3", Y12Deal.PadLeft(Long.toString((0x407B40 + (i - 8)), 16).toUpperCase(), 4, "0"));
                            map.put("data3", str407B40.substring((i - 8) * 2, (i - 8) * 2 + 2));
                        }
                        if (i < 16) {
                            map.put("address4", Y12Deal.PadLeft(Long.toString(0x407B30 + i, 16).toUpperCase(), 4, "0"));
                            map.put("data4", str407B30.substring(i * 2, i * 2 + 2));
                        } else {
                            map.put("address4", Y12Deal.PadLeft(Long.toString((0x407B40 + (i - 4)), 16).toUpperCase(), 4, "0"));
                            map.put("data4", str407B40.substring((i - 4) * 2, (i - 4) * 2 + 2));
                        }
                        listItem.add(map);
                    }
                    // The eight bytes at 0x407A60 are shown as two extra rows of four bytes each.
                    map = new HashMap<String, Object>();
                    map.put("address1", "407A60");
                    map.put("data1", str407A60.substring(0, 2));
                    map.put("address2", "407A61");
                    map.put("data2", str407A60.substring(2, 4));
                    map.put("address3", "407A62");
                    map.put("data3", str407A60.substring(4, 6));
                    map.put("address4", "407A63");
                    map.put("data4", str407A60.substring(6, 8));
                    listItem.add(map);
                    map = new HashMap<String, Object>();
                    map.put("address1", "407A64");
                    map.put("data1", str407A60.substring(8, 10));
                    map.put("address2", "407A65");
                    map.put("data2", str407A60.substring(10, 12));
                    map.put("address3", "407A66");
                    map.put("data3", str407A60.substring(12, 14));
                    map.put("address4", "407A67");
                    map.put("data4", str407A60.substring(14, 16));
                    listItem.add(map);
                    YTSpeAdapter listItemAdapter = new YTSpeAdapter(Y15PWDActivity.this, listItem, R.layout.ann_pwdline,
                            new String[]{"address1", "data1", "address2", "data2", "address3", "data3", "address4", "data4"},
                            new int[]{R.id.address1, R.id.data1, R.id.address2, R.id.data2, R.id.address3, R.id.data3, R.id.address4, R.id.data4});
                    lsvdata.setAdapter(listItemAdapter);
                    break;
                case 90:
                    Toast.makeText(mContext, YTModel.getMsg(msg), Toast.LENGTH_LONG).show();
                    break;
                case 80:
                    DialogUtils.showDialog(mContext, msg);
            }
        }
    };


    @Override
    public void onDestroy() {

        super.onDestroy();
    }

}
