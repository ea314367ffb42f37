/*
 * Runs the start-up exchange with a lift controller over the activity's Bluetooth service. After
 * the user picks in a dialog whether to write and/or read server-specified parameters, a
 * background thread does the rest in order: it sends the initial signals and logs in. It then
 * reads the board number and writes and reads the parameters queued in the local database for that
 * number. Last, it reads statistics and fault records and sends the clear command. Replies are
 * plain ISO-8859-1 text cut apart at fixed character offsets, and most steps are synchronized on
 * this instance. A loading dialog covers the whole run, and the listener is told when it ends,
 * after a failure too.
 */
package com.garrilin.step.ttoperator.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.garrilin.step.model.bean.DecryBean;
import com.garrilin.step.model.bean.ParamItem;
import com.garrilin.step.tool.DBHelper;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.bind.IoTServerGenerate;
import com.garrilin.step.tool.bind.ProtoUtil;
import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.ttoperator.bluetooth.BtClassicService;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.step.view.log.LogActivity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

/**
 * 类别说明：初始化参数的方法
 */
public class InitUtil {

    private final String TAG = "YT**" + InitUtil.class.getName();

    /**
     * Owner of the Bluetooth service and the UI thread; each exchange calls
     * activity.getBtService() afresh rather than keeping the service.
     */
    private TTOperateActivity activity;

    /**
     * Created by showDialog and reset to null by dismissDialog, so a second dismiss does nothing.
     */
    private QMUITipDialog tipDialog;

    /**
     * Set only by the two-argument constructor, so it is null after the one-argument one.
     */
    private InitListener listener;

    byte b = -1;


