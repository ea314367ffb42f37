/*
 * Shows a screen whose two buttons hand capture to the system camera app: one requests a still
 * photo and the other a video, each pointed at a fixed temp file exposed through a FileProvider
 * content URI. Results come back through two ActivityResult launchers registered as fields when
 * the activity is constructed; each logs on RESULT_OK and builds a time-based file name. Errors
 * from the photo launch and from result handling are posted to a main-looper Handler as message 80
 * and shown as a dialog. Messages 11 and 12 show dialogs that lead on to saveResult, scanPcb or
 * takePicture.
 */
package com.garrilin.demo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.garrilin.view.dialog.DialogInfo;

import java.io.File;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.zaltafen.LocalMainActivity;

public class CameraActivity extends LocalMainActivity implements View.OnClickListener {
    /**
     * Starts as "#" and is the text appended to the message-11 dialog and passed to saveResult
     * when that dialog is confirmed.
     */
    private String scanResult = "#";
    private Button bt_picture;  // 拍照
    private Button bt_video;    // 摄像
    /**
     * Absolute path on primary external storage; both capture methods append a fixed name to it,
     * so every photo targets the same temp.jpg and every video the same temp.mp4.
     */
    private final String fileTempPath = "/storage/emulated/0/YTMaintain/"; // 临时文件目录

    /**
     * Bound to the main looper so the dialogs are built on the UI thread whichever thread sends
     * the message; the isFinishing check drops messages that arrive once the activity is closing,
     * so no dialog is shown over a finishing window.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            DialogInfo dialog;
            switch (msg.what) {
                // One-button confirmation: the negative button is cleared, and confirming passes
                // flag 1 and scanResult to saveResult, which closes the screen.
                case 11:
                    // 扫码显示确认
                    DialogInfo dialog1 = new DialogInfo.Builder(mContext)
                            .setMessage("\u677f\u53f7:" + scanResult)
                            .setPositive(getString(R.string.confirm))
                            .setNegative(null)
                            .addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View view) {
                                    saveResult(1, scanResult);
                                }

                                @Override
                                public void clickNegative(View view) {

                                }
                            }).create();
                    dialog1.show();
                    dialog1.setSize(mContext);
                    break;
                // Offers two ways on: positive reruns scanPcb, and negative opens the camera
                // through takePicture.
                case 12:
                    // 扫码异常
                    dialog = new DialogInfo.Builder(mContext)
                            .setMessage(LogModel.getMsg(msg))
                            .setPositive("\u91cd\u65b0\u626b\u63cf")
                            .setNegative("\u62cd\u7167")
                            .addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View view) {
                                    scanPcb();
                                }

                                @Override
                                public void clickNegative(View view) {
                                    takePicture();
                                }
                            }).create();
                    dialog.show();
                    dialog.setSize(mContext);
                    break;
                // Message 80 carries an exception string from the catch blocks below, and
                // DialogUtils displays it.
                case 80:
                    DialogUtils.showDialog(mContext, msg);
                    break;
            }
        }
    };


    /**
     * Ends the activity; the message-11 confirm path depends on this to leave the screen.
     */
    private void saveResult(int flag, String value) {
        finish();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_camera;
    }

    /**
     * Order matters: initView must fill the button fields before initListener registers this
     * activity on them, or setOnClickListener would run on null.
     */
    @Override
    protected void initViews() {
        super.initViews();
        initView();
        initListener();
        initData();
        initTitle();
    }

    private void initData() {
        Intent intent = getIntent();        // 用于带入参数
    }

    private void initView() {
        bt_picture = findViewById(R.id.bt_picture);
        bt_video = findViewById(R.id.bt_video);
    }

    private void initListener() {
        bt_picture.setOnClickListener(this);
        bt_video.setOnClickListener(this);
    }

    /**
     * Lint is suppressed because it flags switching on R.id values as possibly non-constant.
     */
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_picture:           // 拍照
                takePicture();
                break;
            case R.id.bt_video:          // 摄像
                recordVideo();
                break;
        }
    }

    private void initTitle() {
        initTitle("\u76f8\u673a");
        // The title-bar back control finishes the activity, the same result as the hardware back
        // key in onKeyDown.
        initBack(new TCallback() {
            @Override
            public void click(View v) {
                finish();
            }
        });
    }

    /**
     * The back key is consumed by finishing directly, and returning true stops the default back
     * handling; every other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Checks the CAMERA runtime permission; when it is missing, request code 11003 identifies this
     * request in the permission result callback.
     */
    private void scanPcb() {
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11003);
        }
    }

    // 注册选择返回处理
    private final ActivityResultLauncher launcherPicture = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Runs on the main thread when the camera app returns, whether the capture
                // succeeded or was cancelled.
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only the log depends on RESULT_OK; the name below is built for a cancelled
                    // capture too.
                    if (result.getResultCode() == RESULT_OK) {
                        LogModel.i("YT**PcbScanActivity", "launcherP");
                    }
                    Intent data = result.getData();
                    try {
                        new SharedUser(mContext).getUser();
                        // The name is the TimeModel string for format 11 followed by "000000.jpg";
                        // any exception from SharedUser or TimeModel is routed to message 80.
                        String mFileName = TimeModel.getCurrentTime(11) + "000000.jpg";
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    }
                }
            }
    );

    /**
     * With EXTRA_OUTPUT set, the camera app writes the full image to the given content URI.
     * FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside the
     * provider's configured paths; the catch logs it and shows it through message 80.
     */
    public void takePicture() {
        try {
            Intent intent = new Intent();
            // 指定开启系统相机的Action
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            String fileName = fileTempPath + "temp.jpg";
            //创建用于保存照片的文件
            File file = new File(fileName);
            /* 7.0 调用系统相机拍照不再允许使用Uri方式，应该替换为FileProvider
             调用FileProvider.getUriForFile(Context, String, File)方法来获取Uri。
             注意：authority需要与AndroidMainfest中provider中android:authorities的值保持一致 */
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri pictureFile = FileProvider.getUriForFile(
                    mContext, "zaltafen.yt.FileProvider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureFile);
            // The outcome is delivered to the launcherPicture callback above.
            launcherPicture.launch(intent);
        } catch (Exception e) {
            LogModel.printEx("YT**PcbScanActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    private final ActivityResultLauncher launcherVideo = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Same flow as the photo callback, with a time-based name ending in "000000.mpu".
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        LogModel.i("YT**PcbScanActivity", "launcherP");
                    }
                    Intent data = result.getData();
                    try {
                        String mFileName = TimeModel.getCurrentTime(11) + "000000.mpu";
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    }
                }
            }
    );

    /**
     * Mirrors takePicture with ACTION_VIDEO_CAPTURE and temp.mp4, plus CATEGORY_DEFAULT on the
     * intent, but it has no try block, so a failure here is not reported through message 80.
     */
    private void recordVideo() {
        Intent intent = new Intent();
        // 指定开启系统相机的Action
        intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String fileName = fileTempPath + "temp.mp4";
        //创建用于保存视频的文件
        File file = new File(fileName);
        /* 7.0 调用系统相机不再允许使用Uri方式，应该替换为FileProvider
         调用FileProvider.getUriForFile(Context, String, File)方法来获取Uri。
         注意：authority需要与AndroidMainfest中provider中android:authorities的值保持一致 */
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri pictureFile = FileProvider.getUriForFile(
                mContext, "zaltafen.yt.FileProvider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureFile);
        launcherVideo.launch(intent);
    }
}
