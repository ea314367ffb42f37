/*
 * Downloads and installs an app update from a dialog-styled activity. upgradeApp shows a progress
 * dialog, then on a worker thread asks the update service for a download url using the stored user
 * and group, and downloads the package into the external cache. Results travel to the main-thread
 * handler as message codes: 1 for done, 2 for progress, 3 to close the dialog and 90 for an error.
 * Code 1 runs installApk, which either installs at once or sends the user to the unknown-sources
 * settings page and resumes in onActivityResult. install passes the file to the system installer
 * through a FileProvider uri, then ends its own process half a second later.
 */
package zaltafen.yt.zaltafen.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fenvoto.model.base.PathModel;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DeleteUtil;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ythttps.OkHttpModel;
import zaltafen.yt.zaltafen.Dialog1Activity;

public class UpgradeActivity extends Dialog1Activity {

    /**
     * Reassigned by every upgradeApp call and written by handler case 2, so progress messages
     * always update the most recently created dialog.
     */
    private TextView tv_l, tv_r;
    private ProgressBar pb;
    private AlertDialog alertDialog;
    /**
     * Set in onCreate and read by installApk, install and onActivityResult; it must name the same
     * directory and file that upgradeApp passes to download.
     */
    private String APK_PATH;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Once the activity is finishing, no dialog or install is started, because its window
            // is going away.
            if(isFinishing()){
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 1:
                        if ( alertDialog != null) {
                            alertDialog.cancel();
                        }
                        installApk();
                        break;
                    case 2:
                        // msg.obj is the Integer posted by onDownloading; 42 shows as "42%" and
                        // "42/100" and sets the bar to 42 of 100.
                        int progress = Integer.parseInt(msg.obj.toString());
                        tv_l.setText(progress + "%");
                        tv_r.setText(progress + "/100");
                        pb.setProgress(progress);
                        break;
                    case 90:
                        if ( alertDialog != null) {
                            alertDialog.cancel();
                        }
                        // The dialog text comes from the message, built from the exception or
                        // server message by the sender.
                        DialogUtils.showDialog(UpgradeActivity.this, msg);
                        break;
                    case 3:
                        if ( alertDialog != null) {
                            alertDialog.cancel();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**UpgradeActivity", e);
                // Any failure while handling a message is turned into a code 90 message handled on
                // a later pass.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        setWindow(0.8f);
        try {
            APK_PATH = getExternalCacheDir() + "/Download/com.garrilin/ZaltaFen.apk";
            // Flag 1 starts the download immediately; jump sends no extra, so the default 0 waits
            // for the upgrade button.
            int flag = getIntent().getIntExtra("flag", 0);
            LogModel.i("YT**UpgradeActivity", "flag:" + flag);
            if (1 == flag) {
                upgradeApp();
            }
        } catch (Exception e) {
            LogModel.printEx("YT**UpgradeActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
        Button bt_upgrade = findViewById(R.id.bt_upgrade);
        bt_upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeApp();
            }
        });
    }

