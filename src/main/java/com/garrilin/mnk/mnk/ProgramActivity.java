/*
 * Shows a fixed table of firmware entries and, when a data row is tapped, programs the device over
 * Bluetooth with the asset file named after that row's version. The tap handler first calls
 * TestProgram, which loads the ".bin" asset and builds or reuses a Program with fixed options,
 * then calls doProgram, which starts programming with a callback. All screen updates go through
 * the main-looper handler as numbered messages: 20 prepares the progress row, 21 sets the percent,
 * 61 and 62 show and hide the dialog, 90 shows a toast and 80 shows a dialog. TestProgram must run
 * before doProgram, because doProgram uses the program field that TestProgram creates.
 */
package com.garrilin.mnk.mnk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.LogUtils;
import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.program.Constants;
import com.garrilin.mnk.program.Program;
import com.garrilin.mnk.program.ProgramProxy;
import com.garrilin.mnk.program.callback.IProgramCallback;
import com.garrilin.mnk.program.core.ProgramOptions;
import com.garrilin.mnk.program.tools.Utils;
import com.garrilin.mnk.tools.DebugContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.UserListView;

public class ProgramActivity extends AppCompatActivity {

    /**
     * Overwritten on every TestProgram call, but the Program is built only once, so it keeps the
     * proxy made from the first connection passed in.
     */
    BluetoothConnection connection;
    private ProgressDialog mProgressDialog;
    private LinearLayout ll_pb;
    private ProgressBar pb;
    private TextView tv_name, tv_value;
    private UserListView lv_show;
    /**
     * Created lazily by TestProgram and reused on later taps; doProgram needs it to be non-null.
     */
    private Program program;

    /**
     * One dialog instance is reused, and an open one is dismissed before the new message is set
     * and it is shown again.
     */
    public void showProgressDialog(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Runs on the main looper, so the programming callbacks can send messages from any thread
     * while the views are still updated on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops updates once the activity is finishing, so no views or dialogs are touched
            // during teardown.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 20:
                    ll_pb.setVisibility(View.VISIBLE);
                    tv_name.setText("烧录：");
                    pb.setMax(100);
                    showProgressDialog("烧录准备...");
                    break;
                case 21:
                    hideProgressDialog();
                    ll_pb.setVisibility(View.VISIBLE);
                    // Two senders post this code: doProgram's callback posts a boxed Integer, and
                    // the tap handler posts code 20 with the string "0". Calling toString before
                    // parsing handles either type; for example, obj 45 becomes "45", then 45, and
                    // the text shows "45%".
                    int value = Integer.parseInt(msg.obj.toString());
                    tv_name.setText("烧录：");
                    pb.setProgress(value);
                    tv_value.setText(value + "%");
                    break;
                case 61:
                    showProgressDialog("");
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 90:
                    ToastUtils.showLong(ProgramActivity.this, msg);
                    break;
                case 80:
                    DialogUtils.showDialog(ProgramActivity.this, msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A setup failure is logged and shown as a toast through code 90 instead of crashing
        // onCreate.
        try {
            initView();
            getData();
        } catch (Exception e) {
            LogModel.printEx("YT**ProgramActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }

    }

    private void initView() {
        lv_show = (UserListView) findViewById(R.id.lv_show);
        ll_pb = (LinearLayout) findViewById(R.id.ll_pb);
        pb = (ProgressBar) findViewById(R.id.pb);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_value = (TextView) findViewById(R.id.tv_value);
        lv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int itemPotion = position;
                // row 0 is the header row
                if (itemPotion > 0) {
                    try {
                        TextView tv_version = (TextView) view.findViewById(R.id.tv_version);
                        // The trimmed version text plus ".bin" is the asset name, so the row
                        // "V10.02-F373.03-L01.03s" loads "V10.02-F373.03-L01.03s.bin".
                        String version_name = tv_version.getText().toString().trim();
                        LogModel.i("YT**ProgramActivity", "v：" + version_name);

                        TestProgram(ProgramActivity.this, DebugContext.getGlobalContext().connection, version_name + ".bin");
                        // Sent after TestProgram succeeds, so the progress row and the preparing
                        // dialog appear only once the asset has loaded; the first code 21 update
                        // hides that dialog.
                        handler.sendMessage(handler.obtainMessage(20, "0"));
                        doProgram();
                    } catch (Exception e) {
                        // Any failure here, including the IllegalStateException for an unreadable
                        // asset, is shown as a dialog, and doProgram is then not reached.
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    }
                }
            }
        });
    }

