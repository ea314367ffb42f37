/*
 * Captures a board number for one task step, either by scanning it or by typing it and
 * photographing the board, and stores it through TaskModel. The intent extras mfg, seq, code and
 * name identify the task, and code "B7" switches the labels and the accepted pattern from YT plus
 * 9 digits to WS plus 10 digits. The scan button checks camera permission and opens
 * CaptureActivity through launcher. Its result is posted to the main-thread handler, which drives
 * the dialogs: a valid scan asks for confirmation, and an invalid one offers a rescan or manual
 * entry. Manual entry validates the typed number, then takePicture fills tempImage.jpg, and
 * launcherPhoto re-encodes that image under an encrypted name. Both paths end in saveResult, which
 * sets RESULT_OK and finishes.
 */
package com.fenvoto.task;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.garrilin.view.dialog.DialogInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

import zaltafen.yt.R;
import zaltafen.yt.model.TimeModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytapp.RecordLog;
import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.zaltafen.LocalMainActivity;
import zaltafen.yt.zaltafen.MySettings;
import zaltafen.yt.ytphoto_mt.ImageHelper;
import zaltafen.yt.zxing.CaptureActivity;

public class PcbScanActivity extends LocalMainActivity implements View.OnClickListener {
    /**
     * Task identity read from the launching intent and copied into the saved TaskEntity; code also
     * selects the B7 wording and pattern, and name becomes the title.
     */
    private String mfg;
    private String seq;
    private String code;
    private String name;

    private Button bt_scan;

    /**
     * Last scanner text, assigned in launcher before message 11 shows it and saveResult stores it.
     */
    private String scanResult = "YT0";
    /**
     * Board number typed in the manual dialog, assigned only after it matches the pattern, and
     * sent with the photo name in saveResult case 2.
     */
    private String inputPcb = "YT1";

    /**
     * Main-looper handler so that launcher callbacks and dialog clicks can post UI work by message
     * code: 11 confirms a good scan, 12 reports a bad one, 13 opens manual entry, 80 shows a
     * message dialog and 90 a toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips the dialogs once the activity is finishing, since saveResult and the back
            // paths call finish and a late message would otherwise open a dialog on a closing
            // window.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 11:
                    String s = "主板板号:";
                    if (code.equals("B7")) {
                        s = "PWS板号:";
                    }
                    DialogInfo dialogE = new DialogInfo.Builder(mContext)
                            .setMessage(s + scanResult)
                            .setPositive(getString(R.string.confirm))
                            .setNegative(null)
                            .addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View view) {
                                    // Confirming stores the scanned number as data_up and closes
                                    // the screen with RESULT_OK.
                                    saveResult(1, scanResult);
                                }

                                @Override
                                public void clickNegative(View view) {
                                }
                            })
                            .create();
                    dialogE.show();
                    dialogE.setSize(mContext);
                    break;
                case 12:
                    // The positive button rescans, and the negative button leads to the manual
                    // entry and photo path through message 13.
                    String ws = "重新扫描主板板号";
                    String wr = "主板板号拍照";
                    if (code.equals("B7")) {
                        ws = "重新扫描PWS板号";
                        wr = "PWS板号拍照";
                    }
                    DialogInfo dialog = new DialogInfo.Builder(mContext)
                            .setMessage(LogModel.getMsg(msg))
                            .setPositive(ws)
                            .setNegative(wr)
                            .addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View view) {
                                    scanPcb();
                                }

                                @Override
                                public void clickNegative(View view) {
                                    // Posting message 13 lets case 13 build the entry dialog after
                                    // this click has been handled, instead of building it inside
                                    // the click.
                                    handler.sendMessage(handler.obtainMessage(13));
                                }
                            })
                            .create();
                    dialog.show();
                    dialog.setSize(mContext);
                    break;
                case 13:
                    // The button roles are swapped relative to case 12: here positive takes the
                    // photo and negative rescans.
                    Bundle bundle = new Bundle();
                    if (code.equals("B7")) {
                        bundle.putString("title", "获取PWS板号");
                        bundle.putString("hint", "请输入PWS板号");
                        bundle.putString("unit", "");
                        bundle.putString("positive", "PWS板号拍照");
                        bundle.putString("negative", "重新扫描PWS板号");
                    } else {
                        bundle.putString("title", "获取板号");
                        bundle.putString("hint", "请输入板号");
                        bundle.putString("unit", "");
                        bundle.putString("positive", "主板板号拍照");
                        bundle.putString("negative", "重新扫描主板板号");
                    }
                    CustomDialog.showAlertDialogByET1(mContext, bundle, new CustomDialog.CustomClickListener1() {
                        @Override
                        public void clickPositive(String result) {
                            try {
                                // Whole-string match, so YT123456789 passes and YT12345678 (8
                                // digits) fails; for B7, WS0123456789 passes.
                                String regex = "^YT[0-9]{9}$";
                                if (code.equals("B7")) {
                                    regex = "^WS[0-9]{10}$";
                                }
                                if (Pattern.matches(regex, result)) {
                                    inputPcb = result;
                                    // inputPcb is assigned before the camera starts because the
                                    // photo callback reads it when it builds data_up.
                                    takePicture();
                                } else {
                                    handler.sendMessage(handler.obtainMessage(80, "板号输入异常，请重试"));
                                }
                            } catch (Exception e) {
                                // Any failure during validation or the camera launch falls back to
                                // a toast.
                                handler.sendMessage(handler.obtainMessage(90));
                            }
                        }

                        @Override
                        public void clickNegative(String result) {
                            scanPcb();
                        }
                    });
                    break;
                case 80:
                    DialogUtils.showDialog(mContext, msg);
                    break;
                case 90:
                    ToastUtils.showLong(mContext, msg);
                    break;
            }
        }
    };

    /**
     * Directory where the camera writes tempImage.jpg and from which launcherPhoto reads it;
     * mkdirs creates it.
     */
    private final String fileTempPath = "/storage/emulated/0/YTMaintain/";

