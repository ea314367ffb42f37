/*
 * Screen with two toggle switches whose combined state is sent to the device as one command. A
 * click on either switch calls control, which on a new thread reads both switch states, builds the
 * command and writes it through the protocol object of the service from getBtService. The loading
 * view shows while the write runs, and an error brings a failure toast.
 */
package com.garrilin.step.ttoperator;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.BaseActivity;
import com.garrilin.step.view.view.SwitchView;

import zaltafen.yt.R;

public class ControlActivity extends BaseActivity {

    @BindView(R.id.top_bar)
    QMUITopBarLayout topBarLayout;
    @BindView(R.id.light_statue)
    SwitchView lightStatue;
    @BindView(R.id.switch_wave)
    SwitchView saveStatue;
    @BindView(R.id.loading)
    QMUILoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_view);
        ButterKnife.bind(this);

        topBarLayout.addLeftBackImageButton().setOnClickListener(v -> onBackPressed());
        topBarLayout.setTitle(getIntent().getStringExtra("title"));
        // Both switches share one listener, so each click resends the full state of both, not just
        // the one that changed.
        lightStatue.setOnClickCheckedListener(this::control);
        saveStatue.setOnClickCheckedListener(this::control);
    }

    private void control() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (this) {
                    // The command is "FX" followed by one digit per switch, light first: with the
                    // first on and the second off it is "FX10".
                    StringBuilder sb = new StringBuilder("FX");
                    sb.append(lightStatue.isChecked() ? 1 : 0).append(
                            saveStatue.isChecked() ? 1 : 0);
                    Log.e("TAGGG", "sb=" + sb);
                    // Each callback posts its view work through runOnUiThread because the write
                    // starts from this worker thread.
                    getBtService().ttProtocol.write(sb.toString(), new TTProtocol.CallBack() {
                        @Override
                        public void onStart() {
                            runOnUiThread(() -> loadingView.setVisibility(View.VISIBLE));
                        }

                        // Replies are not checked; an error is reported to the user, and the
                        // switches keep whatever state the user set.
                        @Override
                        public void onSuccess(byte[] read) {
                        }

                        @Override
                        public void onError() {
                            runOnUiThread(() -> ToastUtils.showToast(ControlActivity.this,
                                    getString(R.string.action_failure)));
                        }

                        @Override
                        public void onComplete() {
                            runOnUiThread(() -> loadingView.setVisibility(View.GONE));
                        }
                    });
                }
            }
        }.start();
    }
}