    /**
     * Builds the helper without the dialog or listener; init runs only from the dialog's confirm
     * action, so only the public readBordNo and login are reachable this way.
     */
    public InitUtil(TTOperateActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows a non-cancelable multi-choice dialog with both options pre-checked; on confirm the
     * checked indexes (0 = write, 1 = read) are copied into a list and passed to init.
     */
    public InitUtil(TTOperateActivity activity, InitListener listener) {
        super();
        this.activity = activity;
        this.listener = listener;
        String[] arrs = {"写入服务器指定参数", "读取服务器指定参数"};
        QMUIDialog.MultiCheckableDialogBuilder builder = new QMUIDialog.MultiCheckableDialogBuilder(activity);
        builder.setTitle("选择服务器参数配置")
                .setCheckedItems(new int[]{0, 1})
                .addItems(arrs, (dialog, which) -> {
                    Log.e(TAG, "which=" + which);
                })
                .addAction(R.string.queding, (dialog, index) -> {
                    int[] checks = builder.getCheckedItemIndexes();
                    List<Integer> checkItems = new ArrayList<>();
                    for (int i : checks) {
                        checkItems.add(i);
                    }
                    // init only starts the thread and returns at once, so the dialog closes while
                    // the run goes on.
                    init(checkItems);
                    dialog.dismiss();
                }).setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .create().show();


    }

    private void init(List<Integer> checks) {
        // All Bluetooth work runs on this thread because writeSync waits for replies; UI changes
        // are posted back through runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                activity.runOnUiThread(() -> {
                    showDialog();
                });
                //切换软件不同的波特率
                setCommon();
                //开始读梯参数
                try {
                    // Sends the initial signal as 1 then 0, pausing 300 ms after each, before any
                    // frame is sent.
                    activity.sendInitial(1);
                    Thread.sleep(300);
                    activity.sendInitial(0);
                    Thread.sleep(300);

                    //登录梯
                    login();
                    //获取博迪编号
                    String no = readBordNo();
                    //保存连接记录
                    DBUtil.saveConnectRecord(activity, no);
                    //写入梯自己的参数
                    if (checks.contains(0)) {
                        // Runs only when option 0 stayed checked; the board number selects which
                        // queued rows are sent, and an empty number is used as is when the read
                        // failed.
                        writeParameter(no);
                    }

                    //再次读梯的参数
                    if (checks.contains(1)) {
                        // Comes after the write step, so an address queued in both tables is read
                        // back after its new value went out.
                        readParameter(no);
                    }


                    //读取梯的状态信息
                    readStatistics();
                    //读取梯故障信息
                    readFault();
                    //清除故障信息
                    clearFaultInfo();

                } catch (Exception e) {
                    // An exception here skips the remaining steps of the chain, but the listener
                    // call and dialog dismissal below still run.
                    LogModel.printEx(TAG, e);
                }
                activity.runOnUiThread(() -> {
                    listener.initComplete();
                    dismissDialog();
                });
            }
        }.start();
    }

    /**
     * Acts only on a classic Bluetooth link: the CRLF-wrapped AT command goes out as plain bytes
     * and the reply text is logged. Other services get nothing, and failures are only logged so
     * the run continues.
     */
    private synchronized void setCommon() {
        try {
            BaseBtService btService = activity.getBtService();
            if (btService instanceof BtClassicService) {
                String bodyAscii = "\r\nAT+CONNECT=96,2,0\r\n";
                byte[] bytes = bodyAscii.getBytes();
                byte[] read = btService.writeSync(bytes);
                if (read != null) {
                    Log.d(TAG, "设置波特率结果：" + new String(read));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "设置波特率失败：" + e.getMessage());
            Log.d(TAG, "设置波特率失败：" + e.getCause());
        }

    }

    /**
     * 读取博迪编号
     */
    public synchronized String readBordNo() {
        // Stays "" when there is no reply or any step throws.
        String value = "";
        try {
            String str = Protocol.packageFrame("AU");
            byte[] read = activity.getBtService().writeSync(str.getBytes(StandardCharsets.ISO_8859_1), 500L);
            Log.e("TAGGG",ByteUtil.bytesToHexString(read));


            LogModel.i(TAG, str);
            LogModel.i(TAG, ByteUtil.bytesToHexString(str.getBytes(StandardCharsets.ISO_8859_1)));
            LogModel.i(TAG, ByteUtil.bytesToHexString(read));

            if (read != null) {
                // Takes the eight characters after the five-character frame head and trims them; a
                // reply shorter than 13 characters throws and leaves the value empty.
                value = new String(read, StandardCharsets.ISO_8859_1).substring(5, 13).trim();
            }
            //适配部分梯型长度不对的故障
            if (value.length() == 8) {
                value = value.substring(0, 7);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 写参数方法
     */
    private synchronized void writeParameter(String mfg_no) {
        // Rows match this number or the fixed seven-question-mark value. Each row is handled
        // alone, so a bad row is skipped and the rest are still sent.
        List<ParamItem> beans = dbParameters(false, mfg_no);

        for (ParamItem item : beans) {
            try {
                LogModel.i(TAG, item.getAddress() + ":" + item.getValue());
                // A non-numeric address throws into the outer catch and skips this row.
                int position = Integer.parseInt(item.getAddress());

                //取出地址
                String pno = Protocol.decimalToAscii(position, 4);

                //读取数据库中数据
                double tempd;
                try {
                    tempd = Double.parseDouble(item.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "数据库中数据无法转为double类型不能继续写");
                    continue;
                }
                //对读出的数据值进行判断
                if (tempd > 65535 || tempd < 0) {
                    Log.d(TAG, "数据库中得数据value超过0-65535范围，不能继续写");
                    continue;
                }


                ParamSort sort = new ParamSort();
                // Converts the stored value through ParamSort for this address before it is
                // encoded.
                Integer data = sort.getRealValue(position, item.getValue());





                //转换地址数据
                String str = Protocol.decimalToAscii(data, 4);
                //拼接到命令中
                String bodyAscii = "F5" + pno.substring(0, 2) + str + pno.substring(2, 4);
                // The body is "F5", the first two characters of the address text, the four data
                // characters, then the address's last two: address "WXYZ" with data "abcd" gives
                // "F5WXabcdYZ".
                Log.d("paramRead", "bodyAscii=" + bodyAscii);

                LogModel.i(TAG, "paramRead:bodyAscii=" + bodyAscii);

                str = Protocol.packageFrame(bodyAscii);
                // The reply is not inspected; the row is marked written once the send returned
                // without an exception.
                activity.getBtService().writeSync(str.getBytes(StandardCharsets.ISO_8859_1), 300L);
                //添加标记
                DBUtil.insertWriteParameter(activity, String.valueOf(position));


            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }


        }

    }

    /**
     * 从数据库读取待读或待写的参数
     */
    private List<ParamItem> dbParameters(boolean isRead, String no) {
        // 创建DBHelper对象
        DBHelper dbHelper = new DBHelper(activity, "dataDownload.db");
        // Read rows carry address and length, and write rows also carry data. The second bound
        // value is the fixed seven-question-mark string, so rows stored under it are picked for
        // every board number.
        SQLiteDatabase sql = dbHelper.getReadableDatabase();
        String sel = "";

        if (isRead) {
            sel = "select Address, Length from " + dbHelper.tbl_taskread + " where Mfg_no=? or Mfg_no=? ";
        } else {
            sel = "select Address, Length, Data from " + dbHelper.tbl_taskwrite + " where Mfg_no=? or Mfg_no=?";
        }

        List<ParamItem> beans = new ArrayList<>();

        Cursor cursor = sql.rawQuery(sel, new String[]{no, "???????"});
        try {
            // An empty result gives an empty list, and an error partway returns the rows gathered
            // so far.
            for (boolean hasParameter = cursor.moveToFirst(); hasParameter; hasParameter = cursor.moveToNext()) {
                if (isRead) {
                    beans.add(new ParamItem(cursor.getString(0), cursor.getString(1)));
                } else {
                    beans.add(new ParamItem(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closed even when reading a row failed.
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return beans;
    }

    /**
     * 读参数方法
     */
    private synchronized void readParameter(String no) {
        List<ParamItem> beans = dbParameters(true, no);
        for (ParamItem item : beans) {
            try {
                int position = Integer.parseInt(item.getAddress());
                String address = Protocol.decimalToAscii(position, 4);
                String bodyAscii = "A5" + address;
                String read = Protocol.packageFrame(bodyAscii);
                byte[] bytes = activity.getBtService().writeSync(read.getBytes(StandardCharsets.ISO_8859_1), 300L);
                if (bytes != null) {
                    // Four characters from offset 7 are pair-swapped and parsed as hex, e.g.
                    // "3412" → "1234" → 4660. A null reply saves nothing, and a short reply throws
                    // and skips this address.
                    int value = Integer.valueOf(Protocol.swapStr(new String(bytes, StandardCharsets.ISO_8859_1).substring(7, 11).trim()), 16);
                    //获取实际数值
                    ParamSort paramSort = new ParamSort();
                    String showValue = paramSort.getShowValue(position, value);
                    DBUtil.insertReadParameter(activity, showValue, String.valueOf(position));

                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }


    private synchronized void readStatistics() {
        String runCount = "";
        String runTime = "";
        String speed = "";
        String monitor = "";
        String software = "";
        String eId = "";

        //读取运行数和运行时间
        String zero = readStatue("A7");

        // The A7 reply holds two eight-character hex counts at offsets 5 and 13, pair-swapped:
        // "78563412" reads as 0x12345678. A count above 0x7FFFFFFF fails to parse, and a field
        // that fails is left empty.
        if (zero != null) {
            try {
                runCount = String.valueOf(Integer.valueOf(Protocol.swapStr(zero.substring(5, 13)), 16));
                runTime = String.valueOf(Integer.valueOf(Protocol.swapStr(zero.substring(13, 21)), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        //读取目标速度
        String first = readStatue("A8");

        if (first != null) {
            try {
                // Four characters at offset 5, pair-swapped, parsed as hex and right-aligned to
                // width 4.
                int value = Integer.valueOf(Protocol.swapStr(first.substring(5, 9)), 16);
                speed = String.format("% 4d", value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        //读取当前楼层
        String third = readStatue("A0");
        if (third != null) {
            try {
                // Two hex characters at offset 5, used without swapping.
                monitor = String.valueOf(Integer.valueOf(third.substring(5, 7), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        //读取软件版本
        String fours = readStatue("AB");

        if (fours != null) {
            try {
                // Sixteen characters after the frame head, with every space removed.
                software = fours.substring(5, 21).replaceAll(" ", "");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The "PH" request bytes come from IoTServerGenerate. The body of the reply is sent as hex
        // to the server's defaultDecrypt call, and the first 34 characters of the returned data
        // become eId.
        IoTServerGenerate generate = new IoTServerGenerate("PH", 0, 0);
        byte[] builds = generate.build();
        //写命令获取读取到的内容
        byte[] res = activity.getBtService().writeSync(builds, 500L, "PH");
        if (res != null) {
            try {
                String hexString = ByteUtil.bytesToHexString(res);
                byte[] bytes = ProtoUtil.getBodyBind(res, 4);
                String realHexString = ByteUtil.bytesToHexString(bytes);

                Map<String, Object> maps = new HashMap<String, Object>();
                maps.put("inBin", realHexString);
                String json = generate.readRSFromServer("ec/defaultDecrypt", "GET", maps);
                DecryBean obj = new Gson().fromJson(json, DecryBean.class);
                // A non-200 code throws into the catch, leaving eId empty.
                if (obj.getCode() != 200) {
                    throw new Exception(obj.getMessage());
                }
                String datas = obj.getData();

                eId = datas.substring(0, 34);

            } catch (Exception e) {
                e.printStackTrace();

            }
        }


        // Saved even when some reads failed; those fields stay empty strings.
        DBUtil.saveElevatorInfo(activity, runTime, runCount, "", "", software, eId);
    }


    /**
     * Callers check for null before slicing, because any failure returns null, a null reply
     * included, since decoding it throws.
     */
    private synchronized String readStatue(String bodyAscii) {
        String info = null;
        try {
            String fault1 = Protocol.packageFrame(bodyAscii);
            byte[] byte1 = fault1.getBytes(StandardCharsets.ISO_8859_1);


            // For "AB" a zero byte is inserted after the command: the nine bytes STX F F A B tail
            // c1 c2 ETX become ten, with 0 at index 5. The checksum is left unchanged and still
            // matches, since XOR with zero changes nothing.
            if ("AB".equals(bodyAscii)) {
                ByteBuffer allocate = ByteBuffer.allocate(byte1.length + 1);
                for (int i = 0; i <= byte1.length; i++) {
                    if (i < 5) {
                        allocate.put(byte1[i]);
                    } else if (i == 5) {
                        allocate.put((byte) 0);
                    } else {
                        allocate.put(byte1[i - 1]);
                    }
                }
                allocate.rewind();
                byte1 = allocate.array();
            }

            byte[] read1 = activity.getBtService().writeSync(byte1, 500L);
            info = new String(read1, StandardCharsets.ISO_8859_1);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }


    /**
     * Reads the load value once, then requests fault records 0x13 down to 0, twenty requests from
     * "A113" to "A100". Each record is handled alone, so a bad reply skips only that record.
     */
    private synchronized void readFault() {
        String weigh = readWeigh();

        for (int i = 0x13; i >= 0; i--) {
            try {
                String str = String.format("A1%02X", i);

                String s = Protocol.packageFrame(str);
                byte[] read = activity.getBtService().writeSync(s.getBytes(StandardCharsets.ISO_8859_1), 300L);
                if (read == null) {
                    LogActivity.addLog("读取故障返回为null", "故障为null");
                    continue;
                }
                String result = new String(read, StandardCharsets.ISO_8859_1);

                LogActivity.addLog(ByteUtil.bytesToHexString(read), "故障信息" + i);

                //截取结尾
                int index = result.lastIndexOf(0x02);
                // Offsets below count from the last STX, so bytes before it are ignored; with no
                // STX, substring(-1) throws and the record is skipped.
                result = result.substring(index);

                Log.e(TAG, "result=" + result);

                //故障代码
                int code = Integer.valueOf(result.substring(7, 9), 16);
                Log.e(TAG, "code=" + code);
                // Records with code 0 are not stored.
                if (code != 0) {

                    // The raw hex reply is stored first. The fields after it come from fixed
                    // offsets: floor 9–11, time 11–23, speed 26–30 (pair-swapped) and description
                    // 30–32.
                    DBUtil.saveFaultProtocol(ByteUtil.bytesToHexString(read), activity);

                    //楼层
                    int floor = Integer.valueOf(result.substring(9, 11).trim(), 16);
                    Log.e(TAG, "floor=" + floor);

                    //描述
                    int des = Integer.valueOf(result.substring(30, 32), 16);

                    //时间
                    String time = parseTime(result.substring(11, 23));

                    //负载
                    Protocol.swapStr(result.substring(23, 26).trim());

                    //速度
                    String locSpeed = Protocol.swapStr(result.substring(26, 30).trim());
                    try {
                        int res = Integer.parseInt(locSpeed, 16);

                        // Speed is a signed 16-bit value, so values from 0x8000 up become res −
                        // 65536: 0xFFFE → −2 → "-0.002 m/s". If parsing fails, the swapped hex
                        // text is kept as the speed.
                        if (res >= 0x8000) {
                            res = (65535 - res + 1) * -1;
                        }


                        locSpeed = String.format("%.3f m/s", res / 1000f);

                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }


                    //故障内容编号插入(公用的）
                    DBUtil.saveFaultCnt(String.valueOf(code), activity);
                    //故障发生信息插入（公用）
                    DBUtil.saveFaultInfo(String.valueOf(code), String.valueOf(des), String.valueOf(floor), locSpeed, weigh, time, activity);


                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads address 177 the same way readParameter does and appends the unit from ParamSort. It
     * returns "" on no reply or any failure, and that text goes into every fault record of the
     * run.
     */
    private String readWeigh() {
        int position = 177;
        try {
            String address = Protocol.decimalToAscii(position, 4);
            String bodyAscii = "A5" + address;
            String read = Protocol.packageFrame(bodyAscii);
            byte[] bytes = activity.getBtService().writeSync(read.getBytes(StandardCharsets.ISO_8859_1), 300L);
            if (bytes != null) {
                int value = Integer.valueOf(Protocol.swapStr(new String(bytes, StandardCharsets.ISO_8859_1).substring(7, 11).trim()), 16);
                //获取实际数值
                ParamSort paramSort = new ParamSort();
                String showValue = paramSort.getShowValue(position, value);
                showValue += paramSort.getUnits(position);
                return showValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Repeats the login exchange, refreshing login_time when a reply comes, then sends "FR2"
     * without inspecting its reply; errors are only printed.
     */
    private void clearFaultInfo() {
        try {
            String loginCmd = "C1";
            loginCmd += Protocol.swapStr("1234");
            byte[] bytes = Protocol.packageFrame(loginCmd).getBytes(StandardCharsets.ISO_8859_1);
            byte[] loginResult = activity.getBtService().writeSync(bytes, 500L);
            //记录登录成功时间
            if (null != loginResult)
                SPTool.put(activity, "login_time", System.currentTimeMillis());

            bytes = Protocol.packageFrame("FR2").getBytes(StandardCharsets.ISO_8859_1);
            activity.getBtService().writeSync(bytes, 500L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 登录梯
     */
    public void login() {
        // Sends "C1" followed by the fixed code with its character pairs swapped. login_time is
        // stored whenever any reply bytes came back. Unlike the other steps, an exception here
        // reaches init and ends the chain.
        String loginCmd = "C1";
        loginCmd += Protocol.swapStr("1234");
        byte[] bytes = Protocol.packageFrame(loginCmd).getBytes(StandardCharsets.ISO_8859_1);
        byte[] loginResult = activity.getBtService().writeSync(bytes, 500L);
        //记录登录成功时间
        if (null != loginResult)
            SPTool.put(activity, "login_time", System.currentTimeMillis());
    }

    /**
     * Must run on the UI thread, where init posts it; it can't be cancelled, so it stays until
     * dismissDialog.
     */
    private void showDialog() {
        tipDialog = new QMUITipDialog.Builder(activity)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在读取配置信息，请耐心等待").create();
        tipDialog.setCancelable(false);
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.show();

    }

    /**
     * Reads twelve digits, two per field, as year, month, day, hour, minute and second, and
     * rewrites them with a four-digit year. On a parse failure the input text is returned
     * unchanged.
     */
    private String parseTime(String time) {
        try {
            SimpleDateFormat o = new SimpleDateFormat("yyMMddHHmmss");
            Date parse = o.parse(time);

            SimpleDateFormat n = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return n.format(parse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    private void dismissDialog() {
        if (null != tipDialog) {
            tipDialog.dismiss();
            tipDialog = null;
        }
    }

    /**
     * Called on the UI thread when a run ends, including one that failed.
     */
    public interface InitListener {
        public void initComplete();
    }

}
