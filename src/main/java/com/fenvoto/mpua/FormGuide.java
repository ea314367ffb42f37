/*
 * Shows troubleshooting text for the fault code passed in the "mfccode" extra, inside a
 * dialog-styled activity. initViews reads the code, and GetError does the work on a background
 * thread. Codes 24, 70 and 73 go to their own routines, which read controller memory through
 * Y15RW.readAddr. Any other code loads its mfc_guide rows, links them into a tree by code prefix
 * with Relevance, and walks that tree with iteratorNode. These paths fill mfcInfo (the heading)
 * and personList (the lines), and the thread then posts to the main-looper handler, which shows
 * both; failures reach the user as a dialog through the same handler.
 */
package com.fenvoto.mpua;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenvoto.mpua.models.Y12Deal;
import com.fenvoto.mpua.models.Y15RW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.y15info.MFCNode;
import zaltafen.yt.ytdatabase.MDBHelper;
import zaltafen.yt.zaltafen.BaseDialogActivity;

public class FormGuide extends BaseDialogActivity {
    private Button btn_back;
    private TextView tv_dcxm;
    private MDBHelper dbHelper;
    private ListView listView;
    private TextView tv_mfc;
    private String mfcInfo;
    /**
     * Holds the code read from the intent, plus the SDS columns that MFC73Dispose copies from the
     * row matching sds_no.
     */
    String faultcode = "", BData = "", str_li = "", str_shi = "",str_zou = "", sds_no = "";
    /**
     * moveRange is the MFC73 travel distance; len and str_value hold the byte count and the
     * expected value of the node iteratorNode is checking.
     */
    int moveRange = 0, len = 0, str_value = 0;
    String str_type = "", str_data = "", str_add = "";
    /**
     * Shared between iteratorNode calls: str_len keeps the last value read from memory, so an F
     * node without an address compares against whatever the previous T or F node read.
     */
    int str_len = 0, str_scale = 0;
    private boolean result = true;

    /**
     * Every mfc_guide row as an MFCNode, linked in place by Relevance.
     */
    List list_nodes = new ArrayList();
    /**
     * Output lines; GetError clears it before each lookup.
     */
    private ArrayList personList = new ArrayList();
    /**
     * Maps the SimpleAdapter reads under key item1.
     */
    ArrayList my_list = new ArrayList();
    /**
     * Bound to the main looper so the worker thread can report. A message with what 1 is shown in
     * a dialog and what 90 as a long toast; messages that arrive once the activity is finishing
     * are dropped.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (isFinishing()) return;
            switch (msg.what) {
                case 1:
                    DialogUtils.showDialog(mContext, msg);

                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.y12_formguide;
    }

    /**
     * Wires the views, shows the code in tv_mfc, then starts the background lookup that fills the
     * rest.
     */
    protected void initViews() {
        super.initViews();
        setWindow(0.8f);

        btn_back = findViewById(R.id.y12_back);
        btn_back.setOnClickListener(new CLICK());
        tv_dcxm = findViewById(R.id.y12_dcxm);
        tv_mfc = findViewById(R.id.y12_code);
        listView = findViewById(R.id.list);
        try {
            faultcode = getIntent().getStringExtra("mfccode");
            tv_mfc.setText(faultcode);
            GetError();
        } catch (Exception er) {
            LogModel.printEx("YT**FormGuide", er);
            handler.sendMessage(handler.obtainMessage(1, er.toString()));
        }
    }

