/*
 * Lets the user view and change, for four channels, an id chosen from eight numbered labels and a
 * period given as an amount plus a unit (minute, hour, day or month). On start a worker
 * HandlerThread reads registers 0502 to 0509 through Ft3xSend and posts the decoded values to the
 * main thread, which fills the spinners and text fields. Pressing the set button makes the same
 * worker encode each filled-in channel into one byte, write it and its id, pause, and then read
 * everything again. The worker reports progress, errors and results to the main-thread handler by
 * message codes 61, 62, 80 and 90.
 */
package zaltafen.yt.group.activity;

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

import zaltafen.yt.R;
import zaltafen.yt.group.Ft3Model;
import zaltafen.yt.group.Ft3xSend;
import zaltafen.yt.group.LocalFt3Activity;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.zaltafen.YTModel;

public class Ft3QualitySetActivity extends LocalFt3Activity implements View.OnClickListener {

    /**
     * spinner
     */
    private Spinner sp_id1;
    private Spinner sp_id2;
    private Spinner sp_id3;
    private Spinner sp_id4;
    /**
     * Label currently chosen in each id spinner. set() parses its first character as the decimal
     * id to write, so "7号梯" gives 7.
     */
    private String idItem1;
    private String idItem2;
    private String idItem3;
    private String idItem4;
    /**
     * tbs
     */
    private EditText et_tb1;
    private EditText et_tb2;
    private EditText et_tb3;
    private EditText et_tb4;
    /**
     * position
     */
    private Spinner sp_tb1;
    private Spinner sp_tb2;
    private Spinner sp_tb3;
    private Spinner sp_tb4;
    /**
     * Position chosen in each period spinner (0 minute, 1 hour, 2 day, 3 month), kept current by
     * the listeners. The int default of 0 matches the initial selection, and set() passes it to
     * setTB as the unit.
     */
    private int sp1;
    private int sp2;
    private int sp3;
    private int sp4;


    /**
     * thread
     */
    private HandlerThread handlerThread;
    private Handler childHandler;

    /**
     * Main-thread handler for messages from the worker. Code 1 calls the empty showView, 61 and 62
     * show and hide the progress dialog, 80 shows msg in a dialog and 90 shows it in a long toast.
     * Other codes are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages that arrive once the activity is finishing, so no dialog or toast is
            // raised on a closing screen.
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 1:
                        showView();
                        break;
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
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
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**Ft3QualitySetActivity", e);
                // A failure while handling a message is itself reported as a toast through code
                // 90.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_ft3_quality_set;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Order matters: initView must find the id spinners before initListener attaches listeners
        // to them. Those listeners read the ids array, which initData fills afterwards; selection
        // callbacks only fire once initData has given the spinners an adapter.
        initView();
        initListener();
        initData();
    }

    private void initView() {
        Button bt_set = findViewById(R.id.bt_set);
        bt_set.setOnClickListener(this);
        Button bt_read = findViewById(R.id.bt_read);
        bt_read.setOnClickListener(this);
        sp_id1 = findViewById(R.id.sp_id1);
        sp_id2 = findViewById(R.id.sp_id2);
        sp_id3 = findViewById(R.id.sp_id3);
        sp_id4 = findViewById(R.id.sp_id4);
        et_tb1 = findViewById(R.id.et_tb1);
        et_tb2 = findViewById(R.id.et_tb2);
        et_tb3 = findViewById(R.id.et_tb3);
        et_tb4 = findViewById(R.id.et_tb4);
    }

    /**
     * Labels of the id spinners. setSpId matches against them and set() parses their first
     * character, so each label must begin with its single decimal digit.
     */
    private String[] ids;

    private void initData() {
        /**
         * ids
         */
        ids = new String[]{"1号梯", "2号梯", "3号梯", "4号梯", "5号梯", "6号梯", "7号梯", "8号梯"};
        // One adapter is shared by all four id spinners. The idItem fields are assigned directly
        // so set() has a label even before any selection callback runs.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.list_item_sp1, R.id.tv_key, ids);
        sp_id1.setAdapter(adapter);
        sp_id1.setSelection(0, true);
        idItem1 = ids[0];
        sp_id2.setAdapter(adapter);
        sp_id2.setSelection(0, true);
        idItem2 = ids[0];
        sp_id3.setAdapter(adapter);
        sp_id3.setSelection(0, true);
        idItem3 = ids[0];
        sp_id4.setAdapter(adapter);
        sp_id4.setSelection(0, true);
        idItem4 = ids[0];
    }

