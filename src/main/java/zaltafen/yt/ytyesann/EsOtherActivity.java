/*
 * A menu screen with two buttons, one opening EsTimeSetActivity and one opening EsOilActivity. The
 * title is set through BaseEsActivity.setTitle with this class's handler. A setup failure caught
 * in initViews is shown as a long toast through message code 90.
 */
package zaltafen.yt.ytyesann;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytyesann.activity.BaseEsActivity;
import zaltafen.yt.ytyesann.activity.EsTimeSetActivity;

public class EsOtherActivity extends BaseEsActivity {


    /**
     * Handles only message code 90; messages that arrive while the activity is finishing are
     * dropped.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 90:
                    ToastUtils.showLong(EsOtherActivity.this, msg);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected int getContentViewId() {

        return R.layout.activity_es_other;
    }

    @Override
    protected void initViews() {
        super.initViews();


        // initView catches its own exceptions, so the toast path here is reached by failures in
        // initTitle.
        try {
            initView();
            initTitle();
        } catch (Exception e) {
            LogModel.printEx("YT**EsOtherActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void initTitle() {
        setTitle(getString(R.string.other), handler);
    }

    private void initView() {
        try {
            // Each button gets style 1 before its listener is attached. Any failure while binding
            // stops the rest of the setup and is only logged.
            Button bt_time = (Button) findViewById(R.id.bt_time);
            StyleUtils.changeButton(bt_time, 1);
            bt_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(EsOtherActivity.this, EsTimeSetActivity.class);
                    startActivity(intent);
                }
            });
            Button bt_oil = (Button) findViewById(R.id.bt_oil);
            StyleUtils.changeButton(bt_oil, 1);
            bt_oil.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(EsOtherActivity.this, EsOilActivity.class);
                    startActivity(intent);
                }
            });
        } catch (Exception e) {
            LogModel.printEx("YT**EsOtherActivity", e);
        }
    }


}
