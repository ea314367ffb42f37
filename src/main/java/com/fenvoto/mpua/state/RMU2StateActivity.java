/*
 * Shows the live network state of an RMU2 remote module, polling device memory through Y15RW.
 * prepare() reads two identity bytes to pick the 4G or wired-router layout, and sets is4G and the
 * type label. A Timer thread then reads raw hex blocks into bData, bData1 and bData2 every 50 ms.
 * It posts message codes to a main-looper Handler, which parses those strings into the views. The
 * ifRun flag, set by the lifecycle callbacks, prepare() and read failures, pauses or resumes the
 * polling. When a 4G session is destroyed, the shown values are saved to a local SQLite table.
 */
package com.fenvoto.mpua.state;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.Y15Dialog;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.view.dialog.DialogList;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytdatabase.MTDBHelper;

public class RMU2StateActivity extends LocalY15Activity {

    /**
     * Gate for the polling task, shared between the timer thread and the UI thread; the timer
     * keeps firing while this is false but each tick does nothing.
     */
    boolean ifRun = true;

    private DialogList dialogList;
    /**
     * Menu entries loaded off the UI thread in disposeMore and handed to the dialog builder.
     */
    private List itemList3;

    /**
     * Hex strings of the last raw reads: bData is the wired DTU block, bData1 and bData2 the two
     * 4G blocks; each is written on the timer thread and parsed on the UI thread after its message
     * is posted.
     */
    private String bData = "";
    private String bData1 = "";
    private String bData2 = "";

    /**
     * Only read by onKeyDown; prepare declares a local String of the same name, so this field is
     * not changed there.
     */
    private int type = 1;

    private EditText clientip, serverip, connectState, rssi, iccid, imei, modelState, simState;

    private TextView dtuinfo, netinfo,dhcp;
    private Button readRssi, stopRssi;
    private EditText rmuType, mobiledot;
    /**
     * Defaults to false, so any tick that runs before prepare has identified the device takes the
     * DTU branch.
     */
    private boolean is4G = false;
    /**
     * Toggled by the readRssi and stopRssi buttons; while true, each 4G tick first writes a
     * request before reading.
     */
    private boolean startRssi = false;

    private Timer timer;
    private boolean isSave = false;

