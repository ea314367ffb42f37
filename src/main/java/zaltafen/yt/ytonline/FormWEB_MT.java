/*
 * Hosts a WebView that posts the user name and three phone identifiers to MySettings.onlineUrl_mt,
 * then links the loaded page to native screens and services. The page signals Java in two ways:
 * alerts reading "A" or "B" show or hide loadBar, and the "stub" interface's jsMethod dispatches
 * on the first character of a comma-separated string. That dispatch opens activities, checks local
 * SQLite plan tables, starts GPSLocation or plays a rule notice. Answers go back to the page as
 * loadUrl("javascript:...") calls, made from handler codes 10 and 11 and from callJavaScriptMt.
 * File chooser requests park the page's callback in the static valueCallbacks, launch the camera,
 * a video recorder or a content picker, and onActivityResult or the static update methods deliver
 * the result and clear the callback.
 */
package zaltafen.yt.ytonline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenvoto.model.db.DnHelper2;
import com.garrilin.view.dialog.DialogWaitCheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.MyAlertDialog;
import zaltafen.yt.ytlibs.MyProgressDialog;
import zaltafen.yt.ytlibs.MyToast;
import zaltafen.yt.ytlibs.PhoneManage;
import zaltafen.yt.ytloc.GPSLocation;
import zaltafen.yt.zaltafen.MySettings;
import zaltafen.yt.ytoffline.FormImportant;
import zaltafen.yt.ytoffline.FormImportant_FuTi;
import zaltafen.yt.ytoffline.FormReportMain;
import zaltafen.yt.ytoffline.FormReportMainSign;
import zaltafen.yt.ytoffline.FormSpeDuiCe;
import zaltafen.yt.ytoffline.read.PlanModel;
import zaltafen.yt.ytoffline.read.ReadActivity;
import zaltafen.yt.ytoffline.read.ReadModel;

/**
 * Activity holding the WebView, its dialogs and the pending file chooser callbacks; two of those
 * callbacks are static, so they outlive a single instance.
 */
public class FormWEB_MT extends Activity {
    // ---------- 公共变量 ----------
    ProgressDialog loadBar;
    /**
     * Shown in onCreate and dismissed in onPageFinished, so it covers the first page load.
     */
    ProgressDialog progressBar;
    WebView webView;
    ValueCallback mUploadMessage = null;
    String quarter = "1";
    String where1 = "";
    /**
     * Holds the WebView's multi-Uri file chooser callback from onShowFileChooser until one result
     * is delivered. Every delivery sets it back to null so the same callback is never answered
     * twice. It is static so the public static update and update11 can reach it.
     */
    public static ValueCallback valueCallbacks;
    /**
     * Content Uri of the file the camera is asked to write in takePhoto; it becomes the result
     * when the camera returns no Uri of its own.
     */
    Uri imageUri = null;
    /**
     * Single-Uri callback that update answers with uris[0] and update11 answers with null, each
     * time clearing it afterwards.
     */
    public static ValueCallback uriValueCallback;

