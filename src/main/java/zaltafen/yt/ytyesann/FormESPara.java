/*
 * Lets the user read and change single device parameters through YTESRW, in one of two panels
 * picked by the "ParaType" extra: 0 shows the MPU panel and 1 shows the SRF panel. Typing exactly
 * four characters into an address field sets Addr. In MPU mode this starts one background read
 * that fills the current value and, for some addresses, its limits. In SRF mode isSRF lets the
 * timer task poll that address every 100 ms. The send buttons run Write on a worker thread, which
 * writes the new value and reads it back. All UI updates reach the main thread through handler
 * messages or posted runnables.
 */
package zaltafen.yt.ytyesann;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytyesann.activity.BaseEsActivity;
import zaltafen.yt.ytyesann.model.EsModel;

public class FormESPara extends BaseEsActivity {
    private LinearLayout lnmpu, lnsrf;
    private Button mpusend, srfsend;
    private EditText mpuaddress, mpuolddata, mpunewdata, srfaddress, srfolddata, srfnewdata;
    private TextView mpumax, mpumin, mpudefault, mpuerr, srferr;
    /**
     * Runs task from initViews until onDestroy cancels it; a cancelled Timer cannot take new
     * tasks.
     */
    private Timer timer = new Timer();
    /**
     * paratype stays 2, which matches neither mode, until initViews reads the extra. count holds
     * the last polled SRF value; the timer thread writes it and handler message 0 shows it.
     */
    private int paratype = 2, count;
    /**
     * Only the address watcher assigns Addr, always with a 4-character string. The timer thread,
     * read and Write all use it.
     */
    private String Addr = "";
    /**
     * Gates the timer task. Polling happens only while it is true, so Write and read clear it to
     * keep the timer from reading while they talk to the device.
     */
    private boolean isSRF = false;
    /**
     * Polls one SRF word on the timer thread. Until a 4-character address is entered it polls
     * F200. A failed read is logged and shown as a short toast, and polling goes on at the next
     * tick.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            String Read_rec;
            try {
                if (isSRF) {
                    if (Addr.length() == 4) {
                        Read_rec = YTESRW.ReadSRF(Addr, 1, 100);
                    } else {
                        Read_rec = YTESRW.ReadSRF("F200", 1, 100);
                    }
                    // Takes the first 4-hex-digit word after the 6-character prefix of the reply;
                    // for example "00FA" gives count 250.
                    count = Integer.parseInt(Read_rec.substring(6, 10), 16);
                    handler.sendMessage(handler.obtainMessage(0, "flush"));
                }
            } catch (Exception e) {
                LogModel.printEx("YT**FormESPara", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.es_para;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            lnmpu = (LinearLayout) findViewById(R.id.linearmpu);
            lnsrf = (LinearLayout) findViewById(R.id.esparalinsrf);
            mpusend = (Button) findViewById(R.id.esparabt);
            mpusend.setOnClickListener(new BT_CLICK());
            srfsend = (Button) findViewById(R.id.esparabtsrf);
            srfsend.setOnClickListener(new BT_CLICK());
            mpuaddress = (EditText) findViewById(R.id.esparaadde);
            mpuaddress.addTextChangedListener(txwher);
            mpuolddata = (EditText) findViewById(R.id.esparaolde);
            mpunewdata = (EditText) findViewById(R.id.esparanewe);
            srfaddress = (EditText) findViewById(R.id.esparasrfadde);
            srfaddress.addTextChangedListener(txwher);
            srfolddata = (EditText) findViewById(R.id.esparasrfolde);
            srfnewdata = (EditText) findViewById(R.id.esparasrfnewe);
            mpumax = (TextView) findViewById(R.id.esparamax);
            mpumin = (TextView) findViewById(R.id.esparamin);
            mpudefault = (TextView) findViewById(R.id.esparadef);
            mpuerr = (TextView) findViewById(R.id.esparaerr);
            srferr = (TextView) findViewById(R.id.esparasrferr);
            Intent it = getIntent();
            // Bundle.getInt returns 0 when the key is absent, so a missing ParaType selects the
            // MPU panel. Values other than 0 and 1 leave both panels as the layout sets them and
            // never start polling.
            paratype = it.getExtras().getInt("ParaType");
            if (paratype == 0) {
                setTitle("参数读写",handler);
                lnmpu.setVisibility(View.VISIBLE);
                lnsrf.setVisibility(View.GONE);
            } else if (paratype == 1) {
                setTitle("参数读写",null,handler);
                isSRF = true;
                lnsrf.setVisibility(View.VISIBLE);
                lnmpu.setVisibility(View.GONE);
            }

            // First run after 1 s, then every 100 ms; in SRF mode polling starts at once because
            // isSRF is already true.
            timer.schedule(task, 1000, 100);
        } catch (Exception e) {
            // Any setup failure ends in message 80, whose dialog closes the activity when
            // confirmed.
            handler.sendMessage(handler.obtainMessage(80, e));
        }

    }

    /**
     * Runs on the watcher's worker thread. The device read happens here, and the reply is parsed
     * and shown on the main thread.
     */
    private void read() throws Exception {
        isSRF=false;
        final String Read_rec = YTESRW.ReadMPU(Addr, 5, 150, 1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                int Max, Min, Default;
                int Current = Integer.parseInt(Read_rec.substring(6, 10), 16);
                // Only addresses starting with "0" show max, min and default; the others hide
                // those three labels.
                if (Addr.substring(0, 1).equals("0")) {
                    Max = Integer.parseInt(Read_rec.substring(10, 14), 16);
                    Min = Integer.parseInt(Read_rec.substring(14, 18), 16);
                    // The word at characters 18–22 is skipped; the default is the fifth word.
                    Default = Integer.parseInt(Read_rec.substring(22, 26), 16);
                    mpuolddata.setText(String.valueOf(Current));
                    mpumax.setText("最大值：" + Max);
                    mpumin.setText("最小值：" + Min);
                    mpudefault.setText("默认值：" + Default);
                    mpumax.setVisibility(View.VISIBLE);
                    mpumin.setVisibility(View.VISIBLE);
                    mpudefault.setVisibility(View.VISIBLE);
                } else {
                    mpuolddata.setText(String.valueOf(Current));
                    mpumax.setVisibility(View.GONE);
                    mpumin.setVisibility(View.GONE);
                    mpudefault.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Called from BT_CLICK's worker thread. It converts the typed decimal value to hex, writes it
     * to Addr and reads it back, so the old-data field shows what the device now holds. A
     * non-numeric entry throws, and the caller shows the error in mpuerr.
     */
    private void Write() throws Exception {
        if (paratype == 0) {
            isSRF=false;
            // The decimal text becomes upper-case hex before EsModel.PadLeft pads it to 4 with
            // "0"; for example 300 gives "12C".
            YTESRW.WriteMPU(Addr, EsModel.PadLeft(Long.toString(Integer.parseInt(mpunewdata.getText().toString()), 16).toUpperCase(), 4, "0"), 100);
            final String Read_rec = YTESRW.ReadMPU(Addr, 5, 150, 1);
            final int Current =Integer.parseInt(Read_rec.substring(6, 10), 16);
           handler.post(new Runnable() {
               @Override
               public void run() {
                   mpuolddata.setText(String.valueOf(Current));
                   mpunewdata.setText("");
                   mpuerr.setText("参数修改完成！");
                   mpuerr.setVisibility(View.VISIBLE);
               }
           });
        } else if (paratype == 1) {
            isSRF=false;
            YTESRW.WriteSRF(Addr, EsModel.PadLeft(Long.toString(Integer.parseInt(srfnewdata.getText().toString()), 16).toUpperCase(), 4, "0"), 100);
            final String Read_rec = YTESRW.ReadSRF(Addr, 1, 100);
            final int Current =Integer.parseInt(Read_rec.substring(6, 10), 16);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    srfolddata.setText(String.valueOf(Current));
                    srfnewdata.setText("");
                    srferr.setText("参数修改完成！");
                    srferr.setVisibility(View.VISIBLE);
                }
            });
            isSRF=true;
        }
    }

