/*
 * Mirrors a remote operator panel: it shows the LCD frames that arrive over EventBus, sends a key
 * code for each of nine on-screen buttons through the host activity's getBtService().ttProtocol,
 * and can enter a value for the user by pressing keys itself. Each OnLcdDisplayEvent refreshes the
 * shared lcdString and event fields and shows or hides the input icon; frames that carry
 * acknowledgement data are also queued on the activity as Cmd objects. Tapping the icon opens a
 * dialog picked from the LCD's first line, and a background thread then compares the chosen value
 * with what the LCD shows, presses right, then 8 or 2 per digit and 6 to step left, for up to
 * three rounds, and finally presses Enter (1). Those threads read lcdString and event while the
 * main thread rewrites them, and they share tipDialog with the LCD handler, which dismisses it on
 * any frame other than 'S'. Other subscribers feed a speed curve, a byte-level LCD text, a
 * progress bar and a parameter map saved as a JSON file.
 */
package com.garrilin.step.ttoperator;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.google.gson.Gson;
import com.qmuiteam.qmui.widget.QMUIProgressBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog.EditTextDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.garrilin.step.model.bean.NumberBean;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.util.Cmd;
import com.garrilin.step.ttoperator.util.Event;
import com.garrilin.step.ttoperator.util.FileUtils;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.ttoperator.view.CustomTextView;
import com.garrilin.step.ttoperator.view.FloorPromptDialog;
import com.garrilin.step.ttoperator.view.TimeDialog;
import com.garrilin.step.ttoperator.view.WaveformGraph;
import com.garrilin.step.view.activity.TTOperateActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import zaltafen.yt.R;

/**
 * Needs a TTOperateActivity host, because key sending, the command queue, the press delay and the
 * initial requests all go through the activity field.
 */
public class OperateFragment extends Fragment implements View.OnClickListener {
    private QMUIProgressBar progressBar;
    private CustomTextView tvLCD;
    private WaveformGraph speedCurve;
    private TextView tvSpeed;
    private ImageView imgInput;
    private TTOperateActivity activity;
    private QMUIDialog uploadDialog, downInfoDialog;

    /**
     * Each button's click sends a fixed code: esc 3, up 8, enter 1, left 6, f3 5, right 4, f1 9,
     * down 2, f2 7. The automatic entry threads press these same codes.
     */
    private Button btnEsc, btnUp, btnEnter, btnLeft, btnF3, btnRight, btnF1, btnDown, btnF2;
    // LCD内容
    private String lcdString = "";
    /**
     * Time of the last key that was actually sent, in epoch milliseconds, used by onButtonPressed
     * to drop presses that come within 50 ms of it.
     */
    private long pressTime = 0;
    /**
     * Activation code given to setActionCode. While it is non-empty, the LCD handler watches for a
     * frame that contains it.
     */
    private String actionCode = "";

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; activity is
     * then filled in by onCreate.
     */
    public OperateFragment() {

    }