    /**
     * Builds one TaskEntity from mfg, seq and code, with i choosing the data_up layout: 1 gives
     * "YT123456789," for a scan, and 2 gives ",<photoName>,YT123456789" with the typed number. Any
     * other i leaves data_up unset; every call ends with RESULT_OK and finish.
     */
    private void saveResult(int i, String s) {
        TaskEntity data = new TaskEntity();
        data.setMfg(mfg);
        switch (i) {
            case 1:
                data.setData_up(s + ",");
                break;
            case 2:
                data.setData_up("," + s + "," + inputPcb);
                break;
        }
        data.setSeq(seq);
        data.setCode(code);
        TaskModel.saveTaskData(mContext, data);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_pcb_scan;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Order matters: bt_scan must be bound before the listener is attached and before initData
        // relabels it, and initData fills name before initTitle uses it.
        try {
            initView();
            initListener();
            initData();
            initTitle();

        } catch (Exception e) {
            // A failure is only logged, which can leave the screen partly set up.
            LogModel.printEx("YT**PcbScanActivity", e);
        }
    }

    /**
     * MtPicDir receives the encoded photos. ZaltaFen holds the camera's tempImage.jpg. Both must
     * exist before the camera or the FileOutputStream writes into them.
     */
    private void mkdirs() {
        try {
            File file = new File("/storage/emulated/0/MtPicDir/");
            if (!file.exists()) {
                // The mkdirs result is ignored, so a failure shows up later as an exception in the
                // camera or in the FileOutputStream.
                file.mkdirs();
            }
            // Same directory as fileTempPath, where the camera writes tempImage.jpg.
            file = new File("/storage/emulated/0/YTMaintain/");
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            LogModel.printEx("YT**PcbScanActivity", e);
        }
    }

    private void initData() {
        mkdirs();
        Intent intent = getIntent();
        mfg = intent.getStringExtra("mfg");
        seq = intent.getStringExtra("seq");
        code = intent.getStringExtra("code");
        name = intent.getStringExtra("name");
        // Only B7 changes the label; other codes keep the layout's text.
        if (code.equals("B7")) {
            bt_scan.setText("扫描PWS板号");
        }
    }

    private void initView() {
        bt_scan = findViewById(R.id.bt_scan);
    }

    private void initListener() {
        bt_scan.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // The cast holds because bt_scan is the only view given this listener.
        Button bt = (Button) v;
        // Records the button text and mfg before acting on the click.
        RecordLog.record(mContext, new RecordLog("PcbScanA", bt.getText().toString(), mfg));
        switch (v.getId()) {
            case R.id.bt_scan:
                scanPcb();
                break;
        }
    }

