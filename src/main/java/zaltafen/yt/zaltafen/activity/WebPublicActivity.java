/*
 * Hosts a single WebView that posts device and user fields to a fixed portal page and lets that
 * page call back into the app through a JavaScript bridge named stub. Bridge calls, location
 * results and errors all become messages on one main-thread Handler, which shows toasts and
 * dialogs or pushes results back into the page as JavaScript calls. Page file inputs open the
 * camera, the gallery, a video recorder or a generic picker; whichever activity result arrives
 * completes the pending callback held in a static field, and update() completes it with null on
 * cancel. Links to other hosts and downloads are handed to outside apps.
 */
package zaltafen.yt.zaltafen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.garrilin.local.LocalActivity;
import com.garrilin.view.dialog.DialogInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.widget.CustomDialog;
import zaltafen.yt.ytloc.GPSLocation;

public class WebPublicActivity extends LocalActivity {

    private WebView webView;
    /**
     * All UI work and page callbacks funnel through this main-looper handler, because bridge
     * methods and other producers may post from background threads. Messages are ignored once the
     * activity is finishing, and any exception while handling one is re-posted as code 90 so it
     * ends up in a toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (WebPublicActivity.this.isFinishing()) return;
            try {
                switch (msg.what) {
                    case 9:
                    case 90:
                        // Codes 9 and 90 both log the payload and show it as a long toast.
                        LogModel.i("YT**WebPublicActivity", "info9," + msg.obj.toString());
                        ToastUtils.showLong(mContext, msg);
                        break;
                    case 80:
                        DialogUtils.showDialog(mContext, msg);
                        break;
                    case 61:
                        showProgressDialog(msg.obj.toString());
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 30:
                        LogModel.i("YT**WebPublicActivity", "info30," + msg.obj.toString());
                        // The payload is placed inside single quotes in a javascript: URL, so the
                        // page receives it as one string argument.
                        webView.loadUrl("javascript:upload_loc2('" + msg.obj.toString() + "')");
                        break;
                    case 10:
                        //定位成功
                        HashMap<String, Object> locInfo = (HashMap) msg.obj;
                        // Joins five map entries with '#', for example lat 30.1, long 120.2,
                        // radius 15 and address and type A and B give "30.1#120.2#15#A#B". A
                        // missing key contributes the text "null", and a payload that is not a
                        // HashMap throws and is reported through code 90.
                        String info = locInfo.get("lat") + "#" + locInfo.get("long") + "#" + locInfo.get("radius") + "#" + locInfo.get("address") + "#" + locInfo.get("type");
                        webView.loadUrl("javascript:upload_loc('" + info + "')");
                        break;
                    case 11:
                        webView.loadUrl("javascript:recordCheck('" + msg.obj.toString() + "')");
                        break;
                }
            } catch (Exception e) {
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };
    /**
     * Pending multi-file callback from onShowFileChooser, receiving a Uri array. It is static and
     * shared, so each result handler and update() must null it after delivering exactly once.
     */
    public static ValueCallback valueCallbacks;
    /**
     * Content Uri that the camera writes to. It is set by takePhoto before launching capture and
     * read back when the capture result has no data Uri.
     */
    private Uri imageUri = null;
    /**
     * Single-Uri variant of the pending callback. Result handlers try it only when valueCallbacks
     * is null, and update() clears both.
     */
    public static ValueCallback valueCallback = null;
    /**
     * Records whether the user picked camera or gallery in the chooser dialog, so its dismiss
     * listener only cancels the request when neither button was pressed.
     */
    private boolean isCheck = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any failure in view or data setup is only logged, leaving the activity open with
        // whatever was configured.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        try {
            initView();
            initData();
        } catch (Exception e) {
            LogModel.printEx("YT**WebPublicActivity", e);
        }
    }

    private void initView() {
        try {
            webView = findViewById(R.id.web_view);
            // On API 28 and above the WebView gets a background image, shown while the page has
            // not painted.
            if (Build.VERSION.SDK_INT >= 28)
                webView.setBackgroundResource(R.mipmap.bg_day);
            webView.setWebViewClient(new CustomWebClient());
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, "2," + e.toString()));
        }
    }

    private void initData() {
        try {
            Intent intent = getIntent();
            // "abc" is used only when there is no intent. When the extra is absent, as with
            // jump(), getStringExtra returns null and the post body ends with "&type=null".
            String type = "abc";
            if (intent != null) {
                type = intent.getStringExtra("type");
            }
            LogModel.i("YT**WebPublicActivity", "type," + type);

            SharedUser sharedUser = new SharedUser(mContext);
            // Builds a form-encoded body whose fields all start with '&', for example
            // "&empl=u1&imei=x&cver=3&sdk=30&type=abc", sent as the POST body of the first load.
            String postData = "&empl=" + sharedUser.getUser() + "&imei=" + sharedUser.getIMEI() + "&cver=" + sharedUser.getVer() + "&sdk=" + sharedUser.getSDK() + "&type=" + type;
            LogModel.i("YT**WebPublicActivity", "postData," + postData);
            String url = "https://portal.example/phone/pubphone/index.php";
            // The POST is started before the settings, clients and bridge below are applied. Those
            // calls all run on this thread before the load proceeds, so they are in place when the
            // page runs.
            webView.postUrl(url, postData.getBytes());
            LogModel.i("YT**WebPublicActivity", "url," + webView.getUrl());
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webView.setWebChromeClient(new CustomWebChromeClient());
            webView.setDownloadListener(new CustomDownloadListener());
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, "1," + e.toString()));
        }
        // Registered outside the try, so the stub bridge exists even when the settings block above
        // throws.
        webView.addJavascriptInterface(new JsToJava(), "stub");
    }

    /**
     * Methods the page calls as stub.jsMethod(...). Each call sends messages to the handler, since
     * bridge calls do not run on the main thread.
     */
    private class JsToJava {
        @JavascriptInterface
        public void jsMethod(String paramFromJS){
            try {
                // A shows a loading dialog, C and C1 show a locating dialog and start a
                // GPSLocation with tag "web" or "web1" that reports back through the same handler.
                // Any other value only triggers the hide below, and a null value throws and is
                // toasted.
                if (paramFromJS.equals("A")) {
                    handler.sendMessage(handler.obtainMessage(61, "正在加载网页，请稍候…"));
                } else if (paramFromJS.equals("C")) {
                    //定位结果通过handler回传
                    handler.sendMessage(handler.obtainMessage(61, "正在定位，请稍候…"));
                    new GPSLocation(mContext, "web", handler);
                } else if (paramFromJS.equals("C1")) {
                    handler.sendMessage(handler.obtainMessage(61, "正在定位，请稍候…"));
                    new GPSLocation(mContext, "web1", handler);
                }
            } catch (Exception e) {
                LogModel.printEx("YT**WebPublicActivity", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            } finally {
                // Queued right after the show message, so the progress dialog is hidden as soon as
                // the main thread handles both, without waiting for the location result.
                handler.sendMessage(handler.obtainMessage(62));
            }
        }
    }

    /**
     * Handles gallery, generic picker and video results by passing the returned data Uri to
     * whichever callback is pending. A non-OK result or missing data falls through to update(), so
     * the page still gets its null answer.
     */
    private final ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent intent = result.getData();
                    if (intent != null && result.getResultCode() == Activity.RESULT_OK) {
                        Uri uri = intent.getData();
                        if (valueCallbacks != null) {
                            Uri[] results = new Uri[]{uri};
                            valueCallbacks.onReceiveValue(results);
                            valueCallbacks = null;
                        } else if (valueCallback != null) {
                            valueCallback.onReceiveValue(uri);
                            valueCallback = null;
                        }
                    } else {
                        WebPublicActivity.update();
                    }
                }
            });

    private Intent createIntent() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");
        return i;
    }

    class CustomWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL whose host differs from the portal host, including one with no host, goes to
            // an outside app via ACTION_VIEW. If no app can handle it, the failure is only logged
            // and the WebView still does not navigate.
            Uri target = Uri.parse(url);
            if (!"portal.example".equals(target.getHost())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                } catch (ActivityNotFoundException e) {
                    LogModel.printEx("YT**WebPublicActivity", e);
                }
                return true;
            }
            // Same-host navigation stays in this WebView and shows a progress dialog that
            // onPageFinished hides.
            showProgressDialog("页面加载中...");
            LogModel.d("YT**WebPublicActivity", "load url," + url);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideProgressDialog();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the request, so the page fails to load instead of
            // continuing.
            handler.cancel();
        }
    }

    class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true tells WebView the alert is handled here, so result must be confirmed
            // from the dialog's OK button.
            CustomDialog.showAlertDialog(mContext, message, "OK", null, new CustomDialog.CustomClickListener() {

                @Override
                public void clickPositive() {
                    result.confirm();
                }

                @Override
                public void clickNegative() {
                }
            });
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Confirm maps to result.confirm() and cancel to result.cancel(), giving the page's
            // confirm() call true or false.
            CustomDialog.showAlertDialog(mContext, message, getString(R.string.confirm), getString(R.string.cancel), new CustomDialog.CustomClickListener() {

                @Override
                public void clickPositive() {
                    result.confirm();
                }

                @Override
                public void clickNegative() {
                    result.cancel();
                }
            });
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning true below obliges the app to call this callback once. Every path ends in
            // a picker result handler or in update().
            valueCallbacks = filePathCallback;
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            LogModel.i("YT**WebPublicActivity", "Capture," + fileChooserParams.isCaptureEnabled());
            for (String string : acceptTypes) {
                LogModel.i("YT**WebPublicActivity", "acceptTypes," + string);
            }
            isCheck = false;
            if (Arrays.asList(acceptTypes).contains("image/*")) {
                // When the page asks for capture, the camera opens directly with no choice dialog.
                if (fileChooserParams.isCaptureEnabled()) {
                    //直接拍照
                    takePhoto();
                } else {
                    //相册相机
                    DialogInfo mDialogInfo = new DialogInfo.Builder(mContext)
                            .setMessage("选择")
                            .setPositive("相机")
                            .setNegative("相册")
                            .addClick(new DialogInfo.ClickListener() {
                                @Override
                                public void clickPositive(View v) {
                                    isCheck = true;
                                    takePhoto();
                                }

                                @Override
                                public void clickNegative(View v) {
                                    isCheck = true;
                                    openPhoto();
                                }
                            }).create();
                    // Dismissing the dialog without choosing, for example with back, leaves
                    // isCheck false and cancels the request through update().
                    mDialogInfo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!isCheck)
                                WebPublicActivity.update();
                        }
                    });
                    mDialogInfo.show();
                    // Size is applied after show(), once the dialog has its window.
                    mDialogInfo.setSize(mContext);
                }
            } else if (Arrays.asList(acceptTypes).contains("video/*")) {
                recordVideo();
            } else {
                launcher.launch(createIntent());
            }
            return true;
        }
    }

    /**
     * Camera results. A capture that writes to EXTRA_OUTPUT usually returns no data Uri, so
     * imageUri from takePhoto is sent. A returned data Uri is used instead when present, and a
     * non-OK result cancels.
     */
    private final ActivityResultLauncher launcherPicture = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent == null || intent.getData() == null) {
                            if (valueCallbacks != null) {
                                Uri[] results = new Uri[]{imageUri};
                                valueCallbacks.onReceiveValue(results);
                                valueCallbacks = null;
                            } else if (valueCallback != null) {
                                valueCallback.onReceiveValue(imageUri);
                                valueCallback = null;
                            }
                        } else {
                            Uri uri = intent.getData();
                            if (valueCallbacks != null) {
                                Uri[] results = new Uri[]{uri};
                                valueCallbacks.onReceiveValue(results);
                                valueCallbacks = null;
                            } else if (valueCallback != null) {
                                valueCallback.onReceiveValue(uri);
                                valueCallback = null;
                            }
                        }
                    } else {
                        WebPublicActivity.update();
                    }
                }
            });

    String recordMessage = "";

    class CustomDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads are not saved in-app; the URL is handed to whatever activity handles
            // ACTION_VIEW, and failure is toasted.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    }

    /**
     * Starts the activity without a "type" extra.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, WebPublicActivity.class);
        context.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and closes the activity only when there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumeTimers and pauseTimers act on every WebView in the process, not only this one.
        webView.resumeTimers();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.pauseTimers();
    }

    /**
     * Completes both pending callbacks with null, the WebView's cancel value, and clears them so a
     * later chooser request can start fresh. Calling it with nothing pending does nothing.
     */
    public static void update() {
        if (valueCallbacks != null) {
            valueCallbacks.onReceiveValue(null);
            valueCallbacks = null;
        }
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
            valueCallback = null;
        }
    }

    private void openPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Results come back through launcher, which reads intent.getData().
        launcher.launch(intent);
    }

    private void takePhoto() {
        String filePath = Environment.getExternalStorageDirectory() + "/ZaltaFen/";
        // Name is "IMG_" plus a year-month-day_hour-minute-second stamp built with a China locale
        // calendar.
        String fileName = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        imageUri = Uri.fromFile(new File(filePath + fileName));
        File fileUri = new File(filePath + fileName);
        // Replaces the file Uri above with a content Uri from FileProvider. The authority string
        // must match a provider in the manifest, or getUriForFile throws and the pending callback
        // is never completed.
        imageUri = FileProvider.getUriForFile(mContext, "zaltafen.yt.FileProvider", fileUri);//通过FileProvider创建一个content类型的Uri
        Intent intentPicture = new Intent();
        intentPicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentPicture.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        launcherPicture.launch(intentPicture);
    }

    @SuppressLint("IntentReset")
    private void recordVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Quality 1 requests high quality, and the limit stops recording after 10 seconds. The
        // result goes through launcher, which needs the recorder to return a data Uri.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        launcher.launch(intent);
    }

}
