/*
 * Reads a manufacturer code and several device registers, turns the hex words into an angle,
 * lengths and a current, and shows them in three grids and a text line, with a local SQLite table
 * keeping the last two saved pole angles and travel pairs per flag and mfg. A background
 * HandlerThread handler runs the first refresh (what 1) and the saves (2 and 3), while the
 * main-thread handler shows or hides a progress dialog (61/62) and toasts errors (90).
 * Pull-to-refresh runs the same refreshView on a new plain thread. The fields mfg, poleAngle,
 * widthLearn and resetSwitch are written by refreshView and read by the saves, so a save only
 * stores real values after a refresh has read them.
 */
package zaltafen.yt.ytpmdr.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvoto.model.db.LocalHelper;
import com.garrilin.view.dialog.DialogList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.zaltafen.activity.ProtectActivity;
import zaltafen.yt.ytpmdr.adapter.DrInfoAdapter;
import zaltafen.yt.ytpmdr.entity.DrInfoEntity;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrPage;
import zaltafen.yt.ytpmdr.model.DrRwModel;

/**
 * DR状态
 */
@SuppressWarnings("all")
public class DrState2Activity extends LocalDrActivity implements View.OnClickListener {

    private static final String TAG = "YT**DrState2Activity";

    private GridView gv_info;
    private GridView gv_travel, gv_pole;
    private Button bt_save_pole, bt_save_travel;
    /**
     * Handler bound to handlerThread's looper; database saves and the first refresh run on it one
     * message at a time, off the main thread.
     */
    private Handler childHandler;
    private DialogList dialogList;
    private TextView tv_max_i, tv_pole, tv_travel;

