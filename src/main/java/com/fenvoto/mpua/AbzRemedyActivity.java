/*
 * Screen for reading and editing four signed parameters (072B to 072E) through an on-screen
 * keypad, and for writing a fixed parameter set. On start a worker thread reads one value that
 * picks which of two label sets to show, then reads the four parameters, converting each from
 * 16-bit two's-complement hex divided by 10. The keypad edits whichever field `location` selects,
 * and the confirm key range-checks it. Upload writes each changed field back as hex, then rereads
 * all four and writes to `modeFF`. Worker threads reach the UI only through `handler`, either by
 * numbered messages for progress, toast and dialog or by posted runnables.
 */
package com.fenvoto.mpua;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenvoto.mpua.activity.LocalY15Activity;
import com.fenvoto.mpua.models.InvModel;
import com.fenvoto.mpua.models.Y15RW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.widget.UserGridView;

/**
 * Registers itself as the click listener for the four value fields, the back icon and the three
 * buttons, so onClick routes every one of those taps by view id.
 */
public class AbzRemedyActivity extends LocalY15Activity implements android.view.View.OnClickListener {

    private TextView tv_info;
    private TextView el_type;
    private TextView tv_show_2b;
    private TextView tv_show_2c;
    private TextView tv_show_2d;
    private TextView tv_show_2e;
    private TextView current_2b;
    private TextView current_2c;
    private TextView current_2d;
    private TextView current_2e;
    private TextView value_2b;
    private TextView value_2c;
    private TextView value_2d;
    private TextView value_2e;

    private LinearLayout ll_keyboard;
    private LinearLayout ll_ok;
    /**
     * Selects the field the keypad edits: 1 to 4 mean 2B, 2C, 2D and 2E. The initial 0 selects
     * none, so keypad, back and confirm taps change nothing until a field has been tapped.
     */
    private int location;
    private Animation enterAnim;
    private Animation exitAnim;

    /**
     * Placeholder text loaded in initData. A value field that is empty or still shows this text
     * counts as unchanged, and writeValue skips it.
     */
    private String modify;
    /**
     * Address passed to Y15RW.writeAddr after each write sequence; this class does not reassign
     * it.
     */
    private long modeFF = 4225248L;