    /**
     * Polling body run by the Timer: 4G devices read two blocks and post codes 12 and 13, others
     * read one block and post 10.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                LogModel.i("YT**RMU2StateActivity", "ifRun," + ifRun);
                if (ifRun) {
                    if (is4G) {
                        if (startRssi) {
                            // The 100 ms pause after the write comes before the following reads,
                            // so each tick in RSSI mode takes at least that long.
                            Y15RW.writeAddr(536989024L, 4, "8000FF0C");
                            Thread.sleep(100);
                        }
                        bData1 = Y15RW.readAddr(536988800L, 96);
                        handler.sendMessage(handler.obtainMessage(12));
                        bData2 = Y15RW.readAddr(536988896L, 100);
                        handler.sendMessage(handler.obtainMessage(13));
                    } else {
                        bData = Y15RW.readAddr(536988800L, 54);
                        handler.sendMessage(handler.obtainMessage(10));
                    }
                }
            } catch (Exception ex) {
                // A failed read stops polling until onResume or prepare sets ifRun again, so the
                // error dialog is not repeated every 50 ms.
                ifRun = false;
                handler.sendMessage(handler.obtainMessage(80, ex.toString()));
            }
        }
    };

    /**
     * Runs on the main looper so view updates happen on the UI thread; messages that arrive after
     * finish() has begun are dropped.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 10://显示
                        freshStateDTU();
                        break;
                    case 11:
                        // For a device that is not 4G, the RSSI buttons are hidden, the labels are
                        // swapped to DTU names and the 4G-only fields show "--".
                        rmuType.setText(msg.obj.toString());
                        if (!is4G) {
                            readRssi.setVisibility(View.GONE);
                            stopRssi.setVisibility(View.GONE);
                            netinfo.setText("DTU-网关：");
                            dtuinfo.setText("DTU-MAC：");
                            dhcp.setText("DHCP状态：");
                            simState.setText("--");
                            rssi.setText("--");
                            mobiledot.setText("--");
                        }
                        break;
                    case 12:
                        freshTCPInfo();
                        break;
                    case 13:
                        freshModelInfo();
                        break;
                }
            } catch (Exception ex) {
                LogModel.printEx("YT**RMU2StateActivity", ex);
                // Any parse error, such as a block shorter than the indexes below, is shown
                // through the same dialog as read failures.
                handler.sendMessage(handler.obtainMessage(80, ex.toString()));
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_rmu_state;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            initView();
            initSwipe();
            disposeTitle();
        } catch (Exception ex) {
            LogModel.printEx("YT**RMU2StateActivity", ex);
            handler.sendMessage(handler.obtainMessage(80, ex.toString()));
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        timer = new Timer();
        // First tick after 1000 ms, then every 50 ms on the Timer's own thread.
        timer.schedule(task, 1000L, 50L);
    }

    private void initSwipe() {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400);

        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // prepare performs blocking device reads, so it runs off the UI thread; the
                // spinner is stopped through the handler because srl must be touched on the UI
                // thread.
                new Thread() {
                    @Override
                    public void run() {
                        prepare();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100L);
                    }
                }.start();
            }
        });
    }

    private void disposeTitle() {
        initTitle("RMU2远隔信息查询");
        setTitle(null, handler);
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        disposeMore();
                    }
                }.start();
            }
        });
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });

        // Identifies the device as soon as the title is set up, on a background thread for the
        // same reason as the swipe refresh.
        new Thread() {
            @Override
            public void run() {
                prepare();
            }
        }.start();
    }

    /**
     * Pauses polling while the device type is read, so the timer cannot parse a block with the
     * wrong layout. startRead(handler) is called before the identity reads. Each recognised or
     * unrecognised combination sets ifRun back to true. The chosen label is posted as code 11. If
     * a read throws, ifRun stays false and the error is shown as a toast.
     */
    private void prepare() {
        try {
            ifRun = false;

            startRead(handler);

            String type;
            LogModel.i("YT**RMU2StateActivity","LOG_TAG,"+LOG_TAG);
            //设备类型
            String isRmu2 = Y15RW.readAddr(8389773L, 1).substring(6, 8);
            //rmu2模块类型
            String is4GModel = Y15RW.readAddr(8389878L, 1).substring(6, 8);

            // "84" plus "82" selects the 4G layout and "84" plus "81" the router layout; any other
            // pair still polls as a router but is labelled as unsupported.
            if ("84".equals(isRmu2) && "82".equals(is4GModel)) {
                type = "RMU2-4G模块";
                is4G = true;
                ifRun = true;
            } else if ("84".equals(isRmu2) && "81".equals(is4GModel)) {
                type = "RMU2-网口路由器";
                is4G = false;
                ifRun = true;
            } else {
                is4G = false;
                ifRun = true;
                type = "非RMU2,本功能无效";
            }

            handler.sendMessage(handler.obtainMessage(11, type));
        } catch (Exception ex) {
            LogModel.printEx("YT**RMU2StateActivity", ex);
            handler.sendMessage(handler.obtainMessage(90, ex.toString()));
        }
    }

