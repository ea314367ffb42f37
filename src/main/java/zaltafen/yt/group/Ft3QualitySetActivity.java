/*
 * Reads and edits four channel settings on a device, each made of two values: an id at address
 * 0502–0505, picked from eight numbered labels, and a period at 0506–0509 that packs a unit
 * (minute, hour, day or month) and a count into one two-hex-digit value. Opening the screen starts
 * a background HandlerThread and sends it MSG_PREPARE. That runs prepare(), which reads all eight
 * addresses through Ft3xSend and posts the decoded values to the main thread to fill the spinners
 * and edit boxes. The set button sends MSG_ACTION, whose set() encodes each filled row with setTB,
 * writes it, waits, and rereads through prepare(). Device I/O stays on childHandler's thread,
 * while the main-looper handler owns the progress dialog, dialogs and toasts.
 */
package zaltafen.yt.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvoto.mpua.activity.LocalY15Activity;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class Ft3QualitySetActivity extends LocalY15Activity implements
        View.OnClickListener {

    /**
     * Id spinners for rows 1–4. All four share one adapter over ids, and each one's selection
     * becomes the id written to 0502..0505.
     */
    private Spinner sp_id1, sp_id2, sp_id3, sp_id4;
    /**
     * Unit spinners for rows 1–4. Position 0–3 is the unit index that setTB and showTB use.
     */
    private Spinner sp_tb1, sp_tb2, sp_tb3, sp_tb4;
    /**
     * Count inputs for rows 1–4. An empty box makes set() leave that row on the device unchanged.
     */
    private EditText et_tb1, et_tb2, et_tb3, et_tb4;

    /**
     * Worker thread whose looper runs childHandler. It is created in initThread and quit in
     * onDestroy.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;
    /**
     * Eight labels, each beginning with its digit 1–8. set() takes that first character as the id,
     * and setSpId matches read values against these labels.
     */
    private String[] ids;
    /**
     * Label currently picked in sp_id1..4. It is seeded with ids[0] in initData, so set() always
     * has a label to take the digit from.
     */
    private String idItem1;
    private String idItem2;
    private String idItem3;
    private String idItem4;
    /**
     * Unit index (0–3) of sp_tb1..4, stored by the selection listeners and passed to setTB.
     * onNothingSelected resets it to 0, which means minutes.
     */
    private int sp1;
    private int sp2;
    private int sp3;
    private int sp4;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ft3_quality_set;
    }

    @Override
    protected void initViews() {

        super.initViews();

        // initView must run before initData, because initData sets adapters on the sp_id spinners
        // that initView looks up.
        initView();

        initListener();

        initData();
    }

    private void initView() {

        Button bt_set = this.findViewById(R.id.bt_set);
        bt_set.setOnClickListener(this);
        Button bt_read = this.findViewById(R.id.bt_read);
        bt_read.setOnClickListener(this);

        sp_id1 = this.findViewById(R.id.sp_id1);
        sp_id2 = this.findViewById(R.id.sp_id2);
        sp_id3 = this.findViewById(R.id.sp_id3);
        sp_id4 = this.findViewById(R.id.sp_id4);

        et_tb1 = this.findViewById(R.id.et_tb1);
        et_tb2 = this.findViewById(R.id.et_tb2);
        et_tb3 = this.findViewById(R.id.et_tb3);
        et_tb4 = this.findViewById(R.id.et_tb4);
    }

    private void initData() {

        ids = new String[]{"1号梯", "2号梯", "3号梯", "4号梯",
                "5号梯", "6号梯", "7号梯", "8号梯"};

        // One adapter backs all four id spinners, so they always offer the same eight choices in
        // the same order as ids.
        ArrayAdapter<String> adapter_1 = new ArrayAdapter<>(mContext,
                R.layout.list_item_sp1, R.id.tv_key, ids);
        sp_id1.setAdapter(adapter_1);
        sp_id1.setSelection(0, true);
        idItem1 = ids[0];
        sp_id2.setAdapter(adapter_1);
        sp_id2.setSelection(0, true);
        idItem2 = ids[0];
        sp_id3.setAdapter(adapter_1);
        sp_id3.setSelection(0, true);
        idItem3 = ids[0];
        sp_id4.setAdapter(adapter_1);
        sp_id4.setSelection(0, true);
        idItem4 = ids[0];
    }

    private void initListener() {

        sp_tb4 = this.findViewById(R.id.sp_tb4);
        // Unit labels in the order setTB expects: position 0 minutes, 1 hours, 2 days, 3 months.
        // Reordering them changes the meaning of the stored index unless setTB and showTB change
        // with it.
        final String[] tbs = new String[]{"分", "时", "日", "月"};
        TextView tv_index4 = this.findViewById(R.id.tv_index4);
        tv_index4.setText(getString(R.string.channel4));
        sp_tb4 = this.findViewById(R.id.sp_tb4);
        ArrayAdapter<String> adapter_tb4 = new ArrayAdapter<>(mContext,
                R.layout.list_item_sp1, R.id.tv_key, tbs);
        sp_tb4.setAdapter(adapter_tb4);
        sp_tb4.setSelection(0, true);

        TextView tv_index3 = this.findViewById(R.id.tv_index3);
        tv_index3.setText(getString(R.string.channel3));
        sp_tb3 = this.findViewById(R.id.sp_tb3);
        ArrayAdapter<String> adapter_tb3 = new ArrayAdapter<>(mContext,
                R.layout.list_item_sp1, R.id.tv_key, tbs);
        sp_tb3.setAdapter(adapter_tb3);
        sp_tb3.setSelection(0, true);

        TextView tv_index2 = this.findViewById(R.id.tv_index2);
        tv_index2.setText(getString(R.string.channel2));
        sp_tb2 = this.findViewById(R.id.sp_tb2);
        ArrayAdapter<String> adapter_tb2 = new ArrayAdapter<>(mContext,
                R.layout.list_item_sp1, R.id.tv_key, tbs);
        sp_tb2.setAdapter(adapter_tb2);
        sp_tb2.setSelection(0, true);

        TextView tv_index1 = this.findViewById(R.id.tv_index1);
        tv_index1.setText(getString(R.string.channel1));
        sp_tb1 = this.findViewById(R.id.sp_tb1);
        ArrayAdapter<String> adapter_tb1 = new ArrayAdapter<>(mContext,
                R.layout.list_item_sp1, R.id.tv_key, tbs);
        sp_tb1.setAdapter(adapter_tb1);
        sp_tb1.setSelection(0, true);

        // The unit listeners are the only place sp1..sp4 change, so set() encodes whatever unit
        // each spinner last reported.
        sp_tb4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                sp4 = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sp4 = 0;
            }

        });

        sp_tb3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                sp3 = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sp3 = 0;
            }

        });

        sp_tb2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                sp2 = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sp2 = 0;
            }

        });

        sp_tb1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                sp1 = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sp1 = 0;
            }

        });

        // The id listeners map the position back to its label, so set() can take the leading digit
        // as the id.
        sp_id1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idItem1 = ids[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        sp_id2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idItem2 = ids[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        sp_id3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idItem3 = ids[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        sp_id4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idItem4 = ids[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.bt_set:

                // Hands the write to the worker thread so the blocking Ft3xSend calls stay off the
                // main thread. This needs childHandler, which initThread creates.
                childHandler.sendMessage(childHandler.obtainMessage(MSG_ACTION));
                break;

            case R.id.bt_read:

                Ft3QualityReadActivity.jump(mContext);
                break;
        }
    }

    @Override
    protected void initEvents() {

        super.initEvents();

        initBack(new TCallback() {

            @Override
            public void click(View view) {
                Ft3QualitySetActivity.this.finish();
            }
        });
        try {

            initTitle(getString(R.string.quality_connect)
                    + getString(R.string.set));
            setTitle(null, handler);

        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }

        // The thread must exist before the first message. MSG_PREPARE then loads the device's
        // current values into the form.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(MSG_PREPARE));
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, Ft3QualitySetActivity.class);
        context.startActivity(intent);
    }

    /**
     * Main-thread handler for the worker's UI requests: show or hide the wait dialog, show a
     * result dialog, or show a toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {

        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(@NonNull Message msg) {

            super.handleMessage(msg);
            // Drops messages that arrive after finish(), since the worker may still post results
            // while the activity closes.
            if (isFinishing()) return;

            try {

                switch (msg.what) {
                    case MSG_PREPARED:
                        showView();
                        break;

                    case MSG_WAIT:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case MSG_END:
                        hideProgressDialog();
                        break;

                    case MSG_DIALOG:
                        DialogUtils.showDialog(mContext, msg);
                        break;

                    case MSG_TOAST:
                        ToastUtils.showLong(mContext, msg);
                        break;
                }

            } catch (Exception e) {
                LogModel.printLog(TAG, e);
                // A failure while showing something is turned into a toast carrying the exception
                // text.
                handler.sendMessage(handler.obtainMessage(MSG_TOAST, e.toString()));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // quit stops the worker's looper and discards messages still queued, so a pending read or
        // write does not start after the screen is gone.
        if (handlerThread != null) handlerThread.quit();
    }

    /*----------------------------------------------给线程发消息-----------------------------------------------------*/

    private static final int MSG_PREPARE = 0;
    /**
     * Worker message codes. They share numbers with the main-thread codes below (MSG_ACTION and
     * MSG_PREPARED are both 1) without clashing, because each set is sent to its own handler.
     */
    private static final int MSG_ACTION = 1;

    /**
     * 线程
     */
    private void initThread() {

        handlerThread = new HandlerThread("record");
        handlerThread.start();
        // Returning false lets Handler's own handleMessage also run, which adds nothing here. All
        // dispatch happens in this callback.
        this.childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(@NonNull Message msg) {

                try {
                    switch (msg.what) {
                        case MSG_PREPARE:

                            prepare();
                            break;


                        case MSG_ACTION:

                            set();
                            break;

                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    // Exceptions from prepare or set are logged and shown as a toast on the main
                    // thread. The worker thread keeps running for the next message.
                    handler.sendMessage(handler.obtainMessage(MSG_TOAST, e.toString()));
                }
                return false;
            }
        });
    }

    private static final String TAG = "YT**Ft3QualitySetActivity";
    private static final int MSG_PREPARED = 1;
    private static final int MSG_WAIT = 61;
    private static final int MSG_END = 62;
    private static final int MSG_DIALOG = 80;
    private static final int MSG_TOAST = 90;

    private void setSpId(Spinner sp, int rValue) {

        // Selects the label whose text contains rValue in decimal; for example, rValue 3 picks
        // index 2. The loop keeps the last match. When nothing matches (0, or 9 and above), index
        // stays 0 and the first label is shown.
        int index = 0;
        for (int i = 0; i < ids.length; i++) {

            if (ids[i].contains("" + rValue)) {
                index = i;
            }
        }
        LogModel.i(TAG, "index," + index);
        sp.setSelection(index, true);
    }

    private void prepare() {

        // All eight reads finish before anything is posted. One failing read, or a response
        // shorter than ten characters, therefore leaves the whole form untouched and shows a
        // toast. Characters 8–9 of each response are taken as the value's two hex digits.
        try {

            String rawId1 = Ft3xSend.read("0502");
            final String rId1 = rawId1.substring(8, 10);

            String rawId2 = Ft3xSend.read("0503");
            final String rId2 = rawId2.substring(8, 10);

            String rawId3 = Ft3xSend.read("0504");
            final String rId3 = rawId3.substring(8, 10);

            String rawId4 = Ft3xSend.read("0505");
            final String rId4 = rawId4.substring(8, 10);

            String rawTb1 = Ft3xSend.read("0506");
            final String rTb1 = rawTb1.substring(8, 10);

            String rawTb2 = Ft3xSend.read("0507");
            final String rTb2 = rawTb2.substring(8, 10);

            String rawTb3 = Ft3xSend.read("0508");
            final String rTb3 = rawTb3.substring(8, 10);

            String rawTb4 = Ft3xSend.read("0509");
            final String rTb4 = rawTb4.substring(8, 10);

            // Views are updated in a Runnable on the main handler, because only the main thread
            // may touch them.
            handler.post(new Runnable() {

                @SuppressLint("SetTextI18n")
                @Override
                public void run() {

                    try {

                        // Example: rId4 "03" parses to 3, which selects the third label. rTb4 "41"
                        // parses to 65, and showTB turns that into tag 1 (hours) with show 5.
                        int id4 = Integer.parseInt(rId4, 16);
                        setSpId(sp_id4, id4);
                        Bundle b4 = showTB(Integer.parseInt(rTb4, 16));
                        int tag4 = b4.getInt("tag");
                        int show4 = b4.getInt("show");
                        // A decoded count of 0 (raw 0, 60, 90 or 130, meaning zero of any unit) is
                        // shown as an empty box with a hint, and the unit spinner resets to
                        // minutes.
                        if (show4 != 0) {
                            et_tb4.setText("" + show4);
                            sp_tb4.setSelection(tag4, true);
                        } else {
                            et_tb4.setText("");
                            et_tb4.setHint(getString(R.string.input_tbs));
                            sp_tb4.setSelection(0);
                        }

                        int id3 = Integer.parseInt(rId3, 16);
                        setSpId(sp_id3, id3);
                        Bundle b3 = showTB(Integer.parseInt(rTb3, 16));
                        int tag3 = b3.getInt("tag");
                        int show3 = b3.getInt("show");
                        if (show3 != 0) {
                            et_tb3.setText("" + show3);
                            sp_tb3.setSelection(tag3, true);
                        } else {
                            et_tb3.setText("");
                            et_tb3.setHint(getString(R.string.input_tbs));
                            sp_tb3.setSelection(0);
                        }

                        int id2 = Integer.parseInt(rId2, 16);
                        setSpId(sp_id2, id2);
                        Bundle b2 = showTB(Integer.parseInt(rTb2, 16));
                        int tag2 = b2.getInt("tag");
                        int show2 = b2.getInt("show");
                        if (show2 != 0) {
                            et_tb2.setText("" + show2);
                            sp_tb2.setSelection(tag2, true);
                        } else {
                            et_tb2.setText("");
                            et_tb2.setHint(getString(R.string.input_tbs));
                            sp_tb2.setSelection(0);
                        }

                        int id1 = Integer.parseInt(rId1, 16);
                        setSpId(sp_id1, id1);
                        Bundle b1 = showTB(Integer.parseInt(rTb1, 16));
                        int tag1 = b1.getInt("tag");
                        int show1 = b1.getInt("show");
                        if (show1 != 0) {
                            et_tb1.setText("" + show1);
                            sp_tb1.setSelection(tag1, true);
                        } else {
                            et_tb1.setText("");
                            et_tb1.setHint(getString(R.string.input_tbs));
                            sp_tb1.setSelection(0);
                        }

                    } catch (Exception e) {
                        LogModel.printLog(TAG, e);
                        handler.sendMessage(handler.obtainMessage(MSG_TOAST, e.toString()));
                    }
                }
            });

        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(MSG_TOAST, e.toString()));
        }
    }

    private void set() {

        // Runs on the worker thread and writes rows 4 down to 1. The progress dialog opened here
        // is closed in finally whatever happens.
        try {

            handler.sendMessage(handler.obtainMessage(MSG_WAIT));

            int pass = 0;

            String ts4 = et_tb4.getText().toString();
            if (!ts4.isEmpty()) {
                // Encodes the count for the row's unit as two uppercase hex digits; for example,
                // hours 5 gives setTB 65, written as "41". Non-numeric text or an out-of-range
                // count throws, which ends the run with the rows already handled still written.
                String tbV4Str = String.format("%02X", setTB(sp4, Integer.parseInt(ts4)));
                LogModel.i(TAG, "sp4," + sp4);
                LogModel.i(TAG, "tbV4," + tbV4Str);

                // The first character of the label is the id digit; for example, a label starting
                // with "4" is written as "04".
                String mId4 = idItem4.substring(0, 1);
                LogModel.i(TAG, idItem4 + "," + mId4);
                // Only minutes with count 0 encodes to "00". Such a row writes nothing and is not
                // counted in pass.
                if (!"00".equals(tbV4Str)) {
                    String idV4Str = String.format("%02X", Integer.parseInt(mId4));
                    LogModel.i(TAG, idV4Str + "," + tbV4Str);
                    // The period is written before the id for each row.
                    Ft3xSend.write("0509", tbV4Str);
                    Ft3xSend.write("0505", idV4Str);
                    pass++;
                }
            }

            String ts3 = et_tb3.getText().toString();
            if (!ts3.isEmpty()) {
                String tbV3Str = String.format("%02X", setTB(sp3, Integer.parseInt(ts3)));
                LogModel.i(TAG, "sp3," + sp3);
                LogModel.i(TAG, "tbV3," + tbV3Str);

                String mId3 = idItem3.substring(0, 1);
                LogModel.i(TAG, idItem3 + "," + mId3);
                if (!"00".equals(tbV3Str)) {
                    String idV3Str = String.format("%02X", Integer.parseInt(mId3));
                    LogModel.i(TAG, idV3Str + "," + tbV3Str);
                    Ft3xSend.write("0508", tbV3Str);
                    Ft3xSend.write("0504", idV3Str);
                    pass++;
                }
            }

            String ts2 = et_tb2.getText().toString();
            if (!ts2.isEmpty()) {
                String tbV2Str = String.format("%02X", setTB(sp2, Integer.parseInt(ts2)));
                LogModel.i(TAG, "sp2," + sp2);
                LogModel.i(TAG, "tbV2," + tbV2Str);

                String mId2 = idItem2.substring(0, 1);
                LogModel.i(TAG, idItem2 + "," + mId2);
                if (!"00".equals(tbV2Str)) {
                    String idV2Str = String.format("%02X", Integer.parseInt(mId2));
                    LogModel.i(TAG, idV2Str + "," + tbV2Str);
                    Ft3xSend.write("0507", tbV2Str);
                    Ft3xSend.write("0503", idV2Str);
                    pass++;
                }
            }

            String ts1 = et_tb1.getText().toString();
            if (!ts1.isEmpty()) {
                String tbV1Str = String.format("%02X", setTB(sp1, Integer.parseInt(ts1)));
                LogModel.i(TAG, "sp1," + sp1);
                LogModel.i(TAG, "tbV1," + tbV1Str);

                String mId1 = idItem1.substring(0, 1);
                LogModel.i(TAG, idItem1 + "," + mId1);
                if (!"00".equals(tbV1Str)) {
                    String idV1Str = String.format("%02X", Integer.parseInt(mId1));
                    LogModel.i(TAG, idV1Str + "," + tbV1Str);
                    Ft3xSend.write("0506", tbV1Str);
                    Ft3xSend.write("0502", idV1Str);
                    pass++;
                }
            }

            LogModel.i(TAG, "pass," + pass);
            // If no row produced a write, the run fails and the exception's message appears in the
            // same dialog used for errors.
            if (pass == 0) {
                throw new Exception("无设定项");
            }

            // Waits 2 s, then prepare() rereads all eight addresses, so the form shows what the
            // device now holds before success is reported.
            Thread.sleep(2000);
            prepare();
            handler.sendMessage(handler.obtainMessage(MSG_DIALOG, getString(R.string.successfully)));

        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(MSG_DIALOG, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(MSG_END));
        }
    }

    // 设定转换
    private int setTB(int tag, int ts) throws Exception {

        int tbV = 0;
        // Packs unit and count into one value by offset: minutes 0–59 stay as they are, hours 0–23
        // become 60–83, days 0–30 become 90–120, and months 0–11 become 130–141. For example, day
        // 10 becomes 100, written as "64". A count at or above the unit's limit throws, and so
        // does a unit index outside 0–3.
        switch (tag) {

            case 0:
                if (ts >= 60) {
                    throw new Exception("设定超出范围(分)" + ts);
                }
                tbV = ts;
                break;
            case 1:
                if (ts >= 24) {
                    throw new Exception("设定超出范围(时)" + ts);
                }
                tbV = ts + 60;
                break;
            case 2:
                if (ts >= 31) {
                    throw new Exception("设定超出范围(日)" + ts);
                }
                tbV = ts + 90;
                break;
            case 3:
                if (ts >= 12) {
                    throw new Exception("设定超出范围(月)" + ts);
                }
                tbV = ts + 130;
                break;

            default:
                throw new Exception("设定异常" + tag + "," + ts);

        }
        return tbV;
    }

    // 显示设定
    private Bundle showTB(int tbV) throws Exception {

        Bundle b4 = new Bundle();
        try {
            // Reverses setTB by range: below 60 is minutes, 60–89 hours, 90–129 days, and 130 and
            // above months. For example, 100 gives tag 2 and show 10. prepare reads the result
            // through the keys "tag" and "show".
            if (tbV < 60) {
                b4.putInt("tag", 0);
                b4.putInt("show", tbV);
            } else if (tbV < 90) {
                b4.putInt("tag", 1);
                b4.putInt("show", tbV - 60);
            } else if (tbV < 130) {
                b4.putInt("tag", 2);
                b4.putInt("show", tbV - 90);
            } else {
                b4.putInt("tag", 3);
                b4.putInt("show", tbV - 130);
            }
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
        return b4;
    }

    /**
     * Called only for MSG_PREPARED on the main handler; its body does nothing.
     */
    private void showView() throws Exception {

    }

    @Override
    protected void onPause() {

        super.onPause();
    }

}
