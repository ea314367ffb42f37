/*
 * Shows a message text and an optional pair of positive/negative buttons, and changes them only
 * through a Handler on the main looper. onCreate binds the views, makes this activity the click
 * listener for all three buttons, then runs initData; the retry button runs initData again. The
 * handler acts on two message codes: 90 shows a toast of the text LogModel takes from the message,
 * and 1 copies the show, show_y and show_n fields into the views.
 */
package zaltafen.yt.ytentann;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrilin.local.LocalActivity;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class Guide09Activity extends LocalActivity implements View.OnClickListener {
    private Button bt_retry, bt_negative, bt_positive;
    private TextView tv_show;
    private String show, show_y, show_n;
    private String dialog;

    /**
     * Bound to the main looper, so messages sent from any thread are handled on the UI thread that
     * owns the views.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() has begun are dropped, so the views of a closing
            // activity are not touched.
            if (isFinishing()) return;
            try {
                switch (msg.what) {
                    case 90: Toast.makeText(Guide09Activity.this, LogModel.getMsg(msg), Toast.LENGTH_SHORT).show(); break;

                    case 1:
                        tv_show.setText("" + show);
                        // The buttons appear only when dialog is exactly "Y"; null or any other
                        // value, lowercase "y" included, hides both. Prefixing "" turns a null
                        // field into the text "null".
                        if ("Y".equals(dialog)) {
                            bt_positive.setVisibility(View.VISIBLE);
                            bt_negative.setVisibility(View.VISIBLE);
                            bt_positive.setText("" + show_y);
                            bt_negative.setText("" + show_n);
                        } else {
                            bt_positive.setVisibility(View.GONE);
                            bt_negative.setVisibility(View.GONE);
                        }
                        break;
                }
            } catch (Exception e) {
                // An exception during an update is logged under this tag instead of escaping
                // handleMessage on the UI thread.
                LogModel.printEx("YT**Guide09Activity", e);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide09);

        initView();
        initData();
    }

    private void initData() {
        new Thread() {
            @Override
            public void run() {

            }
        }.start();
    }

    private void initView() {
        tv_show = (TextView) findViewById(R.id.tv_show);

        bt_negative = (Button) findViewById(R.id.bt_negative);
        bt_positive = (Button) findViewById(R.id.bt_positive);
        bt_retry = (Button) findViewById(R.id.bt_retry);

        bt_negative.setOnClickListener(this);
        bt_positive.setOnClickListener(this);
        bt_retry.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_retry:
                initData();
                break;
        }
    }
}
