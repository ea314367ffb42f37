package com.garrilin.step.view.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.step.model.bean.DecryBean;
import com.garrilin.step.tool.bind.IoTServerGenerate;
import com.garrilin.step.tool.bind.ProtoUtil;
import com.garrilin.step.ttoperator.ScanDeviceActivity;
import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.ttoperator.event.ConnectStatue;
import com.garrilin.step.ttoperator.util.ByteUtil;
import com.garrilin.step.ttoperator.util.Protocol;
import com.garrilin.step.view.dialog.WorkStatueDialog;
import com.garrilin.step.view.log.LogActivity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import zaltafen.yt.R;

/**
 * IoT certification screen: connects to a board, reads its lift number and its EID (the board's
 * PH record decoded by the server), opens the lift's binding relations and the parts' work state.
 * Results are appended to tvLog.
 */
public class CertificationActivity extends BaseActivity {

    @BindView(R.id.topBar)
    QMUITopBarLayout topBarLayout;
    @BindView(R.id.tv_log)
    TextView tvLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.certification_view);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        topBarLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());
        topBarLayout.setTitle("设备认证");
        topBarLayout.setSubTitle(getBtService().isConnected() ? getBtService().getBtName()
                : getString(R.string.unConnect));
    }

    @OnClick({R.id.tv_log, R.id.search, R.id.close})
    @SuppressLint("NonConstantResourceId")
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.tv_log:
                startActivity(new Intent(this, LogActivity.class));
                break;
            case R.id.search:
                startActivity(new Intent(this, ScanDeviceActivity.class));
                break;
            case R.id.close:
                getBtService().disconnect();
                break;
        }
    }

    @OnClick({R.id.btn_authority, R.id.btn_sn, R.id.unBind, R.id.device_statue})
    @SuppressLint("NonConstantResourceId")
    public void onViewSignClick(View view) {
        if (!getBtService().isConnected()) {
            log(getString(R.string.unConnect));
            return;
        }
        switch (view.getId()) {
            case R.id.btn_sn:
                new Thread(() -> {
                    String liftNo = readLiftNo();
                    runOnUiThread(() -> log("电梯编号：" + (liftNo == null ? "读取失败" : liftNo)));
                }).start();
                break;
            case R.id.btn_authority:
                new Thread(() -> {
                    String eid = readEid();
                    runOnUiThread(() -> log("EID：" + (eid == null ? "读取失败" : eid)));
                }).start();
                break;
            case R.id.unBind:
                // Binding and unbinding are kept by the server per lift: open the lift's relations.
                new Thread(() -> {
                    String liftNo = readLiftNo();
                    runOnUiThread(() -> {
                        if (liftNo == null) {
                            log("电梯编号：读取失败");
                            return;
                        }
                        Intent intent = new Intent(this, ElevatorEidActivity.class);
                        intent.putExtra("liftId", liftNo);
                        startActivity(intent);
                    });
                }).start();
                break;
            case R.id.device_statue:
                new WorkStatueDialog(this).create().show();
                break;
        }
    }

    /**
     * "AU": the 8-char lift number at chars 5..12 of the reply, or null.
     */
    private String readLiftNo() {
        login(false);
        String frame = Protocol.packageFrame("AU");
        byte[] read = getBtService().writeSync(frame.getBytes(StandardCharsets.ISO_8859_1), 500L);
        if (read == null || read.length < 13) {
            return null;
        }
        return new String(read, 5, 8, StandardCharsets.ISO_8859_1).trim();
    }

    /**
     * The board's PH record, decoded by the server's ec/defaultDecrypt, as InitUtil reads it at
     * connect: the EID is the first 34 chars of the decoded data. Null on any failure.
     */
    private String readEid() {
        IoTServerGenerate generate = new IoTServerGenerate("PH", 0, 0);
        byte[] res = getBtService().writeSync(generate.build(), 500L, "PH");
        if (res == null) {
            return null;
        }
        try {
            Map<String, Object> maps = new HashMap<>();
            maps.put("inBin", ByteUtil.bytesToHexString(ProtoUtil.getBodyBind(res, 4)));
            String json = generate.readRSFromServer("ec/defaultDecrypt", "GET", maps);
            DecryBean obj = new Gson().fromJson(json, DecryBean.class);
            if (obj == null || obj.getCode() != 200 || obj.getData() == null || obj.getData().length() < 34) {
                return null;
            }
            return obj.getData().substring(0, 34);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void log(String text) {
        tvLog.append(text + "\n");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void acceptInfo(ConnectStatue statue) {
        switch (statue.getState()) {
            case BaseBtService.STATE_CONNECTING:
                topBarLayout.setSubTitle(R.string.connecting);
                break;
            case BaseBtService.STATE_CONNECTED:
                topBarLayout.setSubTitle(getString(R.string.connected, getBtService().getBtName()));
                break;
            default:
                topBarLayout.setSubTitle(R.string.disconnect);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