    /**
     * Runs on a new thread because it reads the database and controller memory; every view update
     * is posted back through handler.
     */
    private void GetError() {
        new Thread() {
            @Override
            public void run() {
                try {
                    personList.clear();//刷新数据前需要清空ArrayList。否则重复数据累计
                    // Codes 24, 70 and 73 are decoded straight from memory instead of from the
                    // guide table.
                    switch (faultcode) {
                        case "24":
                            MFC24Dispose();
                            break;
                        case "70":
                            MFC70Dispose();
                            break;
                        case "73":
                            MFC73Dispose();
                            break;
                        default://MFC查询操作封装
                            dbHelper = new MDBHelper(FormGuide.this);
                            dbHelper.open();
                            // The trailing % loads the code and every longer code that begins with
                            // it (31 also brings 3101 and 310102); ordering by code also fixes the
                            // order in which children are later visited.
                            String str_sql = "select * from mfc_guide where code like ? order by code";
                            String[] params = {faultcode + "%"};//LIKE 查询
                            Cursor cursor = dbHelper.SelectSQL(str_sql, params);
                            LogModel.i("YT**FormGuide", "size：" + cursor.getCount());
                            while (cursor.moveToNext()) {
                                String code = cursor.getString(cursor.getColumnIndex("code"));
                                String level = cursor.getString(cursor.getColumnIndex("level"));
                                String content = cursor.getString(cursor.getColumnIndex("content"));
                                String address = cursor.getString(cursor.getColumnIndex("address"));
                                String type = cursor.getString(cursor.getColumnIndex("type"));
                                int length = cursor.getInt(cursor.getColumnIndex("length"));

                                String value = cursor.getString(cursor.getColumnIndex("value"));
                                int mask = cursor.getInt(cursor.getColumnIndex("mask"));
                                String number = cursor.getString(cursor.getColumnIndex("number"));
                                String operation = cursor.getString(cursor.getColumnIndex("operation"));
                                list_nodes.add(new MFCNode(code, level, type, content, value, address, number, operation, length, mask));
                            }
                            // With no rows the heading gets a fixed text, the walk below finds
                            // nothing, and the list stays empty.
                            if (cursor.getCount() == 0) {//结果为空
                                mfcInfo = "暂无此故障提示";
                            }

                            //数据做树形处理
                            List<MFCNode> mfcNodes = Relevance(list_nodes);
                            //数据遍历
                            iteratorNode(mfcNodes, faultcode);
                            cursor.close();
                            dbHelper.close();
                            break;
                    }

                    //ArrayList数据都赋值给ListView
                    for (String individual : (ArrayList<String>) personList) {
                        // Each line becomes a one-entry map under item1, the key the adapter binds
                        // to R.id.item.
                        HashMap<String, Object> myMap = new HashMap<>();
                        myMap.put("item1", individual);
                        my_list.add(myMap);
                    }

                    // Views may only be touched on the main thread; this runs after personList and
                    // my_list are complete.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //运行在UI线程的Runable
                            tv_dcxm.setText(mfcInfo);
                            // 适配器
                            SimpleAdapter listItemAdapter = new SimpleAdapter(FormGuide.this, my_list, R.layout.y12_show, new String[]{"item1"}, new int[]{R.id.item});
                            listView.setAdapter(listItemAdapter);
                        }
                    });
                } catch (Exception er) {
                    // Database, parse and memory-read exceptions all end here: they are logged and
                    // shown as a dialog.
                    LogModel.printEx("YT**FormGuide", er);
                    handler.sendMessage(handler.obtainMessage(1, er.toString()));
                }
            }
        }.start();
    }

    //通过code拿对象
    public MFCNode FindByName(List nodes, String name) {
        // Linear scan returning the first node whose code equals name exactly, or null when the
        // list is null, empty or has no match.
        MFCNode mfcnode = null;
        if (nodes == null || nodes.isEmpty()) return null;
        for (Iterator i = nodes.iterator(); i.hasNext(); ) {
            MFCNode node = (MFCNode) i.next();
            if (node.code.equals(name)) {
                mfcnode = node;
                break;
            }
        }
        return mfcnode;
    }

    // 对树形的数据进行关联
    public List Relevance(List nodes) {
        // Links each node to its parent by dropping the last two characters of its code: 310102
        // gets parent 3101, and 3101 gets 31. Two-character codes are roots and get no parent.
        // Children are appended in list order, so the SQL ordering carries into getChildList. The
        // same list is returned, linked in place.
        String parentCode;
        MFCNode temp;
        for (Iterator i = nodes.iterator(); i.hasNext(); ) {
            MFCNode mfcNode = (MFCNode) i.next();
            if (mfcNode.code.length() > 2) {
                parentCode = mfcNode.code.substring(0, mfcNode.code.length() - 2);
                assert !nodes.isEmpty();
                // The parent must be among the loaded rows; when it is absent, temp is null and
                // the add below throws, ending the thread in the error dialog.
                temp = FindByName(nodes, parentCode);
                assert temp != null;
                mfcNode.setParentNode(temp);
                temp.getChildList().add(mfcNode);
            }
        }
        return nodes;
    }

    public Object SQL_Operation(MFCNode node) throws Exception {
        // Evaluates node.operation as a JEXL expression over values read from memory. node.number
        // lists hex addresses separated by commas. Each address is read as two bytes, and the
        // result is bound to a variable named a, b, c and so on in list order; for example number
        // 402000,402010 with operation a+b adds the two words.
        int str_temp;
        char str_tag = 'a';
        Map<String, Object> map = new HashMap<>();
        String[] str_number = node.number.split(",");
        //遍历，转化为字符，存入Map
        for (int i = 0; i < str_number.length; i++) {
            // Logs each address as eight hex digits; a non-hex entry already throws here.
            LogModel.i("YT**FormGuide", String.format("%08X", Long.parseLong(str_number[i], 16)));
            // Characters 6 to 9 of the reply are the two bytes requested; a reply ending in 01F4
            // yields 500.
            str_temp = Integer.parseInt(Y15RW.readAddr(Long.parseLong((str_number[i]), 16), 2).substring(6, 10), 16);
            map.put(String.valueOf(str_tag++), str_temp);
        }
        JexlContext context = new MapContext(map);
        JexlEngine jexl = new JexlEngine();
        Expression e = jexl.createExpression(node.operation);
        // The result fills the single placeholder when the caller formats node.content.
        return e.evaluate(context);
    }

    //通过code 递归查询
    public boolean iteratorNode(List nodes, String code) throws Exception {

        // Finds the node whose code equals code, handles it by its type, then recurses into its
        // children. The whole flat list is passed each time, so each child is found again by
        // scanning. Matching text is appended to personList, and the shared result flag is
        // returned.
        for (Iterator i = nodes.iterator(); i.hasNext(); ) {
            MFCNode node = (MFCNode) i.next();
            if (node.code.equals(code)) {
                // A two-character code is a root: its content becomes the heading, and the walk
                // may descend from it.
                if (node.code.length() == 2) {//f_parent是哪个根，就返回哪个代码说明
                    result = false;
                    mfcInfo = node.content;
                }
                str_type = node.type;
                // T nodes add no text; they read len bytes at address and leave the value in
                // str_len for later F nodes that have no address.
                if ("T".equals(str_type)) {//可能是操作
                    result = false;
                    str_add = node.address;
                    len = node.length;
                    str_data = Y15RW.readAddr(Long.parseLong(str_add.trim(), 16), len);
                    // Takes 2*len hex digits after the six-character prefix: len 1 gives
                    // characters 6 to 7, len 2 gives 6 to 9, and len 3 gives 6 to 11.
                    str_len = Integer.parseInt(str_data.substring(6, 8 + (len - 1) * 2), 16);
                }
                if ("I".equals(str_type)) {//可能是操作
                    result = false;
                    if (node.number != null) {//存在list 数据库操作
                        Object[] os = new Object[]{SQL_Operation(node)};
                        String str_con = String.format(node.content, os);
                        personList.add(str_con);
                    } else personList.add(node.content);
                }
                // F nodes add content only when the value read, masked if mask is non-zero, equals
                // value parsed as hex; unlike T and I, they leave result unchanged.
                if ("F".equals(str_type)) {//可能是操作
                    str_add = node.address;
                    if (str_add != null) {
                        len = node.length;
                        str_data = Y15RW.readAddr(Long.parseLong(str_add.trim(), 16), len);
                        str_len = Integer.parseInt(str_data.substring(6, 8 + (len - 1) * 2), 16);
                        str_value = Integer.parseInt(node.value, 16);

                        //当MASK不为0时，将获取的Buffer做一次And运算
                        str_scale = node.mask != 0 ? str_len & node.mask : str_len;
                        if (str_scale == str_value) {
                            if (node.number != null) {//存在list 数据库操作
                                Object[] os = new Object[]{SQL_Operation(node)};
                                String str_con = String.format(node.content, os);
                                personList.add(str_con);
                            } else personList.add(node.content);
                        }
                    } else {//无地址的情况

                        // No read happens here; str_len is whatever the last T or F node read, so
                        // the order of siblings by code decides which value is tested.
                        str_value = Integer.parseInt(node.value, 16);
                        if (node.mask != 0) str_scale = str_len & node.mask;
                        // The two tests below are exclusive on mask, so at most one of them adds
                        // the content.
                        if (node.mask == 0 && str_len == str_value) {
                            if (node.number != null) {//存在list 数据库操作
                                Object[] os = new Object[]{SQL_Operation(node)};
                                String str_con = String.format(node.content, os);
                                personList.add(str_con);
                            } else personList.add(node.content);
                        }
                        //当MASK不为0时，将获取的Buffer做一次And运算
                        if (node.mask != 0 && str_scale == str_value) {
                            if (node.number != null) {//存在list 数据库操作
                                Object[] os = new Object[]{SQL_Operation(node)};
                                String str_con = String.format(node.content, os);
                                personList.add(str_con);
                            } else personList.add(node.content);
                        }
                    }
                }
                // Children are visited in code order, and only while result is false.
                for (int j = 0; j < node.getChildList().size() && !result; j++) {
                    String str_temp = ((MFCNode) node.getChildList().get(j)).code;
                    iteratorNode(nodes, str_temp);
                }
                // Each code is handled once; scanning stops after the first match.
                break;
            }
        }
        return result;
    }

    //MFC70方法处理
    private void MFC70Dispose() throws Exception {
        // Builds the MFC70 line from a 16-entry table, indexed by Y12Deal.WordOperation of the
        // word at 0x4029E0; an index outside 0 to 15 throws and ends in the error dialog.
        String str_MFC70_Buf, str_DLS, str_temp = "";
        String[] strArray70;
        String str_Sill = "10000000";
        int i, j = 0, move = 0;
        mfcInfo = getString(R.string.floor_height_learn0);
        //0x4029E0
        str_MFC70_Buf = Y15RW.readAddr(4205024L, 4);
        //0x402004
        str_DLS = Y15RW.readAddr(4202500L, 5).substring(6, 14);

        // Entries 7 and 12 are used as format patterns that take the direction text and a number;
        // the other entries are added unchanged.
        strArray70 = new String[]{getString(R.string.retained), getString(R.string.retained), getString(R.string.retained), getString(R.string.retained)
                , getString(R.string.retained), getString(R.string.retained), getString(R.string.retained),
                getString(R.string.floor_height_learn51)
                , getString(R.string.floor_height_learn52) + getString(R.string.floor_height_learn53) + getString(R.string.floor_height_learn54)
                , getString(R.string.floor_height_learn55)
                , getString(R.string.floor_height_learn56)
                , getString(R.string.floor_height_learn57)
                , getString(R.string.floor_height_learn58)
                , getString(R.string.floor_height_learn59) + getString(R.string.floor_height_learn60)
                , getString(R.string.floor_height_learn61)
                , getString(R.string.floor_height_learn62)
        };
        //进行结果求值操作
        i = Y12Deal.WordOperation(str_MFC70_Buf);
        String str_con = strArray70[i];
        if (i == 7 || i == 12) {
            // Offset from 0x10000000 in steps of 8192: 0x10010000 gives 65536 / 8192 = 8, which is
            // below 10, so the line reads down_move with 60 + 8 = 68. A j of 120 gives up_move
            // with 60. From 10 to 110 the direction stays empty and move is 0.
            j = (int) ((Long.parseLong(str_DLS, 16) - Long.parseLong(str_Sill, 16)) / 8192);
            if (j < 10) {
                str_temp = getString(R.string.down_move);
                move = 60 + j;
            }
            if (j > 110) {
                str_temp = getString(R.string.up_move);
                move = j - 60;
            }
            personList.add(String.format(str_con, str_temp, move));
        } else {
            personList.add(str_con);
        }
    }

    //MFC73方法处理
    private void MFC73Dispose() throws Exception {
        // Reads the word at 0x4029E6, picks a limit or direction text from a 16-entry table, then
        // looks up the current SDS board's row to build the line.
        String str_temp, str_data;
        int i, k;
        String[] strArray73 = {
                "0",
                "0",
                getString(R.string.uppermost),
                getString(R.string.lowermost),
                getString(R.string.up_move),
                getString(R.string.down_move),
                getString(R.string.down_move),
                getString(R.string.up_move),
                getString(R.string.up_move),
                getString(R.string.down_move),
                getString(R.string.down_move),
                getString(R.string.up_move),
                getString(R.string.up_move),
                getString(R.string.down_move),
                getString(R.string.down_move),
                getString(R.string.up_move),
        };
        mfcInfo = getString(R.string.sds_error_info2);
        //0x4029E6
        str_data = Y15RW.readAddr(4205030L, 4);
        // In the table, indexes 2 and 3 are the limit positions, 0 and 1 hold the text 0, and the
        // rest are direction texts.
        i = Y12Deal.WordOperation(str_data);

        str_temp = strArray73[i];
        //获取SDS数据
        sds_no = Y12Deal.SDSInfo();
        String[][] str_arr = Y12Deal.SDSRefresh();
        // Every row is scanned, so when several rows match sds_no the last one wins; rows with a
        // null first column are skipped.
        for (k = 0; k < str_arr.length; k++) {
            String[] ss = str_arr[k];
            String temp = ss[0];
            if (temp != null) {
                if (sds_no.equals(temp)) {
                    str_li = ss[1];
                    str_shi = ss[2];
                    str_zou = ss[3];
                }
            }
        }
        //SDS的处理相关
        if (strArray73[i].equals(getString(R.string.lowermost))) {
            personList.add(getString(R.string.sds_error_info1, getString(R.string.lowermost), sds_no));//此sds板处于下极限位
        } else if (strArray73[i].equals(getString(R.string.uppermost))) {
            personList.add(getString(R.string.sds_error_info1, getString(R.string.uppermost), sds_no));//此sds板处于上极限位
        } else {
            // Travel is the absolute difference of columns 3 and 1, so 120 and 45 give 75. If no
            // row matched, these fields keep earlier text; an empty string makes parseInt throw
            // into the error dialog.
            moveRange = Math.abs(Integer.parseInt(str_zou) - Integer.parseInt(str_li));//计算行程
            personList.add(getString(R.string.sds_error_info3, sds_no, str_temp, moveRange));
        }

    }

    //MFC24
    private void MFC24Dispose() throws Exception {
        // Checks the byte at 0x35971: 00 leads to a bit-by-bit decode of a status word, and any
        // other value leads to a fixed checklist.
        String str_temp;
        int int_SFCK = 0;
        mfcInfo = "E.STOP开关被切掉或SFCCK Buffer故障";
        //0x35971
        str_temp = Y15RW.readAddr(219505, 1);
        // The two hex digits after the six-character prefix are the byte read.
        if ("00".equals(str_temp.substring(6, 8))) {
            personList.add("APS OC断开");
            //0x32948
            str_temp = Y15RW.readAddr(207176, 3);
            // Only the first two of the three bytes read are used, as a 16-bit word.
            int_SFCK = Integer.parseInt(str_temp.substring(6, 10), 16);
            // Bit 0 opens the component group, where bits 2 to 7 name faults. Bit 1 opens the
            // safety group, where bit positions from 2 upward mean something else. Both groups are
            // listed when both bits are set.
            if (Y15Model.isBitV1(int_SFCK, 0)) {
                personList.add("APS组件异常（含钢尺）");
                if (Y15Model.isBitV1(int_SFCK, 2)) {
                    personList.add("APS位置错误：\n\t1.确认磁条、磁条导向和安装是否有问题;\t2. 更换APS检测装置)");
                }
                if (Y15Model.isBitV1(int_SFCK, 3)) {
                    personList.add("OC错误：\n\t1.关送电或RESET;\t2.更换LIMAX33 CP(故障在不同位置);\t3.更换磁条(故障在固定位置)");
                }
                if (Y15Model.isBitV1(int_SFCK, 4)) {
                    personList.add("ESGC错误");
                }
                if (Y15Model.isBitV1(int_SFCK, 5)) {
                    personList.add("电压错误：\n\t1.排除电源电压;\t2.更换LIMAX33 CP");
                }
                if (Y15Model.isBitV1(int_SFCK, 6)) {
                    personList.add("非易失存储错误：\n\t重新学习阶高");
                }
                if (Y15Model.isBitV1(int_SFCK, 7)) {
                    personList.add("配置错误：\n\t更换LIMAX33 CP");
                }
            }
            if (Y15Model.isBitV1(int_SFCK, 1)) {
                personList.add("APS检出安全故障");
                if (Y15Model.isBitV1(int_SFCK, 2)) {
                    personList.add("上极限：\n\t电梯向下移动，离开上极限位置");
                }
                if (Y15Model.isBitV1(int_SFCK, 3)) {
                    personList.add("下极限：\n\t电梯向上移动，离开下极限位置");
                }
                if (Y15Model.isBitV1(int_SFCK, 4)) {
                    personList.add("检修上极限");
                }
                if (Y15Model.isBitV1(int_SFCK, 5)) {
                    personList.add("检修下极限");
                }
                if (Y15Model.isBitV1(int_SFCK, 6)) {
                    personList.add("正常模式全程超速：\n\t手动清除");
                }
                if (Y15Model.isBitV1(int_SFCK, 7)) {
                    personList.add("正常模式终端超速：\n\t手动清除");
                }
                if (Y15Model.isBitV1(int_SFCK, 8)) {
                    personList.add("检修模式全程超速：\n\t1s后自动清除");
                }
                if (Y15Model.isBitV1(int_SFCK, 9)) {
                    personList.add("检修模式终端超速：\n\t手动清除");
                }
                if (Y15Model.isBitV1(int_SFCK, 10)) {
                    personList.add("学习模式全程超速：\n\t1s后自动清除");
                }
                if (Y15Model.isBitV1(int_SFCK, 11)) {
                    personList.add("学习模式终端超速：\n\t手动清除");
                }
                if (Y15Model.isBitV1(int_SFCK, 12)) {
                    personList.add("正常模式预开门超速：\n\t手动清除");
                }
                if (Y15Model.isBitV1(int_SFCK, 13)) {
                    personList.add("正常模式再平层超速：\n\t手动清除");
                }
                if (Y15Model.isBitV1(int_SFCK, 14)) {
                    personList.add("ETSL：\n\t1s后自动清除");
                }
            }
        } else {
            // Any non-zero byte adds the whole checklist in display order.
            personList.add("1.将FIOA板SAFETY-1与SAFETY-3短接，确认MPUA板的PSFC LED是否点灯。");
            personList.add("1.1 若PSFC LED有点灯，且SFCR Relay ON，表示与停止开关的动作或硬件回路有关，依下列第2、3项进行调查。");
            personList.add("1.2\t若PSFC LED有点灯，但SFCR Relay未ON。");
            personList.add("1.2.1 再确认是否检出其它MFC，或调查SFCCK Buffer是否OFF故障；");
            personList.add("1.2.2 察看X50BC(0x402408) 又称XSFCCK。");
            personList.add("1.3\t若PSFC LED没有点灯，则表示与PCB之间排线或PCB本身有关`，依下列第4项进行调查。");
            personList.add("2. 轿顶E.STOP、轿顶PLS、轿内STOP、机坑E.STOP、控制柜E.STOP开关等是否动作确认，各部位配线是否接触不良或断线调查。");
            personList.add("3. Cable是否接触不良或断线调查。");
            personList.add("4. FIOA板与MPUA板间之排线MUD及端子，是否接触不良检查。");

        }
    }

    /**
     * Closes the dialog when the back button is pressed; clicks on other views are ignored.
     */
    class CLICK implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                if (v == btn_back) {
                    finish();
                }
            } catch (Exception er) {
                LogModel.printEx("YT**FormGuide", er);
            }
        }
    }

}
