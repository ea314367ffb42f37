/*
 * Lets the user read or write one PMDR parameter by its four-character address, showing its
 * current, max, min and default values. The radio group switches between read and write mode, and
 * the single button calls Read or Write. Both throw on bad input, and the button listener passes
 * the exception as message 80 to the main-thread handler, which shows it as a dialog. A background
 * thread counts minutes in the tcnt column of the pmdr table and closes the page through message 0
 * once the count passes 60000. A second thread fetches the MFG string that the More menu uses, and
 * onDestroy stops the counting loop by clearing cango.
 */
package zaltafen.yt.ytpmdr;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garrilin.view.dialog.DialogList;

import java.util.List;
import java.util.concurrent.TimeUnit;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytpmdr.activity.DrMoreActivity;
import zaltafen.yt.ytpmdr.activity.LocalDrActivity;
import zaltafen.yt.ytpmdr.model.DrModel;
import zaltafen.yt.ytpmdr.model.DrPage;

public class DrParamActivity extends LocalDrActivity {  // PMDR Parameter page
    private EditText address;
    private RadioButton rbread;
    private RadioButton rbwrite;
    private LinearLayout linearnew;
    private Button bt_click;
    private EditText olddata;
    private EditText newdata;
    private TextView maxpara;
    private TextView minpara;
    private TextView depara;
    /**
     * Set by the radio group. When true, the button runs Write, and focus changes on the two data
     * fields re-read the address.
     */
    private boolean IsWrite = false;
    private DialogList dialogList;

    /**
     * These fields are parsed from the last Read reply. Write checks the new value against intMax
     * and intMin, and refuses the address when the fourth character of strProperty is '8'.
     */
    private int intCurrent;
    private int intMax;
    private int intMin;
    private int intDefault;
    private int intModify;
    private String strProperty;

    private Thread timeThread;
    /**
     * cango keeps the minute loop running and is cleared by onDestroy and by message 0. TCNTNow
     * starts from the stored tcnt value and is written back after each increment.
     */
    private boolean cango = true;
    private int TCNTNow = 0;

