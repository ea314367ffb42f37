/*
 * Switches a controller into and out of decoration mode by pairing register reads and writes
 * through PMDRRW on worker threads with a chain of dialogs run by the shared handler. Each button
 * posts message 100, and confirming that dialog records the chosen path in modelFlag; the setting
 * path first runs the precondition reads in setModel. Both paths then ask for the camera
 * permission and launch CaptureActivity for a board number (message 31). onActivityResult checks
 * the result against YT plus nine digits before showing a confirm dialog or a manual-entry dialog.
 * The confirmed number drives setValue, or resetValue after a warning dialog; each writes
 * registers, logs a row through saveFlag and refreshes the close button through getBtState. Worker
 * threads reach the UI only by posting codes to the handler, which ignores them once the activity
 * is finishing.
 */
package zaltafen.yt.ytpmdr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.regex.Pattern;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zxing.CaptureActivity;

/**
 * XDR装修模式
 */
public class DrDecorate extends Activity implements View.OnClickListener {
    /**
     * bt_close stays disabled until getBtState finds register 040F reading "0002", the value
     * setValue writes, so closing is offered only while the mode appears to be set.
     */
    private Button bt_decorate, bt_close;
    /**
     * Holds the most recent dialog payload; onClick replaces it before each post of message 100,
     * and case 100 reads its flag, message and button text.
     */
    private Entity entity;
    private int modelFlag = 0;//模式状态标志： 0非设定状态   1装修模式设定   2装修模式关闭
    /**
     * Starts as "#", which fails the YT-plus-nine-digits pattern, so reaching setValue or
     * resetValue without a scan or an entry only reports a board-number error.
     */
    private String scanResult = "#";//最终结果

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dr_decorate);
        // Views must be found before initListener attaches listeners to them.
        initView();
        initListener();
    }

    private void initView() {
        bt_decorate = findViewById(R.id.bt_decorate);
        bt_close = findViewById(R.id.bt_close);
    }

    private void initListener() {
        bt_decorate.setOnClickListener(this);
        bt_close.setOnClickListener(this);
        bt_close.setEnabled(false);

        entity = new Entity();
    }

    @Override
    public void onClick(View v) {
        // Both buttons only post message 100 with an Entity; when the user confirms, flag 101
        // leads to the setting path and 102 to the closing path.
        switch (v.getId()) {
            case R.id.bt_decorate://确认装修按钮
                entity = new Entity();
                entity.setInfo(getString(R.string.confirm));
                entity.setMessage(getString(R.string.input_decorate_mode) + "\n请扫描XDR板号");
                entity.setFlag(101);
                handler.sendMessage(handler.obtainMessage(100, entity));
                break;
            case R.id.bt_close://关闭装修模式按钮
                entity = new Entity();
                entity.setInfo(getString(R.string.confirm));
                entity.setMessage(getString(R.string.close_decorate_mode) + "\n请扫描XDR板号");
                entity.setFlag(102);
                handler.sendMessage(handler.obtainMessage(100, entity));
                break;
        }
    }

    /**
     * 获取蓝牙状态
     */
    private void getBtState() {
        // The register read blocks, so it runs off the main thread, and its result reaches the
        // close button only through message 32.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(50);
                    // Characters 6 to 9 of the reply are taken as the four-character value; a
                    // shorter reply throws and is only printed, which leaves the button as it was.
                    String value_040F = PMDRRW.ReadSingle("040F", 2, 120).substring(6, 10);
                    // "0002" posts 1 to enable the close button; any other value posts 2 to
                    // disable it.
                    if ("0002".equals(value_040F))
                        handler.sendMessage(handler.obtainMessage(32, Integer.valueOf(1)));
                    else handler.sendMessage(handler.obtainMessage(32, Integer.valueOf(2)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 装修模式设定流程
     */
    private void setModel() {
        // Each failed check posts message 21 with its reason and stops, and only passing every
        // check posts message 31 to start the board scan.
        new Thread() {
            public void run() {
                try {
                    String value_09ff = PMDRRW.ReadSingle("09FF", 2, 120).substring(6, 10);
                    // Four hex digits compare as strings in the same order as the numbers, so
                    // "01F6" is rejected while "01F7" or "0200" passes.
                    if (value_09ff.compareTo("01F7") < 0) {
                        handler.sendMessage(handler.obtainMessage(21, "该程式版本不支持装修模式"));
                        return;
                    }
                    // 071D and 071E must both read "5555"; the prompts ask for the magnetic-pole
                    // test and the travel test respectively.
                    value_09ff = PMDRRW.ReadSingle("071D", 2, 120).substring(6, 10);
                    if (!"5555".equals(value_09ff)) {
                        handler.sendMessage(handler.obtainMessage(21, "请先进行磁极测试"));
                        return;
                    }
                    value_09ff = PMDRRW.ReadSingle("071E", 2, 120).substring(6, 10);
                    if (!"5555".equals(value_09ff)) {
                        handler.sendMessage(handler.obtainMessage(21, "请先进行行程测试"));
                        return;
                    }
                    //判断装修模式是否已开启
                    value_09ff = PMDRRW.ReadSingle("0008", 2, 120).substring(6, 10);
                    String value_040F = PMDRRW.ReadSingle("040F", 2, 120).substring(6, 10);
                    // Rejects when 0008 reads "FFFD" and 040F reads "0002", the values setValue
                    // writes; any other combination proceeds to scanning.
                    if ("FFFD".equals(value_09ff) && "0002".equals(value_040F)) {
                        handler.sendMessage(handler.obtainMessage(21, "已设定装修模式，不允许重复设定"));
                        return;
                    }
                    handler.sendMessage(handler.obtainMessage(31));
                } catch (Exception e) {
                    // Read failures, including a reply too short for substring, show as message 21
                    // with the exception text.
                    handler.sendMessage(handler.obtainMessage(21, e.toString()));
                }
            }
        }.start();
    }

    /**
     * 写入装修模式内容
     */
    private void setValue() {
        //判断板号格式
        String regex = "^YT[0-9]{9}$";
        // The pattern is checked here because scanResult can come from unchecked manual entry; for
        // example "YT12345678", with eight digits, is rejected.
        if (!Pattern.matches(regex, scanResult)) {
            handler.sendMessage(handler.obtainMessage(21, "板号异常，请重试\n板号：" + scanResult));
            return;
        }
        // Writes run in a fixed order with a 50 ms pause after each, and any exception jumps to
        // message 21. The mode flag 0008 and 040F are written only after the earlier settings
        // succeed.
        new Thread() {
            public void run() {
                super.run();
                try {
                    PMDRRW.WriteSingle("0200", "0096", 120);//第一个安全脉宽
                    Thread.sleep(50);
                    PMDRRW.WriteSingle("0102", "0050", 120);//设置门允许关闭保护区间，开门到该区间时，只允许人为操作关门
                    Thread.sleep(50);
                    PMDRRW.WriteSingle("0308", "001E", 120);//开门到位后的延时时长
                    Thread.sleep(50);
                    //关门保护区间在开门到位点之后，需要保证区间位置不会超出开门到位点
                    String value_0306 = PMDRRW.ReadSingle("0306", 2, 120).substring(6, 10);
                    // Example: a reading of "02BC" (700) is above "0258", so 700 − 80 = 620 is
                    // formatted as "26c", uppercased to "26C" and padded to "026C" before it is
                    // written back; values at or below "0258" are left unchanged.
                    if (value_0306.compareTo("0258") > 0) {
                        value_0306 = String.format("%x", Integer.parseInt(value_0306, 16) - 80).toUpperCase();
                        // A reading above "0258" is at least 0x259, and 0x259 − 80 = 0x209, so the
                        // result has three or four hex digits and one leading zero is enough.
                        if (value_0306.length() < 4) {
                            value_0306 = "0" + value_0306;
                        }
                        PMDRRW.WriteSingle("0306", value_0306, 120);
                        Thread.sleep(50);
                    }
                    // setModel treats these two values as the mode already being set, and
                    // getBtState treats 040F = "0002" as enabling the close button.
                    PMDRRW.WriteSingle("0008", "FFFD", 120); //装修模式标志位
                    Thread.sleep(50);
                    PMDRRW.WriteSingle("040F", "0002", 120); //关蓝牙 0E>02
                    Thread.sleep(50);
                    // The "0001" row is logged only after every register write has gone through;
                    // getBtState then reads 040F back to enable the close button.
                    saveFlag("0001", scanResult);//插入装修模式内容
                    Thread.sleep(50);
                    getBtState();//更新蓝牙按钮状态
                    handler.sendMessage(handler.obtainMessage(21, "设定成功"));
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(21, e.toString()));
                }
            }
        }.start();
    }

    /**
     * 重置装修模式相关数据
     */
    private void resetValue() {
        //判断板号格式
        String regex = "^YT[0-9]{9}$";
        // Same board-number gate as setValue, so the closing path also needs a scanned or typed YT
        // number.
        if (!Pattern.matches(regex, scanResult)) {
            handler.sendMessage(handler.obtainMessage(21, "板号异常，请重试\n板号：" + scanResult));
            return;
        }
        new Thread() {
            public void run() {
                super.run();
                try {
                    // Writes FFFC and moves 040F away from "0002", so the later getBtState
                    // disables the close button if the write took effect; the "0010" log row and
                    // the write to 2000 run only if these writes succeed.
                    PMDRRW.WriteSingle("0008", "FFFC", 120); //装修模式标志位
                    Thread.sleep(50);
                    PMDRRW.WriteSingle("040F", "000E", 120); //开蓝牙，停止广播
                    Thread.sleep(50);
                    getBtState();//更新蓝牙按钮状态
                    Thread.sleep(50);
                    saveFlag("0010", scanResult);//关闭装修模式
                    Thread.sleep(50);
                    PMDRRW.WriteSingle("2000", "0002", 120);//停机
                    Thread.sleep(50);
                    handler.sendMessage(handler.obtainMessage(21, "关闭成功"));
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(21, e.toString()));
                }
            }
        }.start();
    }

    /**
     * 存储当前操作状态
     *
     * @param data     0001-设定，0010-关闭
     * @param board_no 板号
     */
    private void saveFlag(String data, String board_no) {
        // Called from the worker threads of setValue and resetValue; each successful set ("0001")
        // or close ("0010") adds one row with the logged-in employee, the board number, the flag
        // and the time string.
        String read_data = TimeModel.getCurrentTime(20);
        SQLiteDatabase sql = MTDBHelper.getDBHelper(this).openLink();
        try {
            ContentValues cv = new ContentValues();
            cv.put("employee_no", new SharedUser(this).getUser());
            cv.put("board_no", board_no);
            cv.put("flag", data);
            cv.put("read_data", read_data);
            sql.insert("pm_decorate", null, cv);
        } finally {
            // The link is closed in finally, so a failed insert still releases it.
            MTDBHelper.getDBHelper(this).closeLink();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state is read only while the port reports a connection; without one the close button
        // keeps its last state.
        ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();//获取数据源
        if (mISerialPort != null && mISerialPort.getConnectionStatus()) {//连接状态
            getBtState();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is answered by reading the button state again; 11002 is the board scan
        // started by message 31 or by the permission callback.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            //设置返回
            getBtState();
        }
        if (requestCode == 11002 && resultCode == RESULT_OK) {
            // Missing extras end in an AssertionError rather than a dialog.
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                throw new AssertionError();
            }
            scanResult = bundle.getString("result");//板号
            //判断板号内容
            String regex = "^YT[0-9]{9}$";
            // For example "YT123456789" opens the confirm dialog (33); anything else, such as a
            // misread code, opens the manual-entry dialog (36), which shows what was read.
            boolean isBoardNo = Pattern.matches(regex, scanResult);
            if (isBoardNo) handler.sendMessage(handler.obtainMessage(33));//确认
            else handler.sendMessage(handler.obtainMessage(36));//输入
        }
    }

    //权限申请回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera permission is requested with code 11003, so a grant launches the scanner
        // once; a denial or an empty result ends the flow there.
        if (requestCode == 11003) {
            for (int perm : grantResults) {
                if (perm == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(DrDecorate.this, CaptureActivity.class);
                    startActivityForResult(intent, 11002);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 事务处理器
     */
    final Handler handler = new Handler() {
        // The handler is created with the activity on the main thread, so every message, including
        // those from worker threads, is handled there; each what code selects one dialog or view
        // update.
        @Override
        public void handleMessage(Message msg) {
            // Worker threads can post after finish(); dropping those messages keeps dialogs from
            // being shown on a closing activity.
            if (isFinishing()) {// 该activity正要被finish()或者已经finish()，不再处理消息
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                case 21://提示
                    // One dialog serves every status, error and success text; the replace removes
                    // the "java.lang.Exception:" prefix that Exception.toString adds.
                    new AlertDialog.Builder(DrDecorate.this)
                            .setTitle(getString(R.string.info_tip))
                            .setMessage(msg.obj.toString().replace("java.lang.Exception:", ""))
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                    break;
                case 32: // 更新蓝牙按钮状态
                    // obj is the Integer 1 or 2 from getBtState, compared through its string form.
                    String temp = msg.obj.toString();
                    if ("1".equals(temp)) bt_close.setEnabled(true);
                    if ("2".equals(temp)) bt_close.setEnabled(false);
                    break;
                case 100://检测信息，返回状态对应内容
                    entity = (Entity) msg.obj;
                    // The flag is copied to a final local because the button listener runs later,
                    // after another click may have replaced entity.
                    final int flag = entity.getFlag();
                    AlertDialog.Builder builder = new AlertDialog.Builder(DrDecorate.this)
                            .setTitle(getString(R.string.info_tip));
                    builder.setMessage(entity.getMessage());
                    builder.setPositiveButton(entity.getInfo(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (flag) {
                                case 101:
                                    // modelFlag tells dialogs 33 and 36 which path to continue;
                                    // closing skips setModel's checks and goes straight to the
                                    // scan.
                                    modelFlag = 1;
                                    setModel();
                                    break;
                                case 102:
                                    modelFlag = 2;
                                    handler.sendMessage(handler.obtainMessage(31));
                                    break;
                            }
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                    break;
                case 31:
                    // 检查权限
                    if (ContextCompat.checkSelfPermission(DrDecorate.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(DrDecorate.this,
                                new String[]{Manifest.permission.CAMERA},
                                11003);
                        return;
                    }
                    Intent intent = new Intent(DrDecorate.this, CaptureActivity.class);
                    startActivityForResult(intent, 11002);
                    break;
                case 33://板号确认框
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(DrDecorate.this)
                            .setTitle("板号确认");
                    // The dialog is not cancelable, so it closes only through a button; "重新拍摄"
                    // returns to message 31 for a new scan.
                    builder1.setCancelable(false);
                    builder1.setMessage("板号：" + scanResult);
                    builder1.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Setting writes at once, while closing first shows the warning of
                            // message 34.
                            if (modelFlag == 1) {
                                setValue();//装修模式设定
                            } else if (modelFlag == 2) {
                                handler.sendMessage(handler.obtainMessage(34));//重置装修模式
                            }
                        }
                    });
                    builder1.setNeutralButton("重新拍摄", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.sendMessage(handler.obtainMessage(31));
                        }
                    });
                    builder1.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder1.show();
                    break;
                case 35://板号修正框
                    // Lets the user choose manual entry (36) or a new scan (31) for the current
                    // scanResult.
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(DrDecorate.this)
                            .setTitle("板号确认");
                    builder2.setCancelable(false);
                    builder2.setMessage("板号：" + scanResult);
                    builder2.setPositiveButton("板号输入", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.sendMessage(handler.obtainMessage(36));
                        }
                    });
                    builder2.setNeutralButton("重新拍摄", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.sendMessage(handler.obtainMessage(31));
                        }
                    });
                    builder2.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder2.show();
                    break;
                case 36://输入框
                    // The view is kept final so the confirm listener can read its EditText when
                    // clicked.
                    final View showView = View.inflate(DrDecorate.this, R.layout.input_view, null);
                    AlertDialog.Builder builder3 = new AlertDialog.Builder(DrDecorate.this)
                            .setCancelable(false)
                            .setTitle("板号输入")
                            .setView(showView)
                            .setMessage("板号：" + scanResult);
                    builder3.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //实例化输入框中的控件
                            EditText et_input = showView.findViewById(R.id.et_input);
                            // Input is uppercased and trimmed, so " yt123456789 " becomes
                            // "YT123456789"; the pattern is checked later in setValue or
                            // resetValue.
                            scanResult = et_input.getText().toString().toUpperCase().trim();
                            if (modelFlag == 1) {
                                setValue();
                            } else if (modelFlag == 2) {
                                handler.sendMessage(handler.obtainMessage(34));
                            }
                        }
                    });
                    builder3.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder3.show();
                    break;
                case 34: // 关闭装修模式
                    // The closing path writes nothing until this warning is accepted; "行程测定" runs
                    // resetValue, and cancel leaves the controller unchanged.
                    new AlertDialog.Builder(DrDecorate.this)
                            .setTitle(getString(R.string.info_tip))
                            .setMessage("关闭装修模式，需要重新进行行程测定！")
                            .setPositiveButton("行程测定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resetValue();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    break;
            }
        }
    };

    /**
     * 内部类
     */
    public class Entity {
        /**
         * 101 asks for setting and 102 for closing; case 100 acts on it when the dialog's positive
         * button is pressed.
         */
        private int flag; //设定状态
        private String info;
        private String message;

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }
    }
}
