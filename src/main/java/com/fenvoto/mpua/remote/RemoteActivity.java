/*
 * Shows a grid of seven read actions and runs the chosen read on a background thread. A tap on a
 * cell turns the cell's label into a message code from 1 to 7 and sends it to childHandler.
 * childHandler runs on the HandlerThread, reads a fixed address and byte count through
 * RemoteModel, turns the hex reply into JSON with YtDataParse and writes it to the log. The
 * main-thread handler shows progress, dialogs and toasts; the worker thread posts code 90 to it
 * when an exception escapes. initThread must run before any tap, since childHandler is null until
 * then.
 */
package com.fenvoto.mpua.remote;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.fenvoto.mpua.activity.LocalY15Activity;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.zaltafen.adapter.GvAdapter;
import zaltafen.yt.zaltafen.adapter.GvEntity;

/**
 * 远程信息
 */
public class RemoteActivity extends LocalY15Activity {

    private static final String TAG = "YT**RemoteActivity";

    private GridView gv_remote;
    private HandlerThread handlerThread;
    /**
     * Created in initThread from the HandlerThread's looper. Because there is one worker thread,
     * reads run one at a time in the order they were tapped.
     */
    private Handler childHandler;

    /**
     * Runs on the main looper, so dialogs and toasts can be shown here even when the worker thread
     * posts the message. Codes other than 61, 62, 80 and 90 are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity starts finishing are dropped, so no dialog
            // or toast opens on a closing screen.
            if (isFinishing()) return;

            switch (msg.what) {
                case 61:
                    showProgressDialog(LogModel.getMsg(msg));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 80:
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_remote;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
        disposeTitle();
    }

    private void initView() {
        gv_remote = findViewById(R.id.gv_remote);
    }

    private void initListener() {
        gv_remote.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                // The label is read back from the tapped cell's TextView, so the click depends on
                // the layout used by GvAdapter holding a view with id tv.
                TextView tv = view.findViewById(R.id.tv);
                String name = tv.getText().toString();
                if (name.length() == 0) return;
                // Each case label must match a name set in initGv exactly. If a label changes in
                // only one place, that tap falls through and does nothing.
                switch (name) {
                    case "实时状态读取"://1
                        childHandler.sendMessage(childHandler.obtainMessage(1));
                        break;
                    case "电压读取"://2
                        childHandler.sendMessage(childHandler.obtainMessage(2));
                        break;
                    case "SDS状态"://3
                        childHandler.sendMessage(childHandler.obtainMessage(3));
                        break;
                    case "系统版本读取"://4
                        childHandler.sendMessage(childHandler.obtainMessage(4));
                        break;
                    case "MPU板号读取"://5
                        childHandler.sendMessage(childHandler.obtainMessage(5));
                        break;
                    case "作番读取"://6
                        childHandler.sendMessage(childHandler.obtainMessage(6));
                        break;
                    case "开门禁止"://7
                        childHandler.sendMessage(childHandler.obtainMessage(7));
                        break;
                }
            }
        });
    }

    private void disposeTitle() {
        initTitle(getString(R.string.feed_back_set));
        setTitle(null, handler);
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                //do nothing
            }
        });
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        initGv();
        initThread();
        // Code 0 matches no case in the worker's switch, so this first message only passes the
        // isFinishing check and returns.
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    private void initGv() {
        // The order of this list sets the grid positions. The labels are what initListener maps to
        // codes 1–7.
        List<GvEntity> entityList = new ArrayList<>();

        GvEntity entity = new GvEntity();
        entity.setName("实时状态读取");
        entityList.add(entity);

        entity = new GvEntity();
        entity.setName("电压读取");
        entityList.add(entity);

        entity = new GvEntity();
        entity.setName("SDS状态");
        entityList.add(entity);

        entity = new GvEntity();
        entity.setName("系统版本读取");
        entityList.add(entity);

        entity = new GvEntity();
        entity.setName("MPU板号读取");
        entityList.add(entity);

        entity = new GvEntity();
        entity.setName("作番读取");
        entityList.add(entity);

        entity = new GvEntity();
        entity.setName("开门禁止");
        entityList.add(entity);

        GvAdapter adapter = new GvAdapter(mContext, entityList);
        gv_remote.setAdapter(adapter);
    }

    private void initThread() {
        handlerThread = new HandlerThread("feedback");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                // Once the activity is finishing, queued reads are skipped instead of run.
                if (isFinishing()) return false;
                try {
                    switch (msg.what) {
                        case 1://实时状态读取
                            realStatus();
                            break;
                        case 2://电压读取
                            realVoltage();
                            break;
                        case 3://SDS状态
                            sdsState();
                            break;
                        case 4://系统版本读取
                            mpuVersion();
                            break;
                        case 5://MPU板号读取
                            pcbNo();
                            break;
                        case 6://作番读取
                            readMfg();
                            break;
                        case 7://开门禁止
                            drOpenAllowState();
                            break;
                    }
                } catch (Exception e) {
                    // This catches only what escapes the switch and shows it as a toast through
                    // code 90. The read methods below catch and log their own exceptions, so their
                    // failures reach only the log.
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets the Handler's own handleMessage run afterwards, which does
                // nothing for a plain Handler.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // quit stops the worker looper and drops pending read messages; without it the thread
            // would keep running after the activity is gone.
            handlerThread.quit();
        }
    }

    /**
     * 实时状态
     */
    private void realStatus() {
        try {
            // The address goes out as a hex string and RemoteModel parses it back. len counts
            // bytes, so the reply is 44 × 2 = 88 hex characters, the full range parseRealStatus
            // indexes.
            int addr = 0x407120;
            int len = 44;
            String data = RemoteModel.readAdr(Integer.toHexString(addr), len);
            String parseData = YtDataParse.parseRealStatus(data);
            // The parsed JSON is only logged; nothing here shows it on screen.
            LogModel.i(TAG, parseData);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * 实时电压
     */
    private void realVoltage() {
        try {
            int addr = 0x407530;
            // 16 bytes give 32 hex characters, the eight 4-character fields that parseRealVoltage
            // slices.
            int len = 16;
            String data = RemoteModel.readAdr(Integer.toHexString(addr), len);
            String parseData = YtDataParse.parseRealVoltage(data);
            LogModel.i(TAG, parseData);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * SDS状态获取
     */
    private void sdsState() {
        try {
            int addr = 0x407A80;
            // 96 bytes give 192 hex characters, the three 64-character blocks that parseSDSState
            // reads.
            int len = 96;
            String data = RemoteModel.readAdr(Integer.toHexString(addr), len);
            String parseData = YtDataParse.parseSDSState(data);
            LogModel.i(TAG, parseData);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * 系统版本获取
     */
    private void mpuVersion() {
        try {
            int addr = 0x4076E0;
            // 160 bytes give 320 hex characters; the last slice in parseMpuVersion ends at 312.
            int len = 160;
            String data = RemoteModel.readAdr(Integer.toHexString(addr), len);
            String parseData = YtDataParse.parseMpuVersion(data);
            LogModel.i(TAG, parseData);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * 板号获取
     */
    private void pcbNo() {
        try {
            int addr = 0x4077A0;
            // 5 bytes give 10 hex characters, all of which parsePcbNo slices.
            int len = 5;
            String data = RemoteModel.readAdr(Integer.toHexString(addr), len);
            String parseData = YtDataParse.parsePcbNo(data);
            LogModel.i(TAG, parseData);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * 作番读取
     */
    private void readMfg() {
        try {
            int addr = 0x407B00;
            // 7 bytes give 14 hex characters, which getASCII turns into seven display characters.
            int len = 7;
            String data = RemoteModel.readAdr(Integer.toHexString(addr), len);
            String parseData = YtDataParse.parseReadMfg(data);
            LogModel.i(TAG, parseData);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * 开门禁止读取
     */
    private void drOpenAllowState() {
        try {
            int addr = 0x407270;
            // 8 bytes give 16 hex characters: one control word, two door-state bytes and two
            // door-area words.
            int len = 8;
            String data = RemoteModel.readAdr(Integer.toHexString(addr), len);
            String parseData = YtDataParse.parseDROpenAllowState(data);
            LogModel.i(TAG, parseData);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }
}
