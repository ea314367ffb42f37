package zaltafen.yt.zaltafen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.fenvoto.model.base.PhoneModel;
import com.garrilin.local.LocalActivity;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

/**
 * 版本说明：在 wv_version 中显示本机版本与版本说明（version_info）
 */
public class WebVersionActivity extends LocalActivity {

    public static void jump(Context context) {
        Intent intent = new Intent(context, WebVersionActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_web_version);
        try {
            WebView wv_version = findViewById(R.id.wv_version);
            String html = "<html><body><h3>" + TextUtils.htmlEncode(getString(R.string.version)) + " "
                    + TextUtils.htmlEncode(PhoneModel.getPackageVer(this)) + "</h3><p>"
                    + TextUtils.htmlEncode(getString(R.string.version_info)).replace("\n", "<br/>")
                    + "</p></body></html>";
            wv_version.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } catch (Exception e) {
            LogModel.printEx("YT**WebVersionActivity", e);
        }
    }
}
