package zaltafen.yt.authkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.activity.RemedyAdActivity;
import com.fenvoto.mpua.models.RemedyModel;
import com.fenvoto.mpua.models.Y15RW;
import com.garrilin.local.LocalActivity;
import com.garrilin.syi.model.SyiModel;
import com.garrilin.syi.model.SyiRw;

import java.util.List;
import java.util.regex.Pattern;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.model.HintException;
import zaltafen.yt.model.IdModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.usbserial.driver.UsbSerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.PermitUtils;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.SoftKeyboardUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapis.AuthAPI;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytdatabase.YTDBHelper;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytentann.EntRW;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.CodeCorrectionActivity;
import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytoffline.DeviceListActivity;

/**
 * Looks up the stored code for a 7-character manufacturing number and writes it to an ENT, Y15 or
 * SYI controller over serial, using either the stored code or a manually typed one.
 */
public class InputActivity extends LocalActivity implements View.OnClickListener {

    private Button bt_manual;
    private Button bt_input;
    private TextView tv_survey;
    private EditText et_mfg;
    private EditText et_code;
    private TextView tv_first;
    private TextView tv_second;
    /**
     * This is true only after the manual button is pressed, and it is reset when a new 7-character
     * number is entered.
     */
    private boolean isManual = false;
    private long mLastClickTime = 0;
    private Handler childHandler;
    private HandlerThread handlerThread;
    private String group;
    private boolean isRemedy;
    private String mfg;
    private String cmcode;
    private String cmtype;
    private String mpuver;
    private String cmcrc;
    private int el_type;