    /**
     * Starts this activity with no flag, so the download waits until the button is pressed.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, UpgradeActivity.class);
        context.startActivity(intent);
    }

    //升级
    public synchronized void upgradeApp() {
        // Each call inflates a fresh dialog and rebinds the progress views, before any network
        // work starts.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_pb_horizontal, null);
        tv_r = dialogView.findViewById(R.id.tv_r);
        tv_l = dialogView.findViewById(R.id.tv_l);
        TextView tv_title = dialogView.findViewById(R.id.title);
        tv_title.setText(getString(R.string.apk_downloading));
        pb = dialogView.findViewById(R.id.pb);
        pb.setMax(100);
        alertDialog = new AlertDialog.Builder(this, R.style.StyleDialog)
                .setView(dialogView)
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        // Back can close the dialog but a touch outside cannot; closing it does not stop the
        // download thread.
        alertDialog.setCancelable(true);

        alertDialog.show();
        Window dialogWindow = alertDialog.getWindow();
        if (dialogWindow == null) {
            throw new AssertionError();
        }
        WindowManager m = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics d = new DisplayMetrics();
        if (m == null) {
            throw new AssertionError();
        }
        m.getDefaultDisplay().getMetrics(d); // 获取屏幕宽
        // Dividing before multiplying makes the width three quarters of the screen rounded down:
        // 1080 gives 270 × 3 = 810, and 1081 also gives 810.
        final int width = (d.widthPixels / 4) * 3;
        dialogWindow.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        new Thread() {
            @Override
            public void run() {
                try {

                    // Removing any earlier file first keeps an old or partial package from being
                    // installed if this download fails.
                    DeleteUtil.delete(APK_PATH);

                    SharedUser sharedUser = new SharedUser(UpgradeActivity.this);
                    String empl = sharedUser.getUser();
                    String group = sharedUser.getGroup();

                    // Without a stored user or group the thread stops with a message asking the
                    // user to sync data and retry, which reaches the handler as code 90.
                    if (empl == null || empl.isEmpty()) {
                        throw new Exception("请先同步资料后重试-user");
                    }
                    if (group == null || group.isEmpty()) {
                        throw new Exception("请先同步资料后重试-group");
                    }
                    LogModel.i("YT**UpgradeActivity", empl + "," + group);

                    // User and group go into the query string exactly as stored, without URL
                    // encoding.
                    String base_url = "https://updates.example/phone/apk/apk.php?empl=" +
                            empl + "&group=" + group;
                    String get = OkHttpModel.init().getSync(base_url);
                    if (TextUtils.isEmpty(get)) {
                        throw new Exception(getString(R.string.retry_network_error) + "get null");
                    }
                    // The reply must be JSON with "code" equal to "0" and a non-empty "url"; a
                    // missing key makes getString throw, and that lands in the catch below as code
                    // 90.
                    JSONObject jsonObject = new JSONObject(get);
                    String code = jsonObject.getString("code");
                    if (!"0".equals(code)) {
                        String msg = jsonObject.getString("msg");
                        throw new Exception(getString(R.string.retry_network_error) +
                                "\ncode：" + code + "，msg：" + msg);
                    }
                    String url = jsonObject.getString("url");
                    if (TextUtils.isEmpty(url)) {
                        throw new Exception(getString(R.string.retry_network_error) + "url null");
                    }
                    LogModel.i("YT**UpgradeActivity", "url:" + url);

                    // The directory and file name must match APK_PATH, since installation reads
                    // that path; each callback only posts to the handler, so all UI changes happen
                    // on the main thread.
                    OkHttpModel.init().download(url, getExternalCacheDir() + "/Download/com.garrilin/", "ZaltaFen.apk", new OkHttpModel.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            handler.sendMessage(handler.obtainMessage(1));
                        }

                        @Override
                        public void onDownloading(int progress) {
                            handler.sendMessage(handler.obtainMessage(2, progress));
                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            handler.sendMessage(handler.obtainMessage(90, getString(R.string.apk_failed) + "\n"
                                    + getString(R.string.retry_later) + "\n" + e.toString()));
                        }
                    });
                } catch (Exception e) {
                    LogModel.printEx("YT**UpgradeActivity", e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }.start();
    }

    /**
     * Installs directly when unknown-source installs are already allowed; otherwise asks the user
     * and continues in onActivityResult. The finally block always sends code 3, so the progress
     * dialog closes on every path, including while the permission prompt is open.
     */
    private void installApk() {
        try {
            boolean haveInstallPermission = getPackageManager().canRequestPackageInstalls();
            if (haveInstallPermission) {
                install(APK_PATH);
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.apk_permission))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri packageUri = Uri.parse("package:" + getPackageName());
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                                // Request code 153 is the value onActivityResult checks to resume
                                // the install.
                                startActivityForResult(intent, 153);
                            }
                        })
                        .show();

            }
        } catch (Exception e) {
            LogModel.printEx("YT**UpgradeActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(3));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 153) {
            LogModel.i("YT**UpgradeActivity", "resultCode：" + resultCode);
            // Checks the permission again instead of relying on resultCode, since that is what
            // decides whether the install can proceed.
            if (getPackageManager().canRequestPackageInstalls()) {
                install(APK_PATH);
            } else {
                handler.sendMessage(handler.obtainMessage(90, getString(R.string.permission_failed)));
            }
        }
    }

    public void install(String downloadApk) {
        try {
            // The path is appended below to form "chmod 644 <path>" so other apps can read the
            // file; the process is started but never waited on, and a failure to start it is only
            // logged.
            String[] command = {"chmod", "644"};
            File file = new File(downloadApk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                command = Arrays.copyOf(command, command.length + 1);
                command[command.length - 1] = file.getPath();
                ProcessBuilder builder = new ProcessBuilder(command);
                builder.start();
            } catch (IOException e) {
                LogModel.printEx("YT**UpgradeActivity", e);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read-grant flag together with grantUriPermission for every activity that
            // resolves the intent lets whichever installer opens the content uri read the file.
            Uri apkUri = FileProvider.getUriForFile(this, PathModel.getProviderPath(mContext), file);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            List<ResolveInfo> resolveLists = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resolveLists) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            startActivity(intent);

            // 延迟 500毫秒后再杀死进程
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Ends this app's own process once the delay has passed, after
                        // startActivity has already passed the package to the installer.
                        Process.killProcess(Process.myPid());
                    } catch (Exception e) {
                        LogModel.printEx("YT**UpgradeActivity", e);
                    }
                }
            }, 500);
        } catch (Exception e) {
            LogModel.printEx("YT**UpgradeActivity", e);
        }
    }
}
