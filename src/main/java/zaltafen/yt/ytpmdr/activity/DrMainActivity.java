/*
 * Runs the DR main screen: it connects to the device over serial channel 9, reads the work number
 * (mfg) and fills a grid of function tiles, then sends tile and button actions to background work
 * that reads and writes device registers and opens other screens. Blocking serial work runs on
 * childHandler's HandlerThread or on short-lived threads. All UI changes go through handler, which
 * runs on the main looper and dispatches on integer message codes. The fields mfg, board,
 * isConnect, isPermit and isAuth are written from those threads and read on the UI thread. board
 * must be set by handleXDR or handleXDR1 before handler codes 2, 3, 4 or 13 use it.
 */
package zaltafen.yt.ytpmdr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.fenvoto.model.db.DbRemedy;
import com.fenvoto.mpua.Y15Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.HintException;
import zaltafen.yt.model.IdModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.PermitUtils;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.CustomProgress;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.activity.ProtectActivity;
import zaltafen.yt.zaltafen.adapter.GvAdapter;
import zaltafen.yt.zaltafen.adapter.GvEntity;
import zaltafen.yt.ytoffline.DeviceListActivity;
import zaltafen.yt.ytpmdr.DrParamActivity;
import zaltafen.yt.ytpmdr.PMDRDocuments;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrRwModel;
import zaltafen.yt.ytpmdr.model.SharedDr;

public class DrMainActivity extends BaseDrActivity {

    /**
     * Runs on handlerThread's looper: code 1 connects and prepares, 2 prepares after a device was
     * picked, 3 clears the fault (connecting first if needed), and 4 clears E9 directly.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;

    /**
     * Work number read from the device by DrModel.getMFG; it is empty until prepare, handleXDR or
     * handleXDR1 fills it, and it is passed to other screens and used as a log key.
     */
    private String mfg = "";
    private Button bt_modify, bt_xdr1;
    /**
     * isConnect gates the modify button; isPermit is set only after prepare reads the mfg, and
     * tile clicks require it; isAuth mirrors the "auth" flag from FunctionModel.selectMfgInfo.
     */
    private boolean isConnect, isPermit, isAuth;
    private Button bt_clear;
    private UserGridView gv_show;

    /**
     * Either "C1" or "B2", chosen by DrModel.isXDR(); it is passed on as the "flag" extra and
     * switched on in handler code 4.
     */
    private String board;

