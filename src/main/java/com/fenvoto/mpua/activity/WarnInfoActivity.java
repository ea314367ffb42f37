/*
 * Shows a warning dialog whose text and button targets are chosen by the integer "tag" extra. The
 * confirm button stays disabled until the user ticks the checkbox. onCreate runs its steps in a
 * fixed order: initView binds the views and disables confirm, initData reads the tag and fills the
 * text, and initListener wires the handlers. Tag 1 leads to a limit-switch test, with a chip-type
 * check selecting both the text and the screen. Tag 2 leads to the seal electric test. Each
 * handled button click opens its target screen and then closes this dialog.
 */
package com.fenvoto.mpua.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenvoto.mpua.allow.SealElectricActivity;
import com.fenvoto.mpua.allow.Y15SealStarActivity;
import com.fenvoto.mpua.other.Y15LimitSwActivity;
import com.fenvoto.mpua.other.Y15LimitSwV1Activity;
import com.fenvoto.mpua.other.Y15OtherActivity;

import zaltafen.yt.R;
import zaltafen.yt.util.StyleUtils;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.Dialog1Activity;

/**
 * Serves as its own click listener for both buttons, telling them apart by view id in onClick.
 */
public class WarnInfoActivity extends Dialog1Activity implements View.OnClickListener {
    private TextView tv_info;
    private Button bt_confirm;
    private Button bt_cancel;
    private CheckBox cb;
    /**
     * Read once in initData. Only 1 and 2 have handling; any other value shows the error text, and
     * clicking either button then does nothing and leaves the dialog open.
     */
    private int tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, or its findViewById calls would find nothing.
        setContentView(R.layout.activity_warn_info);
        initView();
        // Runs after initView because it writes into tv_info, which initView assigns.
        initData();
        initListener();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm:
                // Each handled case calls finish after starting the next screen, so this dialog
                // does not stay beneath it. An unhandled tag skips both steps.
                switch (tag) {
                    case 1:
                        // chip type 32 uses the V1 limit switch screen
                        if (MyApplication.getInstance().getChipType() == 32) {
                            Intent intent = new Intent(mContext, Y15LimitSwV1Activity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, Y15LimitSwActivity.class);
                            startActivity(intent);
                        }

                        finish();

                        break;
                    case 2:
                        Intent intent = new Intent(mContext, SealElectricActivity.class);
                        startActivity(intent);
                        finish();
                        break;

                }
                break;
            case R.id.bt_cancel:
                switch (tag) {
                    case 1:
                        // Cancel on tag 1 opens Y15OtherActivity through its static jump helper
                        // instead of a limit switch screen.
                        Y15OtherActivity.jump(mContext);
                        finish();
                        break;
                    case 2:
                        Y15SealStarActivity.jump(mContext);
                        finish();
                        break;
                }
                break;

        }

    }

    private void initView() {
        setWindow(0.8f);
        tv_info = findViewById(R.id.tv_info);
        bt_confirm = findViewById(R.id.bt_confirm);
        bt_cancel = findViewById(R.id.bt_cancel);
        // Confirm starts disabled with style 10. The checkbox listener later switches it to style
        // 11 when enabling it.
        bt_confirm.setEnabled(false);
        StyleUtils.changeButton(bt_confirm, 10);
        cb = findViewById(R.id.cb);
    }

    private void initData() {
        // A missing extra yields 0, which falls to the default case.
        tag = getIntent().getIntExtra("tag", 0);
        String info;
        switch (tag) {
            case 1:
                // Uses the same chip type 32 check as onClick, so the instructions shown match the
                // screen that confirm opens.
                if (MyApplication.getInstance().getChipType() == 32) {
                    info = "上极限位置测试\n" +
                            "1、轿厢停于最上阶，选择“上极限”，点击“开始”，电梯将慢车向上，直至电梯停止，手机显示极限开关距离；\n" +
                            "2、电梯停止后，关电，底坑测量对重缓冲器工作面的垂直距离A，需大于等于零；\n" +
                            "3、测量极限开关撞弓未压到长度B，需大于缓冲器的压缩行程+A；\n" +
                            "4、退出测试模式，紧急电动开离端阶。\n" +
                            "下极限位置测试\n" +
                            "1、轿厢停于最下阶，选择“下极限”，点击“开始”，电梯将慢车向下，直至电梯停止，手机显示极限开关距离；\n" +
                            "2、电梯停止后，关电，检查人员测量轿厢距缓冲器工作面的垂直距离A，需大于等于零；\n" +
                            "3、测量极限开关撞弓未压到长度B，需大于缓冲器的压缩行程+A；\n" +
                            "4、退出测试模式，紧急电动开离端阶。";
                } else {
                    // These are the instructions for the soft-limit procedure, shown for every
                    // chip type other than 32.
                    info = "Y15/Y20软限位时操作方法：\n" +
                            "1、电梯运行至最上阶平层位置，手机操作进入上极限开关位置测试。\n" +
                            "2、此时电梯将慢车向下然后在慢车向上，直至极限开关动作，手机显示极限开关距离。\n" +
                            "3、有机房短接LSU的1-2号线，手机操作慢车下行，无机房利用紧急电动运行使电梯下行至平层区域，恢复电梯。\n" +
                            "4、将电梯运行至最下阶平层位置，手机操作进入下极限开关位置测试。\n" +
                            "5、此时电梯将慢车向上然后在慢车向下，直至极限开关动作，手机显示极限开关距离。";
                }
                break;
            case 2:
                // These are the instructions for the seal electric test, including the conditions
                // the elevator must meet before the test starts.
                info = "1、本测试参考TSG/T 7001—2023 中A1.3.12.3中要求的“在驱动主机制动器失效的情况下进行其制动性能试验，观察、测量其是否能够使停靠在任何层站的发生意外移动的轿厢在 1.2m 的移动距离范围内运行速度不大于 0.3m/s。“\n" +
                        "2、测试前需确保：\n" +
                        "1）、电梯处于自动运转模式。\n" +
                        "2）、电子封星功能正常。\n" +
                        "3）、轻载不在最高阶或重载不在最低阶。\n" +
                        "4）、电梯处于平层停止状态。\n" +
                        "5）、开门禁止以及外呼禁止状态。\n" +
                        "6）、在测试画面已正常走行一次以上。";
                break;
            default:
                info = "tag error";
                break;
        }
        tv_info.setText(info);
    }

    private void initListener() {
        // confirm becomes available only after the warning has been acknowledged
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the box does not disable confirm again; once enabled, it stays
                // enabled for the life of the dialog.
                if (isChecked) {
                    StyleUtils.changeButton(bt_confirm, 11);
                    bt_confirm.setEnabled(true);
                }
            }
        });
        bt_confirm.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);
    }
}
