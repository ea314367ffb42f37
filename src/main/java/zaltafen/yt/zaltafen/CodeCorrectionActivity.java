package zaltafen.yt.zaltafen;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.local.LocalActivity;

import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.HintException;
import zaltafen.yt.model.IdModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapis.AuthAPI;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytdatabase.YTDBHelper;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * 码更正：重新读取控制器的授权相关数据（read_code_data），并回传服务器，之后可重新申请/获取授权码。
 * 由获取失败（-301..-306）提示、连接菜单 B_2 与故障处理页打开。
 */
public class CodeCorrectionActivity extends LocalActivity implements View.OnClickListener {
    private static final String TAG = "YT**CodeCorrectionActivity";
    private TextView tv_show;
    private int type; // 9 ENT，15 Y15

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 1:
                        tv_show.setText(LogModel.getMsg(msg));
                        break;
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        hideProgressDialog();
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_code_correction);
        tv_show = findViewById(R.id.tv_show);
        RadioGroup rg_select = findViewById(R.id.rg_select);
        rg_select.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                type = checkedId == R.id.rb_ent ? 9 : checkedId == R.id.rb_y15 ? 15 : 0;
            }
        });
        findViewById(R.id.bt_connect).setOnClickListener(this);
        findViewById(R.id.bt_read).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (type == 0) {
            handler.sendMessage(handler.obtainMessage(90, getString(R.string.el_type_error)));
        } else if (id == R.id.bt_connect) {
            connect();
        } else if (id == R.id.bt_read) {
            ISerialPort port = MyApplication.getInstance().getSerialPort();
            if (port == null || !port.getConnectionStatus()) {
                handler.sendMessage(handler.obtainMessage(90, getString(R.string.connect_bluetooth_first)));
                return;
            }
            RecordLog.record(mContext, new RecordLog("CodeCorrectionA", "read", String.valueOf(type)));
            read();
        }
    }

    /**
     * 已连接时切换类型，否则查找 USB，找不到时打开蓝牙设备列表
     */
    private void connect() {
        new Thread() {
            @Override
            public void run() {
                try {
                    SerialModel serialModel = new SerialModel(CodeCorrectionActivity.this);
                    ISerialPort port = MyApplication.getInstance().getSerialPort();
                    if (port != null && port.getConnectionStatus()) {
                        serialModel.change(type);
                        handler.sendMessage(handler.obtainMessage(90, getString(R.string.mpu_ok)));
                    } else {
                        serialModel.findSerialPort(type, true, handler);
                    }
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }.start();
    }

    /**
     * 读取灯机号，按 MFGSPEC 核对后读取并保存授权数据，再回传（paramsBack）
     */
    private void read() {
        new Thread() {
            @Override
            public void run() {
                handler.sendMessage(handler.obtainMessage(61));
                try {
                    String mfg;
                    if (type == 9) {
                        mfg = EntModel.getNumEnt();
                    } else {
                        Y15RW.initContent(false);
                        Thread.sleep(10);
                        mfg = Y15Model.getNumY15();
                        MyApplication.getInstance().setMfgBase(mfg);
                    }
                    MyApplication.getInstance().setMfg_no(mfg);
                    Bundle bundle = FunctionModel.selectMfgInfo(mContext);
                    if (!bundle.getBoolean("auth")) {
                        Bundle b = new Bundle();
                        b.putString("mfg", mfg);
                        IdModel.disposeControl(mContext, b);
                    }
                    Map<String, Object> map = type == 9 ? AuthAPI.getEntCode(mContext, mfg)
                            : AuthAPI.getY15Code(mContext, mfg);
                    StringBuilder builder = new StringBuilder(getString(R.string.mfg) + "：" + mfg);
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        builder.append("\n").append(entry.getKey()).append("：").append(entry.getValue());
                    }
                    handler.sendMessage(handler.obtainMessage(1, builder.toString()));
                    if (!YTModel.isNetWorkConnected(mContext)) {
                        throw new HintException(getString(R.string.network_confirm));
                    }
                    boolean sent;
                    Cursor cr = null;
                    try {
                        SQLiteDatabase db = YTDBHelper.getDBHelper(mContext).openLink();
                        AuthAPI.uploadAuthKey(mContext, db);
                        // 服务器接受后该行 flag 为 01
                        cr = db.rawQuery("select flag from read_code_data where mfg=?", new String[]{mfg});
                        sent = cr.moveToFirst() && "01".equals(cr.getString(0));
                    } finally {
                        if (cr != null) {
                            cr.close();
                        }
                        YTDBHelper.getDBHelper(mContext).closeLink();
                    }
                    if (!sent) {
                        throw new HintException(getString(R.string.retry_network_error));
                    }
                    handler.sendMessage(handler.obtainMessage(80, getString(R.string.action_success)));
                } catch (HintException e) {
                    handler.sendMessage(handler.obtainMessage(80, e.getMessage()));
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(62));
                }
            }
        }.start();
    }
}