    //显示更多功能列表
    private void disposeMore() {
        try {
            itemList3 = FunctionModel.selectItem3(mContext);
            // The item list is loaded on the calling background thread; the dialog is built on the
            // UI thread, and any earlier dialog is cancelled first so only one is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialogList != null) {
                        dialogList.cancel();
                    }
                    final Y15Dialog y15Dialog = new Y15Dialog(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage("RMU2远隔状态")
                            .setList(y15Dialog.getListItem(1, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    RecordLog.record(mContext, new RecordLog("RMU2StateA", name, LOG_TAG));
                                    // Choosing an entry records the choice, jumps to that function
                                    // and closes this screen.
                                    y15Dialog.jump(name);
                                    if (dialogList != null) {
                                        dialogList.cancel();
                                    }
                                    finish();
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                }
            });
        } catch (Exception ex) {
            LogModel.printEx("YT**RMU2StateActivity", ex);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always finishes the screen and consumes the event, whatever the value of
        // type.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (type == 1) {
                finish();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, RMU2StateActivity.class);
        context.startActivity(intent);
    }

    private void initView() {
        netinfo = (TextView) findViewById(R.id.netinfo);
        dtuinfo = (TextView) findViewById(R.id.dtuinfo);
        dhcp =  (TextView)findViewById(R.id.dhcp);
        rmuType = (EditText) findViewById(R.id.rmuType);
        serverip = (EditText) findViewById(R.id.serverip);
        clientip = (EditText) findViewById(R.id.clientip);
        connectState = (EditText) findViewById(R.id.connetState);
        iccid = (EditText) findViewById(R.id.iccid);
        imei = (EditText) findViewById(R.id.imei);
        modelState = (EditText) findViewById(R.id.modelState);
        simState = (EditText) findViewById(R.id.simState);
        mobiledot = (EditText) findViewById(R.id.mobiledot);
        rssi = (EditText) findViewById(R.id.rssi);
        readRssi = (Button) findViewById(R.id.readRssi);
        readRssi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRssi = true;
            }
        });
        stopRssi = (Button) findViewById(R.id.stopRssi);
        stopRssi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRssi = false;
            }
        });
    }

    /**
     * Parses the wired DTU block, where byte i is hex chars 2i..2i+2: client IP in bytes 3–6,
     * client port in bytes 44–45, server IP in bytes 48–51, server port in bytes 46–47. The
     * connection state is byte 43, the module state byte 31. Needs at least 116 hex chars.
     */
    private void freshStateDTU() {

        byte[] bytes = StringUtils.hexStr2Bytes(bData);

        // Ports are read big-endian; for example chars 88–92 of "1F90" give 8080.
        String clientIP = (bytes[3] & 0xff) + "." + (bytes[4] & 0xff) + "."
                + (bytes[5] & 0xff) + "." + (bytes[6] & 0xff) + ":"
                + Integer.parseInt(bData.substring(88, 92), 16);
        clientip.setText(clientIP);
        String serverIp = (bytes[48] & 0xff) + "." + (bytes[49] & 0xff) + "."
                + (bytes[50] & 0xff) + "." + (bytes[51] & 0xff) + ":"
                + Integer.parseInt(bData.substring(92, 96), 16);
        serverip.setText(serverIp);

        connectState.setText(getStatusDTU(bData.substring(86, 88)));

        // Bytes 17–20 are shown as a dotted quad; for a non-4G device the iccid field serves as a
        // network address.
        iccid.setText((bytes[17] & 0xff) + "." + (bytes[18] & 0xff) + "."
                + (bytes[19] & 0xff) + "." + (bytes[20] & 0xff));

        // Bytes 52–57 are shown as colon-separated pairs: the regex prefixes every pair with ':'
        // and substring(1) drops the first, so "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6".
        imei.setText(bData.substring(104, 116).replaceAll("(.{2})", ":$1").substring(1));
        modelState.setText(getStatusDTU(bData.substring(62, 64)));
    }

    /**
     * Parses the first 4G block: client IP in bytes 56–59 with no port, server IP in bytes 15–18,
     * connection step in byte 7, and "01" flags for module init (byte 53) and SIM (byte 54).
     */
    private void freshTCPInfo() {

        byte[] bytes = StringUtils.hexStr2Bytes(bData1);
        String clientIP = (bytes[56] & 0xff) + "." + (bytes[57] & 0xff) + "."
                + (bytes[58] & 0xff) + "." + (bytes[59] & 0xff);
        clientip.setText(clientIP);
        String serverIp = (bytes[15] & 0xff) + "." + (bytes[16] & 0xff) + "."
                + (bytes[17] & 0xff) + "." + (bytes[18] & 0xff) + ":"
                + (Integer.parseInt(bData1.substring(28, 30) + bData1.substring(26, 28), 16));
        serverip.setText(serverIp);
        connectState.setText(getStat4G(bData1.substring(14, 16)));
        modelState.setText(bData1.substring(106, 108).equals("01") ? "初始化OK" : "初始化中");
        simState.setText(bData1.substring(108, 110).equals("01") ? "已激活" : "未激活");
    }

    /**
     * Parses the second 4G block as text: 16 bytes from char 6 for IMEI, 24 bytes from char 70 for
     * ICCID, then 11 and 16 bytes joined with '#'. '*' characters are removed from each, and RSSI
     * comes from byte 99.
     */
    private void freshModelInfo() {

        imei.setText(StringUtils.hexToAscii(bData2.substring(6, 38)).replaceAll("\\*",""));
        iccid.setText(StringUtils.hexToAscii(bData2.substring(70, 118)).replaceAll("\\*",""));
        mobiledot.setText((StringUtils.hexToAscii(bData2.substring(118, 140))+"#"
                +StringUtils.hexToAscii(bData2.substring(140, 172))).replaceAll("\\*",""));
        rssi.setText(RSSIContent(bData2.substring(198, 200)));
    }


    /**
     * Converts a two-hex-digit signal code to dBm: 0 means at most -113, 99 means unknown, any
     * other n gives 2n-113, so "0A" (10) reads -93dBm.
     */
    private String RSSIContent(String modeStr) {
        int mode = Integer.parseInt(modeStr, 16);
        if (mode == 0) {
            return "≤-113dBm";
        } else if (mode == 99) {
            return "未知";
        } else {
            return (mode * 2 - 113) + "dBm";
        }
    }


    /**
     * Maps the 4G connection step code to a label; the cases match only the exact two-character
     * strings shown, uppercase hex included, and any other code yields an empty string.
     */
    private String getStat4G(String mode) {
        switch (mode) {
            case "00":
                return "4G模组启动";
            case "01":
                return "初始化4G模组";
            case "02":
                return "AT同步指令";
            case "03":
                return "AT相应格式指令";
            case "04":
                return "AT命令回显模式指令";
            case "05":
                return "AT命令回显模式指令";
            case "06":
                return "设置错误上报格式";
            case "07":
                return "获取MI固件版本ID信息";
            case "08":
                return "请求国际移动设备识别码(IMEI)";
            case "09":
                return "查询SIM卡状态";
            case "0A":
                return "查询USIM卡的国际移动用户识别码";
            case "0B":
                return "查询USIM卡的集成电路卡识别码";
            case "0C":
                return "查询信号强度";
            case "0D":
                return "查询运营商";
            case "0E":
                return "CS网络查询";
            case "0F":
                return "PS网络查询";
            case "10":
                return "查询当前4G网络注册状态";
            case "11":
                return "配置TCP/IP场景参数";
            case "12":
                return "激活PDP场景";
            case "13":
                return "4G模组初始化完成";
            case "14":
                return "关闭TCP连接";
            case "15":
                return "开始TCP连接";
            case "16":
                return "查询TCP连接状态";
            case "17":
                return "设置收发数据格式";
            case "18":
                return "TCP连接成功";
            case "19":
                return "已连接";
            case "1A":
                return "连接已断开(被动)";
            case "1B":
                return "主动断开连接";
            case "1C":
                return "去激活PDP场景";
            case "1D":
                return "PDP场景激活状态查询";
            default:
                return "";
        }

    }


    /**
     * Same mapping for the wired DTU connection and module state; unlisted codes show as an empty
     * string.
     */
    private String getStatusDTU(String stateCode) {
        switch (stateCode) {
            case "00":
                return "等待";
            case "01":
                return "服务器已连接";
            case "02":
                return "主动断开连接";
            case "03":
                return "服务器断开连接";
            case "04":
                return "连接已关闭";
            case "05":
                return "DHCP开始（广播）";
            case "06":
                return "DHCP服务器回复";
            case "07":
                return "DHCP确认（与DHCP服务器确认IP）";
            case "08":
                return "DHCP成功";
            case "09":
                return "ARP到DNS";
            case "0A":
                return "开始DNS";
            case "0B":
                return "DNS成功";
            case "0C":
                return "ARP开始";
            case "0D":
                return "ARP成功";
            case "0E":
                return "开始TCP连接";
            case "0F":
                return "开启TCP监听";
            case "10":
                return "TCP接受连接";
            case "11":
                return "TCP连接成功";
            case "12":
                return "等待连接";
            default:
                return "";
        }
    }




    @Override
    protected void onDestroy() {
        // Polling is stopped before the timer is cancelled, and the 4G values are saved from the
        // views, so what is stored is what was last displayed.
        ifRun = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (is4G) {
            save();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Resumes polling when the screen returns; onPause below pauses it without cancelling the
        // timer.
        ifRun = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        ifRun = false;
    }


    /**
     * Keeps one row per device tag: old rows for LOG_TAG are deleted and a new row is inserted
     * with the current time and the view texts. The link is closed in finally, even if a step
     * fails.
     */
    private void save() {

        SQLiteDatabase upDb;
        upDb = MTDBHelper.getDBHelper(this).openLink();
        try {
            try {
                //删除该梯号的旧记录
                String del = "delete from pda_model4g where mfg_no = ?";
                upDb.execSQL(del, new Object[]{String.valueOf(LOG_TAG)});
            } catch (Exception e) {
                //创建表
                String sql = "create table if not exists " + "pda_model4g (_id Integer primary key  ," + " mfg_no varchar (8),cdate varchar (20),empl varchar (11)"
                        + ",imei varchar (50),iccid varchar (50),state text,simstate text,rssi text)";
                // A failing delete is taken as a missing table; the table is created and the
                // insert still follows.
                upDb.execSQL(sql);
            }
            //保存数据
            String cmd = "insert into pda_model4g(mfg_no,cdate,imei,iccid,state,simstate,rssi) values(?,?,?,?,?,?,?)";
            upDb.execSQL(cmd, new Object[]{String.valueOf(LOG_TAG), TimeModel.getCurrentTime(20),
                    imei.getText().toString(), iccid.getText().toString(),
                    this.modelState.getText().toString(), this.simState.getText().toString(), rssi.getText().toString()});
            try {
                //查询
                String del = "select * from pda_model4g where mfg_no = ?";
                // The row count is only logged; a failure of this query is ignored and does not
                // affect the saved row.
                Cursor cr = upDb.rawQuery(del, new String[]{String.valueOf(LOG_TAG)});
                Log.e("YT**RMU2StateActivity", String.valueOf(cr.getCount()));
            } catch (Exception e) {
            }
        } catch (Exception e) {
            Log.e("YT**RMU2StateActivity", e.getMessage());
        } finally {
            MTDBHelper.getDBHelper(this).closeLink();
        }

    }

}