    private void initListener() {
        /**
         * spinner:tbs
         */
        sp_tb4 = findViewById(R.id.sp_tb4);
        // Unit labels. A label's position in this array is the tag that setTB encodes and showTB
        // returns.
        String[] tbs = new String[]{"分", "时", "日", "月"};
        TextView tv_index4 = findViewById(R.id.tv_index4);
        tv_index4.setText(getString(R.string.channel4));
        sp_tb4 = findViewById(R.id.sp_tb4);
        // Each period spinner gets its own adapter over the same unit labels.
        ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(mContext, R.layout.list_item_sp1, R.id.tv_key, tbs);
        sp_tb4.setAdapter(adapter4);
        sp_tb4.setSelection(0, true);
        TextView tv_index3 = findViewById(R.id.tv_index3);
        tv_index3.setText(getString(R.string.channel3));
        sp_tb3 = findViewById(R.id.sp_tb3);
        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(mContext, R.layout.list_item_sp1, R.id.tv_key, tbs);
        sp_tb3.setAdapter(adapter3);
        sp_tb3.setSelection(0, true);
        TextView tv_index2 = findViewById(R.id.tv_index2);
        tv_index2.setText(getString(R.string.channel2));
        sp_tb2 = findViewById(R.id.sp_tb2);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(mContext, R.layout.list_item_sp1, R.id.tv_key, tbs);
        sp_tb2.setAdapter(adapter2);
        sp_tb2.setSelection(0, true);
        TextView tv_index1 = findViewById(R.id.tv_index1);
        tv_index1.setText(getString(R.string.channel1));
        sp_tb1 = findViewById(R.id.sp_tb1);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(mContext, R.layout.list_item_sp1, R.id.tv_key, tbs);
        sp_tb1.setAdapter(adapter1);
        sp_tb1.setSelection(0, true);
        /**
         * listener
         */
        sp_tb4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Records channel 4's unit. set() reads this field later to pick the range that
                // setTB checks.
                sp4 = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the unit falls back to minutes.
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
        /**
         * spinner:ids
         */
        sp_id1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the spinner position back to its label, so idItem1 always holds the
                // displayed text.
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
        // The set button hands the write to the worker as message 1, so set() never runs on the
        // main thread. The read button opens the separate read screen.
        switch (v.getId()) {
            case R.id.bt_set:
                childHandler.sendMessage(childHandler.obtainMessage(1));
                break;
            case R.id.bt_read:
                Ft3QualityReadActivity.jump(mContext);
                break;
            default:
                break;
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // The back control only finishes the activity. onDestroy then stops the worker.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
        //title
        try {
            // A failure while building the title is only logged, so the worker below still starts.
            initTitle(getString(R.string.quality_connect) + getString(R.string.set));
            setTitle(null, handler);
        } catch (Exception e) {
            LogModel.printEx("YT**Ft3QualitySetActivity", e);
        }
        // The worker must exist before message 0 is sent. Message 0 runs prepare() to load the
        // current settings into the views.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(0));
    }

    /**
     * Starts this screen with an explicit intent that carries no extras.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, Ft3QualitySetActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit() discards messages not yet dispatched, so a queued prepare or set is abandoned
        // when the screen is destroyed.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("record");
        handlerThread.start();
        // Message 0 loads the settings and message 1 writes them. Any exception is logged and
        // shown as a toast. Returning false lets the Handler's own handleMessage run as well.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            prepare();
                            break;
                        case 1:
                            set();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**Ft3QualitySetActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * set id
     *
     * @param sp    spinner
     * @param value id value
     */
    private void setSpId(Spinner sp, int value) {
        // Selects the last label that contains the decimal text of value, and falls back to index
        // 0 when none matches. For example, 3 matches "3号梯" at index 2, while 0 or 9 match nothing
        // and select the first label.
        int index = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].contains("" + value)) index = i;
        }
        LogModel.i("YT**Ft3QualitySetActivity", "index," + index);
        sp.setSelection(index, true);
    }

    /**
     * step1
     * get select info
     */
    private void prepare() {
        try {
            // The title text comes from characters 2000 to 2013 of base block "02", converted by
            // YTModel.getASCII.
            String mfg = YTModel.getASCII(Ft3Model.readBase(mContext, "02").substring(2000, 2014));
            setTitle(mfg, handler);
            // Each reply keeps characters 8 and 9, which form one hex byte. Registers 0502 to 0505
            // hold the ids of channels 1 to 4 and 0506 to 0509 hold their encoded periods,
            // matching what set() writes.
            final String rId1 = Ft3xSend.read("0502").substring(8, 10);
            final String rId2 = Ft3xSend.read("0503").substring(8, 10);
            final String rId3 = Ft3xSend.read("0504").substring(8, 10);
            final String rId4 = Ft3xSend.read("0505").substring(8, 10);
            final String rTb1 = Ft3xSend.read("0506").substring(8, 10);
            final String rTb2 = Ft3xSend.read("0507").substring(8, 10);
            final String rTb3 = Ft3xSend.read("0508").substring(8, 10);
            final String rTb4 = Ft3xSend.read("0509").substring(8, 10);
            // All reads finish on the worker first. The view updates are then posted to the main
            // thread, the only thread allowed to touch views.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The id byte is hex, so a reply of "03" parses to 3 and selects "3号梯".
                        int v4 = Integer.parseInt(rId4, 16);
                        setSpId(sp_id4, v4);
                        Bundle bundle4 = showTB(Integer.parseInt(rTb4, 16));
                        int tag4 = bundle4.getInt("tag");
                        int show4 = bundle4.getInt("show");
                        // An amount of 0 clears the field, shows the input hint and selects the
                        // minute unit. Otherwise the field and unit spinner show the decoded pair;
                        // for example, byte "41" is 65, which decodes to tag 1 and show 5, giving
                        // 5 hours.
                        if (show4 != 0) {
                            et_tb4.setText("" + show4);
                            sp_tb4.setSelection(tag4, true);
                        } else {
                            et_tb4.setText("");
                            et_tb4.setHint(getString(R.string.input_tbs));
                            sp_tb4.setSelection(0);
                        }
                        // Channels 3, 2 and 1 repeat the same decoding with their own replies and
                        // views.
                        int v3 = Integer.parseInt(rId3, 16);
                        setSpId(sp_id3, v3);
                        Bundle bundle3 = showTB(Integer.parseInt(rTb3, 16));
                        int tag3 = bundle3.getInt("tag");
                        int show3 = bundle3.getInt("show");
                        if (show3 != 0) {
                            et_tb3.setText("" + show3);
                            sp_tb3.setSelection(tag3, true);
                        } else {
                            et_tb3.setText("");
                            et_tb3.setHint(getString(R.string.input_tbs));
                            sp_tb3.setSelection(0);
                        }
                        int v2 = Integer.parseInt(rId2, 16);
                        setSpId(sp_id2, v2);
                        Bundle bundle2 = showTB(Integer.parseInt(rTb2, 16));
                        int tag2 = bundle2.getInt("tag");
                        int show2 = bundle2.getInt("show");
                        if (show2 != 0) {
                            et_tb2.setText("" + show2);
                            sp_tb2.setSelection(tag2, true);
                        } else {
                            et_tb2.setText("");
                            et_tb2.setHint(getString(R.string.input_tbs));
                            sp_tb2.setSelection(0);
                        }
                        int v1 = Integer.parseInt(rId1, 16);
                        setSpId(sp_id1, v1);
                        Bundle bundle1 = showTB(Integer.parseInt(rTb1, 16));
                        int tag1 = bundle1.getInt("tag");
                        int show1 = bundle1.getInt("show");
                        if (show1 != 0) {
                            et_tb1.setText("" + show1);
                            sp_tb1.setSelection(tag1, true);
                        } else {
                            et_tb1.setText("");
                            et_tb1.setHint(getString(R.string.input_tbs));
                            sp_tb1.setSelection(0);
                        }
                    } catch (Exception e) {
                        LogModel.printEx("YT**Ft3QualitySetActivity", e);
                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                    }
                }
            });
        } catch (Exception e) {
            // A failed read, or a reply shorter than ten characters, lands here and is shown as a
            // toast. Because the post happens only after all eight reads, no view is updated in
            // that case.
            LogModel.printEx("YT**Ft3QualitySetActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * step2
     * send setting info
     */
    private void set() {
        try {
            // Shows the progress dialog. The finally block always sends 62 to hide it, whether the
            // write succeeds or fails.
            handler.sendMessage(handler.obtainMessage(61));
            // Counts channels actually written. If it is still 0 at the end, the user is told that
            // nothing was set.
            int pass = 0;
            //write tbs
            //channel4
            String tb4 = et_tb4.getText().toString();
            // An empty field skips the channel. Non-numeric text makes parseInt throw, which
            // aborts the rest of the run with the error in a dialog; channels handled earlier in
            // the 4, 3, 2, 1 order stay written.
            if (!tb4.isEmpty()) {
                // Encodes unit and amount as one byte in two uppercase hex digits. For example,
                // hour 5 gives 65, written as "41", and month 11 gives 141, written as "8D".
                String tbV4 = String.format("%02X", setTB(sp4, Integer.parseInt(tb4)));
                LogModel.i("YT**Ft3QualitySetActivity", "sp4," + sp4);
                LogModel.i("YT**Ft3QualitySetActivity", "tbV4," + tbV4);
                // The id is the first character of the label, so "7号梯" yields "7", which is
                // formatted as "07".
                String id4 = idItem4.substring(0, 1);
                LogModel.i("YT**Ft3QualitySetActivity", idItem4 + "," + id4);
                // Only an encoded byte of 0, meaning minute 0, is skipped. Hour 0 encodes to 60,
                // written as "3C", and is still sent.
                if (!"00".equals(tbV4)) {
                    // Within a channel, the period register is written before the id register.
                    String idV4 = String.format("%02X", Integer.parseInt(id4));
                    LogModel.i("YT**Ft3QualitySetActivity", idV4 + "," + tbV4);
                    //tb 4
                    Ft3xSend.write("0509", tbV4);
                    //id 4
                    Ft3xSend.write("0505", idV4);
                    pass += 1;
                }
            }
            //channel3
            String tb3 = et_tb3.getText().toString();
            // Channels 3, 2 and 1 follow the same steps with register pairs 0508/0504, 0507/0503
            // and 0506/0502.
            if (!tb3.isEmpty()) {
                String tbV3 = String.format("%02X", setTB(sp3, Integer.parseInt(tb3)));
                LogModel.i("YT**Ft3QualitySetActivity", "sp3," + sp3);
                LogModel.i("YT**Ft3QualitySetActivity", "tbV3," + tbV3);
                String id3 = idItem3.substring(0, 1);
                LogModel.i("YT**Ft3QualitySetActivity", idItem3 + "," + id3);
                if (!"00".equals(tbV3)) {

                    String idV3 = String.format("%02X", Integer.parseInt(id3));
                    LogModel.i("YT**Ft3QualitySetActivity", idV3 + "," + tbV3);
                    //tb 3
                    Ft3xSend.write("0508", tbV3);
                    //id 3
                    Ft3xSend.write("0504", idV3);
                    pass += 1;
                }
            }
            //channel2
            String tb2 = et_tb2.getText().toString();
            if (!tb2.isEmpty()) {
                String tbV2 = String.format("%02X", setTB(sp2, Integer.parseInt(tb2)));
                LogModel.i("YT**Ft3QualitySetActivity", "sp2," + sp2);
                LogModel.i("YT**Ft3QualitySetActivity", "tbV2," + tbV2);
                String id2 = idItem2.substring(0, 1);
                LogModel.i("YT**Ft3QualitySetActivity", idItem2 + "," + id2);
                if (!"00".equals(tbV2)) {
                    String idV2 = String.format("%02X", Integer.parseInt(id2));
                    LogModel.i("YT**Ft3QualitySetActivity", idV2 + "," + tbV2);
                    //tb 2
                    Ft3xSend.write("0507", tbV2);
                    //id 2
                    Ft3xSend.write("0503", idV2);
                    pass += 1;
                }
            }
            //channel1
            String tb1 = et_tb1.getText().toString();
            if (!tb1.isEmpty()) {
                String tbV1 = String.format("%02X", setTB(sp1, Integer.parseInt(tb1)));
                LogModel.i("YT**Ft3QualitySetActivity", "sp1," + sp1);
                LogModel.i("YT**Ft3QualitySetActivity", "tbV1," + tbV1);
                String id1 = idItem1.substring(0, 1);
                LogModel.i("YT**Ft3QualitySetActivity", idItem1 + "," + id1);
                if (!"00".equals(tbV1)) {
                    String idV1 = String.format("%02X", Integer.parseInt(id1));
                    LogModel.i("YT**Ft3QualitySetActivity", idV1 + "," + tbV1);
                    //tb 1
                    Ft3xSend.write("0506", tbV1);
                    //id 1
                    Ft3xSend.write("0502", idV1);
                    pass += 1;
                }
            }
            LogModel.i("YT**Ft3QualitySetActivity", "pass," + pass);
            // Raised when every field was empty or encoded to 0, so the user sees this message in
            // a dialog instead of the success message.
            if (pass == 0) throw new Exception("无设定项");
            // Pauses the worker for two seconds. prepare() then reads all registers again and
            // refreshes the title and views before the success dialog is sent.
            Thread.sleep(2000);
            prepare();
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully)));
        } catch (Exception e) {
            LogModel.printEx("YT**Ft3QualitySetActivity", e);
            // Failures, including setTB range errors, are shown in a dialog with the exception
            // text rather than a toast.
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Packs a unit position and amount into one byte range: minutes 0 to 59 stay as they are,
     * hours 0 to 23 become 60 to 83, days 0 to 30 become 90 to 120, and months 0 to 11 become 130
     * to 141. An amount at or above the limit, or an unknown tag, throws an exception whose
     * message reaches the user's dialog.
     */
    private int setTB(int tag, int value) throws Exception {
        switch (tag) {
            case 0:
                if (value >= 60) {
                    throw new Exception("设定超出范围(分)" + value);
                } else {
                    return value;
                }
            case 1:
                if (value >= 24) {
                    throw new Exception("设定超出范围(时)" + value);
                } else {
                    return 60 + value;
                }
            case 2:
                if (value >= 31) {
                    throw new Exception("设定超出范围(日)" + value);
                } else {
                    return 90 + value;
                }
            case 3:
                if (value >= 12) {
                    throw new Exception("设定超出范围(月)" + value);
                } else {
                    return 130 + value;
                }
            default:
                throw new Exception("设定异常" + tag + "," + value);
        }
    }

    /**
     * Reverses setTB by range: below 60 is minutes, below 90 hours, below 130 days, and anything
     * else months. It returns the unit position as "tag" and the amount as "show"; for example, 95
     * gives tag 2 and show 5. A byte in a gap, such as 85, decodes as hours with show 25.
     */
    private Bundle showTB(int value) {
        Bundle bundle = new Bundle();
        try {
            if (value < 60) {
                bundle.putInt("tag", 0);
                bundle.putInt("show", value);
            } else if (value < 90) {
                bundle.putInt("tag", 1);
                bundle.putInt("show", value - 60);
            } else if (value < 130) {
                bundle.putInt("tag", 2);
                bundle.putInt("show", value - 90);
            } else {
                bundle.putInt("tag", 3);
                bundle.putInt("show", value - 130);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**Ft3QualitySetActivity", e);
        }
        return bundle;
    }

    /**
     * Called for message 1 on the main handler. It has no body, so that message has no visible
     * effect.
     */
    private void showView() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
