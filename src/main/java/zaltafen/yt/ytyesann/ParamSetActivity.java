/*
 * Dialog-sized screen for reading and writing one device parameter. Its address comes in the
 * Intent extra "param" and its label in "name". setData runs on worker threads, fetching the
 * current, maximum and minimum values through YTESRW.ReadMPU, and posts their display to the main
 * thread. The set button writes the typed value through EsModel.writeMPUG and then reads the
 * values back. The handler switches the set button's style around each write and shows dialog or
 * toast messages. Leaving by the back key or the back button returns RESULT_OK.
 */
package zaltafen.yt.ytyesann;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytyesann.model.EsMPUG;
import zaltafen.yt.ytyesann.model.EsModel;

public class ParamSetActivity extends Activity {

    private TextView tv_name;
    private TextView tv_old;
    private TextView tv_max;
    private TextView tv_min;
    private EditText et_new;
    private Button bt_set;

    private String name;
    private String param;

    /**
     * Bound to the main looper so worker threads can send to it; messages that arrive after
     * finishing are dropped. Codes 1 and 2 switch the set button's style, 80 opens a confirm
     * dialog and 90 shows a toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing())
                return;

            switch (msg.what) {
                case 1:
                    StyleUtils.changeButton(bt_set, 0);
                    break;
                case 2:
                    StyleUtils.changeButton(bt_set, 1);
                    break;
                case 80:
                    CustomDialog.showAlertDialog(ParamSetActivity.this, LogModel.getMsg(msg),
                            getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                }

                                @Override
                                public void clickNegative() {

                                }
                            });
                    break;
                case 90:
                    Toast.makeText(ParamSetActivity.this, LogModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_param_set);

        // Sizes the window to three quarters of the screen width, so 1080 px gives 810 px, with
        // the height fitting its content.
        WindowManager manager = getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        if (manager != null) {
            manager.getDefaultDisplay().getMetrics(dm);
        } else {
            // Without a WindowManager the window cannot be sized, so creation stops here.
            throw new AssertionError();
        }
        int width = dm.widthPixels;
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = width * 3 / 4;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(p);

        // Views must exist before initData, which fills in the label and starts the first read.
        initView();
        initData();
    }

    private void initView() {
        tv_name = findViewById(R.id.tv_name);
        tv_old = findViewById(R.id.tv_old);
        tv_max = findViewById(R.id.tv_max);
        tv_min = findViewById(R.id.tv_min);
        et_new = findViewById(R.id.et_new);

        bt_set = findViewById(R.id.bt_set);
        StyleUtils.changeButton(bt_set, 1);
        bt_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Style 0 is applied before the worker starts. The finally block always sends 2 to
                // restore style 1, including after the empty-input return.
                handler.sendMessage(handler.obtainMessage(1));
                // Text is taken on the UI thread; the worker uses only this copy.
                final String temp = et_new.getText().toString();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (TextUtils.isEmpty(temp)) {
                                handler.sendMessage(handler.obtainMessage(80, "请输入新值"));
                                return;
                            }

                            // With no param nothing is written or reported, but message 2 still
                            // restores the button.
                            if (!TextUtils.isEmpty(param)) {
                                // Decimal input is sent as uppercase hex of at least four digits,
                                // so "300" becomes "012C". Non-numeric text throws and shows as a
                                // toast.
                                EsModel.writeMPUG(param, String.format("%04X", Integer.parseInt(temp)));
                                // A short pause after the write comes before reading back the
                                // value and limits. The longer pause that follows delays the
                                // success toast and the button reset.
                                Thread.sleep(100);
                                setData();
                                Thread.sleep(1000);
                                handler.sendMessage(handler.obtainMessage(90, getString(R.string.successfully)));
                            }
                        } catch (Exception e) {
                            LogModel.printEx("**ParamSetActivity", e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        } finally {
                            handler.sendMessage(handler.obtainMessage(2));
                        }
                    }
                }.start();
            }
        });

        Button bt_back = findViewById(R.id.bt_back);
        StyleUtils.changeButton(bt_back, 1);
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Without an Intent, name and param stay null and setData returns at once.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            name = intent.getStringExtra("name");
            param = intent.getStringExtra("param");
        }
        LogModel.i("**ParamSetActivity", "param:" + param);

        tv_name.setText(name);

        // The first read runs on a worker thread; its errors appear as a toast.
        new Thread() {
            @Override
            public void run() {
                try {
                    setData();
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }.start();
    }

    private void setData() throws Exception {
        if (TextUtils.isEmpty(param)) {
            return;
        }

        // Reads five words from the parameter's address. Reply characters 6–9 hold the current
        // value, 10–13 the maximum and 14–17 the minimum, each as 16-bit hex; for example, "012C"
        // displays as 300.
        final String data = YTESRW.ReadMPU(param, 5, 150, 1);
        // Parsing runs on the main thread because it sets views. A short or malformed reply throws
        // there and shows as a toast.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int temp_old = Integer.parseInt(data.substring(6, 10), 16);
                    // For parameters "0018" and "000B" the value is shown as a name from EsMPUG;
                    // any other parameter shows the plain number.
                    switch (param) {
                        case "0018":
                            tv_old.setText(EsMPUG.getPumpType(temp_old));
                            break;

                        case "000B":
                            tv_old.setText(EsMPUG.getOilSwitchType(temp_old));
                            break;

                        default:
                            tv_old.setText("" + temp_old);
                            break;
                    }
                    tv_max.setText("" + Integer.parseInt(data.substring(10, 14), 16));
                    tv_min.setText("" + Integer.parseInt(data.substring(14, 18), 16));
                } catch (Exception e) {
                    LogModel.printEx("**ParamSetActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns RESULT_OK in the same way as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