    private void initTitle() {
        initTitle(name);
        initBack(new TCallback() {
            @Override
            public void click(View view) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key, like the title back button, finishes without setResult, so the
        // caller receives RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Registered as a field so that it exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher launcherPhoto = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The result code is only logged; the processing below runs either way.
                    if (result.getResultCode() == RESULT_OK) {
                        LogModel.i("YT**PcbScanActivity", "launcherPhoto");
                    }
                    // 获取回调的结果
                    result.getData();
                    try {
                        SharedUser mSharedUser = new SharedUser(mContext);
                        String user = mSharedUser.getUser();
                        // The name joins user, mfg and TimeModel.getCurrentTime(11), then
                        // 000000.jpg; this plain name is what goes into the task data.
                        String photoName = user + "_01_PCB_" + mfg + "_01_" + TimeModel.getCurrentTime(11) + "000000.jpg";
                        ImageHelper mImageHelper = new ImageHelper(photoName);
                        // Loads the full-size picture that the camera wrote through EXTRA_OUTPUT.
                        Bitmap mbp = mImageHelper.getImage(fileTempPath + "tempImage.jpg");
                        // On disk the JPEG is stored in MtPicDir under this DES-encoded name, made
                        // with MySettings.DESKey.
                        String file_des = MyStrDes.encoderByDES(photoName, MySettings.DESKey);
                        String path = "/storage/emulated/0/MtPicDir/" + file_des;
                        File f = new File(path);
                        // Removes a file with the same encoded name so the new image replaces it.
                        if (f.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            f.delete();
                        }
                        LogModel.i("YT**PcbScanActivity", f.getName());
                        FileOutputStream fOut = new FileOutputStream(f);
                        // Re-encodes the bitmap as JPEG at quality 100.
                        if (mbp.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) {
                            fOut.flush();
                            fOut.close();
                        }
                        // saveResult calls finish, but finish only schedules the close, so the
                        // temp file cleanup below still runs.
                        saveResult(2, photoName);
                        File file = new File(fileTempPath + "tempImage.jpg");
                        if (file.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        }
                        finish();
                    } catch (Exception e) {
                        LogModel.printEx("YT**PcbScanActivity", e);
                        // On any failure the activity stays open and the error text appears in a
                        // dialog, so the user can retry.
                        handler.sendMessage(handler.obtainMessage(80, "拍照异常，请重试\n" + e.toString()));
                    }
                }
            });


    public void takePicture() {
        try {
            //1:创建intent对象
            Intent intent = new Intent();
            //2:设置intent的动作MediaStore.ACTION_IMAGE_CAPTURE
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(fileTempPath + "tempImage.jpg");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority must match the app's declared FileProvider; the content Uri lets the
            // camera app write tempImage.jpg without being given a raw file path.
            Uri pictureUri = FileProvider.getUriForFile(mContext, "zaltafen.yt.FileProvider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
            //4:开启intent
            launcherPhoto.launch(intent);
        } catch (Exception e) {
            LogModel.printEx("YT**PcbScanActivity", e);
            handler.sendMessage(handler.obtainMessage(80, e.toString()));
        }
    }

    /**
     * Receives the text that CaptureActivity returns under the extra key "result".
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        LogModel.i("YT**PcbScanActivity", "launcher");
                    }
                    // 获取回调的结果
                    Intent data = result.getData();

                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        assert bundle != null;
                        // Kept in a field because the dialog for message 11 and saveResult read it
                        // later.
                        scanResult = bundle.getString("result");
                        String regex = "^YT[0-9]{9}$";
                        if (code.equals("B7")) {
                            regex = "^WS[0-9]{10}$";
                        }
                        LogModel.i("YT**PcbScanActivity", "r," + scanResult);
                        boolean b = Pattern.matches(regex, scanResult);
                        if (b) {
                            handler.sendMessage(handler.obtainMessage(11));
                        } else {
                            // An invalid value is shown in the retry dialog's message, next to the
                            // rescan and manual-entry choices.
                            handler.sendMessage(handler.obtainMessage(12, "板号异常，" + scanResult));
                        }
                    } else {
                        // A missing result intent counts as a failed scan and offers the same
                        // retry choices.
                        handler.sendMessage(handler.obtainMessage(12, "扫描失败"));
                    }
                }
            });

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 11003 pairs with the request in scanPcb; only CAMERA is requested, so at most one grant
        // starts the scanner, and a denial leaves the screen idle.
        if (requestCode == 11003) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    jumpCapture();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void scanPcb() {
        //检查权限（NEED_PERMISSION）是否被授权 PackageManager.PERMISSION_GRANTED表示同意授权
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //用于请求某个权限(该方法的第二个参数是一个字符串数组，因此我们可以一次性请求多个权限，这里我们只需要请求一个权限就可以了)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11003);
        } else {
            jumpCapture();
        }
    }

    private void jumpCapture() {
        // Opens the scanner through launcher so that its result arrives in that callback.
        Intent intent = new Intent(mContext, CaptureActivity.class);
        launcher.launch(intent);
    }
}
