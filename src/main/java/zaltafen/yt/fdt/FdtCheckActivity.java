/*
 * Lists the target versions recorded for the mfg number passed in the launching intent and starts
 * the matching burn screen for the one the user picks. initData joins mpu_version rows for that
 * mfg with fdt_mot rows into Mot2Util entries behind a header row and shows them. A tap on an
 * entry logs it, and selectData reloads its fdt_mot row into fields and posts what=1. The
 * main-thread handler then shows a confirm dialog whose positive button picks a burn activity by
 * chip_type and passes mfg, chip_name, version_code and mot_name. Errors in the queries and click
 * handling are sent as what=80 and shown as dialogs.
 */
package zaltafen.yt.fdt;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvoto.model.db.DnHelper;
import com.garrilin.local.LocalActivity;
import com.garrilin.mnk.mnk.BurnMnkActivity;
import com.garrilin.view.dialog.DialogInfo;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;

public class FdtCheckActivity extends LocalActivity {
    private ListView lv_mot;
    private TextView tv_mfg;
    private String mfg;
    /**
     * version_code is set by the list click; chip_type, chip_name and mot_name are filled by
     * selectData from the fdt_mot row; all four are read later when the confirm dialog starts the
     * burn screen.
     */
    private String version_code,chip_type,chip_name,mot_name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mot_check);
        initView();
        // A failure escaping initData is only printed; query errors inside it are already reported
        // through the handler.
        try {
            initData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void initView() {
        tv_mfg = findViewById(R.id.tv_mfg);
        lv_mot=findViewById(R.id.lv_mot);
        lv_mot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // Position 0 is the header row built in initData from string resources, so
                    // taps on it are ignored.
                    if (i>0) {
                        TextView tv_burn = view.findViewById(R.id.tv_mot);
                        version_code= tv_burn.getText().toString().trim();
                        TextView tv_chip = view.findViewById(R.id.tv_chip);
                        // This local chip_name shadows the field; selectData overwrites the field
                        // from the database row.
                        String chip_name = tv_chip.getText().toString().trim();
                        // Logged before the lookup, so the tap is recorded even when selectData
                        // then fails.
                        RecordLog.record(mContext, new RecordLog("FdtCheckA",version_code,mfg));
                        selectData(version_code, chip_name);
                    }
                } catch (Exception e) {
                    // Exceptions from selectData, including its no-data message, become what=80
                    // and are shown in a dialog.
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }
            }
        });
    }
    private void initData() throws Exception {
        Intent intent = getIntent();
        // Without an intent, mfg stays null and the list is never filled.
        if (intent == null) {
            return;
        }
        mfg = intent.getStringExtra("mfg");
        tv_mfg.setText(mfg);
        SQLiteDatabase sqLiteDatabase=null;
        Cursor cr = null;
        try {
            sqLiteDatabase= DnHelper.getDBHelper(this).openLink();
            String sql = "select * from mpu_version where mfg_no =?";
            cr = sqLiteDatabase.rawQuery(sql, new String[]{mfg});
            // If the mfg has no mpu_version rows, no adapter is set and the list stays blank.
            if(cr.getCount()>0) {
                int target_version = cr.getColumnIndex("target_version");
                int mpu_name = cr.getColumnIndex("mpu_name");
                List<Mot2Util> mot2Uls=new ArrayList<>();
                Mot2Util mot2Ult=new Mot2Util();
                mot2Ult.setType(getString(R.string.fdt_type));
                mot2Ult.setChip(getString(R.string.fdt_name));
                mot2Ult.setMot(getString(R.string.fdt_mot));
                mot2Uls.add(mot2Ult);
                while (cr.moveToNext()) {
                    String target_version1 = cr.getString(target_version);
                    String mpu_name1 = cr.getString(mpu_name);
                    LogModel.i("YT**FdtCheckActivity",mpu_name1+"--"+target_version1);
                    Cursor cu = null;
                    try {
                        sql = "select * from fdt_mot where version_code = ? and chip_name=? ";
                        cu = sqLiteDatabase.rawQuery(sql, new String[]{target_version1,mpu_name1});
                        // Only the first fdt_mot row per version/chip pair is used; when none
                        // exists, a what=80 dialog is queued for that pair, the entry is left out
                        // and the loop goes on.
                        if (cu.moveToFirst()) {
                            String spec = cu.getString(cu.getColumnIndex("spec"));
                            Mot2Util mot2Ul=new Mot2Util();
                            mot2Ul.setType(spec);
                            mot2Ul.setChip(mpu_name1);
                            mot2Ul.setMot(target_version1);
                            mot2Uls.add(mot2Ul);

                        } else {
                            handler.sendMessage(handler.obtainMessage(80, "暂无" +mpu_name1+"--"+target_version1+ "相关资料"+"\n"+YTConstants.PLEASE_CONTACT));
                        }
                    } finally {
                        if (cu != null) {
                            cu.close();
                        }
                    }
                    // 6 创建Adapter对象
                    MotListAdapter listAdapter = new MotListAdapter(FdtCheckActivity.this, mot2Uls);
                    lv_mot.setAdapter(listAdapter);
                }
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            if (cr != null) {
                cr.close();
            }
            // The cursor is closed before the shared connection, whether or not the query failed.
            DnHelper.getDBHelper(this).closeLink();
        }
    }
    @SuppressLint("Range")
    private void selectData(String version_code, String chip_name) throws Exception {
        String msg = "";
        String memo="";
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cr = null;
        try {
            sqLiteDatabase=DnHelper.getDBHelper(this).openLink();
            String sql = "select *from fdt_mot where version_code=? and chip_name=? ";
            cr = sqLiteDatabase.rawQuery(sql, new String[]{version_code, chip_name});
            if (cr.getCount() > 0) {
                if (cr.moveToFirst()) {
                    memo = cr.getString(cr.getColumnIndex("memo")).trim();
                    chip_type = cr.getString(cr.getColumnIndex("chip_type")).trim();
                    this.chip_name = cr.getString(cr.getColumnIndex("chip_name")).trim();
                    mot_name = cr.getString(cr.getColumnIndex("mot_name")).trim();
                }
            } else {
                throw new Exception(YTConstants.PLEASE_CONTACT + "\n" + " 暂无"+version_code+"相关资料");
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
            DnHelper.getDBHelper(this).closeLink();
        }
        // CH_EN in the FLAG preferences (default 1) picks the prompt: 1 shows the memo then the
        // confirm question, 2 only the question, and any other value leaves msg empty while still
        // posting what=1.
        SharedPreferences prefs = getSharedPreferences("FLAG", MODE_PRIVATE);
        int ch_en= prefs.getInt("CH_EN", 1);
        switch (ch_en){
            case 1: msg = memo+"\n\n"+getString(R.string.want_burn); break;
            case 2: msg = getString(R.string.want_burn); break;
        }
        handler.sendMessage(handler.obtainMessage(1, msg));
    }
    /**
     * Bound to the main looper so toasts and dialogs run on the UI thread: 90 shows a toast, 80 an
     * error dialog, 1 the burn confirm dialog.
     */
    final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (isFinishing()) {
                finish();
            }
            try {
                switch (msg.what) {
                    case 90:
                        ToastUtils.showLong(mContext,msg);
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 1:
                        DialogInfo dialogInfo2 = new DialogInfo.Builder(FdtCheckActivity.this.mContext)
                                .setMessage(LogModel.getMsg(msg))
                                .setPositive(getString(R.string.confirm))
                                .setNegative(getString(R.string.cancel))
                                .addClick(new DialogInfo.ClickListener() {
                                    @Override
                                    public void clickPositive(View view) {
                                        try {
                                            LogModel.i("YT**FdtCheckActivity","chip_type:"+chip_type);
                                            Intent intent = null;
                                            // chip_type is matched exactly against four names,
                                            // each selecting a burn screen; any other value posts
                                            // a what=2 message and starts nothing.
                                            if ("H8".equals(chip_type)) {
                                                intent = new Intent(FdtCheckActivity.this, BurnH8Activity.class);
                                            } else if ("SH7132".equals(chip_type)) {
                                                intent = new Intent(FdtCheckActivity.this, BurnSH7132Activity.class);
                                            } else if ("RX".equals(chip_type)) {
                                                intent = new Intent(FdtCheckActivity.this, BurnRxActivity.class);
                                            } else if ("SYI".equals(chip_type)) {
                                                intent = new Intent(FdtCheckActivity.this, BurnMnkActivity.class);
                                            } else {
                                                handler.sendMessage(handler.obtainMessage(2, "未找到对应芯片信息，请联系研发确认"));
                                                return;
                                            }
                                            // Passes the fields captured earlier: version_code
                                            // from the tapped row, chip_name and mot_name from the
                                            // fdt_mot row loaded by selectData.
                                            intent.putExtra("mfg", mfg);
                                            intent.putExtra("chip_name", chip_name);
                                            intent.putExtra("version_code", version_code);
                                            intent.putExtra("mot_name", mot_name);
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            LogModel.i("YT**FdtCheckActivity", e.toString());
                                            handler.sendMessage(handler.obtainMessage(80, e.toString()));
                                        }
                                    }
                                    @Override
                                    public void clickNegative(View view) {
                                    }
                                }).create();
                        dialogInfo2.show();
                        dialogInfo2.setSize(FdtCheckActivity.this.mContext);
                        break;
                }
            } catch (Exception e) {
                // Failures while building or showing a dialog are only logged.
                LogModel.printLog("YT**FdtCheckActivity", e);
            }
        }};
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