    /**
     * Entry 0 holds the column labels and acts as the header row that the click listener skips.
     * The adapter is attached through handler.post, so it is set on the main thread.
     */
    private void getData() {
        final List<ProgramEntity> list = new ArrayList<>();
        ProgramEntity entity = new ProgramEntity();
        entity.setName("程式所属");
        entity.setVersion("版本号");
        list.add(entity);
        entity = new ProgramEntity();
        entity.setName("主控板");
        entity.setVersion("V10.02-F373.03-L01.03s");
        list.add(entity);
        entity = new ProgramEntity();
        entity.setName("底层驱动");
        entity.setVersion("WISE3000-B-V0406-L7007-20230408");
        list.add(entity);
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProgramAdapter adapter = new ProgramAdapter(ProgramActivity.this, list);
                lv_show.setAdapter(adapter);
            }
        });
    }

    public void TestProgram(Context context, BluetoothConnection connection, String name) {
        this.connection = connection;
        // If the asset could not be read, readAssetsFile returns null and programming is not
        // started.
        byte[] bin = readAssetsFile(context, name);
        if (bin == null) {
            throw new IllegalStateException("Cannot read asset: " + name);
        }
        // Station 1, timeout 300, four retries and adaptive baud rate are fixed for every file;
        // only the binary changes with the tapped row.
        ProgramOptions options = new ProgramOptions.Builder()
                .setBinResource(bin)
                .setStation(1)
                .setTimeout(300)
                .setRetryCount(4)
                .setBaudRate(Constants.BaudRate.ADAPTIVE)
                .build();

        if (program == null) {
            program = new Program(new ProgramProxy(connection));
        }
        program.setProgramOptions(options);
    }

    public void doProgram() {
        program.startProgram(new IProgramCallback() {
            @Override
            public void programing(int current, int total) {
                LogModel.i("YT**ProgramActivity", "当前烧录中current:" + current + "\ntotal:" + total);
                // Progress is reported only from current 2 onward. The percent is truncated toward
                // zero: for example, 3 of 8 gives 0.375 × 100 = 37.5, which becomes 37.
                if (current > 1) {
                    int value = (int) ((current * 1.0f / total) * 100);
                    handler.sendMessage(handler.obtainMessage(21, value));
                }
            }

            @Override
            public void finish() {
                LogUtils.i("YT**ProgramActivity", "烧录结束");
                // The handler processes messages in the order they are sent, so the dialog is
                // hidden before the result dialog opens.
                handler.sendMessage(handler.obtainMessage(62));
                handler.sendMessage(handler.obtainMessage(80, "烧录结束"));
            }

            @Override
            public void onError(int errorCode) {
                // Utils splits the single error code into a main part and a secondary part, and
                // both appear in the failure text.
                String temp = "烧录失败mainErrorCode:" + Utils.parseResult2Main(errorCode) + "\nsecondaryErrorCode:" + Utils.parseResult2Secondary(errorCode);
                LogModel.i("YT**ProgramActivity", temp);
                handler.sendMessage(handler.obtainMessage(62));
                handler.sendMessage(handler.obtainMessage(80, temp));
            }
        });
    }


    /**
     * The size comes from available(), and the buffer is filled by a single read. Returns null
     * when the asset cannot be opened or read.
     */
    public byte[] readAssetsFile(Context context, String fileName) {
        InputStream is = null;
        byte[] buffer = null;
        try {
            is = context.getAssets().open(fileName);
            int length = is.available();
            buffer = new byte[length];
            is.read(buffer);
            is.close();
        } catch (Exception ex) {
            buffer = null;
            ex.printStackTrace();
            LogModel.i("YT**ProgramActivity", "initFilee=" + ex);
        }
        // The buffer is logged after the try block, so this line also runs when reading failed and
        // buffer is null.
        LogModel.i("YT**ProgramActivity", "buffer:" + StringUtils.ByteArrayToString(buffer));
        return buffer;
    }
}