    /**
     * Bound to the main looper, so worker and timer threads use it for every UI change. Message 0
     * shows the polled SRF value, 1 shows an error in mpuerr, 80 shows a dialog that closes the
     * activity, and 90 shows a toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() are dropped, so the timer or a worker cannot
            // touch views of a closing activity.
            if(isFinishing())return;
            switch (msg.what) {
                case 0:
                   srfolddata.setText(String.valueOf(count));
                    break;
                case 1:
                    mpuerr.setText(LogModel.getMsg(msg));
                    mpuerr.setVisibility(View.VISIBLE);
                    break;
                case 80:
                    new AlertDialog.Builder(FormESPara.this)
                            .setMessage(LogModel.getMsg(msg))
                            .setPositiveButton(getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            finish();

                                        }
                                    })
                            .show();
                    break;
                case 90:
                    ToastUtils.showShort(mContext, msg);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
		// Stops polling before teardown; clearing isSRF also makes a tick already running skip its
		// read.
		if (timer != null) timer.cancel();
        isSRF = false;
        super.onDestroy();
    }

    class BT_CLICK implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Write does blocking device I/O, so it runs off the main thread. Its exceptions come
            // back as message 1 and show in mpuerr.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Write();
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(1, e));
                    }
                }
            }.start();
        }
    }

    TextWatcher txwher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Shared by both address fields. Any edit hides both status labels. Only a length of
        // exactly 4 sets Addr. A shorter or longer text clears both old-data fields and leaves
        // Addr unchanged, so SRF polling continues on the previous address.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                mpuerr.setVisibility(View.INVISIBLE);
                srferr.setVisibility(View.INVISIBLE);
                if (s.toString().length() == 4) {
                    Addr = s.toString();
                    if (paratype == 0) {
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    read();
                                } catch (Exception e) {
                                    handler.sendMessage(handler.obtainMessage(1,e));
                                }
                            }
                        }.start();

                    } else if (paratype == 1) {
                        // SRF mode needs no one-off read. Setting Addr makes the next timer tick
                        // poll the new address.
                        isSRF=true;
                    }
                } else {
                    mpuolddata.setText("");
                    srfolddata.setText("");
                }
            } catch (Exception err) {
                handler.sendMessage(handler.obtainMessage(1, err));
            }
        }

    };
}