    /**
     * Time of the last accepted tile click, used for a one-second debounce.
     */
    private long mLastClickTime = 0;
    /**
     * Wait dialog opened by handler code 21 and closed by code 22.
     */
    private AlertDialog dialog;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_main;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Clears the global work number before setup so that no earlier value reaches the later
        // screens; any setup failure is only logged, not shown.
        try {
            //重置作番
            MyApplication.getInstance().setMfg_no(null);

            initView();
            // The click listeners from initView touch childHandler only when clicked, so creating
            // the thread after them works as long as initViews completes before user input.
            initThread();
            initListener();

        } catch (Exception e) {
            LogModel.printEx("YT**DrMainActivity", e);
        }
    }


    private void initView() {
        gv_show = findViewById(R.id.gv_show);
        Button bt_mpu = findViewById(R.id.bt_mpu);
        bt_modify = findViewById(R.id.bt_modify);
        bt_xdr1 = findViewById(R.id.bt_xdr1);

        bt_mpu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toasts "001"/"002" mark progress. A missing Bluetooth permission only triggers a
                // warning toast; the connect request (code 1) is still posted.
                handler.sendMessage(handler.obtainMessage(91, "001"));
                boolean isLocation = PermitUtils.checkBTPermission(DrMainActivity.this);
                LogModel.i("YT**DrMainActivity", "isLocation:" + isLocation);
                if (!isLocation) {
                    handler.sendMessage(handler.obtainMessage(91, getString(R.string.open_permission)));
                }
                handler.sendMessage(handler.obtainMessage(91, "002"));
                childHandler.sendMessage(childHandler.obtainMessage(1));
            }
        });
        bt_modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isConnect becomes true only inside prepare, so before connecting this button
                // does nothing.
                if (isConnect) {
                    DrModifyIdActivity.jump(DrMainActivity.this);
                }
            }
        });
        bt_xdr1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleXDR1();
            }
        });

        setTitle(getString(R.string.xdr), handler);

        //显示清除按钮
        bt_clear = findViewById(R.id.bt_clear);
        // The clear-fault button is shown only when the stored user is listed in ACCOUNT_DR1; its
        // click queues code 3 (clearFault) on the worker thread.
        String[] account = YTConstants.ACCOUNT_DR1;
        SharedUser sharedUser = new SharedUser(mContext);
        String getAccount = sharedUser.getUser();
        if (Arrays.asList(account).contains(getAccount)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bt_clear.setVisibility(View.VISIBLE);
                }
            });
        }
        bt_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                childHandler.sendMessage(childHandler.obtainMessage(3));
            }
        });
    }


    private void initListener() {
        // 为gv_show设置一个ItemClick事件监听
        gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tile is identified by its visible label compared against string resources,
                // so these names must match the ones set in showView.
                TextView tv = view.findViewById(R.id.tv);
                String name = tv.getText().toString();
                if (!name.isEmpty()) {
                    long nowTime = System.currentTimeMillis();
                    // Example: an accepted click at t=5000 ms, then t=5600 gives 600 < 1000 and is
                    // rejected; this return skips the finally, so a click at 6100 (1100 ms later)
                    // is accepted.
                    if (nowTime - mLastClickTime < 1000) {
                        Toast.makeText(DrMainActivity.this, getString(R.string.retry_later), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        LogModel.i("YT**DrMainActivity", "isPermit:" + isPermit);
                        ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
                        // Precondition: prepare has finished and the serial port still reports
                        // connected; otherwise the HintException text is shown in the error dialog
                        // (code 80).
                        if (isPermit && mISerialPort != null && mISerialPort.getConnectionStatus()) {

                        } else {
                            throw new HintException(getString(R.string.click_con_button));
                        }

                        // When the mfg is not authorized, IdModel.disposeControl is called with
                        // it, but the selected action still runs afterwards.
                        if (!isAuth) {
                            Bundle b = new Bundle();
                            b.putString("mfg", mfg);
                            IdModel.disposeControl(mContext, b);
                        }

                        if (name.equals(getString(R.string.adjustment_dr))) {
                            handleXDR();
                        } else if (name.equals(getString(R.string.data))) {
                            Intent it = new Intent(DrMainActivity.this, PMDRDocuments.class);
                            startActivity(it);
                        } else if (name.equals(getString(R.string.more))) {
                            Intent intentMore = new Intent(DrMainActivity.this, DrMoreActivity.class);
                            intentMore.putExtra("mfg_no", mfg);
                            startActivity(intentMore);
                        } else if (name.equals(getString(R.string.xdr_maintain))) {
                            handleXDR1();
                        } else if (name.equals("开关门")) {
                            Intent intentTest = new Intent(DrMainActivity.this, DrTestActivity.class);
                            startActivity(intentTest);
                        }
                    } catch (HintException e) {
                        // A HintException shows only its message; any other exception shows
                        // toString(), which includes the class name.
                        handler.sendMessage(handler.obtainMessage(80, e.getMessage()));
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    } finally {
                        // Every click that got past the debounce restarts the one-second window,
                        // even if it failed.
                        mLastClickTime = nowTime;
                    }
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops any queued worker messages; threads started with new Thread()
        // are not stopped here.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        // Any exception from the serial work becomes a long toast (code 90); returning false lets
        // the Handler fall through to its default handleMessage.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 1:
                            disposeBT(mContext);
                            break;
                        case 2:
                            prepare(mContext);
                            break;
                        case 3:
                            clearFault();
                            break;
                        case 4:
                            clearE9();
                            break;
                    }
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Once DeviceListActivity returns RESULT_OK, prepare runs on the worker thread via code 2; any
     * other result leaves the screen unconnected.
     */
    private final ActivityResultLauncher launcherBt = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                childHandler.sendMessage(childHandler.obtainMessage(2));
            }
        }
    });

    /**
     * Has three paths: already connected, it switches to channel 9 and prepares; otherwise
     * findSerialPort(9) runs, and if that yields a USB port it prepares at once; otherwise the
     * device list is launched from the main thread. Errors are logged, passed to
     * SerialModel.initBt, and shown in dialog 80.
     */
    private void disposeBT(Context context) {
        try {
            SerialModel serialModel = new SerialModel(context);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                serialModel.change(9);
                prepare(context);
            } else {
                serialModel.findSerialPort(9, false, handler);
                ISerialPort mISerialPort1 = MyApplication.getInstance().getSerialPort();
                if (mISerialPort1 instanceof UsbSerialPort) {
                    prepare(context);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = DeviceListActivity.initIntent(mContext, 9);
                            launcherBt.launch(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**DrMainActivity", e);
            SerialModel.initBt(e.toString());
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Runs on the worker thread. It opens the wait dialog (21) first, and the finally always
     * closes it (22), even when a step throws.
     */
    private void prepare(Context context) {
        try {
            LogModel.i("YT**DrMainActivity", "prepare");
            handler.sendMessage(handler.obtainMessage(91, "003"));
            handler.sendMessage(handler.obtainMessage(21));
            isConnect = true;
            //获取修改作番权限
            DbRemedy.checkMark(mContext, "dr_id_modify", new DbRemedy.CallBack() {
                @Override
                public void onInfo(int code, String info) {
                }

                @Override
                public void onResult(boolean isHave, List list) {
                    if (isHave) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bt_modify.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });

            //查看版本
            String[] account = YTConstants.ACCOUNT;
            // The maintenance button is shown only to users listed in YTConstants.ACCOUNT.
            SharedUser sharedUser = new SharedUser(mContext);
            String getAccount = sharedUser.getUser();
            if (Arrays.asList(account).contains(getAccount)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bt_xdr1.setVisibility(View.VISIBLE);
                    }
                });
            }

            //保存版本
            mfg = DrModel.getMFG();
            DrModel.saveVersion(mContext, mfg);
            //用户设置
            sharedUser.getGroup();
            handler.sendMessage(handler.obtainMessage(91, "mfg," + mfg));
            isPermit = true;
            MyApplication.getInstance().setMfg_no(mfg);
            //是否已认证
            Bundle bundle1 = FunctionModel.selectMfgInfo(DrMainActivity.this, mfg);
            handler.sendMessage(handler.obtainMessage(91, "tag," + bundle1.getString("tag")));
            if (bundle1.getBoolean("auth")) {
                isAuth = true;
            } else {
                isAuth = false;
                Bundle b = new Bundle();
                b.putString("mfg", mfg);
                IdModel.disposeControl(mContext, b);
            }

            //界面
            setTitle("DR", mfg, handler);
            //显示
            List<String> itemList = FunctionModel.selectItem2(DrMainActivity.this, mfg);
            showView(itemList);
            SharedDr.initDr(mContext);
            isConnect = true;
            //E9故障处理
            DrModel.disposeE9(mContext, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**DrMainActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(22));
        }
    }


    /**
     * Builds tile entries off the UI thread. "G_1" in the list adds the adjustment and "more"
     * tiles, and an ACCOUNT_DR user adds the door tile. For example, ["G_1"] with another user
     * gives two tiles, and an empty list gives an empty grid.
     */
    private void showView(List itemList) {
        List<GvEntity> entityList = new ArrayList<>();
        if (itemList.contains("G_1")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.adjustment_dr));
            entityList.add(entity);
        }
        if (itemList.contains("G_1")) {
            GvEntity entity = new GvEntity();
            entity.setName(getString(R.string.more));
            entityList.add(entity);
        }
        String[] account = YTConstants.ACCOUNT_DR;
        String getAccount = new SharedUser().getUser();
        if (Arrays.asList(account).contains(getAccount)) {
            GvEntity entity = new GvEntity();
            entity.setName("开关门");
            entityList.add(entity);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter is set inside the post because showView is called from the worker
                // thread.
                GvAdapter adapter = new GvAdapter(DrMainActivity.this, entityList);
                gv_show.setAdapter(adapter);
            }
        });
    }


    /**
     * After a device is picked for fault clearing, RESULT_OK queues code 4 so clearE9 runs on the
     * worker thread.
     */
    final ActivityResultLauncher launcher3 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                childHandler.sendMessage(childHandler.obtainMessage(4));
            }
        }
    });

    /**
     * Follows the same connect logic as disposeBT, but finishes in clearE9 rather than prepare;
     * errors go to dialog 80.
     */
    private void clearFault() {
        try {
            SerialModel serialModel = new SerialModel(mContext);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                serialModel.change(9);
                clearE9();
            } else {
                serialModel.findSerialPort(9, false, handler);
                ISerialPort mISerialPort1 = MyApplication.getInstance().getSerialPort();
                if (mISerialPort1 instanceof UsbSerialPort) {
                    clearE9();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = DeviceListActivity.initIntent(mContext, 9);
                            launcher3.launch(intent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }


    /**
     * Writes two values to register "2000" one second apart, where a failure of the second write
     * is only logged, then waits three seconds. It reads "2120" as hex (e.g. "0200" parses to 512)
     * and reports success when Y15Model.isBitV1 finds bit 9 not set. Both sleeps block the
     * caller's thread.
     */
    private void clearE9() {
        try {
            DrRwModel.write1("2000", "000B");
            Thread.sleep(1000);
            try {
                DrRwModel.write1("2000", "0008");
            } catch (Exception e) {
                LogModel.printEx("YT**DrMainActivity", e);
            }
            Thread.sleep(3000);

            int temp = Integer.parseInt(DrRwModel.read1("2120", 1), 16);
            LogModel.i("YT**DrMainActivity", "i20:" + temp);
            if (!Y15Model.isBitV1(temp, 9)) {
                handler.sendMessage(handler.obtainMessage(90, "清除成功"));
            } else {
                handler.sendMessage(handler.obtainMessage(90, "清除失败"));
            }
        } catch (Exception e) {
            LogModel.printEx("YT**DrMainActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }


    /**
     * Runs on the main looper. After the activity starts finishing it drops every message, so late
     * results from worker threads cannot open dialogs or screens.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    startActivity(new Intent(DrMainActivity.this, DrToolActivity.class));
                    break;
                case 2:
                    Intent intentParam = new Intent(DrMainActivity.this, ParamImportActivity.class);
                    intentParam.putExtra("flag", board);
                    startActivity(intentParam);
                    break;
                case 3:
                    Intent intentId = new Intent(DrMainActivity.this, IdInputActivity.class);
                    intentId.putExtra("flag", board);
                    startActivity(intentId);
                    break;
                case 4:
                    // Asks the user to confirm the shown mfg. Confirming starts a thread that runs
                    // the C1 remedy or, for B2, checkParam to choose between the tool screen (1)
                    // and parameter import (2); declining opens ProtectActivity with flag 6
                    // through launcher10.
                    CustomDialog.showAlertDialog(DrMainActivity.this, getString(R.string.please_confirm) + "\n\n作番：" + mfg, getString(R.string.yes), getString(R.string.modify_mfg), new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // For any board other than "C1" or "B2", confirming does
                                        // nothing.
                                        switch (board) {
                                            case "C1":
                                                remedyDDM_c1();
                                                break;
                                            case "B2":
                                                if (checkParam()) {
                                                    handler.sendMessage(handler.obtainMessage(1, "跳转主页面"));
                                                } else {
                                                    handler.sendMessage(handler.obtainMessage(2, "跳转参数导入页面"));
                                                }
                                                break;
                                        }
                                    } catch (Exception e) {
                                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                                    }
                                }
                            }.start();

                        }

                        @Override
                        public void clickNegative() {
                            Intent intent = new Intent(DrMainActivity.this, ProtectActivity.class);
                            intent.putExtra("flag", 6);
                            launcher10.launch(intent);
                        }
                    });
                    break;
                case 13:
                    Intent intentId2 = new Intent(DrMainActivity.this, DrMaintainActivity.class);
                    intentId2.putExtra("flag", board);
                    startActivity(intentId2);
                    break;
                case 21:
                    // The dialog reference is kept so that code 22 or the dialog's own cancel
                    // button can close it.
                    dialog = CustomProgress.showAlertDialog(DrMainActivity.this, getString(R.string.please_wait), new CustomProgress.CustomClickListener() {
                        @Override
                        public void clickNegative() {
                            dialog.cancel();
                        }
                    });
                    break;
                case 22:
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    break;
                case 60:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 61:
                    hideProgressDialog();
                    break;
                case 80:
                    // 提示错误
                    CustomDialog.showAlertDialog(DrMainActivity.this, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {

                        }

                        @Override
                        public void clickNegative() {

                        }
                    });
                    break;
                case 81:
                    // 提示错误
                    CustomDialog.showAlertDialog(DrMainActivity.this, LogModel.getMsg(msg), getString(R.string.retry), getString(R.string.back), new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            handleXDR1();
                        }

                        @Override
                        public void clickNegative() {

                        }
                    });
                    break;
                case 90:
                    // Code 90 shows a long toast, and 91 a short toast used for progress markers
                    // and values.
                    ToastUtils.showLong(mContext, msg);
                    break;
                case 91:
                    ToastUtils.showShort(mContext, msg);
                    break;
            }
        }
    };

    /**
     * Routes the adjustment tile on a new thread. C1 boards with an empty or "*"-containing mfg go
     * to ID input (3); otherwise register "0732" picks the route: "0000"/"0001" go to ID input,
     * "0002" goes to the confirm dialog (4), and any other value only closes the wait dialog.
     */
    private void handleXDR() {
        LogModel.i("YT**DrMainActivity", "001");
        new Thread() {
            @Override
            public void run() {
                handler.sendMessage(handler.obtainMessage(21));
                try {
                    handler.sendMessage(handler.obtainMessage(91, "DR " + DrModel.isXDR()));
                    if (DrModel.isXDR()) {
                        board = "C1";
                        mfg = DrModel.getMFG();
                        if (mfg.isEmpty() || mfg.contains("*")) {
                            handler.sendMessage(handler.obtainMessage(3, "进入作番页面"));
                        } else {
                            String d32 = DrRwModel.read1("0732", 1);
                            switch (d32) {
                                case "0000":
                                case "0001":
                                    handler.sendMessage(handler.obtainMessage(3, "进入作番页面"));
                                    break;
                                case "0002":
                                    handler.sendMessage(handler.obtainMessage(4, "确认或修改作番"));
                                    break;
                            }
                        }
                    } else {
                        board = "B2";
                        String version = DrModel.getVersion();
                        handler.sendMessage(handler.obtainMessage(91, "V " + version));
                        // Plain string comparison of four-digit hex text: "0A00" is at least
                        // "06A4" because 'A' sorts after '6', so it takes the new path, while
                        // "05FF" or the two excluded versions take the old-version remedy.
                        if ("06A4".compareTo(version) <= 0 && !"09F7".equals(version) && !"0BF7".equals(version)) {
                            // Unlike the C1 branch, register "0724" is read before the mfg check,
                            // so a read failure here aborts even when the mfg is empty.
                            String d24 = DrRwModel.read1("0724", 1);
                            mfg = DrModel.getMFG();
                            if (mfg.isEmpty() || mfg.contains("*")) {
                                handler.sendMessage(handler.obtainMessage(3, "进入作番页面"));
                            } else {
                                switch (d24) {
                                    case "0000":
                                    case "0001":
                                        handler.sendMessage(handler.obtainMessage(3, "进入作番页面"));
                                        break;
                                    case "0002":
                                        handler.sendMessage(handler.obtainMessage(4, "确认或修改作番"));
                                        break;
                                }
                            }
                        } else {
                            //老版本
                            remedyDDM_b2();
                        }
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**DrMainActivity", e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    // The navigation messages above were queued first, so the wait dialog closes
                    // after they are handled.
                    handler.sendMessage(handler.obtainMessage(22));
                }
            }
        }.start();
    }


    /**
     * Maintenance entry: C1 boards and newer B2 versions open DrMaintainActivity (13), while older
     * B2 versions open the tool screen. Failures use code 81, whose dialog offers a retry.
     */
    private void handleXDR1() {
        LogModel.i("YT**DrMainActivity", "001");
        new Thread() {
            @Override
            public void run() {
                handler.sendMessage(handler.obtainMessage(21));
                try {
                    if (DrModel.isXDR()) {
                        board = "C1";
                        mfg = DrModel.getMFG();
                        handler.sendMessage(handler.obtainMessage(13, "进入作番页面"));
                    } else {
                        board = "B2";
                        String version = DrModel.getVersion();
                        handler.sendMessage(handler.obtainMessage(91, "V" + version));
                        if ("06A4".compareTo(version) <= 0 && !"09F7".equals(version) && !"0BF7".equals(version)) {
                            mfg = DrModel.getMFG();
                            handler.sendMessage(handler.obtainMessage(13, "进入作番页面"));
                        } else {
                            handler.sendMessage(handler.obtainMessage(1, "跳转主页面"));
                        }
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**DrMainActivity", e);
                    handler.sendMessage(handler.obtainMessage(81, e.toString()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(22));
                }
            }
        }.start();
    }

    /**
     * Once ProtectActivity returns RESULT_OK, it opens the ID input screen (code 3) so the mfg can
     * be changed.
     */
    final ActivityResultLauncher launcher10 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                handler.sendMessage(handler.obtainMessage(3, "跳转修改作番页面"));
            }
        }
    });

    /**
     * On RESULT_OK it opens DrParamActivity.
     */
    private final ActivityResultLauncher launcher11 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                LogModel.i("YT**DrMainActivity", "launcher");
                Intent it = new Intent(DrMainActivity.this, DrParamActivity.class);
                startActivity(it);
            }
        }
    });

    /**
     * Reads three registers and writes three others, then logs under the current mfg, only when
     * they are exactly "0001", "0064" and "0140"; for example, a "0050" in "0402" means no write.
     * Whether it matches, skips or fails, it ends by opening the tool screen.
     */
    private void remedyDDM_c1() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String d0724 = DrRwModel.read1("0724", 1);
                    String d0402 = DrRwModel.read1("0402", 1);
                    String d0408 = DrRwModel.read1("0408", 1);
                    if ("0001".equals(d0724) && "0064".equals(d0402) && "0140".equals(d0408)) {
                        LogModel.i("YT**DrMainActivity", "DDM60 C1");
                        DrRwModel.write1("0013", "0000");
                        DrRwModel.write1("0402", "0050");
                        DrRwModel.write1("0408", "0190");
                        //日志
                        LogCollect.collect(DrMainActivity.this, "0014", mfg, "C1 DDM60门机过热定子烧毁对策");
                    }
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                handler.sendMessage(handler.obtainMessage(1, "跳转主页面"));
            }
        }.start();
    }


    /**
     * Rewrites two parameters and logs under a fixed key only when register "2211" reads "0677";
     * it always ends by opening the tool screen.
     */
    private void remedyDDM_b2() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String d2211 = DrRwModel.read1("2211", 1);
                    if ("0677".equals(d2211)) {
                        LogModel.i("YT**DrMainActivity", "DDM60 B2");
                        DrRwModel.write1("0402", "0050");
                        DrRwModel.write1("0408", "0190");
                        //日志
                        LogCollect.collect(DrMainActivity.this, "0014", "B2DDM60", "B2 DDM60门机过热定子烧毁对策");
                    }
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                handler.sendMessage(handler.obtainMessage(1, "跳转主页面"));
            }
        }.start();
    }

    /**
     * Compares the stored VALUE11/VALUE19 for this mfg with device registers "0011"/"0019". If
     * both stored values are "0000", the result is true whatever the device holds, though both
     * registers are still read. Example: stored "0003"/"0005" against device "0003"/"0006" gives
     * false, which leads to parameter import. Read errors reach the caller's catch and appear as a
     * toast.
     */
    private boolean checkParam() throws Exception {
        boolean isSame = true;
        Bundle bundle = DrModel.getInfo(DrMainActivity.this, mfg);
        String value11 = bundle.getString("VALUE11");
        String value19 = bundle.getString("VALUE19");
        String d11 = DrRwModel.read1("0011", 1);
        String d19 = DrRwModel.read1("0019", 1);
        if ("0000".equals(value11) && "0000".equals(value19)) {
            isSame = true;
        } else {
            if (d11.equals(value11) && d19.equals(value19)) {
                isSame = true;
            } else {
                isSame = false;
            }
        }
        return isSame;
    }
}