    /**
     * Bound to the main looper so work posted from the JavaScript bridge thread and from
     * GPSLocation runs on the UI thread. Codes: 0 shows loadBar, 1 hides it, 10 hides it and sends
     * a location to the page, 11 sends a plan check result, 80 shows a dialog, 90 shows a long
     * toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages that arrive after finish() are dropped, so no dialog or toast is shown on a
            // closing window.
            if (isFinishing()) {
                return;
            }

            try {
                //dismiss加此判断
                switch (msg.what) {
                    case 0:
                        loadBar.show();
                        break;
                    case 1:
                        if ((loadBar != null) && (loadBar.isShowing())) {
                            loadBar.dismiss();
                        }
                        break;
                    case 10:
                        if ((loadBar != null) && (loadBar.isShowing())) {
                            loadBar.dismiss();
                        }
                        // msg.obj must be a map with "lat", "long", "radius" and "address"; the
                        // first three are read with toString, so a missing key throws and goes to
                        // the catch. For example lat 31.2, long 121.5, radius 40 and address
                        // "addr" become "31.2#121.5#40#addr" for upload_loc.
                        HashMap<String, Object> locInfo = (HashMap<String, Object>) msg.obj;
                        String info = locInfo.get("lat").toString() + "#" + locInfo.get("long").toString() + "#" + locInfo.get("radius").toString() + "#" + locInfo.get("address");
                        webView.loadUrl("javascript:upload_loc('" + info + "')");

                        break;
                    case 11:
                        // msg.obj is "1" when the plan is finished and "2" when not, as sent by
                        // the 'I' action of jsMethod.
                        webView.loadUrl("javascript:check_plan('" + msg.obj.toString() + "')");
                        break;
                    case 80:
                        DialogUtils.showDialog(FormWEB_MT.this, msg);
                        break;
                    case 90:
                        ToastUtils.showLong(FormWEB_MT.this, msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any failure while handling a message is reported as a code 90 toast that shows
                // the exception text.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    /**
     * Recreated in initRuleNotice after onCompletion or the dialog's dismiss listener has released
     * it and set it to null.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    private DialogWaitCheck dialogWait1 = null;
    /**
     * Set to true when voice.txt is missing or holds a different date. It decides whether
     * completion writes today's date, and whether closing the dialog stops the sound early.
     */
    private boolean isTodayFirst = false;// 记录是否为今天第一次读

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // requestFeature has to run before setContentView adds content, otherwise Android
            // throws; the failure is only logged so the screen still opens.
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
        } catch (Exception e) {
            LogModel.printEx("ONSHOWFILECHOOSER", e);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ofl_formweb);

        // Stays on screen until onPageFinished dismisses it.
        progressBar = new MyProgressDialog(this).creatDialog(0, false, true, Messages.getString("FormWEB_MT.0"), null);
        progressBar.show();

        webView = (WebView) findViewById(R.id.web1);

        // 获取手机参数
        String[] PhoneID = null;
        try {
            // The result is indexed as used in postData below: 0 is imei, 1 is sim, 2 is imsi. On
            // failure, three empty strings keep those indices valid.
            PhoneID = new PhoneManage(this).getPhoneManage();
        } catch (Exception e1) {
            e1.printStackTrace();
            PhoneID = new String[]{"", "", ""};
        }
        // 获取用户名
        SharedUser sharedUser = new SharedUser(this);
        String user = sharedUser.getUser();
        String url = MySettings.onlineUrl_mt;
        // For user "u1" this gives a form body starting "&empl=u1&sim=", followed by the three
        // identifiers; it is sent as the POST body of the first request.
        String postData = "&empl=" + user + "&sim=" + PhoneID[1] + "&imei=" + PhoneID[0] + "&imsi=" + PhoneID[2];
        webView.postUrl(url, postData.getBytes());

        WebSettings websetting = webView.getSettings();
        // JavaScript is needed for the alert signals, the "stub" bridge and the javascript: URLs
        // this class loads; DOM storage lets the page keep local data.
        websetting.setJavaScriptEnabled(true);
        websetting.setAllowFileAccess(true);
        websetting.setBuiltInZoomControls(false);
        websetting.setJavaScriptCanOpenWindowsAutomatically(true);
        websetting.setDomStorageEnabled(true);
        websetting.setUseWideViewPort(true);
        websetting.setLoadWithOverviewMode(true);
        websetting.setSupportZoom(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every URL is consumed, since the method always returns true. tel: links are
                // ignored. http or https links on the online host load inside this WebView. Any
                // other link goes to an external app through ACTION_VIEW, and the failure is
                // logged if no app can handle it.
                if (url.indexOf("tel:") < 0) {
                    if (isOnlineHost(url)) {
                        view.loadUrl(url);
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            LogModel.printEx("ONSHOWFILECHOOSER", e);
                        }
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Runs after every page finishes, not only the first; dismissing a dialog that is
                // no longer showing does nothing.
                progressBar.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Shows the load error's description as a short toast centred on screen.
                Toast ts = Toast.makeText(FormWEB_MT.this, description, Toast.LENGTH_SHORT);
                ts.setGravity(Gravity.CENTER, 0, 0);
                ts.show();
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // Cancelling makes the WebView abort any load whose certificate fails.
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Alert texts "A" and "B" are control signals, not messages. They go to handler
                // codes 0 and 1, and confirm() is called at once so the page's alert returns
                // without a dialog. Every other text gets a dialog that cannot be cancelled, and
                // its ok button confirms. The page's script stays blocked until confirm() runs.
                if (message.equals("A")) {
                    handler.sendMessage(handler.obtainMessage(0));
                    result.confirm();
                } else {
                    if (message.equals("B")) {
                        handler.sendMessage(handler.obtainMessage(1));
                        result.confirm();

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FormWEB_MT.this).setTitle(Messages.getString("FormWEB_MT.12")).setMessage(message)
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                });
                        builder.setCancelable(false);
                        builder.create();
                        builder.show();
                    }
                }

                return true;
            }

            // 覆盖confirm
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The positive button makes the page's confirm() return true and the neutral
                // button makes it return false.
                AlertDialog.Builder builder = new AlertDialog.Builder(FormWEB_MT.this);
                builder.setTitle(Messages.getString("FormWEB_MT.14")).setMessage(message)
                        .setPositiveButton(Messages.getString("FormWEB_MT.15"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNeutralButton(Messages.getString("FormWEB_MT.16"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();

                return true;
            }

            // 打开文件选择器
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Stored before launching any intent so that onActivityResult can answer it when
                // the chosen app returns.
                valueCallbacks = filePathCallback;
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                String acceptTypesString = null;
                for (int j = 0; j < acceptTypes.length; j++) {
                    acceptTypesString += ("," + acceptTypes[j]);
                }
                if (acceptTypesString.contains("image/*")) {
                    takePhoto();
                    return true;
                } else if (acceptTypesString.contains("video/*")) {
                    recordVideo();
                    return true;
                } else {
                    // Any other accept type opens a content picker under request code 16.
                    startActivityForResult(createDefaultOpenableIntent(), 16);
                    return true;
                }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    LogModel.printEx("ONSHOWFILECHOOSER", e);
                }
            }
        });

        webView.addJavascriptInterface(new JsToJava(), "stub");
    }

    private boolean isOnlineHost(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(MySettings.onlineUrl_mt);
        String scheme = target.getScheme();
        String host = target.getHost();
        return host != null && base.getHost() != null
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host.equalsIgnoreCase(base.getHost());
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // 用来存放拍摄图片的路径
        String filePath = Environment.getExternalStorageDirectory() + "/ZaltaFen/";
        // Names the file "IMG_" plus a timestamp to the second; the "hh" field uses a 12-hour
        // clock.
        CharSequence format = android.text.format.DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
        String fileName = "IMG_" + format + ".jpg";
        imageUri = Uri.fromFile(new File(filePath + fileName));// 文件作为图片输出路径
        File fileUri = new File(filePath + fileName);
        // Replaces the file Uri set just above with a content Uri. getUriForFile throws
        // IllegalArgumentException unless the authority "zaltafen.yt.FileProvider" is configured
        // with a path that covers this file.
        imageUri = FileProvider.getUriForFile(FormWEB_MT.this, "zaltafen.yt.FileProvider", fileUri);
        // Request code 100 sends the camera's answer through onActivityResult to
        // onActivityResultAboveL.
        PhotoUtils.takePicture(FormWEB_MT.this, imageUri, 100);
    }

    private void recordVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // 设置视频录制的质量
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // 设置视频录制的最长时间
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        startActivityForResult(intent, 120);
    }

    /**
     * 选择自带图库
     *
     * @return intent
     */
    private Intent createDefaultOpenableIntent() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");
        return i;
    }


    /**
     * Delivers picked Uris to whichever static callbacks are pending. uris must hold at least one
     * element, or uris[0] throws. A null first element leaves both callbacks waiting.
     */
    public static void update(Uri[] uris) {
        if (valueCallbacks != null && uris[0] != null) {
            valueCallbacks.onReceiveValue(uris);
            valueCallbacks = null;
        }
        if (uriValueCallback != null && uris[0] != null) {
            uriValueCallback.onReceiveValue(uris[0]);
            uriValueCallback = null;
        }
    }

    /**
     * A null answer tells the WebView the chooser was cancelled. This frees it to raise the next
     * file chooser request.
     */
    public static void update11() {
        if (valueCallbacks != null) {
            valueCallbacks.onReceiveValue(null);
            valueCallbacks = null;
        }
        if (uriValueCallback != null) {
            uriValueCallback.onReceiveValue(null);
            uriValueCallback = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Routes results by request code: 16 with data and RESULT_OK goes to update, 100 goes to
        // the photo handler, 120 goes to the video handling below. Anything else goes to update11.
        // For example, a cancelled picker returns 16 with RESULT_CANCELED, matches no branch and
        // is answered with null.
        if (requestCode == 16 && intent != null && resultCode == RESULT_OK) {
            Uri[] uris = {intent.getData()};//选择图片
            update(uris);
        } else if (requestCode == 100 && valueCallbacks != null) {
            onActivityResultAboveL(requestCode, resultCode, intent);
        } else if (requestCode == 120 && valueCallbacks != null) {
            // A cancelled recording is answered with an empty
            // array.
            Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();

            if (valueCallbacks != null) {

                if (resultCode == RESULT_OK) {

                    valueCallbacks.onReceiveValue(new Uri[]{result});
                    valueCallbacks = null;
                } else {

                    valueCallbacks.onReceiveValue(new Uri[]{});
                    valueCallbacks = null;
                }
            } else if (mUploadMessage != null) {

                if (resultCode == RESULT_OK) {

                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                } else {

                    mUploadMessage.onReceiveValue(Uri.EMPTY);
                    mUploadMessage = null;
                }
            }

        } else {
            update11();
        }
    }

    /**
     * 拍照或者图库回调数据
     *
     * @param data
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode != 100 || valueCallbacks == null) return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            // && binds tighter than ||, so this means: no intent at all, or an intent carrying
            // neither a data string nor clip data.
            if (data == null || data.getDataString() == null && data.getClipData() == null) {
                // No result intent, or one without a uri, means the camera wrote to the EXTRA_OUTPUT
                // file, so the saved imageUri is used.
                results = new Uri[]{imageUri};
            } else {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // Clip items are collected first, but a data string, when present, replaces them.
                // For example, a clip with two items plus a data string yields one Uri, the one
                // from the data string.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }

        // results stays null unless resultCode is RESULT_OK, and a null answer tells the WebView
        // the chooser was cancelled.
        valueCallbacks.onReceiveValue(results);
        valueCallbacks = null;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the page history first. At the first page it asks before closing: the
        // positive button finishes the activity and the other button does nothing. Returning true
        // stops the default back handling in both cases.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                AlertDialog alback = new MyAlertDialog(this).creatDialog(Messages.getString("FormWEB_MT.20"), Messages.getString("FormWEB_MT.21"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alback.show();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // pauseTimers and resumeTimers act on all WebViews in the process, so pausing here also
        // stops JavaScript timers while the screen is in the background.
        webView.resumeTimers();
    }

    @Override
    public void onPause() {
        super.onPause();

        webView.pauseTimers();
    }

    @JavascriptInterface
    public void callJavaScriptMt(final String info) {
        // loadUrl must run on the UI thread, and this method is also called from jsMethod on the
        // bridge thread. info is placed inside single quotes, so "1#msg" becomes
        // check_num('1#msg').
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:check_num('" + info + "')");
            }
        });
    }

    /**
     * 首次阅读时弹出保养规则提醒并播放提示音
     * @param mfg_no
     * @param due_date
     */
    public void initRuleNotice(String mfg_no, String due_date) {
        Bundle bundle = new Bundle();
        bundle.putString("mfg_no", mfg_no);
        bundle.putString("due_date", due_date);
        // Everything below runs only when ReadModel.isFirstRead returns true for this mfg_no and
        // due_date.
        if (ReadModel.isFirstRead(this, bundle, handler)) {
            LogModel.i("ONSHOWFILECHOOSER", "initRuleNotice:" + mfg_no + "==>" + due_date);

            try {
                // voice.txt in the app's external files folder holds the date on which the notice
                // sound last finished. A missing file or any other date marks this as the first
                // time today.
                File temp = new File(getExternalFilesDir(null) + File.separator + "voice.txt");

                if (!temp.exists()) {
                    isTodayFirst = true;
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String time = sdf.format(new Date());
                    FileInputStream fis = new FileInputStream(getExternalFilesDir(null) + File.separator + "voice.txt");//这里面就是路径
                    InputStreamReader inputStreamReader = new InputStreamReader(fis);
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    // Lines are joined without separators and the result is compared with today's
                    // "yyyy-MM-dd" text.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();
                    String content = stringBuilder.toString();

                    if (!content.equals(time)) {
                        isTodayFirst = true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 规则提醒
            try {
                // Dialogs must be built on the UI thread, and this method is reached from jsMethod
                // on the bridge thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A notice that is still showing is closed and replaced by a new one, so
                        // only one is on screen at a time.
                        if ((dialogWait1 != null) && (dialogWait1.isShowing())) {
                            dialogWait1.dismiss();
                            dialogWait1 = null;
                        }

                        if (dialogWait1 == null) {
                            dialogWait1 = new DialogWaitCheck.Builder(FormWEB_MT.this).setInfo(getString(R.string.planNotice)).setTitle("保养合规性提醒").create();
                        }

                        // When the sound has already played today, closing the dialog releases the
                        // player and stops the sound. On the first read of the day the sound keeps
                        // playing to the end. An exception raised because the player is already
                        // null is swallowed.
                        dialogWait1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                try {
                                    if (!isTodayFirst) {
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                    }
                                    dialogWait1 = null;
                                } catch (Exception e) {
                                }
                            }
                        });

                        dialogWait1.show();
                        // setSize is called after show, once the dialog's window exists.
                        dialogWait1.setSize(FormWEB_MT.this);
                    }
                });

                // The notice sound comes from the app's assets. A new player is made if an earlier
                // completion or dismiss released the last one and set it to null.
                AssetFileDescriptor afd = getAssets().openFd("notice.mp3");
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mediaPlayer.setVolume(1.0f, 1.0f);
                // Playback starts from the prepared listener, not here, because prepareAsync
                // returns before the player is ready.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            try {
                                // Writing today's date only after the sound plays to the end means
                                // later reads on the same day find it and skip the full playback.
                                if (isTodayFirst) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    String time = sdf.format(new Date());
                                    FileOutputStream fos = new FileOutputStream(getExternalFilesDir(null) + File.separator + "voice.txt");//这里面就是路径
                                    fos.write(time.getBytes());
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // After release the field is set to null so the next notice builds a
                            // fresh player; the notice dialog then closes along with the sound.
                            mp.release();
                            mediaPlayer = null;
                            if ((dialogWait1 != null) && (dialogWait1.isShowing())) {
                                dialogWait1.dismiss();
                                dialogWait1 = null;
                            }
                        } catch (Exception e) {
                            return;
                        }

                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //新建类继承自Object
    private class JsToJava {

        //声明接口方法和方法中的变量(和js中保持一致)
        @JavascriptInterface
        public void jsMethod(String paramFromJS) {
            // The plan database link opened here is closed in the finally block at the end, on
            // every path, including the early returns.
            SQLiteDatabase upDb = MTDBHelper.getDBHelper(FormWEB_MT.this).openLink();

            try {
                // The first character of the string from the page selects the action, and the
                // other fields are comma separated. "A", "P" and "C" show a progress dialog with
                // different texts, built on the UI thread since the page calls this on its bridge
                // thread. "C" also starts GPSLocation, which answers through handler code 10.
                if (paramFromJS.equals("A")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadBar = new MyProgressDialog(FormWEB_MT.this).creatDialog(0, false, true, Messages.getString("FormWEB_MT.32"), null);
                            loadBar.show();
                        }
                    });
                } else {
                    if (paramFromJS.equals("P")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadBar = new MyProgressDialog(FormWEB_MT.this).creatDialog(0, false, true, Messages.getString("FormWEB_MT.34"), null);
                                loadBar.show();
                            }
                        });
                    } else {
                        if (paramFromJS.equals("C")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadBar = new MyProgressDialog(FormWEB_MT.this).creatDialog(0, false, true, Messages.getString("FormWEB_MT.36"), null);
                                    loadBar.show();
                                }
                            });

                            new GPSLocation(FormWEB_MT.this, "web", handler);
                        } else {
                            // For action "B", field 1 is matched as mfg_no and field 3 as
                            // due_date. When the second character of field 1 is 'S', SPEC1 is
                            // first read from MFGSPEC. If no row exists, a toast is shown and the
                            // method returns without opening anything. For example, in
                            // "B,XS01,K1,d" field 1 is "XS01", which triggers the lookup.
                            if (paramFromJS.substring(0, 1).equals("B")) {
                                String[] plan_info = paramFromJS.split(",");

                                Cursor cr = null;
                                String spec1 = "";

                                if (plan_info[1].toString().substring(1, 2).equals("S")) {
                                    try {
                                        SQLiteDatabase dnDb = DnHelper2.getDBHelper(FormWEB_MT.this).openLink();

                                        String sql = "select SPEC1 from MFGSPEC where MFG_NO=?";
                                        cr = dnDb.rawQuery(sql, new String[]{plan_info[1]});

                                        int cnt = cr.getCount();

                                        if (cnt > 0) {
                                            cr.moveToNext();
                                            spec1 = cr.getString(0);
                                        } else {
                                            new MyToast(FormWEB_MT.this, Messages.getString("FormWEB_MT.25"), Toast.LENGTH_SHORT).NewToast().show();
                                            return;
                                        }
                                    } finally {
                                        if (cr != null) {
                                            cr.close();
                                        }

                                        // Closed in finally, so the second database link is
                                        // released even after the early return above.
                                        DnHelper2.getDBHelper(FormWEB_MT.this).closeLink();
                                    }
                                }

                                Cursor c = null;

                                try {
                                    //已读不能再保养
                                    String sql = "select * from plan where mfg_no=? and due_date=? and dtreadok is not null";

                                    // A plan row with dtreadok set means the reading is already
                                    // done; a toast is shown instead of opening ReadActivity.
                                    c = upDb.rawQuery(sql, new String[]{plan_info[1], plan_info[3]});

                                    if ((c != null) && (c.getCount() > 0)) {
                                        new MyToast(FormWEB_MT.this, Messages.getString("FormWEB_MT.42"), Toast.LENGTH_SHORT).NewToast().show();
                                    } else {
                                        if (plan_info[2].toString().equals("K1") && (!plan_info[1].toString().substring(1, 2).equals("B"))) {
                                        }

                                        if (plan_info[1].toString().substring(1, 2).equals("S") && (!"ET".equals(spec1))) {
                                        }

                                        // ReadActivity receives the whole split array, including
                                        // the leading "B", as "PlanInfo".
                                        Intent it = new Intent(FormWEB_MT.this, ReadActivity.class);
                                        it.putExtra("PlanInfo", plan_info);
                                        startActivity(it);
                                    }
                                } finally {
                                    if (c != null) {
                                        c.close();
                                    }
                                }
                            } else {
                                // For action "D", field 1 is mfg_no and field 2 is due_date. If an
                                // important row already exists for them, only a toast is shown.
                                if (paramFromJS.charAt(0) == 'D') {

                                    String[] rec_info = paramFromJS.split(",");

                                    Cursor c = null;

                                    try {
                                        String sql = "select * from important where mfg_no=? and due_date=?";

                                        c = upDb.rawQuery(sql, new String[]{rec_info[1], rec_info[2]});

                                        if ((c != null) && (c.getCount() > 0)) {

                                            new MyToast(FormWEB_MT.this, Messages.getString("FormWEB_MT.49"), Toast.LENGTH_SHORT).NewToast().show();
                                        } else {
                                            String spec1 = "";

                                            // Only an 'S' in the second position needs SPEC1;
                                            // other codes leave spec1 empty.
                                            if (rec_info[1].toString().charAt(1) == 'S') {
                                                Cursor cr = null;

                                                try {
                                                    SQLiteDatabase dnDb = DnHelper2.getDBHelper(FormWEB_MT.this).openLink();

                                                    String sql1 = "select SPEC1 from MFGSPEC where MFG_NO=?";

                                                    cr = dnDb.rawQuery(sql1, new String[]{rec_info[1]});

                                                    int cnt = cr.getCount();

                                                    if (cnt > 0) {
                                                        cr.moveToNext();
                                                        spec1 = cr.getString(0);
                                                    } else {
                                                        new MyToast(FormWEB_MT.this, Messages.getString("FormWEB_MT.25"), Toast.LENGTH_SHORT).NewToast().show();
                                                        return;
                                                    }
                                                } finally {
                                                    if (cr != null) {
                                                        cr.close();
                                                    }

                                                    DnHelper2.getDBHelper(FormWEB_MT.this).closeLink();
                                                }
                                            }

                                            // A second character of 'B', or of 'S' with SPEC1
                                            // "ET", opens FormImportant_FuTi; anything else opens
                                            // FormImportant. For example, "D,XB9,d" opens
                                            // FormImportant_FuTi, while "D,XS9,d" with SPEC1 "AB"
                                            // opens FormImportant.
                                            if (rec_info[1].toString().substring(1, 2).equals("B") || (rec_info[1].toString().substring(1, 2).equals("S") && "ET".equals(spec1))) {
                                                Intent intent = new Intent(FormWEB_MT.this, FormImportant_FuTi.class);
                                                intent.putExtra("RecordInfo", rec_info);
                                                startActivity(intent);
                                            } else {
                                                Intent intent = new Intent(FormWEB_MT.this, FormImportant.class);
                                                intent.putExtra("RecordInfo", rec_info);
                                                startActivity(intent);
                                            }
                                        }
                                    } finally {
                                        if (c != null) {
                                            c.close();
                                        }
                                    }
                                } else {
                                    // Actions "E", "F" and "G" do no checks: they pass the whole
                                    // split array as "PlanInfo" to FormReportMain, FormSpeDuiCe
                                    // and FormReportMainSign.
                                    if (paramFromJS.substring(0, 1).equals("E")) {
                                        String[] plan_info = paramFromJS.split(",");

                                        Intent it = new Intent(FormWEB_MT.this, FormReportMain.class);
                                        it.putExtra("PlanInfo", plan_info);
                                        startActivity(it);
                                    } else {
                                        if (paramFromJS.substring(0, 1).equals("F")) {
                                            String[] plan_info = paramFromJS.split(",");

                                            Intent it = new Intent(FormWEB_MT.this, FormSpeDuiCe.class);
                                            it.putExtra("PlanInfo", plan_info);
                                            startActivity(it);
                                        } else {
                                            if (paramFromJS.substring(0, 1).equals("G")) {
                                                String[] plan_info = paramFromJS.split(",");

                                                Intent it = new Intent(FormWEB_MT.this, FormReportMainSign.class);
                                                it.putExtra("PlanInfo", plan_info);
                                                startActivity(it);
                                            } else {
                                                if (paramFromJS.substring(0, 1).equals("H")) {
                                                    // Field 1 selects the work; kinds other than
                                                    // "updateNum" and "checkNum" do nothing.
                                                    String kind = paramFromJS.split(",")[1];
                                                    //程序不掉线计数
                                                    if (kind.equals("updateNum")) {
                                                        try {
                                                            PlanModel.updatePlanCount(FormWEB_MT.this);
                                                        } catch (Exception e) {
                                                            LogModel.d("ONSHOWFILECHOOSER", "51" + e.toString());
                                                        }
                                                    } else if (kind.equals("checkNum")) {
                                                        try {
                                                            PlanModel.checkPlanCount(FormWEB_MT.this);
                                                        } catch (Exception e) {
                                                            LogModel.printEx("ONSHOWFILECHOOSER", e);
                                                            // A failed check is shown as a dialog and also sent
                                                            // to the page's check_num with the prefix "1#", so
                                                            // the page learns of it.
                                                            handler.sendMessage(handler.obtainMessage(80, e.toString()));
                                                            callJavaScriptMt("1#" + e.getMessage());
                                                        }
                                                    }
                                                } else {//查看该计划是否已经完成
                                                    // For action "I", the answer goes through handler
                                                    // code 11 to check_plan: "1" if the plan is finished
                                                    // and "2" if not.
                                                    if (paramFromJS.charAt(0) == 'I') {
                                                        String[] plan_info = paramFromJS.split(",");
                                                        String mfg_no = plan_info[1], due_date = plan_info[2];
                                                        try {
                                                            if (PlanModel.checkPlanFinish(FormWEB_MT.this, mfg_no, due_date)) {
                                                                handler.sendMessage(handler.obtainMessage(11, "1"));
                                                            } else {
                                                                handler.sendMessage(handler.obtainMessage(11, "2"));
                                                            }
                                                        } catch (Exception e) {
                                                            LogModel.printEx("ONSHOWFILECHOOSER", e);
                                                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                                                        }
                                                    } else {
                                                        // For action "J", fields 1 and 2 become the mfg_no
                                                        // and due_date of the rule notice.
                                                        if (paramFromJS.charAt(0) == 'J') {
                                                            String[] plan_info = paramFromJS.split(",");
                                                            String mfg_no = plan_info[1], due_date = plan_info[2];

                                                            initRuleNotice(mfg_no, due_date);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors in the page's string land here and are only logged. An empty string fails
                // substring(0, 1), and a string with too few fields makes the array indexing fail.
                LogModel.printEx("ONSHOWFILECHOOSER", e);
            } finally {
                // Releases the plan database link opened at the top of jsMethod, on normal,
                // returning and failing paths alike.
                MTDBHelper.getDBHelper(FormWEB_MT.this).closeLink();
            }
        }
    }
}
