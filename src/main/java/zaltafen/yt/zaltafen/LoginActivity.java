package zaltafen.yt.zaltafen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvoto.model.base.PhoneModel;
import com.fenvoto.model.https.DownApi;
import com.fenvoto.model.https.DownApi2;
import com.fenvoto.model.https.HttpApi;
import com.fenvoto.model.https.HttpSettings;
import com.fenvoto.model.https.UpApi1;
import com.fenvoto.model.https.UpApi2;
import com.fenvoto.model.https.UpApi3;
import com.fenvoto.model.https.UpApi4;
import com.fenvoto.model.https.UpApiLog;
import com.garrilin.local.LocalActivity;
import com.garrilin.mnk.mnk.MnkModel;
import com.garrilin.step.step.StepModel;

import zaltafen.yt.R;
import zaltafen.yt.model.HintException;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.util.UserUtil;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapis.ParamApi;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.home.PrimaryMenuActivity;
import zaltafen.yt.ytoffline.home.PrimaryMenuMtActivity;
import zaltafen.yt.ytoffline.home.PrimaryMenuPmActivity;
import zaltafen.yt.ytoffline.read.ReadModel;
import zaltafen.yt.zaltafen.activity.UpgradeActivity;

/**
 * 登录：取令牌，核对用户信息（密码、手机、版本），上传待传资料，下载资料表，按群组进入主菜单
 */
