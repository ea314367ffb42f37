/*
 * Shows numbered status entries (1F, 2F, ...) read from the device through Y15RW, in two grids per
 * tab across two tabs. onCreate finds the views and starts a thread that runs prepare and then
 * setAuth. prepare reads the entry count fl and a flag byte that shows or hides ll_back. Clicking
 * tv_one or tv_two resets both tabs and refills the chosen one on a new thread. Each fill reads 8
 * bytes, expands them into one entity per entry, and posts a new HlanAdapter to the main thread.
 */
package com.fenvoto.mpua.state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.adapter.HlanAdapter;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.local.LocalActivity;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.UserGridView;
import zaltafen.yt.ytyesann.adapter.StateEntity;

@SuppressLint("NonConstantResourceId")
public class HlanStateActivity extends LocalActivity implements View.OnClickListener {


    /**
     * ll_front and ll_connect are the two tab bodies switched in onClick. ll_back is shown or
     * hidden only by prepare.
     */
    private LinearLayout ll_front, ll_connect, ll_back;
    private UserGridView gv_auth_front, gv_auth_back, gv_connect_front, gv_connect_back;
    private TextView tv_one, tv_two;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hlan_state);
        // Setup failures are logged and the screen stays open with whatever was set up before the
        // failure.
        try {
            initView();
            initData();
            initTitle();
        } catch (Exception e) {
            LogModel.printEx("YT**HlanStateActivity", e);
        }
    }


    private void initView() {
        ll_front = findViewById(R.id.ll_front);
        ll_connect = findViewById(R.id.ll_connect);
        ll_back = findViewById(R.id.ll_back);
        gv_auth_front = findViewById(R.id.gv_auth_front);
        gv_auth_back = findViewById(R.id.gv_auth_back);
        gv_connect_front = findViewById(R.id.gv_connect_front);
        gv_connect_back = findViewById(R.id.gv_connect_back);
        tv_one = findViewById(R.id.tv_one);
        tv_two = findViewById(R.id.tv_two);
        // Opens on the first tab: hide both bodies, then show ll_front and mark tv_one red.
        initState();
        ll_front.setVisibility(View.VISIBLE);
        tv_one.setTextColor(Color.RED);
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);

    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, HlanStateActivity.class);
        context.startActivity(intent);
    }

    private void initData() {
        // setAuth stops at fl entries, so prepare must run first; calling them in sequence on one
        // thread keeps that order.
        new Thread() {
            @Override
            public void run() {
                try {
                    prepare();
                    setAuth();
                } catch (Exception e) {
                    LogModel.printEx("YT**HlanStateActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }.start();

    }

    /**
     * Resets both tab labels to blue and hides both tab bodies. Callers then show one body and
     * colour its label red; ll_back is left as it is.
     */
    private void initState() {
        tv_two.setTextColor(Color.BLUE);
        tv_one.setTextColor(Color.BLUE);
        ll_front.setVisibility(View.GONE);
        ll_connect.setVisibility(View.GONE);
    }

    private void initTitle() {
        TextView title = findViewById(R.id.title);
        ImageView iv_left = findViewById(R.id.iv_left);
        title.setText(R.string.hlan_status);
        iv_left.setVisibility(View.VISIBLE);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    /**
     * Main-looper handler: what 80 shows an alert with a confirm button and no actions, and 90
     * shows a toast. Both are skipped once the activity is finishing.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing())
                return;
            try {
                switch (msg.what) {
                    case 80:
                        CustomDialog.showAlertDialog(HlanStateActivity.this, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                            @Override
                            public void clickPositive() {

                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        break;
                    case 90:
                        Toast.makeText(HlanStateActivity.this, LogModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**HlanStateActivity", e);
            }
        }
    };

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.tv_one:
                initState();
                ll_front.setVisibility(View.VISIBLE);
                tv_one.setTextColor(Color.RED);
                // Every click starts a new thread with nothing cancelled, so quick repeat clicks
                // can run several fills at once. Whichever adapter is posted last stays in the
                // grid.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            setAuth();
                        } catch (Exception e) {
                            // Failures here are toasted but not logged, unlike in initData.
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        }
                    }
                }.start();

                break;
            case R.id.tv_two:
                initState();
                ll_connect.setVisibility(View.VISIBLE);
                tv_two.setTextColor(Color.RED);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            setBreak();
                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        }
                    }
                }.start();
                break;
            default:
                break;
        }
    }

    /**
     * Entry count from the device; it stays 0 until prepare has set it.
     */
    int fl;

    private void prepare() throws Exception {
        // Two hex characters from index 6 of the reply, e.g. "14" gives 20 entries.
        fl = Integer.parseInt(Y15RW.readAddr(0x40713F, 1).substring(6, 8), 16);
        String data48 = Y15RW.readAddr(0x407148, 3);
        // Only bit 6 of this byte, as tested by Y15Model.isBitV1, is used, and it is checked on
        // the main thread.
        int temp48 = Integer.parseInt(data48.substring(6, 8), 16);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Y15Model.isBitV1(temp48, 6))
                    ll_back.setVisibility(View.VISIBLE);
                else
                    ll_back.setVisibility(View.GONE);
            }
        });

    }

    private void setAuth() throws Exception {
        List<StateEntity> entities = new ArrayList<>();
        String dataB8 = Y15RW.readAddr(0x401BB8, 8);
        LogModel.i("YT**HlanStateActivity", "B8:" + dataB8);
        // f numbers the entries from 1 across all 8 bytes, and both loops end once f equals fl.
        int f = 0;
        // Bytes are walked from the last to the first: i=8 reads characters 20–21 and i=1 reads
        // 6–7. Inside a byte, n runs from 0 to 7. With fl=10, entries 1–8 come from the last byte
        // and entries 9–10 from bits 0–1 of the byte before it.
        for (int i = 8; i > 0; i--) {
            int temp = Integer.parseInt(dataB8.substring(i * 2 + 4, i * 2 + 6), 16);
            LogModel.i("YT**HlanStateActivity", "temp:" + temp);
            for (int n = 0; n < 8; n++) {
                f++;
                StateEntity stateEntity = new StateEntity();
                stateEntity.setName(f + "F");
                String info;
                // A set bit gives the 有 label and OK true; a clear bit gives 无 and OK false.
                if (Y15Model.isBitV1(temp, n)) {
                    info = "有";
                    stateEntity.setOK(true);
                } else {
                    info = "无";
                    stateEntity.setOK(false);
                }
                stateEntity.setInfo(info);
                entities.add(stateEntity);
                // If fl is 0 or above 64, f never equals it, so all 64 bits become entries.
                if (f == fl)
                    break;
            }
            if (f == fl)
                break;
        }
        // Adapters are created and attached on the main thread; the list is not touched again
        // after this post.
        handler.post(new Runnable() {
            @Override
            public void run() {
                HlanAdapter adapter = new HlanAdapter(HlanStateActivity.this, entities);
                gv_auth_front.setAdapter(adapter);
            }
        });
        // The second grid repeats the same expansion on the 8 bytes at the next address and reuses
        // fl.
        List<StateEntity> entities1 = new ArrayList<>();
        String dataC8 = Y15RW.readAddr(0x401BC8, 8);
        f = 0;
        for (int i = 8; i > 0; i--) {
            int temp = Integer.parseInt(dataC8.substring(i * 2 + 4, i * 2 + 6), 16);
            LogModel.i("YT**HlanStateActivity", "temp:" + temp);
            for (int n = 0; n < 8; n++) {
                f++;
                StateEntity stateEntity = new StateEntity();
                stateEntity.setName(f + "F");
                String info;
                if (Y15Model.isBitV1(temp, n)) {
                    info = "有";
                    stateEntity.setOK(true);
                } else {
                    info = "无";
                    stateEntity.setOK(false);
                }
                stateEntity.setInfo(info);
                entities1.add(stateEntity);
                if (f == fl)
                    break;
            }
            if (f == fl)
                break;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                HlanAdapter adapter = new HlanAdapter(HlanStateActivity.this, entities1);
                gv_auth_back.setAdapter(adapter);
            }
        });
    }

    /**
     * Uses the same byte and bit walk as setAuth with the OK flag inverted: a set bit gives 断线 and
     * OK false, and a clear bit gives 正常 and OK true.
     */
    private void setBreak() throws Exception {
        String data88 = Y15RW.readAddr(0x401788, 8);
        int f = 0;
        List<StateEntity> entities = new ArrayList<>();
        for (int i = 8; i > 0; i--) {
            int temp = Integer.parseInt(data88.substring(i * 2 + 4, i * 2 + 6), 16);
            for (int n = 0; n < 8; n++) {
                f++;
                StateEntity stateEntity = new StateEntity();
                stateEntity.setName(f + "F");
                String info;
                if (Y15Model.isBitV1(temp, n)) {
                    info = "断线";
                    stateEntity.setOK(false);
                } else {
                    info = "正常";
                    stateEntity.setOK(true);
                }
                stateEntity.setInfo(info);
                entities.add(stateEntity);
                // As in setAuth, fl of 0 or above 64 lets all 64 bits through.
                if (f == fl)
                    break;
            }
            if (f == fl)
                break;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                HlanAdapter adapter = new HlanAdapter(HlanStateActivity.this, entities);
                gv_connect_front.setAdapter(adapter);
            }
        });
        // The back grid repeats the expansion on the 8 bytes at this address, again stopping at
        // fl.
        String data80 = Y15RW.readAddr(0x401B80, 8);
        f = 0;
        List<StateEntity> entities1 = new ArrayList<>();
        for (int i = 8; i > 0; i--) {
            int temp = Integer.parseInt(data80.substring(i * 2 + 4, i * 2 + 6), 16);
            for (int n = 0; n < 8; n++) {
                f++;
                StateEntity stateEntity = new StateEntity();
                stateEntity.setName(f + "F");
                String info;
                if (Y15Model.isBitV1(temp, n)) {
                    info = "断线";
                    stateEntity.setOK(false);
                } else {
                    info = "正常";
                    stateEntity.setOK(true);
                }
                stateEntity.setInfo(info);
                entities1.add(stateEntity);
                if (f == fl)
                    break;
            }
            if (f == fl)
                break;
        }
        // Only the main thread attaches the adapter; entities1 is final and not used again here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                HlanAdapter adapter = new HlanAdapter(HlanStateActivity.this, entities1);
                gv_connect_back.setAdapter(adapter);
            }
        });
    }
}