    private String cmAddr;
    private String cmCodeLen;
    private String cmsort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        initViews();
        // initThread must run before initListeners and initData. initData may set a 7-character
        // number, and the watcher then posts to childHandler at once.
        initThread();
        initListeners();
        initData();
    }

    private void initViews() {
        bt_manual = (Button) findViewById(R.id.bt_manual);
        bt_input = (Button) findViewById(R.id.bt_input);
        tv_survey = (TextView) findViewById(R.id.tv_survey);
        et_mfg = (EditText) findViewById(R.id.et_mfg);
        et_code = (EditText) findViewById(R.id.et_code);
        tv_first = (TextView) findViewById(R.id.tv_first);
        tv_first.setOnClickListener(this);
        tv_second = (TextView) findViewById(R.id.tv_second);
        tv_second.setOnClickListener(this);
        LinearLayout ll_a = (LinearLayout) findViewById(R.id.ll_a);
        try {
            String parameters = null;
            // Sections ll_a and ll_b are shown only when the item list contains B_3_1 or B_3_2. A
            // lookup failure is shown as a toast, and both sections keep their layout visibility.
            List<String> list = FunctionModel.selectItem3(this, parameters);
            if (list.contains("B_3_1")) {
                ll_a.setVisibility(View.VISIBLE);
            }
            LinearLayout ll_b = (LinearLayout) findViewById(R.id.ll_b);
            if (list.contains("B_3_2")) {
                ll_b.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            LogModel.printEx("YT**InputActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initListeners() {
        bt_manual.setOnClickListener(this);
        bt_input.setOnClickListener(this);
        et_mfg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This fires when the field reaches exactly 7 characters, so typing an 8th
                // character does not start another lookup. setText in initData also triggers it,
                // because the watcher is attached by then.
                if (s.length() == 7) {
                    mfg = s.toString().toUpperCase().trim();
                    // A newly entered number leaves manual mode, so the next input uses the stored
                    // code again.
                    isManual = false;
                    childHandler.sendMessage(childHandler.obtainMessage(0));
                }
                tv_survey.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void initData() {
        group = new SharedUser(mContext).getGroup();
        et_mfg.setHint(String.format(getString(R.string.please_input), getString(R.string.mfg)));
        bt_manual.setText(String.format(getString(R.string.manual_input), getString(R.string.confirm_key)));
        Intent intent = getIntent();
        mfg = intent.getStringExtra("mfg");
        LogModel.i("YT**InputActivity", "mfg:" + mfg);
        if (mfg != null && mfg.length() == 7) {
            et_mfg.setText(mfg);
        }
        tv_survey.setText("");
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        SoftKeyboardUtils.hideSoftKeyboard(this);
        long nowTime = System.currentTimeMillis();
        // Clicks within 1000 ms of the last accepted click are ignored. Rejected clicks do not
        // move mLastClickTime, because the return comes before the try.
        if ((nowTime - mLastClickTime) < 1000L) {
            return;
        }
        try {
            switch (v.getId()) {
                case R.id.bt_manual:
                    RecordLog.record(mContext, new RecordLog("InputA", bt_manual.getText().toString(), mfg));
                    et_code.setText("");
                    et_code.setEnabled(true);
                    showSoftInputFromWindow(this, et_code);
                    isManual = true;
                    break;
                case R.id.bt_input:
                    RecordLog.record(mContext, new RecordLog("InputA", bt_input.getText().toString(), mfg));
                    tv_survey.setText("");
                    String type = "";
                    if (!TextUtils.isEmpty(cmtype)) {
                        switch (cmtype) {
                            case "F":
                                type = getString(R.string.type_f);
                                break;
                            case "H":
                                type = getString(R.string.type_h);
                                break;
                            case "G":
                                type = getString(R.string.type_g);
                                break;
                            default:
                                break;
                        }
                    }
                    // If cmtype is empty or not F, H or G, the prompt starts with a bare newline.
                    String show = type + "\n" + getString(R.string.want_to_continue);
                    handler.sendMessage(handler.obtainMessage(1, show));
                    break;
                case R.id.tv_first: {
                    RecordLog.record(mContext, new RecordLog("InputA", tv_first.getText().toString() + "-c", mfg));
                    Intent intent = new Intent(this, ApplyActivity.class);
                    LogModel.i("YT**InputActivity", "mfg:" + mfg);
                    intent.putExtra("mfg", mfg);
                    startActivity(intent);
                    // The activity closes, so the new screen receives the current mfg, which may
                    // be null.
                    this.finish();
                }
                break;
                case R.id.tv_second: {
                    RecordLog.record(mContext, new RecordLog("InputA", tv_second.getText().toString() + "-c", mfg));
                    Intent intent = new Intent(this, AcquireActivity.class);
                    LogModel.i("YT**InputActivity", "mfg:" + mfg);
                    intent.putExtra("mfg", mfg);
                    startActivity(intent);
                    this.finish();
                }
                break;
                default:
                    break;
            }
        } finally {
            mLastClickTime = nowTime;
        }
    }

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Worker threads can still post here after finish(), so messages arriving then are
            // ignored.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                // confirm, then start the input on the worker thread
                case 1: {
                    hideProgressDialog();
                    CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            childHandler.sendMessage(childHandler.obtainMessage(1));
                        }

                        @Override
                        public void clickNegative() {
                        }
                    });
                }
                break;
                case 21: {
                    tv_survey.setText(msg.obj.toString());
                }
                break;
                case 22:
                    tv_survey.setText("");
                    break;
                // The worker jobs send 61 when they start and 62 in their finally blocks, so the
                // progress dialog is hidden even when a job fails.
                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                // plain message dialog
                case 80: {
                    hideProgressDialog();
                    CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                        }

                        @Override
                        public void clickNegative() {
                        }
                    });
                }
                break;
                case 81: {
                    hideProgressDialog();
                    CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null, new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            startActivity(new Intent(mContext, CodeCorrectionActivity.class));
                        }

                        @Override
                        public void clickNegative() {
                        }
                    });
                }
                break;
                // Y15 input succeeded
                case 82: {
                    hideProgressDialog();
                    CustomDialog.showAlertDialog(mContext, getString(R.string.input) + getString(R.string.successful), getString(R.string.confirm), null,
                            new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                            if (isRemedy) {
                                LogModel.i("YT**InputActivity", "001");
                                Intent intent = new Intent(mContext, RemedyAdActivity.class);
                                intent.putExtra("tab", "remedy_content");
                                startActivity(intent);
                            } else {
                                LogModel.i("YT**InputActivity", "002");
                            }
                        }

                        @Override
                        public void clickNegative() {
                        }
                    });
                }
                break;
                // SYI input succeeded
                case 83: {
                    hideProgressDialog();
                    CustomDialog.showAlertDialog(mContext, getString(R.string.input) + getString(R.string.successful), getString(R.string.confirm), null,
                            new CustomDialog.CustomClickListener() {
                        @Override
                        public void clickPositive() {
                        }

                        @Override
                        public void clickNegative() {
                        }
                    });
                }
                break;
                case 90:
                    Toast.makeText(mContext, YTModel.getMsg(msg), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit() discards queued worker messages. A job that is already running still finishes,
        // and its later UI messages are dropped by the isFinishing() check.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        // All worker jobs (0 lookup, 1 input with connection, 2 input only) run one after another
        // on this single thread. Any exception escaping a job is shown as a toast.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    switch (message.what) {
                        case 0:
                            disposeMfg();
                            break;
                        case 1:
                            disposeInput();
                            break;
                        case 2:
                            input();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printEx("YT**InputActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Reads three status values through EntRW and shows the full report in tv_survey with message
     * 21. It returns only the list of unmet items under a header, or "" when all three match. If a
     * read fails, message 80 is sent and the items collected so far are returned.
     */
    private String survey() {
        StringBuilder sb = new StringBuilder();
        StringBuilder show = new StringBuilder();
        try {
            sb.append(YTConstants.PLEASE_CONTACT);
            sb.append("\n");
            sb.append(EntModel.getLcdShow());
            sb.append("\n");
            String C801 = EntRW.read("C801", 1, 150);
            sb.append("静止：").append(C801);
            if ("81".equals(C801)) {
                sb.append(" ✓");
            } else {
                show.append("保持电梯静止").append("\n");
                sb.append("\r\t").append("请 保持电梯静止");
            }
            sb.append("\n");
            String stop = EntRW.read("CA03", 1, 100);
            sb.append("急停开关：").append(stop);
            if ("00".equals(stop)) {
                sb.append(" ✓");
            } else {
                show.append("切入急停开关").append("\n");
                sb.append("\r\t").append("请 切入急停开关");
            }
            sb.append("\n");
            String CA1F = EntRW.read("CA1F", 1, 150);
            sb.append("DIP SW1 ：").append(CA1F);
            if ("81".equals(CA1F)) {
                sb.append(" ✓");
            } else {
                show.append("DIP SW1 拨on").append("\n");
                sb.append("\r\t").append("请 DIP SW1 拨on");
            }
            sb.append("\n");
            sb.append("版本：").append(EntModel.getU31());
            sb.append("\n");
            String C162 = EntRW.read("C162", 6, 150);
            sb.append(C162);
            sb.append("\n");
            handler.sendMessage(handler.obtainMessage(21, sb.toString()));
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
        String r = show.toString();
        if (TextUtils.isEmpty(r)) {
            return "";
        } else {
            return "请确认:" + "\n" + r;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from the device list opened in disposeInput. On RESULT_OK only
        // input() is retried, without the type lookup, serial selection and permission steps of
        // disposeInput.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                childHandler.sendMessage(childHandler.obtainMessage(2));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showSoftInputFromWindow(Activity activity, EditText editText) {
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            throw new AssertionError();
        }
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * selectMfgInfo receives only the activity, so the application-wide mfg is set first. When
     * "auth" is false, IdModel.disposeControl is called, but the caller still gets spec1 and
     * carries on.
     */
    private String selectType() throws Exception {
        MyApplication app = MyApplication.getInstance();
        app.setMfg_no(mfg);
        Bundle buRe = FunctionModel.selectMfgInfo(InputActivity.this);
        // This toast appears on every call, and one input can call this more than once.
        handler.sendMessage(handler.obtainMessage(90, "tag:" + buRe.getString("tag")));
        if (!buRe.getBoolean("auth")) {
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            IdModel.disposeControl(mContext, bundle);
        }
        return buRe.getString("spec1");
    }

    private void disposeMfg() {
        handler.sendMessage(handler.obtainMessage(61));
        try {
            String elType = selectType();
            // A null type causes a NullPointerException here, which the generic catch reports as a
            // dialog.
            if (elType.isEmpty()) {
                throw new Exception(getString(R.string.el_type_error) + "--" + elType);
            } else if (elType.equals("ENT")) {
                selectData(mfg);
                // selectData runs on the worker, and the widgets may only be touched on the main
                // thread, so the masked code is posted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setCode();
                        bt_manual.setVisibility(View.VISIBLE);
                    }
                });
            } else if (elType.equals("Y15")) {
                selectData(mfg);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setCode();
                        bt_manual.setVisibility(View.VISIBLE);
                    }
                });
            } else if (elType.equals("SYI")) {
                selectDataSyi(mfg);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setCodeSyi();
                        // SYI codes can only come from the stored record, so manual entry is
                        // hidden.
                        bt_manual.setVisibility(View.GONE);
                    }
                });
            } else {
                throw new Exception(getString(R.string.not_supported) + "--" + elType);
            }
        } catch (HintException e) {
            LogModel.printEx("YT**InputActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.getMessage()));
        } catch (Exception e) {
            LogModel.printEx("YT**InputActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private void disposeInput() {
        try {
            if (TextUtils.isEmpty(mfg) || mfg.length() != 7) {
                String mess = String.format(getString(R.string.please_input), getString(R.string.mfg));
                handler.sendMessage(handler.obtainMessage(80, mess));
            }
            if (isManual) {
                // The code is uppercased so that lowercase hex typed by the user passes the
                // [0-9A-F] check later. selectVersion loads mpuver for this mfg.
                cmcode = et_code.getText().toString().toUpperCase();
                selectVersion(mfg);
            }
            // el_type tells SerialModel which controller protocol to use; the numbers are passed
            // through as they are.
            String elType = selectType();
            if (elType.isEmpty()) {
                throw new Exception(getString(R.string.el_type_error) + "--" + elType);
            } else if (elType.equals("ENT")) {
                el_type = 9;
            } else if (elType.equals("Y15")) {
                el_type = 15;
            } else if (elType.equals("SYI")) {
                el_type = 384;
            } else {
                throw new Exception(getString(R.string.not_supported) + "--" + elType);
            }

            boolean isLocation = PermitUtils.checkBTPermission(this);
            LogModel.i("YT**InputActivity", "isLocation:" + isLocation);
            if (!isLocation) {
                handler.sendMessage(handler.obtainMessage(90, getString(R.string.open_permission)));
            }

            SerialModel serialModel = new SerialModel(this);
            ISerialPort mISerialPort = MyApplication.getInstance().getSerialPort();
            // An open connection is switched to el_type and reused. Otherwise a port is searched
            // for: a USB port goes straight to input, and anything else opens the device picker,
            // whose result arrives in onActivityResult.
            if (mISerialPort != null && mISerialPort.getConnectionStatus()) {
                serialModel.change(el_type);
                input();
            } else {
                serialModel.findSerialPort(el_type, false, handler);
                mISerialPort = MyApplication.getInstance().getSerialPort();
                if (mISerialPort instanceof UsbSerialPort) {
                    input();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = DeviceListActivity.initIntent(InputActivity.this.mContext, el_type);
                            startActivityForResult(intent, 1);
                        }
                    });
                }
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private void input() {
        handler.sendMessage(handler.obtainMessage(61));
        try {
            String elType = selectType();
            if (elType.isEmpty()) {
                throw new Exception(getString(R.string.el_type_error) + "--" + elType);
            } else if (elType.equals("ENT")) {
                disppseEnt();
            } else if (elType.equals("Y15")) {
                dispose15();
            } else if (elType.equals("SYI")) {
                disposeSyi();
            } else {
                throw new Exception(getString(R.string.not_supported) + "--" + elType);
            }
        } catch (HintException e) {
            handler.sendMessage(handler.obtainMessage(80, e.getMessage()));
        } catch (Exception e) {
            LogModel.printEx("YT**InputActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private void disppseEnt() throws Exception {
        // The number read from the controller must equal the entered number before any code is
        // written.
        String readMfg = EntModel.getNumEnt();
        if (!readMfg.equals(mfg)) {
            throw new HintException(getString(R.string.mfg_error));
        }
        AuthAPI.getEntCode(this, readMfg);
        if (TextUtils.isEmpty(cmcode)) {
            throw new HintException(getString(R.string.warn_digit));
        } else if (cmcode.length() != 6 && cmcode.length() != 12) {
            throw new HintException(getString(R.string.warn_digit));
        }
        if (isManual) {
            // Pattern.matches needs the whole string to match, so any character outside 0-9 or A-F
            // is rejected. An empty code was already rejected above.
            String regex = "^[0-9A-F]*";
            if (!Pattern.matches(regex, cmcode)) {
                throw new HintException(String.format(getString(R.string.manual_input), getString(R.string.confirm_key) + getString(R.string.error)));
            }
            if (!KeyModel.inputEnt(this, mfg, cmcode, handler)) {
                String s = survey();
                throw new HintException(getString(R.string.input) + getString(R.string.failed) + "(*09)" + "\n" + String.format(getString(R.string.manual_input), getString(R.string.confirm_key) + getString(R.string.error)) + "\n" + s);
            } else {
                handler.sendMessage(handler.obtainMessage(80, getString(R.string.input) + getString(R.string.successful)));
            }
        } else {
            // The automatic path writes only if the value read at 2707 equals the in_cmcrc stored
            // with the code; otherwise the user is asked to acquire the code again.
            String rcrc = EntRW.read("2707", 2, 100);
            if (!rcrc.equals(cmcrc)) {
                throw new HintException(getString(R.string.retry_to_acquire) + "(*09 crc)");
            } else if (!KeyModel.inputEnt(this, mfg, cmcode, handler)) {
                String s = survey();
                throw new HintException(getString(R.string.input) + getString(R.string.failed) + "(*09)" + "\n" + s);
            } else {
                handler.sendMessage(handler.obtainMessage(80, getString(R.string.input) + getString(R.string.successful)));
            }
        }
    }

    private void dispose15() throws Exception {
        Y15RW.initContent(false);
        Thread.sleep(10);
        String readMfg = Y15Model.getNumY15();
        // The number read is stored in the application even when it does not match the entered
        // one.
        MyApplication.getInstance().setMfgBase(readMfg);
        if (!readMfg.equals(mfg)) {
            throw new HintException(getString(R.string.mfg_error));
        }
        AuthAPI.getY15Code(this, readMfg);
        if (TextUtils.isEmpty(cmcode)) {
            throw new HintException(getString(R.string.warn_digit));
        } else if (cmcode.length() != 12 && cmcode.length() != 16) {
            throw new HintException(getString(R.string.warn_digit));
        }
        if (isManual) {
            String regex = "^[0-9A-F]*";
            if (!Pattern.matches(regex, cmcode)) {
                throw new HintException(String.format(getString(R.string.manual_input), getString(R.string.confirm_key) + getString(R.string.error)));
            }
            Bundle bundle = KeyModel.inputY15(this, mfg, cmcode);
            if (bundle.getBoolean("input")) {
                // In manual mode "deliver" decides isRemedy directly. The automatic path below
                // also asks RemedyModel.
                isRemedy = bundle.getBoolean("deliver");
                handler.sendMessage(handler.obtainMessage(82));
            }
        } else {
            String rcrc = Y15RW.readAddr(4225799L, 9);
            // Keeps characters 20–23, which are the four compared with cmcrc; the read must return
            // at least 24 characters.
            rcrc = rcrc.substring(20, 24);
            if (!rcrc.equals(cmcrc)) {
                throw new HintException(getString(R.string.retry_to_acquire) + "(*15 crc)");
            } else {
                String rmpuver = Y15Model.getU8(false).getString("name");
                // The controller name is cut to 14 characters before it is compared with the
                // stored mpuver; for example, a 16-character name keeps its first 14. A null
                // mpuver throws and is reported as a dialog.
                if (rmpuver.length() > 14) {
                    rmpuver = rmpuver.substring(0, 14);
                }
                if (!mpuver.equals(rmpuver)) {
                    throw new HintException(getString(R.string.retry_to_acquire) + "(*15 ver)");
                }
                Bundle bundle = KeyModel.inputY15(this, mfg, cmcode);
                if (bundle.getBoolean("input")) {
                    isRemedy = false;
                    if (bundle.getBoolean("deliver")) {
                        Bundle bundle1 = RemedyModel.checkRemedy(mContext, mfg, "remedy_content");
                        isRemedy = bundle1.getBoolean("isRemedy");
                    }
                    handler.sendMessage(handler.obtainMessage(82));
                } else {
                    handler.sendMessage(handler.obtainMessage(80, getString(R.string.input) + getString(R.string.failed)));
                }
            }
        }
    }

    private void disposeSyi() throws Exception {
        SyiModel.shakeHand(4);
        String readMfg = SyiModel.getSyiNo();
        MyApplication.getInstance().setMfgBase(readMfg);
        if (!readMfg.equals(mfg)) {
            throw new HintException(getString(R.string.mfg_error));
        }

        // write the code word by word, one 4-hex-digit word per address
        int len = Integer.parseInt(cmCodeLen);
        for (int i = 0; i < len; i++) {
            String address = String.format("%04X", Long.parseLong(cmAddr, 16) + i);
            // cmcode must hold at least 4 × cmCodeLen characters; for example a length of 3 takes
            // characters 0–3, 4–7 and 8–11. A shorter code throws StringIndexOutOfBoundsException,
            // which input() reports as a message-80 dialog.
            String value = cmcode.substring(i * 4, i * 4 + 4);
            SyiRw.writeM(address, value);
            // This runs on the worker thread, so the one-second pause per word does not block the
            // UI; writing n words takes at least n seconds.
            Thread.sleep(1000);
            // The read-back value is only logged and is never compared with what was written.
            LogModel.i("YT**InputActivity", address + "," + SyiRw.readM(address, 1));
        }
        handler.sendMessage(handler.obtainMessage(83));
    }

    @SuppressLint("Range")
    private void selectVersion(String mfg) {
        // Only mpuver is loaded. When there is no row, the previous value stays.
        SQLiteDatabase sql = YTDBHelper.getDBHelper(this).openLink();
        Cursor cr1 = null;
        try {
            String sel1 = "select * from read_code_data where mfg =? ";
            cr1 = sql.rawQuery(sel1, new String[]{mfg});
            if (cr1.moveToFirst()) {
                int v = cr1.getColumnIndex("mpuver");
                mpuver = cr1.getString(v);
            }
        } finally {
            if (cr1 != null) {
                cr1.close();
            }
            YTDBHelper.getDBHelper(this).closeLink();
        }
    }

    @SuppressLint("Range")
    private void selectDataSyi(String mfg) {
        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
        Cursor cr1 = null;
        try {
            String sel1 = "select * from generate_code_syi where mfg =? ";
            cr1 = dnDb.rawQuery(sel1, new String[]{mfg});
            // getColumnIndex returns -1 for a missing column, and getString(-1) then throws;
            // @SuppressLint("Range") only silences the lint check.
            int index_cmcode = cr1.getColumnIndex("cmcode");
            int index_cmtype = cr1.getColumnIndex("cmtype");

            int index_cmAddr = cr1.getColumnIndex("cmAddr");
            int index_cmCodeLen = cr1.getColumnIndex("cmCodeLen");
            // Only the first matching row is used. When there is none, every field is cleared so
            // that values from an earlier mfg are not written.
            if (cr1.moveToFirst()) {
                cmcode = cr1.getString(index_cmcode);
                cmtype = cr1.getString(index_cmtype);
                cmAddr = cr1.getString(index_cmAddr);
                cmCodeLen = cr1.getString(index_cmCodeLen);
                // Only the code length is logged, never the code itself.
                LogModel.i("YT**InputActivity", "code,len=" + (cmcode == null ? 0 : cmcode.length()));
            } else {
                cmcode = null;
                cmtype = null;
                cmAddr = null;
                cmCodeLen = null;
            }
        } finally {
            if (cr1 != null) {
                cr1.close();
            }
            MyDBHelper.getDBHelper(this).closeLink();
        }
    }

    /**
     * Shows only the last 2 characters of the code; for example "12345678" becomes "******78". A
     * code of 1–3 characters leaves the field unchanged.
     */
    private void setCodeSyi() {
        if (!TextUtils.isEmpty(cmcode)) {
            int temp = cmcode.length();
            StringBuilder str = new StringBuilder();
            if (temp >= 4) {
                for (int i = 0; i < temp - 2; i++) {
                    str.append("*");
                }
                et_code.setText(str + cmcode.substring(temp - 2));
            }
        } else {
            et_code.setText("");
        }
    }

    @SuppressLint("Range")
    private void selectData(String mfg) {
        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
        Cursor cr1 = null;
        try {
            String sel1 = "select * from generate_code_data where mfg =? ";
            cr1 = dnDb.rawQuery(sel1, new String[]{mfg});
            int index_cmcode = cr1.getColumnIndex("cmcode");
            int index_cmtype = cr1.getColumnIndex("cmtype");
            int index_mpuver = cr1.getColumnIndex("mpuver");
            int index_cmcrc = cr1.getColumnIndex("in_cmcrc");
            int index_cmsort = cr1.getColumnIndex("in_cmsort");

            if (cr1.moveToFirst()) {
                cmcode = cr1.getString(index_cmcode);
                cmtype = cr1.getString(index_cmtype);
                mpuver = cr1.getString(index_mpuver);
                cmcrc = cr1.getString(index_cmcrc);
                cmsort = cr1.getString(index_cmsort);
            } else {
                cmcode = null;
                cmtype = null;
                mpuver = null;
                cmcrc = null;
                cmsort = null;
            }
        } finally {
            if (cr1 != null) {
                cr1.close();
            }
            MyDBHelper.getDBHelper(this).closeLink();
        }
    }

    /**
     * Shows only the last 3 characters; for example a 12-character code becomes nine '*' followed
     * by its last 3. A code shorter than 6 characters is shown in full.
     */
    private void setCode() {
        if (!TextUtils.isEmpty(cmcode)) {
            int temp = cmcode.length();
            StringBuilder str = new StringBuilder();
            if (temp >= 6) {
                for (int i = 0; i < temp - 3; i++) {
                    str.append("*");
                }
                et_code.setText(str + cmcode.substring(temp - 3));
            } else {
                et_code.setText(cmcode);
            }
        } else {
            et_code.setText("");
        }
    }
}
