/*
 * Reads and writes the lift number on a connected board through the host activity. setLiftNo
 * supplies the presenter used for progress dialogs, hides the write button for authority level 3,
 * and starts a read. Reads go through InitUtil on a worker thread; writes send a command through
 * the Bluetooth service's TTProtocol and read the number back once the reply arrives. ButterKnife
 * binds the views in onCreateView and unbinds them in onDestroyView.
 */
package com.garrilin.step.ttoperator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.qmuiteam.qmui.util.QMUIKeyboardHelper;
import com.garrilin.step.presenter.BasePresenter;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtil;
import com.garrilin.step.ttoperator.util.InitUtil;
import com.garrilin.step.ttoperator.util.TTProtocol;
import com.garrilin.step.view.activity.TTOperateActivity;

import zaltafen.yt.R;

public class LiftNoFragment extends Fragment {
    private TTOperateActivity activity;
    private Unbinder unbinder;
    @BindView(R.id.btn_write)
    TextView tvWrite;
    @BindView(R.id.lift_no)
    EditText editLiftNo;
    /**
     * Only the first presenter passed to setLiftNo is kept, and both read and write use it for
     * their dialogs, so setLiftNo must run before either button is used.
     */
    BasePresenter presenter;

    public static LiftNoFragment newInstance(TTOperateActivity activity) {
        LiftNoFragment fragment = new LiftNoFragment();
        fragment.activity=activity;
        return fragment;
    }

    /**
     * Whenever the host is a TTOperateActivity, it replaces the activity given to newInstance,
     * which also restores the field after the fragment is recreated.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof TTOperateActivity) {
            activity = (TTOperateActivity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.board_no,container,false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }
    /**
     * @return true 权限等级为3，不可写入  false 可写入
     */
    private boolean onDenied() {
        // A missing preference defaults to 3, so a user with no stored level is treated as denied.
        int authlevel = (int) SPTool.get(activity, "Authlevel", 3);
        return (authlevel==3?true:false);
    }

    public void setLiftNo(BasePresenter presenter) {
        if(this.presenter==null){
            this.presenter=presenter;
        }
        // The visibility change is posted with a short delay on this thread's Looper: GONE when
        // writing is denied, VISIBLE otherwise.
        new Handler().postDelayed(()-> tvWrite.setVisibility(onDenied()? View.GONE:View.VISIBLE),50);
        readLiftId();
    }

    private void readLiftId() {
        new Thread(){
            @Override
            public void run() {
                super.run();
                // Dialog calls are posted to the UI thread because this code runs on a worker
                // thread.
                activity.runOnUiThread(()->{
                    presenter.showDialog("");
                });
                InitUtil initUtil = new InitUtil(activity);
                // Blocking board read, kept off the main thread.
                String boardNo = initUtil.readBordNo();
                activity.runOnUiThread(()->{
                    editLiftNo.setText(boardNo);
                    presenter.dismissDialog();
                });
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void writeLiftId() {
        QMUIKeyboardHelper.hideKeyboard(editLiftNo);
        String inputStr = editLiftNo.getText().toString().trim();
        // Empty input and input shorter than eight characters are rejected before any thread
        // starts; longer input passes.
        if (TextUtils.isEmpty(inputStr)) {
            ToastUtil.showToast("电梯编号不能为空");
            return;
        }
        if (inputStr.length()<8){
            ToastUtil.showToast("电梯编号必须为8位");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                activity.login(true);
                // The command text is "F1" followed by the trimmed input, so "12345678" is sent as
                // "F112345678".
                activity.getBtService().ttProtocol.write("F1"+inputStr, new TTProtocol.CallBack() {
                    @Override
                    public void onStart() {
                        activity.runOnUiThread(()->{
                            presenter.showDialog("");
                        });
                    }

                    @Override
                    public void onSuccess(byte[] data) {
                        try {
                            // The reply byte at index 5 is decoded with the platform charset as a
                            // single character, and "F" counts as success; a reply too short to
                            // index throws and is caught here, leaving no toast and no re-read.
                            byte[] statusBits = {data[5]};
                            String  statusBit=new String(statusBits);
                            activity.runOnUiThread(()->{
                                if ("F".equals(statusBit)){
                                    ToastUtil.showToast(activity.getString(R.string.action_success));
                                }else{
                                    ToastUtil.showToast(activity.getString(R.string.action_failure));
                                    activity.login(true);
                                }
                                // The number is read again after either outcome, so the field
                                // shows what the board now holds.
                                readLiftId();
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onComplete() {
                        // Closes the dialog opened in onStart.
                        activity.runOnUiThread(()->{
                            presenter.dismissDialog();
                        });
                    }
                });
            }
        }.start();
    }

    @OnClick({R.id.btn_read, R.id.btn_write})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_read:
                readLiftId();
                break;
            case R.id.btn_write:
                writeLiftId();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound views, so tvWrite and editLiftNo must not be used after this point.
        unbinder.unbind();
    }
}
