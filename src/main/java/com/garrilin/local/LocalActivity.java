/*
 * Base class for the app's screens. onCreate registers the activity with the application, keeps
 * the screen on, locks portrait, picks a day or night window background, sends the user to the
 * guide screen when the app status is -1, and applies the stored language. The status check
 * returns early; each other step sits in its own try block, so a failure is logged and the next
 * step still runs. onDestroy unregisters the activity. The class also holds at most one wait
 * dialog through showProgressDialog and hideProgressDialog.
 */
package com.garrilin.local;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.garrilin.view.dialog.DialogWait;

import java.util.Locale;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.StatusManager;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.AnimGuideActivity;

/**
 * Function： 所有Activity的基类
 */

public class LocalActivity extends AppCompatActivity {
    public String LOG_TAG;
    public Context mContext;
    private DialogWait mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        mContext = this;

        // 保持屏幕长亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 锁死屏幕方向(纵向)
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        try {
            // 设置窗口背景色
            View view = getWindow().getDecorView();
            // uiMode holds both type and night bits, and the switch matches only exact pairs: a
            // normal device in night mode gets bg_night. Car or TV types, or an undefined night
            // flag, fall to default and keep the current background.
            int theme = getApplicationContext().getResources().getConfiguration().uiMode;
            LogModel.i("YT**LocaleActivity", "theme:" + theme);
            switch (theme) {
                case Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_NO:
                    view.setBackgroundResource(R.mipmap.bg_day);
                    break;
                case Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES:
                    view.setBackgroundResource(R.mipmap.bg_night);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**LocaleActivity", e);
        }

        try {
            // 应用状态未初始化时回到引导页
            LogModel.i("YT**LocaleActivity", "Status:" + StatusManager.getInstance().getAppStatus());
            // The return skips the language setup, but code that subclasses run after
            // super.onCreate still executes on this finishing activity.
            if (StatusManager.getInstance().getAppStatus() == -1) {
                Intent intent = new Intent(this, AnimGuideActivity.class);
                startActivity(intent);
                finish();
                return;
            }
        } catch (Exception e) {
            LogModel.printEx("YT**LocaleActivity", e);
        }

        try {
            // 设置应用语言
            int lang = new SharedFlag().getLang();
            LogModel.i("YT**LocaleActivity", "lang," + lang);
            Resources resources = getResources();//获得res资源对象
            Configuration config = resources.getConfiguration();//获得设置对象
            DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
            switch (lang) {
                case 1:
                   config.locale = Locale.SIMPLIFIED_CHINESE; //简体中文
                    resources.updateConfiguration(config, dm);
                    break;
                case 2:
                    config.locale = Locale.US; //英文
                    resources.updateConfiguration(config, dm);
                    break;
                case 3:
                    config.locale = Locale.TAIWAN; //中文繁体
                    resources.updateConfiguration(config, dm);
                    break;
                default:
            }
        } catch (Exception e) {
            LogModel.printEx("YT**LocaleActivity", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }

    /**
     * 打开进度框，附带参数
     */
    public void showProgressDialog(String msg) {
        // Any previous dialog is dismissed and dropped first, so each call leaves exactly one
        // dialog showing with the new message.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
        mProgressDialog = new DialogWait.Builder(mContext).setMessage(msg).create();
        mProgressDialog.show();
        mProgressDialog.setSize(mContext);
    }

    public void hideProgressDialog() {
        // Does nothing when no dialog exists, so extra calls are harmless.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

}