    /**
     * 页面操作
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 70:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 71:
                        hideProgressDialog();
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 80:
                        hideProgressDialog();
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 72:
                        ToastUtils.showLong(mContext, "修改值范围：30到150；-150到-30");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // A failure while showing UI is reported back to this same handler as a toast.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    @Override
    protected int getContentViewId() {
        // Layout resource for this screen; it must contain every id looked up in initView and
        // setupView.
        return R.layout.activity_abz_remedy;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // initView must run first, because initData writes placeholders into the value fields that
        // initView looks up. Any exception here is only logged, not shown.
        try {
            initView();
            initData();
            initAnim();
        } catch (Exception e) {
            LogModel.printEx("YT**AbzRemedyActivity", e);
        }
    }

    /**
     * Puts the placeholder in each value field, then starts a worker thread that reads the value
     * choosing the label set and calls readValue. Errors become a dialog, and the finally block
     * hides the progress dialog whichever way the thread ends.
     */
    private void initData() {
        modify = getString(R.string.modify);
        value_2b.setText(modify);
        value_2c.setText(modify);
        value_2d.setText(modify);
        value_2e.setText(modify);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Progress is requested before the reads, so it is visible while they block
                    // this thread.
                    handler.sendMessage(handler.obtainMessage(70));
                    setTitle(getString(R.string.abz_remedy));
                    startRead(handler);//连读
                    // Takes characters 6 and 7 of the string returned for this read. Only "81"
                    // selects the left-hung labels; any other value selects the right-hung set, in
                    // which each field's travel direction and usual sign are swapped.
                    String bData = Y15RW.readAddr(0x80040A,3).substring(6,8);
                    if ("81".equals(bData)){
                        // Label changes are posted to the handler because this code runs off the
                        // main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                el_type.setText("当前电梯为左挂");
                                tv_show_2b.setText("电梯0%载荷下行转矩\n（需在电梯0%载荷时调整，通常为正）");
                                tv_show_2c.setText("电梯100%载荷下行转矩\n（需在电梯100%载荷时调整，通常为负）");
                                tv_show_2d.setText("电梯0%载荷上行转矩\n（需在电梯0%载荷时调整，通常为正）");
                                tv_show_2e.setText("电梯100%载荷上行转矩\n（需在电梯100%载荷时调整，通常为负）");
                            }
                        });
                    }else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                el_type.setText("当前电梯为右挂");
                                tv_show_2b.setText("电梯0%载荷上行转矩\n（需在电梯0%载荷时调整，通常为负）");
                                tv_show_2c.setText("电梯100%载荷上行转矩\n（需在电梯100%载荷时调整，通常为正）");
                                tv_show_2d.setText("电梯0%载荷下行转矩\n（需在电梯0%载荷时调整，通常为负）");
                                tv_show_2e.setText("电梯100%载荷下行转矩\n（需在电梯100%载荷时调整，通常为正）");
                            }
                        });
                    }
                    // Runs inside the same try, so a failed parameter read also ends in the error
                    // dialog.
                    readValue();
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(71));
                }
            }
        }.start();
    }

    /**
     * Reads the four parameters in the order 2B, 2C, 2D, 2E on the calling worker thread and
     * converts each with hexToDec. It then posts one runnable that shows all four together, so a
     * read that throws leaves every current_ label unchanged.
     */
    private void readValue() throws Exception {
        final String b = hexToDec(InvModel.readModel("072B"));
        final String c = hexToDec(InvModel.readModel("072C"));
        final String d = hexToDec(InvModel.readModel("072D"));
        final String e = hexToDec(InvModel.readModel("072E"));
        handler.post(new Runnable() {
            public void run() {
                current_2b.setText("" + b);
                current_2c.setText("" + c);
                current_2d.setText("" + d);
                current_2e.setText("" + e);
            }
        });
    }

    /**
     * Writes edited fields back on a worker thread, in the order 2B, 2C, 2D, 2E, skipping any
     * field that is empty or shows the placeholder. Each field is checked again with setValueByOk
     * first. A field that fails ends the run at that point: earlier writes stay in place, later
     * fields are not written, and the finally block still hides progress.
     */
    private void writeValue() {
        new Thread() {
            @Override
            public void run() {
                try {
                    handler.sendMessage(handler.obtainMessage(70));
                    // When this check fails, the thrown exception's toString, including its
                    // class-name prefix, is what the error dialog shows.
                    if (Y15Model.isSW1()) {
                        String b = value_2b.getText().toString();
                        if (!TextUtils.isEmpty(b) && !modify.equals(b)) {
                            if (!setValueByOk(value_2b)){
                                return;
                            }
                            // Example: the text "-50" is sent as "FE0C" by decToHex.
                            InvModel.writeModel("072B", decToHex(b));
                        }
                        String c = value_2c.getText().toString();
                        if (!TextUtils.isEmpty(c) && !modify.equals(c)) {
                            if (!setValueByOk(value_2c)){
                                return;
                            }
                            InvModel.writeModel("072C", decToHex(c));
                        }
                        String d = value_2d.getText().toString();
                        if (!TextUtils.isEmpty(d) && !modify.equals(d)) {
                            if (!setValueByOk(value_2d)){
                                return;
                            }
                            InvModel.writeModel("072D", decToHex(d));
                        }
                        String e = value_2e.getText().toString();
                        if (!TextUtils.isEmpty(e) && !modify.equals(e)) {
                            if (!setValueByOk(value_2e)){
                                return;
                            }
                            InvModel.writeModel("072E", decToHex(e));
                        }
                        // The 200 ms pauses separate the last write, the reread that refreshes the
                        // current_ labels, the write to modeFF, and the success dialog.
                        Thread.sleep(200);
                        // Rereads what was stored, so the current_ labels show the value read back
                        // after the write rather than the typed text.
                        readValue();

                        Thread.sleep(200);
                        Y15RW.writeAddr(modeFF, 2, "8004");

                        Thread.sleep(200);
                        handler.sendMessage(handler.obtainMessage(80, getString(R.string.successfully)));
                    } else {
                        throw new Exception(getString(R.string.dip_sw1_on));
                    }
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                } finally {
                    handler.sendMessage(handler.obtainMessage(71));
                }
            }
        }.start();
    }

    /**
     * Looks up every view, makes this activity the click listener for the tappable ones, and then
     * builds the keypad grid.
     */
    private void initView() {
        tv_info = (TextView) findViewById(R.id.tv_info);
        el_type = (TextView) findViewById(R.id.el_type);
        tv_show_2b = (TextView) findViewById(R.id.tv_show_2b);
        tv_show_2c = (TextView) findViewById(R.id.tv_show_2c);
        tv_show_2d = (TextView) findViewById(R.id.tv_show_2d);
        tv_show_2e = (TextView) findViewById(R.id.tv_show_2e);
        current_2b = (TextView) findViewById(R.id.current_2b);
        current_2c = (TextView) findViewById(R.id.current_2c);
        current_2d = (TextView) findViewById(R.id.current_2d);
        current_2e = (TextView) findViewById(R.id.current_2e);
        value_2b = (TextView) findViewById(R.id.value_2b);
        value_2c = (TextView) findViewById(R.id.value_2c);
        value_2d = (TextView) findViewById(R.id.value_2d);
        value_2e = (TextView) findViewById(R.id.value_2e);
        value_2b.setOnClickListener(this);
        value_2c.setOnClickListener(this);
        value_2d.setOnClickListener(this);
        value_2e.setOnClickListener(this);

        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

        Button bt_key_ok = (Button) findViewById(R.id.bt_key_ok);
        bt_key_ok.setOnClickListener(this);

        Button bt_upload = (Button) findViewById(R.id.bt_upload);
        bt_upload.setOnClickListener(this);

        Button bt_abz_remedy1 = (Button) findViewById(R.id.bt_abz_remedy1);
        bt_abz_remedy1.setOnClickListener(this);

        ll_keyboard = (LinearLayout) findViewById(R.id.ll_keyboard);
        ll_ok = (LinearLayout) findViewById(R.id.ll_ok);

        setupView();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Here the back icon acts as a backspace on the selected field; it does not leave
                // the screen.
                switch (location) {
                    case 1:
                        setValueByBack(value_2b);
                        break;
                    case 2:
                        setValueByBack(value_2c);
                        break;
                    case 3:
                        setValueByBack(value_2d);
                        break;
                    case 4:
                        setValueByBack(value_2e);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.value_2b:
                // Selecting a field clears it so typing starts fresh, slides the keypad in, and
                // hides ll_ok until confirm is pressed.
                location = 1;
                value_2b.setText("");
                ll_keyboard.setVisibility(View.VISIBLE);
                ll_keyboard.setAnimation(enterAnim);
                ll_ok.setVisibility(View.GONE);
                break;
            case R.id.value_2c:
                location = 2;
                value_2c.setText("");
                ll_keyboard.setVisibility(View.VISIBLE);
                ll_keyboard.setAnimation(enterAnim);
                ll_ok.setVisibility(View.GONE);
                break;
            case R.id.value_2d:
                location = 3;
                value_2d.setText("");
                ll_keyboard.setVisibility(View.VISIBLE);
                ll_keyboard.setAnimation(enterAnim);
                ll_ok.setVisibility(View.GONE);
                break;
            case R.id.value_2e:
                location = 4;
                value_2e.setText("");
                ll_keyboard.setVisibility(View.VISIBLE);
                ll_keyboard.setAnimation(enterAnim);
                ll_ok.setVisibility(View.GONE);

                break;
            case R.id.bt_key_ok:
                // Confirm range-checks the selected field, and an invalid entry is reset to the
                // placeholder. Either way the keypad then closes and ll_ok returns.
                switch (location) {
                    case 1:
                        setValueByOk(value_2b);
                        break;
                    case 2:
                        setValueByOk(value_2c);
                        break;
                    case 3:
                        setValueByOk(value_2d);
                        break;
                    case 4:
                        setValueByOk(value_2e);
                        break;
                    default:
                        break;
                }
                ll_keyboard.setVisibility(View.GONE);
                ll_keyboard.setAnimation(exitAnim);

                ll_ok.setVisibility(View.VISIBLE);
                break;
            case R.id.bt_upload:
                // Writes happen only here; confirm alone updates the field text and nothing else.
                writeValue();
                break;
            case R.id.bt_abz_remedy1:
                // Asks for confirmation first. Only the positive button runs abzRemedy2, and
                // cancel does nothing.
                CustomDialog.showAlertDialog(mContext,getString(R.string.inv_abz_remedy1)+getString(R.string.enter)+getString(R.string.want_to_continue),getString(R.string.confirm), getString(R.string.cancel), new CustomDialog.CustomClickListener() {
                    @Override
                    public void clickPositive() {
                        abzRemedy2();
                    }
                    @Override
                    public void clickNegative() {
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * If the switch check passes, a worker thread writes fourteen fixed parameter values in the
     * order listed, pauses 100 ms, writes to modeFF, and shows the reset_power message. Otherwise
     * it shows the dip_sw1_on message.
     */
    private void abzRemedy2(){
        new Thread() {
            @Override
            public void run() {
                // Progress is requested before the try, so the finally block always pairs it with
                // a hide.
                handler.sendMessage(handler.obtainMessage(70));
                try {
                    if (Y15Model.isSW1()) {
                        // write a fixed set of inverter parameters, then the mode word
                        InvModel.writeModel("0E00","0000");
                        InvModel.writeModel("0727","0000");
                        InvModel.writeModel("0728","0064");
                        InvModel.writeModel("071C","0001");
                        InvModel.writeModel("071D","0003");
                        InvModel.writeModel("072F","0002");
                        InvModel.writeModel("0704","0258");
                        InvModel.writeModel("0A17","012C");
                        InvModel.writeModel("0A18","0064");
                        InvModel.writeModel("0A19","0010");
                        InvModel.writeModel("0A11","0001");
                        InvModel.writeModel("0A0B","0064");
                        InvModel.writeModel("0A0C","0050");
                        InvModel.writeModel("0A14","0002");
                        Thread.sleep(100);
                        // Runs only after all fourteen writes succeed, because any write that
                        // throws jumps to the catch.
                        Y15RW.writeAddr(modeFF, 2, "8004");
                        Thread.sleep(100);
                        handler.sendMessage(handler.obtainMessage(80, getString(R.string.reset_power)));
                    }else {
                        handler.sendMessage(handler.obtainMessage(80, getString(R.string.dip_sw1_on)));
                    }
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }finally {
                    handler.sendMessage(handler.obtainMessage(71));
                }
            }
        }.start();
    }

    private void initAnim() {
        // Slide-in and slide-out animations for the keypad; onClick sets them when showing or
        // hiding ll_keyboard.
        enterAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
        exitAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
    }

    /**
     * 用SimpleAdapter显示虚拟键盘的Gridview单元格
     */
    private void setupView() {
        // Builds twelve cells in grid order, 1 to 9 then "-", "0", "+". Each cell is a one-entry
        // map keyed "name" that the adapter binds to R.id.key.
        ArrayList<Map<String, String>> valueList = new ArrayList<>();
        for (int i = 1; i < 13; i++) {
            Map<String, String> map = new HashMap<>();
            if (i < 10) {
                map.put("name", String.valueOf(i));
            } else if (i == 10) {
                map.put("name", "-");
            } else if (i == 11) {
                map.put("name", String.valueOf(0));
            } else if (i == 12) {
                map.put("name", "+");
            }
            valueList.add(map);
        }
        UserGridView gv_keyboard = (UserGridView) findViewById(R.id.gv_keyboard);
        SimpleAdapter adapter = new SimpleAdapter(AbzRemedyActivity.this, valueList, R.layout.grid_virtual_keyboard, new String[]{"name"}, new int[]{R.id.key});
        gv_keyboard.setAdapter(adapter);
        gv_keyboard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped cell's label text is the key passed to setValueByKeyboard for the
                // field that location selects.
                TextView key = (TextView) view.findViewById(R.id.key);
                String value = key.getText().toString();
                switch (location) {
                    case 1:
                        setValueByKeyboard(value_2b, value);
                        break;
                    case 2:
                        setValueByKeyboard(value_2c, value);
                        break;
                    case 3:
                        setValueByKeyboard(value_2d, value);
                        break;
                    case 4:
                        setValueByKeyboard(value_2e, value);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Puts the placeholder back through the handler, so this also works when called from
     * writeValue's worker thread.
     */
    private void setModify(final TextView textView) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                textView.setText(modify);
            }
        });
    }

    /**
     * Returns false and restores the placeholder when the text is empty, a lone "-", or outside
     * both 30..150 and -150..-30.
     */
    private boolean setValueByOk(TextView textView) {
        try {
            String value1 = textView.getText().toString();
            if (TextUtils.isEmpty(value1)) {
                setModify(textView);
                return false;
            }
            if ("-".equals(value1)){
                setModify(textView);
                return false;
            }
            int temp = Integer.parseInt(value1);
            // Worked cases: 20 is below 30 and above -30, so it is rejected with toast 72, and so
            // is 151. Both -30 and 150 pass.
            if (temp<30&&temp>-30 || temp>150 || temp<-150){
                handler.sendMessage(handler.obtainMessage(72));
                setModify(textView);
                return false;
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
        return true;
    }

    /**
     * Removes the last character, so "-12" becomes "-1" and a lone "-" becomes empty. Empty text
     * stays empty.
     */
    private void setValueByBack(TextView textView) {
        try {
            String oldValue = textView.getText().toString();
            String newValue = "";
            if (!TextUtils.isEmpty(oldValue)) {
                if (oldValue.startsWith("-")) {
                    if (oldValue.length() > 1) {
                        newValue = oldValue.substring(0, oldValue.length() - 1);
                    } else {
                        newValue = "";//当前是符号位负号
                    }
                } else {
                    newValue = oldValue.substring(0, oldValue.length() - 1);
                }
            }
            textView.setText(newValue);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Applies one keypad key to the field's text and always writes the result back.
     */
    private void setValueByKeyboard(TextView textView, String key) {
        try {
            String oldValue = textView.getText().toString();
            String newValue = "";
            if (!TextUtils.isEmpty(key)) {
                switch (key) {
                    // "-" toggles a leading minus ("12" becomes "-12", "-12" becomes "12") and
                    // makes empty text "-". A text that starts with "0" becomes just "0".
                    case "-":
                        if (oldValue.startsWith("-")) {
                            newValue = oldValue.substring(1);
                        } else {
                            if (oldValue.startsWith("0")) {
                                newValue = "0";
                            } else {
                                newValue = "-" + oldValue;
                            }
                        }
                        break;
                    case "+":
                        // "+" only strips a leading minus; it never adds a character.
                        if (TextUtils.isEmpty(oldValue)) {
                            newValue = "";
                        } else {
                            if (oldValue.startsWith("-")) {
                                newValue = oldValue.substring(1);
                            } else {
                                newValue = oldValue;
                            }
                        }
                        break;
                    case "0":
                        // Keeps zero from being a leading digit: empty text, "0", or a lone "-"
                        // all become "0", and any other text gets "0" appended, as "-1" becomes
                        // "-10".
                        if (TextUtils.isEmpty(oldValue)) {
                            newValue = "0";
                        } else {
                            if (oldValue.startsWith("0")) {
                                newValue = "0";
                            } else {
                                if (oldValue.startsWith("-")) {
                                    if (oldValue.length() == 1) {
                                        newValue = "0";
                                    } else {
                                        newValue = oldValue + key;
                                    }
                                } else {
                                    newValue = oldValue + key;
                                }
                            }
                        }
                        break;
                    default:
                        // Any other digit replaces a leading "0" ("0" then 7 gives "7") and
                        // otherwise appends ("-" then 5 gives "-5").
                        if (oldValue.startsWith("0")) {
                            newValue = key;
                        } else {
                            newValue = oldValue + key;
                        }
                        break;
                }
            }
            textView.setText(newValue);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Reads the text as 16-bit two's complement, then divides by 10, truncating toward zero.
     * "01F4" is 500, giving "50". "FFCE" is 65486, above 0x7FFF, so 65486 - 65536 = -50, giving
     * "-5".
     */
    private String hexToDec(String temp) {
        int i_temp = Integer.valueOf(temp, 16);
        if (i_temp > 0x7FFF) {
            return String.valueOf((i_temp - 0x10000) / 10);
        } else {
            return String.valueOf(i_temp / 10);
        }
    }

    /**
     * Reverses hexToDec: multiplies by 10 and formats as four uppercase hex digits, adding 0x10000
     * to negatives. "-50" becomes -500, then 65036, then "FE0C"; "50" becomes 500, then "01F4".
     */
    private String decToHex(String temp) {
        int i_temp = Integer.valueOf(temp) * 10;
        if (i_temp < 0) {
            return "" + String.format("%04x", 0x10000 + i_temp).toUpperCase();
        } else {
            return "" +String.format("%04x", i_temp).toUpperCase();
        }
    }
}