    /**
     * Filled by the preapre thread and passed to FunctionModel.selectItem3 when the More menu
     * opens.
     */
    private String mfg;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_dr_param;
    }

    public static void jump(Context context) {
        Intent intent = new Intent(context, DrParamActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initTitle();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens DrMoreActivity and closes this page, the same as the title back
        // button. Returning true skips the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//监控/拦截/屏蔽返回键
            DrMoreActivity.jump(mContext);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initTitle() {
        initTitle(getString(R.string.parameter));
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                DrMoreActivity.jump(mContext);
                finish();
            }
        });
        initMore(new TCallback() {
            @Override
            public void click(View v) {
                // Any list dialog left from an earlier tap is dismissed before a new one is built.
                if (dialogList != null) {dialogList.cancel();}
                try {
                    List<String> ddd = FunctionModel.selectItem3(mContext, mfg);
                    DrPage drPage = new DrPage(mContext);

                    dialogList = new DialogList.Builder(mContext)
                            .setMessage(getString(R.string.parameter))
                            .setList(drPage.getListParam(ddd))
                            .setOnClickCallBack(new DialogList.ItemClick() {
                                @Override
                                public void click(String name) {
                                    // DrPage opens the page for the chosen entry, then this page
                                    // closes.
                                    drPage.jumpParam(name);
                                    if (dialogList != null) {dialogList.cancel();}
                                    finish();
                                }
                            })
                            .create();
                    dialogList.show();
                    dialogList.setSize(mContext);
                } catch (Exception e) {
                    LogModel.printEx("YT**DrParamActivity", e);
                    // Failures while building the list reach the user as a long toast through
                    // message 90.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        });
    }

    private void initView() {
        address = (EditText) findViewById(R.id.pmdrparadre);
        olddata = (EditText) findViewById(R.id.pmdrparolde);
        newdata = (EditText) findViewById(R.id.pmdrparnewe);

        maxpara = (TextView) findViewById(R.id.pmdrparmax);
        minpara = (TextView) findViewById(R.id.pmdrparmin);
        depara = (TextView) findViewById(R.id.pmdrpardef);

        linearnew = (LinearLayout) findViewById(R.id.linearparanew);
        rbread = (RadioButton) findViewById(R.id.paraRadioButton1);
        rbwrite = (RadioButton) findViewById(R.id.paraRadioButton2);
        RadioGroup rbgroup = (RadioGroup) findViewById(R.id.pararb1);
        rbgroup.setOnCheckedChangeListener(new CheckedChangeEvent());
        bt_click = (Button) findViewById(R.id.pmdrparabt);
        bt_click.setOnClickListener(new BTClick());

        // All three fields share the focus listener, but only olddata and newdata react to it.
        address.setOnFocusChangeListener(new FocusChange());
        address.setHint(Messages.getString("FormPara.0"));

        olddata.setOnFocusChangeListener(new FocusChange());
        olddata.setHint(Messages.getString("FormPara.1"));

        newdata.setOnFocusChangeListener(new FocusChange());
        newdata.setHint(Messages.getString("FormPara.2"));

        SQLiteDatabase sql;
        Cursor cursor = null;
        try {
            sql = MyDBHelper.getDBHelper(this).openLink();
            // Loads the saved minute count from the first row of pmdr, so the limit carries over
            // between visits. With no rows, TCNTNow stays 0.
            cursor = sql.rawQuery("select tcnt from pmdr", new String[]{});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                TCNTNow = Integer.parseInt(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The link is closed even when the query or the integer parse throws.
            MyDBHelper.getDBHelper(this).closeLink();
        }

        timeRead wm = new timeRead();
        timeThread = new Thread(wm);
        timeThread.start();

        // The MFG lookup runs on its own thread. A failure is only logged and leaves mfg unset.
        new Thread() {
            @Override
            public void run() {
                super.run();
                preapre();
            }
        }.start();
    }

    private void preapre() {
        try {
            mfg = DrModel.getMFG();
        } catch (Exception e) {
            LogModel.printEx("YT**DrParamActivity", e);
        }
    }

    private void Read() throws Exception {
        // The address must be exactly four characters. Otherwise the field is cleared and focused,
        // and the exception carries the localized message.
        if (address.getText().toString().length() != 4) {
            address.setText("");
            address.requestFocus();
            throw new Exception(Messages.getString("FormPara.11"));
        }

        // The reply is hex text read at fixed offsets, four characters per field: 6 is current, 10
        // max, 14 min, 18 property (kept as text) and 22 default. For example, a field "00C8"
        // parses to 200.
        String strRead = PMDRRW.ReadSingle(address.getText().toString().toUpperCase(), 0x05, 150);
        intCurrent = Integer.parseInt(strRead.substring(6, 10), 16);
        intMax = Integer.parseInt(strRead.substring(10, 14), 16);
        intMin = Integer.parseInt(strRead.substring(14, 18), 16);
        intDefault = Integer.parseInt(strRead.substring(22, 26), 16);
        strProperty = strRead.substring(18, 22);

        olddata.setText(String.valueOf(intCurrent));
        maxpara.setText(getString(R.string.max_v) + String.valueOf(intMax));
        minpara.setText(getString(R.string.min_v) + String.valueOf(intMin));
        depara.setText(getString(R.string.default_v) + String.valueOf(intDefault));
    }

    private void Write() throws Exception {
        if (address.getText().toString().length() != 4) {
            address.setText("");
            address.requestFocus();
            throw new Exception(Messages.getString("FormPara.19"));
        }
        // Addresses starting with '2' are refused before any device access.
        if (address.getText().toString().charAt(0) == '2') {
            address.setText("");
            address.requestFocus();
            throw new Exception(Messages.getString("FormPara.22"));
        }

        if (newdata.getText().toString().isEmpty()) {
            newdata.setText("");
            newdata.requestFocus();
            throw new Exception(Messages.getString("FormPara.24"));
        }
        // Read the current address again so strProperty, max and min belong to the address being
        // written.
        Read();
        // A property whose fourth character is '8' is refused, and all three fields are cleared.
        if (strProperty.charAt(3) == '8') {
            address.setText("");
            olddata.setText("");
            newdata.setText("");
            address.requestFocus();
            throw new Exception(Messages.getString("FormPara.29"));
        } else {
            // The new value is read as decimal text. Non-numeric input throws
            // NumberFormatException, which reaches the same dialog path as the other errors.
            intModify = Integer.parseInt(newdata.getText().toString(), 10);
            // Both bounds are inclusive: with min 0 and max 100, 100 is accepted and 101 is
            // refused.
            if (intModify > intMax || intModify < intMin) {
                newdata.setText("");
                throw new Exception(Messages.getString("FormPara.31"));
            }

            // Produces four lowercase hex digits, zero padded, so 300 becomes "012c". Only the
            // address is upper-cased.
            String strModify = String.format("%04x", intModify); // to Hex

            PMDRRW.WriteSingle(address.getText().toString().toUpperCase(), strModify, 150);

            //Read the modified value from PMDR
            intCurrent = Integer.parseInt(PMDRRW.ReadSingle(address.getText().toString().toUpperCase(), 0x05, 150).substring(6, 10), 16);
            // olddata shows the value read back after the write, not the typed one.
            olddata.setText(String.valueOf(intCurrent));
            newdata.setText("");

            // The confirmation has a single negative button that only dismisses it.
            AlertDialog dclose = new AlertDialog.Builder(this).setMessage(Messages.getString("FormPara.34")).setTitle(Messages.getString("FormPara.35")).setNegativeButton(Messages.getString("FormPara.36"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            }).create();
            dclose.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The minute loop sees this at its next check, after its current sleep ends.
        cango = false;
    }

    class CheckedChangeEvent implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Read mode hides the new-value row and relabels the button, while write mode shows
            // the row.
            if (checkedId == rbread.getId()) {
                IsWrite = false;
                linearnew.setVisibility(View.GONE);
                bt_click.setText(getString(R.string.read));
            } else if (checkedId == rbwrite.getId()) {
                IsWrite = true;
                linearnew.setVisibility(View.VISIBLE);
                bt_click.setText(getString(R.string.write));
            }
        }
    }

    class BTClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                // Errors from either path, including parse failures, are sent as message 80 with
                // the exception as its object.
                if (IsWrite == false) { //button Read
                    Read();
                } else if (IsWrite == true) {
                    Write();
                }
            } catch (Exception e) {
                handler.sendMessage(handler.obtainMessage(80, e));
            }
        }
    }

    class FocusChange implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            try {
                // In write mode, focus entering or leaving either data field re-reads the address,
                // refreshing the current value and the limits.
                if (v == address) {

                } else if (v == olddata) {
                    if (IsWrite == true) {
                        Read();
                    }
                } else if (v == newdata) {
                    if (IsWrite == true) {
                        Read();
                    }
                }
            } catch (Exception e) {
                handler.sendMessage(handler.obtainMessage(80, e));
            }
        }
    }

    class timeRead implements Runnable {

        @Override
        public void run() {
            while (cango) {
                try {
                    // Past 60000, the loop posts message 0 instead of counting. The handler then
                    // clears cango and closes the page.
                    if (TCNTNow > 60000) {
                        handler.sendMessage(handler.obtainMessage(0));
                    } else {
                        // Each pass adds one and writes it to every row of pmdr, since the update
                        // has no where clause. It then sleeps 60000 ms, so the count is in
                        // minutes.
                        TCNTNow += 1;
                        SQLiteDatabase sql;
                        try {
                            ContentValues cv = new ContentValues();
                            cv.put("tcnt", String.valueOf(TCNTNow));
                            sql = MyDBHelper.getDBHelper(DrParamActivity.this).openLink();
                            sql.update("pmdr", cv, null, null);
                        } finally {
                            MyDBHelper.getDBHelper(DrParamActivity.this).closeLink();
                        }
                        TimeUnit.MILLISECONDS.sleep(60000);
                    }
                } catch (Exception e) {
                    // Errors are shown as a toast (message 90), and the loop carries on.
                    handler.sendMessage(handler.obtainMessage(90, e));
                }
            }
        }
    }

    /**
     * Bound to the main looper, so messages posted by the worker threads are handled where views
     * can be changed. Messages that arrive while the page is finishing are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 0:
                        cango = false;
                        finish();
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                }
            } catch (Exception ee1) {
                LogModel.printEx("YT**DrParamActivity", ee1);
            }
        }
    };
}