public class LoginActivity extends LocalActivity implements View.OnClickListener {
    private static final String TAG = "YT**LoginActivity";
    private EditText loginname, loginpwd;
    private CompoundButton cb_remember;
    private Button login;
    private long mLastClickTime;

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 1: // 进入主菜单
                        hideProgressDialog();
                        startActivity(new Intent(mContext, (Class<?>) msg.obj));
                        finish();
                        break;
                    case 2: // 有新版本，自动下载
                        hideProgressDialog();
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null,
                                new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        Intent intent = new Intent(mContext, UpgradeActivity.class);
                                        intent.putExtra("flag", 1);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    case 3: // 密码次数用完，退出
                        hideProgressDialog();
                        CustomDialog.showAlertDialog(mContext, LogModel.getMsg(msg), getString(R.string.confirm), null,
                                new CustomDialog.CustomClickListener() {
                                    @Override
                                    public void clickPositive() {
                                        MyApplication.getInstance().exit();
                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                        break;
                    case 61:
                    case 63: // 进度
                        showProgressDialog(LogModel.getMsg(msg));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 80:
                        hideProgressDialog();
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(mContext, msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) { // LocalActivity 已转到引导页
            return;
        }
        setContentView(R.layout.activity_login);
        try {
            initView();
            initData();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initView() {
        loginname = findViewById(R.id.loginname);
        loginpwd = findViewById(R.id.loginpwd);
        login = findViewById(R.id.login);
        login.setOnClickListener(this);
        findViewById(R.id.bt_help).setOnClickListener(this);
        findViewById(R.id.quit).setOnClickListener(this);
        // 记住密码：ll_remember 内的勾选框
        ViewGroup ll_remember = findViewById(R.id.ll_remember);
        for (int i = 0; i < ll_remember.getChildCount(); i++) {
            if (ll_remember.getChildAt(i) instanceof CompoundButton) {
                cb_remember = (CompoundButton) ll_remember.getChildAt(i);
            }
        }
    }

    private void initData() {
        SharedFlag sharedFlag = new SharedFlag(mContext);
        loginname.setText(new SharedUser(mContext).getUser());
        if (cb_remember != null) {
            cb_remember.setChecked(sharedFlag.getRemember());
        }
        if (sharedFlag.getRemember()) {
            loginpwd.setText(sharedFlag.getPwd());
        }
        // 语言：rb_ch 简体(1)，rb_ch_tw 繁体(3)，同组另一个选项为英文(2)
        RadioButton rb_ch = findViewById(R.id.rb_ch);
        RadioButton rb_ch_tw = findViewById(R.id.rb_ch_tw);
        final RadioGroup rg_lang = (RadioGroup) rb_ch.getParent();
        final int lang = sharedFlag.getLang();
        if (lang == 3) {
            rb_ch_tw.setChecked(true);
        } else if (lang == 2) {
            for (int i = 0; i < rg_lang.getChildCount(); i++) {
                View v = rg_lang.getChildAt(i);
                if (v instanceof RadioButton && v != rb_ch && v != rb_ch_tw) {
                    ((RadioButton) v).setChecked(true);
                }
            }
        } else {
            rb_ch.setChecked(true);
        }
        rg_lang.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int value = checkedId == R.id.rb_ch ? 1 : checkedId == R.id.rb_ch_tw ? 3 : 2;
                if (value == lang) {
                    return;
                }
                new SharedFlag(mContext).setLang(value);
                // FLAG/CH_EN 供各 Messages 资源包读取：2 英文，1 中文
                getSharedPreferences("FLAG", Context.MODE_PRIVATE).edit()
                        .putInt("CH_EN", value == 2 ? 2 : 1).apply();
                recreate();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login) {
            long nowTime = System.currentTimeMillis();
            if (nowTime - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = nowTime;
            disposeLogin();
        } else if (id == R.id.bt_help) {
            startActivity(new Intent(mContext, HelpActivity.class));
        } else if (id == R.id.quit) {
            MyApplication.getInstance().exit();
        }
    }

    private void disposeLogin() {
        final String name = loginname.getText().toString().trim();
        final String pwd = loginpwd.getText().toString();
        if (TextUtils.isEmpty(name)) {
            handler.sendMessage(handler.obtainMessage(90, getString(R.string.user_name_error)));
            return;
        }
        if (!YTModel.isNetWorkConnected(mContext)) {
            handler.sendMessage(handler.obtainMessage(80, getString(R.string.un_net)));
            return;
        }
        boolean remember = cb_remember != null && cb_remember.isChecked();
        SharedFlag sharedFlag = new SharedFlag(mContext);
        sharedFlag.setRemember(remember);
        sharedFlag.setPwd(remember ? pwd : "");
        RecordLog.record(mContext, new RecordLog("LoginA", login.getText().toString(), name));
        new Thread() {
            @Override
            public void run() {
                handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
                try {
                    Class<?> menu = login(name, pwd);
                    if (menu != null) {
                        handler.sendMessage(handler.obtainMessage(1, menu));
                    }
                } catch (HintException e) {
                    // 被拒绝（密码、手机、账号、过期、群组）：不留用户与群组
                    SharedUser sharedUser = new SharedUser(mContext);
                    sharedUser.setUser("");
                    sharedUser.setGroup("");
                    handler.sendMessage(handler.obtainMessage(80, e.getMessage()));
                } catch (Exception e) {
                    LogModel.printEx(TAG, e);
                    handler.sendMessage(handler.obtainMessage(80, e.toString()));
                }
            }
        }.start();
    }

    /**
     * 子线程。返回要进入的菜单；版本需更新或密码次数用完时返回 null（已发消息）
     */
    private Class<?> login(String name, String pwd) throws Exception {
        Context context = getApplicationContext();
        // 1. 手机信息，getToken 发送
        SharedUser sharedUser = new SharedUser(context);
        sharedUser.setUser(name);
        sharedUser.setModel();
        sharedUser.setSDK();
        sharedUser.setIMEI();
        sharedUser.setSIM();
        sharedUser.setIMSI();
        String verName = PhoneModel.getVersionName(context);
        if (!TextUtils.isEmpty(verName)) {
            sharedUser.setVer(verName);
        }
        // 2. 令牌（code≠0 抛出服务器信息）
        String token = HttpApi.getToken(context);
        // 3. 用户信息：密码、手机、版本
        handler.sendMessage(handler.obtainMessage(63, getString(R.string.to_get_version)));
        Bundle info = ReadModel.getUserInfo(context);
        if ("1".equals(info.getString("pwdFlag"))) {
            if (!pwd.equals(info.getString("password"))) {
                MySettings.PwdCnt--;
                if (MySettings.PwdCnt <= 0) {
                    handler.sendMessage(handler.obtainMessage(3, getString(R.string.password_check4)));
                    return null;
                }
                throw new HintException(getString(R.string.password_check4) + " (" + MySettings.PwdCnt + ")");
            }
        }
        MySettings.PwdCnt = 4;
        String imei = info.getString("imei");
        String imei2 = info.getString("imei2");
        if (!TextUtils.isEmpty(imei) || !TextUtils.isEmpty(imei2)) {
            String phoneId = PhoneModel.getPhoneId(context);
            String desId = sharedUser.getIMEI();
            if (!isPhone(imei, phoneId, desId) && !isPhone(imei2, phoneId, desId)) {
                throw new HintException(getString(R.string.user_registration_error) + "\nID：" + phoneId);
            }
        }
        String version = info.getString("version");
        if (compareVersion(version, verName) > 0) {
            handler.sendMessage(handler.obtainMessage(2, getString(R.string.version_update_info) + "\n" + verName + " → " + version));
            return null;
        }
        // 4. 先上传待传资料（失败不影响登录，资料留待下次）
        handler.sendMessage(handler.obtainMessage(63, getString(R.string.data_sync)));
        upload(context, token);
        // 5. 下载资料表
        DownApi.OnCallBack callBack = new DownApi.OnCallBack() {
            @Override
            public void onInfo(String info) {
                handler.sendMessage(handler.obtainMessage(63, getString(R.string.data_sync) + "\n" + info));
            }
        };
        for (int tag = 1; tag <= 7; tag++) {
            DownApi.down(context, token, tag, callBack);
        }
        downMot(context);
        try {
            ParamApi.downLoad(context);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        // 6. 用户资料（MOB）
        UserUtil userUtil = UserUtil.selUserInfo(context);
        if (userUtil == null) {
            throw new HintException(getString(R.string.retry_down_data) + "(MOB)");
        }
        String employee = userUtil.getEmployee_no();
        if (!TextUtils.isEmpty(employee) && !employee.equalsIgnoreCase(name)) {
            throw new HintException(getString(R.string.user_name_error) + " - " + employee);
        }
        String group = userUtil.getOlm_group() == null ? "" : userUtil.getOlm_group().trim();
        if (isExpired(userUtil.getSdate(), info.getString("data"))) {
            throw new HintException(getString(R.string.Loginexpired) + " - " + userUtil.getSdate());
        }
        try {
            if (!TextUtils.isEmpty(userUtil.getLocation_gap())) {
                new SharedFlag(context).setGpsSpan(Long.parseLong(userUtil.getLocation_gap().trim()));
            }
        } catch (NumberFormatException e) {
            LogModel.printEx(TAG, e);
        }
        if ("1".equals(userUtil.getLocation_tag())) {
            MyApplication.checkService();
        }
        // MNK / STEP 的用户表
        try {
            MnkModel.downData(context);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        StepModel.downData(context);
        // 7. 按群组进入主菜单；各项检查都通过后才保存群组
        Class<?> menu;
        switch (group) {
            case "2":
            case "6":
                menu = PrimaryMenuPmActivity.class;
                break;
            case "1":
            case "51":
            case "52":
                menu = PrimaryMenuMtActivity.class;
                break;
            case "4":
            case "11":
            case "12":
            case "13":
            case "21":
                menu = PrimaryMenuActivity.class;
                break;
            default:
                throw new HintException(YTConstants.PLEASE_CONTACT + "(K011) - " + group);
        }
        sharedUser.setGroup(group);
        return menu;
    }

    /**
     * 上传：作业结果、烧录/参数/任务、GPS、MTDB、日志。每项单独捕获
     */
    private void upload(Context context, String token) {
        try {
            UpApi1.upData(context, token);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        for (int tag = 1; tag <= 3; tag++) {
            try {
                UpApi2.upData(context, token, tag);
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
        }
        try {
            UpApi3.upData(context, token);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        UpApi4.upData(context, token);
        try {
            ParamApi.upload(context);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        try {
            UpApiLog.upData1(context, token);
            UpApiLog.upData2(context, token);
            UpApiLog.upData3(context, token);
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
    }

    /**
     * MOT 文件：烧录页要求重新下载（FLAG/mot_down）时全部重下，否则 DownLoadTimeSpan 内不重复下载
     */
    private void downMot(Context context) {
        SharedPreferences flag = getSharedPreferences("FLAG", Context.MODE_PRIVATE);
        boolean motDown = flag.getBoolean("mot_down", false);
        String motTime = flag.getString("mot_time", "");
        long now = System.currentTimeMillis();
        if (!motDown && !TextUtils.isEmpty(motTime)) {
            try {
                if (now - Long.parseLong(motTime) < HttpSettings.DownLoadTimeSpan) {
                    return;
                }
            } catch (NumberFormatException e) {
                LogModel.printEx(TAG, e);
            }
        }
        DownApi2.downloadMot(context, motDown);
        flag.edit().putBoolean("mot_down", false).putString("mot_time", String.valueOf(now)).apply();
    }

    private static boolean isPhone(String registered, String phoneId, String desId) {
        return !TextUtils.isEmpty(registered)
                && (registered.equalsIgnoreCase(phoneId) || registered.equals(desId));
    }

    /**
     * 逐段比较数字，a 新于 b 返回正数；a 为空返回 0
     */
    static int compareVersion(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return 0;
        }
        String[] as = a.trim().split("[^0-9]+");
        String[] bs = (b == null ? "" : b.trim()).split("[^0-9]+");
        int n = Math.max(as.length, bs.length);
        for (int i = 0; i < n; i++) {
            long x = i < as.length && !as[i].isEmpty() ? Long.parseLong(as[i]) : 0;
            long y = i < bs.length && !bs[i].isEmpty() ? Long.parseLong(bs[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * SDATE（有效期）早于服务器日期（无则本机日期）即过期；按前 8 位数字 yyyyMMdd 比较
     */
    private static boolean isExpired(String sdate, String serverTime) {
        String end = sdate == null ? "" : sdate.replaceAll("[^0-9]", "");
        if (end.length() < 8) {
            return false;
        }
        String today = serverTime == null ? "" : serverTime.replaceAll("[^0-9]", "");
        if (today.length() < 8) {
            today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
        }
        return end.substring(0, 8).compareTo(today.substring(0, 8)) < 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MyApplication.getInstance().exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
