/*
 * Shows a titled dialog with five check boxes and turns the checked ones into an integer bit mask,
 * which it passes to the listener when sure is pressed. onCreateContent inflates the layout, finds
 * the views and runs each box through initCheckDrawableButton. That method also fills checkBoxes,
 * and both the sure handler and the select-all switch act only on that list. setListener must be
 * called before sure is pressed, because the handler calls the listener without a null check.
 */
package com.garrilin.step.view.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;

/**
 * @Desc 选择部件弹窗
 */
public class ChoicePartsDialog extends QMUIDialogBuilder {
    TextView cancel, sure, tvTitle;
    private SwitchCompat switchCompat;
    private CheckBox ckMain, carTop, carBox, outCall, cpic;
    /**
     * Created lazily by initCheckDrawableButton and holds carTop, carBox, outCall and cpic in call
     * order. ckMain is not in it, so neither the select-all switch nor the mask reads or changes
     * ckMain.
     */
    private List<CheckBox> checkBoxes; //用来全选
    private String title;
    private OnclickListener listener;
    private Context context;

    public void setListener(OnclickListener listener) {
        this.listener = listener;
    }

    public ChoicePartsDialog(Context context, String title) {
        super(context);
        this.context = context;
        this.title = title;
    }

    @Nullable
    @Override
    protected View onCreateContent(@NonNull final QMUIDialog dialog, @NonNull QMUIDialogView parent, @NonNull Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.choice_parts_vie, parent, false);
        tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        sure = view.findViewById(R.id.sure);
        cancel = view.findViewById(R.id.cancel);
        ckMain = view.findViewById(R.id.ck_main);
        outCall = view.findViewById(R.id.out_call);
        carTop = view.findViewById(R.id.car_top);
        carBox = view.findViewById(R.id.car_box);
        cpic = view.findViewById(R.id.cpic);
        switchCompat = view.findViewById(R.id.switch_all);

        // Each number becomes the box's view tag; ckMain's 0x08 is the value that keeps it out of
        // checkBoxes.
        initCheckDrawableButton(ckMain, 0x08);
        initCheckDrawableButton(carTop, 0x09);
        initCheckDrawableButton(carBox, 0x0a);
        initCheckDrawableButton(outCall, 0x1f);
        initCheckDrawableButton(cpic, 0xfa);

        View.OnClickListener clickListener = v -> {
            switch (v.getId()) {
                case R.id.cancel:
                    dialog.dismiss();
                    break;
                case R.id.sure:
                    // The mask starts at 1, so bit 0 is always set. Each checked box adds its
                    // shifted bit: carTop 2, carBox 4, outCall 8, cpic 16. Example: carTop and
                    // cpic checked gives 1 + 2 + 16 = 19; nothing checked gives 1.
                    int value = 1;
                    for (int i = 0; i < checkBoxes.size(); i++) {
                        int pow;
                        CheckBox checkBox = checkBoxes.get(i);
                        if (checkBox.isChecked()) {
                            pow = 1;
                        } else {
                            pow = 0;
                        }
                        // A box whose id matched no case would add its unshifted 0 or 1. Every box
                        // now in checkBoxes matches one case.
                        switch (checkBox.getId()) {
                            case R.id.car_box:
                                pow = pow << 2;
                                break;
                            case R.id.car_top:
                                pow = pow << 1;
                                break;
                            case R.id.cpic:
                                pow = pow << 4;
                                break;
                            case R.id.out_call:
                                pow = pow << 3;
                                break;
                        }
                        value += pow;
                    }
                    listener.selectIndexs(value);
                    dialog.dismiss();
                    break;
            }
        };

        sure.setOnClickListener(clickListener);
        cancel.setOnClickListener(clickListener);

        // Sets every box in the list to the switch state; checking boxes one by one never moves
        // the switch.
        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            for (CheckBox checkBox : checkBoxes) {
                checkBox.setChecked(isChecked);
            }
        });

        return view;
    }

    /**
     * 调阅内容选中
     */
    private void initCheckDrawableButton(CheckBox checkBox, int address) {
        if (checkBoxes == null) {
            checkBoxes = new ArrayList<>();
        }
        int hei = (int) context.getResources().getDimension(R.dimen.size20);
        Drawable drawable = context.getResources().getDrawable(R.drawable.checkbox_bg);
        drawable.setBounds(0, 0, hei, hei);
        checkBox.setCompoundDrawables(null, null, drawable, null);
        if (address != -1) {
            checkBox.setTag(address);
            if (address != 0x08) {
                checkBoxes.add(checkBox);
            }
        }
    }

    /**
     * Receives the mask built by the sure handler, with bit 0 always set.
     */
    public interface OnclickListener {
        void selectIndexs(int value);
    }
}