    /**
     * activity is set here, and most methods use it. After the system recreates the fragment it is
     * taken from the host activity in onCreate.
     */
    public static OperateFragment newInstance(TTOperateActivity activity) {
        OperateFragment fragment = new OperateFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only null when the system rebuilt the fragment without newInstance, so the host is taken
        // from getActivity() and cast to TTOperateActivity.
        if (activity == null)
            activity = (TTOperateActivity) getActivity();
        // Registered here, registered again in onCreateView when the view is recreated, and
        // unregistered in onDestroyView. The @Subscribe handlers receive events only while registered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Tells the activity whether this page is now shown: sendInitial gets 2 when visible and 3
        // when hidden. activity must already be set, which newInstance guarantees.
        activity.sendInitial(isVisibleToUser ? 2 : 3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.operate_fra, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        tvLCD = view.findViewById(R.id.tv_lcd);
        speedCurve = view.findViewById(R.id.waveform);
        tvSpeed = view.findViewById(R.id.tv_speed);
        imgInput = view.findViewById(R.id.img_input);
        imgInput.setOnClickListener(this);
        btnEsc = view.findViewById(R.id.btn_esc);
        btnEsc.setOnClickListener(this);
        btnUp = view.findViewById(R.id.btn_up);
        btnUp.setOnClickListener(this);
        btnEnter = view.findViewById(R.id.btn_enter);
        btnEnter.setOnClickListener(this);
        btnLeft = view.findViewById(R.id.btn_left);
        btnLeft.setOnClickListener(this);
        btnF3 = view.findViewById(R.id.btn_f3);
        btnF3.setOnClickListener(this);
        btnRight = view.findViewById(R.id.btn_right);
        btnRight.setOnClickListener(this);
        btnF1 = view.findViewById(R.id.btn_f1);
        btnF1.setOnClickListener(this);
        btnDown = view.findViewById(R.id.btn_down);
        btnDown.setOnClickListener(this);
        btnF2 = view.findViewById(R.id.btn_f2);
        btnF2.setOnClickListener(this);
        // EventBus throws if the same subscriber registers twice. On the first creation onCreate
        // has already registered, so this only registers again after onDestroyView has
        // unregistered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View view) {
        // The input icon opens a value dialog, and each keypad button maps to one protocol key
        // code.
        int resId = view.getId();
        if (resId == R.id.img_input) {
            try {
                // The first LCD line, trimmed and with all spaces removed, is the menu heading
                // that decides which dialog opens.
                final String[] lcdStrings = lcdString.split("\n");
                final String line1 = lcdStrings[0].trim().replaceAll(" ", "");
                // Uses contains on the heading text, so a first line that is any part of these
                // headings, including an empty one, opens the full date-time picker.
                if ("时间设定".contains(line1) || "TimeSetup".contains(line1)) {
                    showTimePicker(1);
                } else if ("时间段楼层封锁".equals(line1) || "TimeBlocking".equals(line1)) {
                    // The dialog receives the current LCD text. The chosen start and end hour and
                    // minute come back through inputTimeBlock, whose listener is attached just
                    // after show.
                    final TimeDialog timeDialog = new TimeDialog(activity, lcdString);
                    timeDialog.create().show();
                    timeDialog.setListener(this::inputTimeBlock);
                } else if ("楼层显示".equals(line1) || "Flr.Disp.".equals(line1)) {
                    // On confirm, the string built in the floor dialog is typed in by inputFloor,
                    // one character at a time.
                    FloorPromptDialog builder = new FloorPromptDialog(activity);
                    builder.setTitle(R.string.floor_display)
                            .addAction(R.string.cancel_btn, (dialog, index) -> {
                                dialog.dismiss();
                            })
                            .addAction(R.string.queding, (dialog, index) -> {
                                final String text = builder.getFloorDisplay();
                                inputFloor(text);
                                dialog.dismiss();
                            }).create().show();
                } else {
                    // For every other menu the user types the number freely, and inputPls enters
                    // it digit by digit at the cursor.
                    EditTextDialogBuilder builder = new EditTextDialogBuilder(getActivity());
                    builder.setTitle(R.string.input_codes)
                            .setPlaceholder(R.string.input_place)
                            .setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                            .addAction(R.string.cancel_btn, (dialog, index) -> {
                                dialog.dismiss();
                            })
                            .addAction(R.string.queding, (dialog, index) -> {
                                EditText editText = builder.getEditText();
                                String text = editText.getText().toString().trim();
                                // Minus signs are always stripped from the text. The sign survives
                                // only as the isNegative1 flag, and only on the four level-adjust
                                // headings; for example "-12" on LevelAdj becomes inputPls("12",
                                // true), while on any other menu it becomes inputPls("12", false).
                                boolean isNegative = text.contains("-");
                                if (isNegative) {
                                    text = text.replaceAll("-", "");
                                }
                                boolean isNegative1 = false;
                                if (isNegative && ("平层调整".equals(line1) || "LevelAdj".equals(line1)
                                        || "平层微调".equals(line1) || "Lvl.MicroAdj".equals(line1))) {
                                    isNegative1 = true;
                                }
                                inputPls(text, isNegative1);
                                dialog.dismiss();
                            }).create().show();
                }
            } catch (Exception e) {
                // A failure here, such as a dialog that cannot be built, is only logged; the click
                // then still falls through to the trailing onButtonPressed(0).
                e.printStackTrace();
            }
        } else if (resId == R.id.btn_esc) {
            onButtonPressed(3);
        } else if (resId == R.id.btn_up) {
            onButtonPressed(8);
        } else if (resId == R.id.btn_enter) {
            onButtonPressed(1);
        } else if (resId == R.id.btn_left) {
            onButtonPressed(6);
        } else if (resId == R.id.btn_f3) {
            onButtonPressed(5);
        } else if (resId == R.id.btn_right) {
            onButtonPressed(4);
        } else if (resId == R.id.btn_f1) {
            onButtonPressed(9);
        } else if (resId == R.id.btn_down) {
            onButtonPressed(2);
        } else if (resId == R.id.btn_f2) {
            onButtonPressed(7);
        }
        // Runs after every click. With 0, onButtonPressed returns before the debounce check, so
        // pressTime is not touched.
        onButtonPressed(0);
    }

    /**
     * 取出指定位置前后由数字和小数点组成的字符串，并记录其最后一位的位置
     */
    private NumberBean getLineNumber(String text, int pos) {
        // Returns the run of digits and dots around column pos, plus the column of its last
        // character. Example: for "  12.5 m" with pos 3, the scan right gives "2.5" with lastIndex
        // 5, the scan left adds "1", and the text is "12.5". If the run reaches the end of the
        // line, lastIndex is the line's last column. If the character at pos is not a digit or dot, lastIndex is
        // pos - 1 and only the left part is collected.
        NumberBean bean = new NumberBean();
        // Stays pos when pos is already past the end of the line, because the right-hand loop then
        // never runs.
        int lastIndex = pos;
        try {
            // GBK stores CJK characters as two bytes and ASCII as one, and ISO-8859-1 turns each
            // byte back into exactly one char. Indexes into text are therefore LCD byte columns,
            // which is the unit the cursor x uses.
            byte read_buffer[] = text.getBytes("GBK");
            text = new String(read_buffer, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final StringBuilder sb = new StringBuilder();
        String index = "";
        for (int i = pos; i < text.length(); i++) {
            index = String.valueOf(text.charAt(i));
            if (isNumber(index) || ".".equals(index)) {
                sb.append(index);
                lastIndex = i;
            } else {
                lastIndex = i - 1;
                break;
            }
        }
        // The right-hand part is reversed so that the left-hand digits, appended while scanning
        // leftwards, end up in reading order after the final reverse.
        sb.reverse();
        for (int i = pos - 1; i >= 0; i--) {
            index = String.valueOf(text.charAt(i));
            if (isNumber(index) || ".".equals(index)) {
                sb.append(index);
            } else {
                break;
            }
        }
        // lastIndex tells inputPls how far to press right from the cursor to reach the number's
        // last digit.
        bean.setLastIndex(lastIndex);
        bean.setText(sb.reverse().toString());
        return bean;
    }

    /**
     * Every key press goes through here, from button clicks, dialogs and the automatic entry
     * threads alike.
     */
    private void onButtonPressed(int value) {
        // 0 为空按键，不发送
        if (value == 0) {
            return;
        }
        // Presses within 50 ms of the last sent key are dropped silently. The entry threads
        // therefore rely on activity.getSleep() between presses being at least that long, or
        // digits would be skipped.
        if (System.currentTimeMillis() - pressTime < 50) {
            return;
        }
        pressTime = System.currentTimeMillis();
        // The key code is sent together with the protocol's static ttCode, through the host
        // activity's service.
        activity.getBtService().ttProtocol.sendKey(value, TTProtocol.ttCode);
    }

    /**
     * Adds one sample to the speed curve and shows the text that came with it, which is only
     * visible while the curve mode is on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddPointEvent(final Event.OnAddPointEvent event) {
        speedCurve.addPoint(event.point);
        tvSpeed.setText(event.lcdStr);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downParamExcel(Event.DownParamExcel event) {
        final String frame = event.frame;
        remind(frame);
    }

    private void remind(String lcdString) {
        // Built once and reused. It cannot be cancelled by Back or by touching outside, so the
        // only way out is OK, which presses Esc (3).
        if (downInfoDialog == null) {
            downInfoDialog = new QMUIDialog.MessageDialogBuilder(getActivity())
                    .setMessage(R.string.dowload_remind)
                    .addAction(R.string.queding, (dialog, index) -> {
                        onButtonPressed(3);
                        dialog.dismiss();
                    })
                    .create();
            downInfoDialog.setCancelable(false);
            downInfoDialog.setCanceledOnTouchOutside(false);

        }
        // Prevents stacking the same dialog when several events arrive while it is already on
        // screen.
        if (!downInfoDialog.isShowing()) {
            downInfoDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCurveVisibleChange(final Event.OnVisibleChangeEvent event) {
        speedCurve.clearPoints();
        if (event.visible) {
            tvSpeed.setVisibility(View.VISIBLE);
            speedCurve.setVisibility(View.VISIBLE);
            tvLCD.setVisibility(View.GONE);
        } else {
            speedCurve.setVisibility(View.GONE);
            tvSpeed.setVisibility(View.GONE);
            tvLCD.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLcdDisplayUpdate(final Event.InverterDisplayUpdateEvent event) {
        // ISO-8859-1 turns each char back into one raw byte, so the GBK bytes from the device are
        // recovered exactly.
        byte[] readBuf = event.lcdString.getBytes(Charset.forName("ISO-8859-1"));
        // Only the first byte 127 that is followed by a byte of 128 or more (negative as a Java
        // byte) is handled: that next byte is overwritten with 127 too, and the scan stops.
        for (int i = 0; i + 1 < readBuf.length; i++) {
            if (readBuf[i] == 127 && readBuf[i + 1] < 0) {
                readBuf[i + 1] = 127;
                break;
            }
        }
        // Decoded as GBK, and every char 127 is then replaced by char 9608 before display.
        final String LCDData = new String(readBuf, Charset.forName("GBK")).replace(((char) 127), ((char) 9608));
        tvLCD.setText(LCDData);
    }

    /**
     * Loading dialog shared by the entry methods, showDialog and the LCD handler. Whichever path
     * dismisses it sets it to null.
     */
    QMUITipDialog tipDialog;
    /**
     * Latest LCD frame. The entry threads read its cursorPos on each round, so they see the cursor
     * from the most recent frame, not the one current when they started.
     */
    Event.OnLcdDisplayEvent event;
    private QMUIDialog uploadMessage;
    /**
     * Copied from each LCD frame.
     */
    private int cursorType = 0;

    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLcdDisplayUpdate(final Event.OnLcdDisplayEvent event) {
        // Frames other than 'S' clear lcdString. The only exception is a frame that contains the
        // pending actionCode: that frame keeps the old text and clears actionCode. 'S' frames
        // overwrite lcdString below in every case.
        if (!TextUtils.isEmpty(actionCode)) {
            if (event.lcdString.contains(actionCode)) {
                actionCode = "";
            } else {
                lcdString = "";
            }
        } else {
            lcdString = "";
        }
        this.event = event;
        cursorType = event.cursorType;
        try {
            // Only 'S' frames set lcdString, so the entry threads work on the last 'S' screen. If
            // lcdString is empty or too short, their line indexing throws, the catch ends the
            // thread without pressing Enter, and the tip dialog is still dismissed.
            if ('S' == event.cmd) {
                lcdString = event.lcdString;
                final String[] lcdStrings = lcdString.split("\n");
                // On the login screen, a non-blank fourth line (index 3) means a code is present.
                // The third line is then replaced by an indented "activating" text, and the cursor
                // is turned off so that no input icon appears.
                if (lcdString.contains("输入密码") || lcdString.contains("LOGIN IN")) {
                    try {
                        final String line3 = lcdStrings[3].trim();
                        if (!TextUtils.isEmpty(line3.trim())) {
                            if (lcdString.contains("输入密码")) {
                                lcdStrings[2] = "正在激活";
                            } else if (lcdString.contains("LOGIN IN")) {
                                lcdStrings[2] = "Activating";
                            }
                            lcdStrings[2] = "    " + lcdStrings[2];
                            final StringBuilder sb = new StringBuilder();
                            // Lines are joined again with a newline after each of the first three
                            // only, giving the four-row layout the display expects.
                            for (int i = 0; i < lcdStrings.length; i++) {
                                sb.append(lcdStrings[i]);
                                if (i < 3) {
                                    sb.append("\n");
                                }
                            }
                            // Only the displayed copy changes; lcdString keeps the original frame
                            // text.
                            event.lcdString = sb.toString();
                            event.cursorType = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // cursorType 1 means a visible cursor, and the icon is offered only when the
                // character under it can be edited.
                if (event.cursorType == 1) {
                    final Point point = event.cursorPos;
                    final int cursor_x = point.x;
                    final int cursor_y = point.y;
                    final String liny = lcdStrings[cursor_y];
                    final String line1 = lcdStrings[0].replaceAll(" ", "");
                    // Re-encoded to byte columns, for the same reason as in getLineNumber, so that
                    // cursor_x indexes the right character even after CJK text.
                    byte read_buffer[] = liny.getBytes("GBK");
                    final String liny1 = new String(read_buffer, StandardCharsets.ISO_8859_1);
                    final String strX = String.valueOf(liny1.charAt(cursor_x));
                    // Editable means a digit under the cursor, or any position on the floor
                    // display menu. The headings in removeMenu then veto it.
                    boolean isInput = isNumber(strX) || "楼层显示".equals(line1) || "Flr.Disp.".equals(line1);
                    boolean isInput1 = isInput && !removeMenu(lcdStrings[0]);
                    if (isInput1) {
                        if (imgInput.getVisibility() != View.VISIBLE) {
                            imgInput.setVisibility(View.VISIBLE);
                        }
                        // Moves the icon level with the cursor row.
                        setPlsMargin(cursor_y);
                    } else {
                        if (imgInput.getVisibility() != View.GONE) {
                            imgInput.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (imgInput.getVisibility() != View.GONE) {
                        imgInput.setVisibility(View.GONE);
                    }
                }
                // The version screen's fourth line is saved, spaces removed, and later becomes the
                // prefix of saved parameter file names.
                String lin0 = lcdStrings[0].trim().replaceAll(" ", "");
                if (lin0.equals("版本") || lin0.toUpperCase().equals("VERSION")) {
                    String version = lcdStrings[3].trim().replaceAll(" ", "");
                    SPTool.putBordVersionName(version);
                }
                // uploadParam is called once on entering the upload screen, while paramMap is
                // null. Leaving that screen clears and nulls paramMap so the next visit calls it
                // again.
                if ("操作器到主板".equals(lin0) || "UPLOADTOMB".equals(lin0.toUpperCase())) {
                    if (paramMap == null) {
                        uploadParam();
                    }
                } else {
                    if (paramMap != null) {
                        paramMap.clear();
                        paramMap = null;
                    }
                }
            } else {
                // Any non-'S' frame closes the loading dialog and hides the input icon. A running
                // entry thread keeps pressing keys, and its own final dismiss then finds null.
                if (tipDialog != null) {
                    tipDialog.dismiss();
                    tipDialog = null;
                }
                if (imgInput.getVisibility() != View.GONE) {
                    imgInput.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The progress bar stays only during parameter read ('R') and write ('W') frames, and is
        // hidden and reset to 0 for every other command.
        if (event.cmd != 'R' && event.cmd != 'W') {
            setProgressStatue(View.GONE);
        }
        // Frames that carry ackData are queued on the activity as named Cmd objects. The others
        // only redraw the LCD: upper-case S and H use the big font, lower-case s and h the small
        // one, and 'g', 'G' and 'v' do not redraw at all.
        switch (event.cmd) {
            case 'g':
                activity.addQueue(new Cmd("cmd.file.read", event.ackData));
                break;
            case 'G':
                activity.addQueue(new Cmd("cmd.write.ttm", event.ackData));
                break;
            case 'R':
                activity.addQueue(new Cmd("cmd.read.para", event.ackData));
                tvLCD.setText(event.lcdString, CustomTextView.TYPE_BIG_FONT, event.cursorType, event.cursorPos);
                break;
            case 'W':
                activity.addQueue(new Cmd("cmd.write.para", event.ackData));
                tvLCD.setText(event.lcdString, CustomTextView.TYPE_BIG_FONT, event.cursorType, event.cursorPos);
                break;
            case 'S':
            case 'H':
                tvLCD.setText(event.lcdString, CustomTextView.TYPE_BIG_FONT, event.cursorType, event.cursorPos);
                break;
            case 'Y':
                activity.addQueue(new Cmd("cmd.param.prepare", event.ackData));
                tvLCD.setText(event.lcdString, CustomTextView.TYPE_BIG_FONT, event.cursorType, event.cursorPos);
                break;
            case 's':
            case 'h':
                tvLCD.setText(event.lcdString, CustomTextView.TYPE_SMALL_FONT, event.cursorType, event.cursorPos);
                break;
            case 'v':
                activity.addQueue(new Cmd("cmd.read.mtt", event.ackData));
                break;
        }
    }

    // 时间段封锁
    private void inputTimeBlock(final int startHour, final int startMinute, final int endHour, final int endMinute) {
        // Sets a time-blocking range by key presses. Any old loading dialog is replaced first, so
        // only one is ever referenced by tipDialog.
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        tipDialog = new QMUITipDialog.Builder(getActivity())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.input_waite))
                .create();
        tipDialog.show();
        // 设置时间
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Up to three rounds. Each round re-reads lcdString, which the main thread
                    // updates between the sleeps, so a round fixes whatever the previous one got
                    // wrong.
                    for (int j = 0; j < 3; j++) {
                        final String[] str = lcdString.split("\n");
                        String line2 = str[1];
                        String line3 = str[2];
                        byte read_buffer[] = line2.getBytes("GBK");
                        line2 = new String(read_buffer, StandardCharsets.ISO_8859_1);
                        read_buffer = line3.getBytes("GBK");
                        line3 = new String(read_buffer, StandardCharsets.ISO_8859_1);
                        // The start time is read from the second LCD line and the end time from
                        // the third, with hours at byte columns 10-11 and minutes at 13-14. Blank
                        // padding becomes zeros, so a shown " 8" compares as "08".
                        final String lineStartHour = addSymbol(line2.substring(10, 12), 2).replaceAll(" ", "0");
                        final String lineStartMinute = addSymbol(line2.substring(13, 15), 2).replaceAll(" ", "0");
                        final String lineEndHour = addSymbol(line3.substring(10, 12), 2).replaceAll(" ", "0");
                        final String lineEndMinute = addSymbol(line3.substring(13, 15), 2).replaceAll(" ", "0");
                        // Picked values are padded the same way, so 8 becomes "08" and compares
                        // with the LCD text character by character.
                        final String inputStartHour = addSymbol(String.valueOf(startHour), 2).replaceAll(" ", "0");
                        final String inputStartMinute = addSymbol(String.valueOf(startMinute), 2).replaceAll(" ", "0");
                        final String inputEndHour = addSymbol(String.valueOf(endHour), 2).replaceAll(" ", "0");
                        final String inputEndMinute = addSymbol(String.valueOf(endMinute), 2).replaceAll(" ", "0");
                        // Stops once all four fields match; Enter is still pressed after the loop.
                        if (lineStartHour.equals(inputStartHour) && lineStartMinute.equals(inputStartMinute)
                                && lineEndHour.equals(inputEndHour) && lineEndMinute.equals(inputEndMinute)) {
                            break;
                        }
                        // The cursor is pushed right 7 times, or only 3 when it is on the second
                        // row (y == 1).
                        int max_right = 7;
                        final Point point = event.cursorPos;
                        if (point.y == 1) {
                            max_right = 3;
                        }
                        for (int i = 0; i < max_right; i++) {
                            onButtonPressed(4);
                            sleepMillions();
                        }
                        // Each field is corrected from its last digit leftwards, in the order
                        // start minute, start hour, end minute, end hour, with a 300 ms pause
                        // after each start or end pair.
                        modifyTime(inputStartMinute, lineStartMinute);
                        modifyTime(inputStartHour, lineStartHour);
                        Thread.sleep(300);
                        modifyTime(inputEndMinute, lineEndMinute);
                        modifyTime(inputEndHour, lineEndHour);
                        Thread.sleep(300);
                    }
                    // Enter (1) confirms once, after the matching break or after three rounds. An
                    // exception skips it.
                    onButtonPressed(1);
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Dismissed on the UI thread, because dialogs cannot be touched from this worker
                // thread.
                activity.runOnUiThread(() -> {
                    if (tipDialog != null) {
                        tipDialog.dismiss();
                    }
                });

            }
        }.start();
    }

    /**
     * Corrects a two-digit field, ones digit first and then tens, pressing 6 after each digit.
     * Example: shown "07", wanted "15": ones 7 to 5 is two presses of 2, then 6; tens 0 to 1 is
     * one press of 8, then 6.
     */
    private void modifyTime(String inputValue, String lineValue) {
        for (int i = 1; i >= 0; i--) {
            int lineIndex = Integer.parseInt(lineValue.substring(i, i + 1));
            int inputIndex = Integer.parseInt(inputValue.substring(i, i + 1));
            if (lineIndex > inputIndex) {
                for (int j = 0; j < (lineIndex - inputIndex); j++) {
                    onButtonPressed(2);
                    sleepMillions();
                }
            } else {
                for (int j = 0; j < (inputIndex - lineIndex); j++) {
                    onButtonPressed(8);
                    sleepMillions();
                }
            }
            onButtonPressed(6);
            sleepMillions();
        }
    }

    /**
     * Sets the device date and time to the picked Calendar by key presses, in the same three-round
     * pattern as inputTimeBlock.
     */
    private void inputTimeSet(final Calendar calendar) {
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        tipDialog = new QMUITipDialog.Builder(getActivity())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.input_waite))
                .create();
        tipDialog.show();
        // 设置时间
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    for (int j = 0; j < 3; j++) {
                        final String[] str = lcdString.split("\n");
                        String line2 = str[2];
                        String line3 = str[3];
                        byte read_buffer[] = line2.getBytes("GBK");
                        line2 = new String(read_buffer, StandardCharsets.ISO_8859_1);
                        read_buffer = line3.getBytes("GBK");
                        line3 = new String(read_buffer, StandardCharsets.ISO_8859_1);
                        line2 = line2.trim();
                        // The date line, the third LCD row, is trimmed and read in byte columns:
                        // year 0-3, month 6-7, day 10-11, so each separator between fields spans
                        // two columns. The time line, the fourth row, is split on ':' after its
                        // spaces are removed.
                        final int year = Integer.parseInt(line2.substring(0, 4));
                        final int month = Integer.parseInt(line2.substring(6, 8));
                        final int day = Integer.parseInt(line2.substring(10, 12));
                        line3 = line3.replaceAll(" ", "");
                        final String[] clocks = line3.split(":");
                        final int hour = Integer.parseInt(clocks[0]);
                        final int minute = Integer.parseInt(clocks[1]);
                        final int second = Integer.parseInt(clocks[2]);
                        final int yearInput = calendar.get(Calendar.YEAR);
                        // Calendar.MONTH counts from 0, so 1 is added to compare with the month
                        // shown on the LCD.
                        final int monthInput = calendar.get(Calendar.MONTH) + 1;
                        final int dayInput = calendar.get(Calendar.DATE);
                        final int hourInput = calendar.get(Calendar.HOUR_OF_DAY);
                        final int minuteInput = calendar.get(Calendar.MINUTE);
                        final int secondInput = calendar.get(Calendar.SECOND);
                        // Every field must match, seconds included, before the loop ends early.
                        if (year == yearInput && month == monthInput && day == dayInput
                                && hour == hourInput && minute == minuteInput && second == secondInput) {
                            break;
                        }
                        // Five presses of 6 first, then each field in turn, year through second,
                        // with 4 pressed between fields.
                        for (int i = 0; i < 5; i++) {
                            onButtonPressed(6);
                            sleepMillions();
                        }
                        // The year moves one step per press, so a large gap from the picked year
                        // costs that many presses, each followed by sleepMillions.
                        modifyDate(yearInput, year);
                        onButtonPressed(4);
                        Thread.sleep(300);
                        modifyDate(monthInput, month);
                        onButtonPressed(4);
                        Thread.sleep(300);
                        modifyDate(dayInput, day);
                        onButtonPressed(4);
                        Thread.sleep(300);
                        modifyDate(hourInput, hour);
                        onButtonPressed(4);
                        Thread.sleep(300);
                        modifyDate(minuteInput, minute);
                        onButtonPressed(4);
                        Thread.sleep(300);
                        modifyDate(secondInput, second);
                        Thread.sleep(300);
                    }
                    onButtonPressed(1);
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.runOnUiThread(() -> {
                    if (tipDialog != null) {
                        tipDialog.dismiss();
                    }
                });

            }
        }.start();
    }

    /**
     * value1 is the wanted value and value2 the shown one. It presses 8 when wanted is larger and
     * 2 when smaller, |value1 - value2| times; for example shown minute 45 and wanted 50 gives
     * five presses of 8.
     */
    private void modifyDate(int value1, int value2) {
        for (int i = 0; i < Math.abs(value1 - value2); i++) {
            if (value1 < value2) {
                onButtonPressed(2);
            } else {
                onButtonPressed(8);
            }
            sleepMillions();
        }
    }

    /**
     * Types a floor display string at the cursor row.
     */
    private void inputFloor(final String floorCode) {
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        tipDialog = new QMUITipDialog.Builder(getActivity())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.input_waite))
                .create();
        tipDialog.show();
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    for (int j = 0; j < 3; j++) {
                        final Point point = event.cursorPos;
                        final int cursorY = point.y;
                        final String[] strings = lcdString.split("\n");
                        // Spaces are removed from the row before comparing, and both strings are
                        // then padded on the left with spaces to the longer length.
                        final String lineFloor = strings[cursorY].replaceAll(" ", "");
                        final int maxLength = Math.max(floorCode.length(), lineFloor.length());
                        String inputFloor = addSymbol(floorCode, maxLength, " ");
                        String lineFloor1 = addSymbol(lineFloor, maxLength, " ");
                        // 两个字符串完全相同，输入完成，退出循环
                        if (inputFloor.equals(lineFloor1)) {
                            break;
                        }
                        final Point cursorPos = event.cursorPos;
                        // 先按下右键到结尾
                        for (int i = cursorPos.x; i < 12; i++) {
                            onButtonPressed(4);
                            sleepMillions();
                        }
                        // 再从右往左依次比对一个字符的长度，应该按哪个按键
                        for (int i = maxLength; i > 0; i--) {
                            final String indexChar1 = lineFloor1.substring(i - 1, i);
                            final String indexChar2 = inputFloor.substring(i - 1, i);
                            // FloorPromptDialog.getIndex gives each character's position in the
                            // selectable set. -1 for either side skips that character, but the
                            // cursor still moves left.
                            int index1 = FloorPromptDialog.getIndex(indexChar1);
                            int index2 = FloorPromptDialog.getIndex(indexChar2);
                            if (index1 != -1 && index2 != -1 && index1 != index2) {
                                if (index1 < index2) {
                                    // The set is treated as a ring of 95 steps, and the shorter
                                    // way round is taken. Example: shown index 2, wanted 90: the
                                    // gap 88 is not under 48, so 2 is pressed 95 - 88 = 7 times
                                    // instead of pressing 8 eighty-eight times.
                                    if ((index2 - index1) < 48) {
                                        for (int k = 0; k < (index2 - index1); k++) {
                                            onButtonPressed(8);
                                            sleepMillions();
                                        }
                                    } else {
                                        for (int k = 0; k < (95 - (index2 - index1)); k++) {
                                            onButtonPressed(2);
                                            sleepMillions();
                                        }
                                    }
                                } else {
                                    if ((index1 - index2) < 48) {
                                        for (int k = 0; k < (index1 - index2); k++) {
                                            onButtonPressed(2);
                                            sleepMillions();
                                        }
                                    } else {
                                        for (int k = 0; k < (95 - (index1 - index2)); k++) {
                                            onButtonPressed(8);
                                            sleepMillions();
                                        }
                                    }
                                }
                            }
                            // No left press after the first character, which keeps the cursor on
                            // the field.
                            if (i > 1) {
                                onButtonPressed(6);
                                sleepMillions();
                            }
                        }
                        // One second lets the device send a fresh 'S' frame before the next round
                        // compares it.
                        Thread.sleep(1000);
                    }
                    onButtonPressed(1);
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.runOnUiThread(() -> {
                    if (tipDialog != null) {
                        tipDialog.dismiss();
                    }
                });

            }
        }.start();
    }

    /**
     * Enters a number at the cursor. code has no '-', and isNegative swaps which of 8 and 2 raises
     * a digit.
     */
    private void inputPls(final String code, boolean isNegative) {
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        tipDialog = new QMUITipDialog.Builder(getActivity())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.input_waite))
                .create();
        tipDialog.show();
        new Thread() {
            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                super.run();
                try {
                    for (int j = 0; j < 3; j++) {
                        final Point point = event.cursorPos;
                        final int cursorY = point.y;
                        final String[] strings = lcdString.split("\n");
                        final String line2 = strings[cursorY];
                        // The number under the cursor is read together with the column of its last
                        // digit.
                        final NumberBean numberBean = getLineNumber(line2, point.x);
                        final String lineNumber = numberBean.text;
                        final String inputNumber = code.replaceAll("-", "");
                        // 两个字符串完全相同，输入完成，退出循环
                        if (lineNumber.equals(inputNumber)) {
                            break;
                        }
                        // Both numbers are brought to the same length and decimal places so they
                        // can be compared digit by digit.
                        String[] replaces = constructTwoStr(lineNumber, inputNumber);
                        final String lineNumber1 = replaces[0];
                        final String inputNumber1 = replaces[1];
                        // 两个字符串相同，输入完成，退出循环
                        if (lineNumber1.equals(inputNumber1)) {
                            break;
                        }
                        // The cursor is moved right from its column to the last digit of the shown
                        // number, and correction then runs leftwards.
                        final int lastIndex = numberBean.lastIndex;
                        final Point cursorPos = event.cursorPos;
                        // 先按下右键到结尾
                        for (int i = cursorPos.x; i < lastIndex; i++) {
                            onButtonPressed(4);
                            sleepMillions();
                        }
                        // 再从右往左依次比对一个字符的长度，应该按哪个按键
                        for (int i = inputNumber1.length(); i > 0; i--) {
                            final String indexChar1 = inputNumber1.substring(i - 1, i);
                            final String indexChar2 = lineNumber1.substring(i - 1, i);
                            // Only digit positions are adjusted and followed by a left press, so a
                            // '.' column gets neither.
                            if (isNumber(indexChar1) && isNumber(indexChar2)) {
                                int change = Integer.parseInt(indexChar1);
                                int value = 0;
                                try {
                                    value = Integer.parseInt(indexChar2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (change > value) {
                                    for (int k = value; k < change; k++) {
                                        // Normally 8 raises a digit and 2 lowers it. On negative
                                        // level adjustment the two are swapped.
                                        if (!isNegative) {
                                            onButtonPressed(8);
                                        } else {
                                            onButtonPressed(2);
                                        }
                                        sleepMillions();
                                    }
                                } else if (change < value) {
                                    for (int k = change; k < value; k++) {
                                        if (!isNegative) {
                                            onButtonPressed(2);
                                        } else {
                                            onButtonPressed(8);
                                        }
                                        sleepMillions();
                                    }
                                }
                                if (i > 1) {
                                    onButtonPressed(6);
                                    sleepMillions();
                                }
                            }
                        }
                        // A 500 ms wait before the next round re-reads the updated LCD.
                        Thread.sleep(500);
                    }
                    onButtonPressed(1);
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.runOnUiThread(() -> {
                    if (tipDialog != null) {
                        tipDialog.dismiss();
                    }
                });

            }
        }.start();
    }

    /**
     * The pause between automatic presses comes from the activity, and the same value sets how
     * fast all entry threads run.
     */
    public void sleepMillions() {
        try {
            Thread.sleep(activity.getSleep());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs event to be set by an earlier LCD frame, because its cursorPos is read at once, before
     * the error check.
     */
    public void setActionCode(String actionCode, boolean isError) {
        final Point cursorPos = event.cursorPos;
        // An error only shows actionCode as a toast; actionCode and the LCD stay as they are.
        if (isError) {
            ToastUtils.showToast(getContext(), actionCode);
            return;
        }
        this.actionCode = actionCode;
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Only an 8-character code is typed. Any other length shows a failure toast
                    // and presses Esc (3).
                    if (actionCode.length() == 8) {
                        for (int j = 0; j < 3; j++) {
                            // The code is compared with the third LCD row, spaces removed. Unlike
                            // the other entry threads, the cursor column is taken once, before the
                            // loop, and reused in every round.
                            final String line3 = lcdString.split("\n")[2].replaceAll(" ", "");
                            if (line3.equals(actionCode)) {
                                break;
                            }
                            for (int i = cursorPos.x; i < 12; i++) {
                                onButtonPressed(4);
                                sleepMillions();
                            }
                            for (int i = actionCode.length(); i > 0; i--) {
                                // Each character of both the code and the LCD row must be a digit;
                                // otherwise parseInt throws, the catch ends the thread and no
                                // dialog appears.
                                final int code = Integer.parseInt(actionCode.substring(i - 1, i));
                                final int passCode = Integer.parseInt(line3.substring(i - 1, i));
                                if (code > passCode) {
                                    for (int k = passCode; k < code; k++) {
                                        onButtonPressed(8);
                                        sleepMillions();
                                    }
                                } else if (code < passCode) {
                                    for (int k = code; k < passCode; k++) {
                                        onButtonPressed(2);
                                        sleepMillions();
                                    }
                                }
                                if (i != 1) {
                                    onButtonPressed(6);
                                    sleepMillions();
                                }
                                // An extra pause after each digit, on top of the per-press sleeps.
                                Thread.sleep(activity.getSleep());
                            }
                            Thread.sleep(1000);
                        }
                        // After the rounds, the user confirms: cancel presses Esc (3) and OK
                        // presses Enter (1).
                        getActivity().runOnUiThread(() -> new QMUIDialog.MessageDialogBuilder(getContext())
                                .setMessage(R.string.activiting)
                                .addAction(R.string.cancel_btn, (dialog1, index) -> {
                                    onButtonPressed(3);
                                    dialog1.dismiss();
                                })
                                .addAction(R.string.queding, (dialog1, index) -> {
                                    onButtonPressed(1);
                                    dialog1.dismiss();
                                })
                                .create()
                                .show());
                    } else {
                        getActivity().runOnUiThread(() -> {
                            ToastUtils.showToast(getContext(), getString(R.string.get_active_code_fail));
                            onButtonPressed(3);
                            onButtonPressed(0);
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Reuses whatever tipDialog holds, otherwise builds a loading dialog that cannot be cancelled.
     * Its key listener consumes every key except Back, and Back does not close it because it is
     * not cancelable.
     */
    private void showDialog() {
        if (tipDialog == null) {
            tipDialog = new QMUITipDialog.Builder(getContext())
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord(getResources().getString(R.string.match_text)).create();
            tipDialog.setCancelable(false);
            tipDialog.setCanceledOnTouchOutside(false);
            tipDialog.setOnKeyListener((dialog, keyCode, event) -> {
                return keyCode != KeyEvent.KEYCODE_BACK;
            });
        }
        if (!tipDialog.isShowing()) {
            tipDialog.show();
        }
    }

    /**
     * Only a dialog that is currently showing is dismissed and released.
     */
    private void dismissDialog() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
            tipDialog = null;
        }
    }

    //判断一个字符串是否全部由数字组成
    private boolean isNumber(String str) {
        // The pattern also matches the empty string, so isNumber("") is true. Callers here pass
        // one character at a time.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher match = pattern.matcher(str);
        if (match.matches() == false) {
            return false;
        } else {
            return true;
        }
    }

    // ASCII码转16进制
    private static int asciiToHex(String ascii) {
        // Concatenates each char's hex code and parses the result as one base-16 int. Example:
        // "AB" gives "41" + "42" = "4142", which is 16706. More than four characters overflow int
        // and throw, and an empty string throws as well.
        char[] chars = ascii.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char aChar : chars) {
            hex.append(Integer.toHexString((int) aChar));
        }
        return Integer.parseInt(hex.toString(), 16);
    }

    /**
     * Only null-checked, cleared and nulled in the shown code. Its null state decides whether
     * uploadParam runs on the upload screen.
     */
    private Map<String, Integer> paramMap;

    // 保存参数
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void saveParamMap(Map<String, Integer> paramMap) {
        // Receives any Map<String, Integer> posted on EventBus. Inside this method paramMap names
        // the parameter, not the field. The default file name is the saved board version, "-", the
        // current MMdd-HHmm and ".json".
        StringBuilder filName = new StringBuilder(SPTool.getBordVersionName());
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMdd-HHmm");
        filName.append("-");
        filName.append(simpleDateFormat.format(new Date(System.currentTimeMillis())));
        filName.append(".json");
        EditTextDialogBuilder builder = new EditTextDialogBuilder(activity);
        QMUIDialog mDialog = builder.setTitle(R.string.save_params)
                .setPlaceholder(R.string.input_file)
                .setDefaultText(filName)
                .addAction(R.string.cancel_btn, (dialog, index) -> {
                    dialog.dismiss();
                })
                .addAction(R.string.save, (dialog, index) -> {
                    EditText editText = builder.getEditText();
                    String fileName = editText.getText().toString().trim();
                    // An empty name shows a toast and returns without dismissing, so the dialog
                    // stays open for another try.
                    if (TextUtils.isEmpty(fileName)) {
                        ToastUtils.showToast(activity, activity.getString(R.string.empty_file));
                        return;
                    }
                    if (!fileName.endsWith(".json")) {
                        fileName = fileName + ".json";
                    }
                    // The "save" entry is removed from the posted map itself before writing.
                    paramMap.remove("save");
                    // Gson writes a single line, and every comma is followed by a newline so that
                    // each entry gets its own line; commas inside keys are split too.
                    final String params = new Gson().toJson(paramMap)
                            .replaceAll(",", ",\n");
                    // The file is written as UTF-8 in FileUtils.getBaseDir(), and
                    // try-with-resources closes the stream on success and on failure.
                    try (FileOutputStream out = new FileOutputStream(new File(FileUtils.getBaseDir(), fileName))) {
                        out.write(params.getBytes(StandardCharsets.UTF_8));
                        ToastUtils.showToast(activity, activity.getString(R.string.action_success));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showToast(activity, activity.getString(R.string.action_failure));
                    }
                    dialog.dismiss();
                })
                .create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    public void uploadParam() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here on, no @Subscribe handler runs, which matters because they all touch views
        // that no longer exist.
        EventBus.getDefault().unregister(this);
    }

    public void setProgress(int paramAddress, boolean isMax) {
        // isMax fills the bar to its maximum; otherwise paramAddress is used directly as the
        // progress value, without animation.
        progressBar.setProgress(isMax?progressBar.getMaxValue():paramAddress, false);
    }

    public void setProgressStatue(int value) {
        // Hiding also resets progress to 0, so the next read or write starts empty. Any value
        // other than GONE shows the bar.
        if (value == View.GONE) {
            if (progressBar.getVisibility() != View.GONE) {
                progressBar.setVisibility(View.GONE);
            }
            if (progressBar.getProgress() > 0) {
                progressBar.setProgress(0, false);
            }
        } else {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * First-line headings on which the input icon stays hidden even over a digit, compared after
     * trimming and removing all spaces.
     */
    private boolean removeMenu(String displayString) {
        List<String> removeMenus = Arrays.asList("X0-X15", "X16-X31", "X32-X47", "X47-X62",
                "GX0-GX15", "HX0-HX15", "HX16-HX31", "Y0-Y15", "HY0-HY15", "楼层显示");
        return removeMenus.contains(displayString.trim().replaceAll(" ", ""));
    }

    /**
     * Builds a DecimalFormat pattern of zeros shaped like the shown number and formats the input
     * with it. Example: shown "12.50", input "3.7" gives pattern "00.00", hence "03.70", and the
     * result is {"12.50", "03.70"}. Shown "0050" with input "7" gives "0007".
     */
    private static String[] constructTwoStr(String lineNumber, String inputNumber) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lineNumber.length(); i++) {
            sb.append("0");
        }
        if (lineNumber.contains(".")) {
            String lineReverse = new StringBuilder(lineNumber).reverse().toString();
            int index = lineReverse.indexOf(".");
            sb = sb.reverse().replace(index, index + 1, ".").reverse();
        }
        DecimalFormat format = new DecimalFormat(sb.toString());
        // Throws NumberFormatException for text that is not a number; the entry thread's catch
        // then ends without pressing Enter.
        String customNumber = format.format(Double.parseDouble(inputNumber));
        int maxLength = Math.max(lineNumber.length(), customNumber.length());
        sb = new StringBuilder();
        for (int i = 0; i < Math.abs(lineNumber.length() - customNumber.length()); i++) {
            sb.append("0");
        }
        String num1 = addSymbol(lineNumber, maxLength);
        String num2 = addSymbol(customNumber, maxLength);
        return new String[]{num1, num2};
    }

    /**
     * Pads on the left with '0' up to maxLength, for example ("7", 2) gives "07"; text that is
     * already long enough comes back unchanged.
     */
    private static String addSymbol(final String text, final int maxLength) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < (maxLength - text.length()); i++) {
            sb.append("0");
        }
        sb.append(text);
        return sb.toString();
    }

    /**
     * Same left padding as above, with the given string in place of '0'; the floor entry uses
     * spaces.
     */
    private static String addSymbol(final String text, final int maxLength, final String replace) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < (maxLength - text.length()); i++) {
            sb.append(replace);
        }
        sb.append(text);
        return sb.toString();
    }

    /**
     * Places the input icon level with the cursor row, taking row 2 as the vertical centre.
     * Example: centre 100, text height 20 and padding 4 give top 54 for row 0, 78 for row 1, 100
     * for row 2 and 122 for row 3. The right margin is always 20.
     */
    private void setPlsMargin(final int cursor_y) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgInput.getLayoutParams();
        final float size = tvLCD.getTextHeight();
        final float padding = tvLCD.getTextPadding();
        final int centerPosition = geiCardHeight();
        double top = centerPosition;
        if (cursor_y == 0) {
            top = centerPosition - 2.0f * size - 1.5f * padding;
        } else if (cursor_y == 1) {
            top = centerPosition - 1.0f * size - 0.5f * padding;
        } else if (cursor_y == 2) {
            top = centerPosition;
        } else if (cursor_y == 3) {
            top = centerPosition + 1.0f * size + 0.5f * padding;
        }
        params.setMargins(0, (int) top, 20, 0);
        imgInput.setLayoutParams(params);
    }

    private int geiCardHeight() {
        // measure(0, 0) is an UNSPECIFIED measure spec, so the measured height is the content
        // height even before layout. The larger of that and the laid-out height is halved.
        tvLCD.measure(0, 0);
        int height = tvLCD.getHeight();
        int measure = tvLCD.getMeasuredHeight();
        return Math.max(height, measure) / 2;
    }

    /**
     * Opens a picker whose selection is passed to inputTimeSet as a Calendar. It starts at the
     * current time and cannot be dismissed by touching outside.
     */
    private void showTimePicker(int type) {
        Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        startDate.set(1970, 1, 1);
        endDate.set(2100, 12, 31);
        TimePickerBuilder builder = new TimePickerBuilder(activity, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                inputTimeSet(calendar);
            }
        });
        // Flags for year, month, day, hour, minute and second in the order the picker library
        // reads them. Type 1 shows all six; any other type shows only hour and minute.
        boolean[] zs = new boolean[6];
        if (type == 1) {
            zs[0] = true;
            zs[1] = true;
            zs[2] = true;
            zs[3] = true;
            zs[4] = true;
            zs[5] = true;
        } else {
            zs[0] = false;
            zs[1] = false;
            zs[2] = false;
            zs[3] = true;
            zs[4] = true;
            zs[5] = false;
        }
        TimePickerView pvTime = builder.setType(zs)
                .setCancelText(activity.getString(R.string.cancel_btn))
                .setSubmitText(activity.getString(R.string.queding))
                .setTitleSize(16)
                .setSubCalSize(14)
                .setTitleText(activity.getString(R.string.item_select_time))
                .setOutSideCancelable(false)
                .isCyclic(false)
                .setTitleColor(Color.BLACK)
                .setDividerColor(Color.GRAY)
                .setSubmitColor(Color.GRAY)
                .setCancelColor(Color.GRAY)
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .isCenterLabel(true) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .isDialog(false)//是否显示为对话框样式
                .build();
        pvTime.show();
    }

}
