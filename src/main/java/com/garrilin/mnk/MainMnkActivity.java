package com.garrilin.mnk;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.controller.BluetoothBaseActivity;
import com.garrilin.mnk.controller.ImportPackageActivity;
import com.garrilin.mnk.controller.LocalDebugActivity;
import com.garrilin.mnk.mnk.ExportPackageActivity;
import com.garrilin.mnk.mnk.MnkModel;
import com.garrilin.mnk.tools.ActivityUtils;
import com.garrilin.mnk.tools.DebugContext;
import com.garrilin.mnk.tools.TaskUtils;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

/**
 * Entry of the MNK tool (ToolMenuActivity "mnk_tool", ReadActivity for SYI/MONARCH). It copies the
 * signed-in user into tbl_mob_ctl and refreshes the parameter table list (MnkModel.downData), opens
 * the debug context, then connects the board by Bluetooth; once connected, LocalDebugActivity runs
 * the pre-tasks and shows the parameter groups. This screen holds the connection and the context
 * for the screens above it; import and export of a parameter package start from here as well.
 * Leaving it closes the connection and moves the records read from the board to the upload tables.
 */
public class MainMnkActivity extends BluetoothBaseActivity {

    private static final String TAG = "YT**MainMnkActivity";

    private TextView tvState;
    private boolean ready = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.register(this);
        setContentView(R.layout.activity_mnk_main);
        displayActionBar(R.string.mnk_tool);

        tvState = findViewById(R.id.tv_state);
        Button btConnect = findViewById(R.id.bt_connect);
        Button btImport = findViewById(R.id.bt_import);
        Button btExport = findViewById(R.id.bt_export);

        btConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ready) {
                    return;
                }
                if (isConnected()) {
                    LocalDebugActivity.jump(MainMnkActivity.this);
                } else {
                    startBluetooth();
                }
            }
        });
        btImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkConnected()) {
                    ImportPackageActivity.jump(MainMnkActivity.this);
                }
            }
        });
        btExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkConnected()) {
                    ExportPackageActivity.jump(MainMnkActivity.this);
                }
            }
        });
        tvState.setText(R.string.disconnect);

        prepare();
    }

    /**
     * 准备数据(后台线程)：用户数据与参数表列表，然后建立调试上下文。Without a user row in tbl_mob_ctl
     * there is no context and the screen closes.
     */
    private void prepare() {
        TaskUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                MnkModel.initDB(MainMnkActivity.this);
                try {
                    MnkModel.downData(MainMnkActivity.this);
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                }
                boolean created;
                try {
                    DebugContext.create(MainMnkActivity.this);
                    created = DebugContext.getGlobalContext().user != null;
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    created = false;
                }
                final boolean ok = created;
                TaskUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (!ok) {
                            DebugContext.destroy();
                            // 无用户数据，请先登录并同步
                            Toast.makeText(MainMnkActivity.this, "\u65e0\u7528\u6237\u6570\u636e\uff0c\u8bf7\u5148\u767b\u5f55\u5e76\u540c\u6b65", Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        ready = true;
                        startBluetooth();
                    }
                });
            }
        });
    }

    private boolean isConnected() {
        DebugContext context = DebugContext.getGlobalContext();
        return context != null && context.connection != null && !context.connection.isClosed();
    }

    private boolean checkConnected() {
        if (ready && isConnected()) {
            return true;
        }
        Toast.makeText(this, R.string.connect_bluetooth_first, Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public void onConnectStateChanged() {
        switch (getConnectState()) {
            case disconnect:
                tvState.setText(R.string.disconnect);
                break;
            case connecting:
                tvState.setText(R.string.connecting_bluetooth);
                break;
            case connected:
                tvState.setText(R.string.connected_bluetooth);
                Toast.makeText(this, R.string.connected_bluetooth, Toast.LENGTH_SHORT).show();
                // 连接成功后进入本地调试(前置任务、参数组)
                LocalDebugActivity.jump(this);
                break;
        }
    }

    @Override
    public void onConnected(BluetoothConnection connection) {
        super.onConnected(connection);
    }

    @Override
    public void onDisconnected(String error) {
        super.onDisconnected(error);
        if (error != null) {
            TaskUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectionBreak();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugContext.destroy();
        ActivityUtils.unregister(this);
        final android.content.Context app = getApplicationContext();
        TaskUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // 调试记录(故障、次数、运行统计)转入上传表
                    MnkModel.copyData(app);
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                }
            }
        });
    }
}