    /**
     * Formatted texts set by refreshView only when the matching status register reads "5555"; they
     * stay null until then and keep their old value after a failed read.
     */
    private String widthLearn, resetSwitch, poleAngle;
    /**
     * Key for every stored row and query; it stays null, or keeps its previous value, when
     * DrModel.getMFG throws.
     */
    private String mfg;
    private String type;
    private HandlerThread handlerThread;
    private String current;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_state;
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, DrState2Activity.class);
        context.startActivity(intent);
    }

    /**
     * Order matters: views must be bound before initData queues the first refresh, whose posted
     * runnables touch them, and childHandler must exist before initListener lets the buttons send
     * to it.
     */
    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initData();
        initListener();
        initSwipe();
        initTitle();
    }

    private void initView() {
        bt_save_pole = findViewById(R.id.bt_save_pole);
        bt_save_travel = findViewById(R.id.bt_save_travel);
        tv_pole = findViewById(R.id.tv_pole);
        tv_travel = findViewById(R.id.tv_travel);
        tv_max_i = findViewById(R.id.tv_max_i);
        gv_info = findViewById(R.id.gv_info);
        gv_pole = findViewById(R.id.gv_pole);
        gv_travel = findViewById(R.id.gv_travel);
    }

    /**
     * The back key opens DrToolActivity and finishes this screen instead of returning to whatever
     * was below it in the stack.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DrToolActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initTitle() {
        initTitle(getString(R.string.dr_state_sec));
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                DrToolActivity.jump(mContext);
                finish();
            }
        });
        // Each tap cancels any open dialog and builds a new one from FunctionModel.selectItem3 for
        // the current mfg, passed through DrPage.getListItem with mode 2.
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                if (dialogList != null) {
                    dialogList.cancel();
                }
                try {
                    List<String> itemList3 = FunctionModel.selectItem3(mContext, mfg);
                    DrPage drPage = new DrPage(mContext);
                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.xdr))
                            .setList(drPage.getListItem(2, itemList3))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    // The PTC overheating entry needs a password: if
                                    // TimeModel.getCurrentTime(10) equals the value
                                    // SharedFlag.getKeyTime returns, it opens DrPTCActivity
                                    // directly; otherwise ProtectActivity is launched with flag 2
                                    // and launcherProtect handles the result.
                                    if (name.equals(getString(R.string.ptc_overheating))) {
                                        //判断是否输入密码了
                                        String time = TimeModel.getCurrentTime(10);
                                        String getTime = new SharedFlag(mContext).getKeyTime();
                                        if (time.equals(getTime)) {
                                            startActivity(new Intent(mContext, DrPTCActivity.class));
                                            if (dialogList != null) {
                                                dialogList.cancel();
                                            }
                                            finish();
                                        } else {
                                            Intent intent1 = new Intent(mContext, ProtectActivity.class);
                                            intent1.putExtra("flag", 2);    //跳转到第2个界面
                                            launcherProtect.launch(intent1);
                                        }
                                    } else {
                                        // Any other entry is handed to DrPage.jump by its display
                                        // name, then this screen closes.
                                        drPage.jump(name);
                                        if (dialogList != null) {
                                            dialogList.cancel();
                                        }
                                        finish();
                                    }
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    // Errors from building the dialog are shown as a toast through the main
                    // handler's code 90.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        });
    }

    /**
     * Main-thread handler for codes sent from background threads: 61 shows the wait dialog, 62
     * hides it, 90 toasts the message text. Messages arriving while the activity is finishing are
     * ignored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 90:
                    ToastUtils.showLong(DrState2Activity.this, LogModel.getMsg(msg));
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. Only RESULT_OK opens DrPTCActivity and finishes; the menu
     * dialog is cancelled in either case.
     */
    private final ActivityResultLauncher launcherProtect = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            LogModel.i(TAG, "launcherProtect");
            if (result.getResultCode() == RESULT_OK) {
                Intent it = new Intent(mContext, DrPTCActivity.class);
                startActivity(it);
                //结束当前Activity
                finish();
            }
            if (dialogList != null) {
                dialogList.cancel();
            }
        }
    });

    /**
     * Quitting the HandlerThread ends its looper so the thread stops; messages still queued on
     * childHandler are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private void initData() {
        handlerThread = new HandlerThread("door");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Once finishing, queued refreshes and saves are skipped.
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (message.what) {
                        case 1: { // 初始化界面
                            refreshView(DrState2Activity.this);
                            break;
                        }
                        case 2: { // 记录极点角度
                            ContentValues cv = new ContentValues();
                            cv.put("mfg", mfg);
                            cv.put("flag", "pole");
                            // poleAngle is whatever the last refresh read; the save button is
                            // shown only when that read succeeded, so a visible button implies a
                            // value.
                            cv.put("data", poleAngle);
                            save(DrState2Activity.this, cv);
                            break;
                        }
                        case 3: { // 记录行程
                            ContentValues cv = new ContentValues();
                            cv.put("mfg", mfg);
                            cv.put("flag", "travel");
                            // Stored as one comma-joined string such as "120mm,35 mm"; refreshView
                            // later splits on the comma to show the two parts separately.
                            cv.put("data", widthLearn + "," + resetSwitch);
                            save(DrState2Activity.this, cv);
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Any failure in a refresh or save is logged and toasted; the thread keeps
                    // running for later messages.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    LogModel.printEx(TAG, e);
                }
                return false;
            }
        });
        // Initial load runs on the background thread as message 1.
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }


    private void initListener() {
        bt_save_pole.setOnClickListener(this);
        bt_save_travel.setOnClickListener(this);
    }

    /**
     * Pull-to-refresh runs refreshView on a new Thread rather than through childHandler, so it is
     * not queued behind saves.
     */
    private void initSwipe() {
        final SwipeRefreshLayout srl = findViewById(R.id.srl);
        srl.setColorSchemeResources(R.color.colorAccent);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setProgressViewEndTarget(true, 400); // 400为加载的style高
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread() {
                    @Override
                    public void run() {
                        refreshView(DrState2Activity.this);
                        // The spinner is stopped on the main thread 100 ms after the refresh body
                        // returns.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                srl.setRefreshing(false);
                            }
                        }, 100);
                    }
                }.start();
            }
        });
    }

    /**
     * Both buttons only queue a message; the insert and trim run on childHandler's thread in the
     * order clicked.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_save_pole: {
                childHandler.sendMessage(childHandler.obtainMessage(2));
                break;
            }
            case R.id.bt_save_travel: {
                childHandler.sendMessage(childHandler.obtainMessage(3));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs on a background thread: every read happens here and each view update is posted to the
     * main handler. Progress is shown at the start and always hidden in finally; any exception
     * after the mfg read skips the remaining sections and is toasted.
     */
    private void refreshView(Context context) {  //更新ui线程
        try {
            handler.sendMessage(handler.obtainMessage(61));
            try {
                // A failed mfg read is only logged, so the register reads below still run.
                mfg = DrModel.getMFG();
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
            // The title and info grid update only for a non-empty mfg with no '*'; the other
            // sections are filled either way.
            if (mfg != null && mfg.length() != 0&&!mfg.contains("*")) {
                setTitle(mfg, handler);
                LogModel.i(TAG, "mfg:" + mfg);
                // type is read here, before posting, because the posted runnable reads the field
                // on the main thread.
                type = DrModel.getInfo(context, mfg).getString("TYPE");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<DrInfoEntity> list1 = new ArrayList<>();
                        DrInfoEntity entity1 = new DrInfoEntity();
                        entity1.setName(getString(R.string.mfg) + getString(R.string.colon));
                        entity1.setInfo(mfg);
                        list1.add(entity1);
                        entity1 = new DrInfoEntity();
                        entity1.setName(getString(R.string.dr_type) + getString(R.string.colon));
                        entity1.setInfo(type);
                        list1.add(entity1);

                        DrInfoAdapter drInfoAdapter = new DrInfoAdapter(context, list1);
                        gv_info.setAdapter(drInfoAdapter);
                        bt_save_pole.setVisibility(View.VISIBLE);
                    }
                });
            }


            //极点角度
            String status1D = DrRwModel.read1("071D", 1); //极点角度状态
            LogModel.i(TAG, "1D:" + status1D);
            // "5555" in the pole status register gates the angle section; any other value shows
            // the not-ok text and hides the pole save button.
            if ("5555".equals(status1D)) {
                String rawPole = DrRwModel.read1("0709", 1);  //极点角度
                // The hex word is scaled so 32768 counts make 360 degrees: raw "2000" is 8192,
                // 8192 * 360 / 32768 = 90.0. A non-hex string throws NumberFormatException, caught
                // by the outer try.
                double dPoleAngle = (double) Integer.valueOf(rawPole, 16) * 360 / 32768d;
                BigDecimal bd = new BigDecimal(dPoleAngle);
                // Rounded to one decimal, half up: 8190 counts give 89.978... and show as "90.0°".
                poleAngle = bd.setScale(1, RoundingMode.HALF_UP) + "°";

                List<DrInfoEntity> list1 = new ArrayList<>();
                DrInfoEntity entity1 = new DrInfoEntity();
                entity1.setName(getString(R.string.pole_angle01));//本次角度
                entity1.setInfo(poleAngle);
                list1.add(entity1);

                // selectData returns saved rows newest first, and save keeps at most two per flag
                // and mfg, so index 0 is the latest save and index 1 the one before; missing
                // entries show the "no" string.
                List<String> stringList = selectData("pole");
                entity1 = new DrInfoEntity();
                entity1.setName(getString(R.string.pole_angle02));//最近一次数据
                if (stringList.size() > 0) {
                    entity1.setInfo(stringList.get(0));
                } else {
                    entity1.setInfo(getString(R.string.no));
                }
                list1.add(entity1);

                entity1 = new DrInfoEntity();
                entity1.setName(getString(R.string.pole_angle03));
                if (stringList.size() > 1) {   //倒数第二次数据
                    entity1.setInfo(stringList.get(1));
                } else {
                    entity1.setInfo(getString(R.string.no));
                }
                list1.add(entity1);

                handler.post(new Runnable() {  //UI线程
                    @Override
                    public void run() {
                        tv_pole.setText(R.string.pole_ok);
                        DrInfoAdapter drInfoAdapter = new DrInfoAdapter(context, list1);
                        gv_pole.setAdapter(drInfoAdapter);
                        bt_save_pole.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tv_pole.setText(R.string.pole_no);
                        bt_save_pole.setVisibility(View.GONE);
                    }
                });
            }

            //行程数据
            String status1E = DrRwModel.read1("071E", 1); //自学习状态
            // "5555" in the learning status register gates the travel section, the same way as for
            // the pole angle.
            if ("5555".equals(status1E)) {
                //宽度学习
                String read711 = DrRwModel.read1("030B", 1);  //宽度学习
                // Parsed as hex millimetres: raw "0078" becomes 120 and "120mm". The reset text
                // below has a space before "mm"; both strings are stored as they are.
                int widthLearnInt = Integer.parseInt(read711, 16);
                widthLearn = widthLearnInt + "mm";

                //复位开关
                String rawSwitch = DrRwModel.read1("0302", 1);  //复位开关
                int switchInt = Integer.parseInt(rawSwitch, 16);
                resetSwitch = switchInt + " mm";

                List<DrInfoEntity> list2 = new ArrayList<>();   //开门和关闭数据
                DrInfoEntity entity1 = new DrInfoEntity();
                entity1.setName(getString(R.string.dr_width_learn));  //宽度学习
                entity1.setInfo(widthLearn);
                list2.add(entity1);
                entity1 = new DrInfoEntity();
                entity1.setName(getString(R.string.reset_sw));
                entity1.setInfo(resetSwitch);
                list2.add(entity1);

                List<String> stringList = selectData("travel");
                entity1 = new DrInfoEntity();
                entity1.setName(getString(R.string.dr_width01)); //开门行程
                if (stringList.size() > 0) {
                    // Element 0 of a stored "width,reset" pair is the width text.
                    String[] string = stringList.get(0).split(",");//拼接的字符串
                    entity1.setInfo(string[0]);
                } else {
                    entity1.setInfo(getString(R.string.no));
                }
                list2.add(entity1);
                entity1 = new DrInfoEntity();
                entity1.setName(getString(R.string.dr_width02));    //关门行程
                if (stringList.size() > 0) {
                    String[] string = stringList.get(0).split(",");//拼接的字符串
                    // Rows without a comma give one element, so the second value falls back to the
                    // "no" string.
                    if (string.length > 1) {
                        entity1.setInfo(string[1]);
                    } else {
                        entity1.setInfo(getString(R.string.no));
                    }
                } else {
                    entity1.setInfo(getString(R.string.no));
                }
                list2.add(entity1);

                entity1 = new DrInfoEntity();
                entity1.setName(getString(R.string.dr_width04));    //上次开门行程
                if (stringList.size() > 1) {
                    String[] string = stringList.get(1).split(",");//拼接的字符串
                    entity1.setInfo(string[0]);
                } else {
                    entity1.setInfo(getString(R.string.no));
                }
                list2.add(entity1);

                entity1 = new DrInfoEntity();
                entity1.setName(getString(R.string.dr_width05));    //上次关门行程
                if (stringList.size() > 1) {
                    String[] string = stringList.get(1).split(",");//拼接的字符串
                    if (string.length > 1) {
                        entity1.setInfo(string[1]);
                    } else {
                        entity1.setInfo(getString(R.string.no));
                    }
                } else {
                    entity1.setInfo(getString(R.string.no));
                }
                list2.add(entity1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tv_travel.setText(R.string.travel_ok); //行程学习OK
                        DrInfoAdapter drInfoAdapter = new DrInfoAdapter(context, list2);
                        gv_travel.setAdapter(drInfoAdapter);
                        bt_save_travel.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tv_travel.setText(R.string.travel_no);  //行程学习NG
                        bt_save_travel.setVisibility(View.GONE);
                    }
                });
            }

            //电流
            String rawCurrent = DrRwModel.read1("0715", 1);
            // Scaled so 32767 counts make 8 A: raw "0FFF" is 4095, 4095 * 8 / 32767 = 0.9998,
            // rounded half up to "1.00 A"; "7FFF" gives "8.00 A".
            double doubleI = (double) Integer.valueOf(rawCurrent, 16) * 8 / 32767d;
            BigDecimal bdi = new BigDecimal(doubleI);
            this.current = bdi.setScale(2, RoundingMode.HALF_UP) + " A";

            //门宽最大值和最小值
            String maxRaw = DrRwModel.read1("0A32", 1);
            String minRaw = DrRwModel.read1("0A33", 1);
            // Both widths are hex millimetres; a non-hex read throws and skips the text update
            // below.
            final int maxWidth = Integer.parseInt(maxRaw, 16);
            final int minWidth = Integer.parseInt(minRaw, 16);

            // Max width, min width and current are joined into one multi-line text.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tv_max_i.setText(getString(R.string.reset_position_max)
                            + maxWidth + " mm\n"
                            + getString(R.string.reset_position_min)
                            + minWidth + " mm\n"
                            + getString(R.string.dr_pole05)    //电流数据
                            + current);
                }
            });
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            // Hides the progress dialog whether the refresh finished or failed.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }


    /**
     * Runs on childHandler's thread. Adds deal_time in milliseconds, inserts the row, logs the
     * rows for this flag and mfg, trims them to the two newest, logs again and waits one second,
     * then always hides progress, closes any open cursor and closes the database link.
     */
    private void save(Context context, ContentValues cv) throws InterruptedException {  //数据库保存操作
        handler.sendMessage(handler.obtainMessage(61));
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = LocalHelper.getDBHelper(context).openLink();//open not read only
            cv.put("deal_time", System.currentTimeMillis() + "");
            String flag = cv.getAsString("flag");
            sql.insert("dr_test_data", null, cv);      //数据库插入

            String sel = "select *from dr_test_data where flag=?and mfg=?";    //数据库查询
            // Queries use the mfg field while the row uses the value copied into cv; both come
            // from the same field when the message is handled.
            cursor = sql.rawQuery(sel, new String[]{flag, mfg});
            LogModel.i(TAG, "cursor1:" + cursor.getCount());
            while (cursor.moveToNext()) {
                LogModel.i(TAG, cursor.getString(cursor.getColumnIndex("data")));
            }   //查询结束后游标必须关闭(需要且只需要一次)，
        // 不然会报错android.database.sqlite.DatabaseObjectNotClosedExceptio
            cursor.close();
            cursor = null;

            // When more than two rows match flag and mfg, the rows after the two highest _id
            // values are deleted. Example: _id 5, 7, 9 gives count 3 > 2, order desc 9, 7, 5,
            // offset 2 leaves 5 to delete, keeping 7 and 9.
            String del = "delete from dr_test_data where (select count(_id) from dr_test_data where flag=?and mfg=?)> 2 " +
                    "and  _id in (select _id from dr_test_data where flag=?and mfg=? " +
                    "order by _id desc limit  (select count(_id) from dr_test_data where flag=?and mfg=?) offset 2 )";
            sql.execSQL(del, new String[]{flag, mfg, flag, mfg, flag, mfg,});

            String sel1 = "select *from dr_test_data where flag=?and mfg=?";
            cursor = sql.rawQuery(sel1, new String[]{flag, mfg});
            LogModel.i(TAG, "cursor2:" + cursor.getCount());
            while (cursor.moveToNext()) {//.moveToNext()将数据库游标下移，
//            返回一个boolean类型的值，当移动到最后一行的下一行时，则会返回false，循环结束
                LogModel.i(TAG, cursor.getString(cursor.getColumnIndex("data")));  //获取指定列的数据对应类型
            }
            // Holds this thread for one second before progress is hidden; messages queued behind
            // it wait as well.
            Thread.sleep(1000);
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
            if (cursor != null) {
                cursor.close();
            }
            // Each openLink is paired with this closeLink, even when the insert or delete throws.
            LocalHelper.getDBHelper(context).closeLink();//close
        }
    }

    /**
     * Returns the data column of every row for this flag and the current mfg, newest deal_time
     * first, or an empty list when none match. It runs on the caller's thread and closes the
     * cursor and link in finally.
     */
    private List selectData(String flag) {   //数据库查询协议
        Cursor cursor = null;
        List<String> list = new ArrayList<>();
        try {
            SQLiteDatabase sql = LocalHelper.getDBHelper(this).openLink();//open not read only
            String sel = "select *from dr_test_data where flag=?and mfg=? order by deal_time desc";
            cursor = sql.rawQuery(sel, new String[]{flag, mfg});  //接收查询返回值
            LogModel.i(TAG, "cursor1:" + cursor.getCount());
            // The column index is looked up once, before the loop, and reused for each row.
            int index_data = cursor.getColumnIndex("data");
            while (cursor.moveToNext()) {
                String data = cursor.getString(index_data);
                list.add(data);
                LogModel.i(TAG, data);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LocalHelper.getDBHelper(this).closeLink();//close
        }
        return list;
    }
}
