/*
 * Builds the content of a QMUI dialog that edits two hour-and-minute times. onCreateContent
 * inflates the layout and sets both picker pairs to 0–23 and 0–59 with a default of 8. It then
 * takes the title from the first line of lcdString and the two times from its second and third
 * lines. Confirming hands all four picker values to the TimeListener and closes the dialog;
 * cancelling only closes it.
 */
package com.garrilin.step.ttoperator.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;

import java.nio.charset.StandardCharsets;

import zaltafen.yt.R;

public class TimeDialog extends QMUIDialogBuilder implements View.OnClickListener {

    private Activity activity;
    /**
     * Newline-separated screen text; at least three lines are needed for the pickers to be preset.
     */
    private String lcdString;

    private TimeListener listener;

    private TextView currentText;

    private TextView tvTitle, tvCancel, tvSure;
    private NumberPicker hourPicker1, minutePicker1;
    private NumberPicker hourPicker2, minutePicker2;

    public TimeDialog(Activity activity, String lcdString) {
        super(activity);
        this.activity = activity;
        this.lcdString = lcdString;
    }

    public void setListener(TimeListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    protected View onCreateContent(@NonNull QMUIDialog qmuiDialog, @NonNull QMUIDialogView qmuiDialogView, @NonNull Context context) {
        View view = LayoutInflater.from(activity).inflate(R.layout.time_dialog_set, qmuiDialogView, false);
        qmuiDialogView.addView(view);

        tvTitle = view.findViewById(R.id.title);

        hourPicker1 = view.findViewById(R.id.hour1);
        minutePicker1 = view.findViewById(R.id.minute1);
        initPicker(hourPicker1, 23);
        initPicker(minutePicker1, 59);
        hourPicker2 = view.findViewById(R.id.hour2);
        minutePicker2 = view.findViewById(R.id.minute2);
        initPicker(hourPicker2, 23);
        initPicker(minutePicker2, 59);

        tvCancel = view.findViewById(R.id.tv_cancel);
        tvSure = view.findViewById(R.id.tv_sure);
        tvCancel.setOnClickListener(this);
        tvSure.setOnClickListener(this);

        // Each time line is encoded to GBK and decoded as ISO-8859-1, so one char equals one byte.
        // The fixed offsets below are therefore byte positions, where a wide GBK character counts
        // as two.
        try {
            String[] lcds = lcdString.split("\n");
            String line1 = lcds[0].trim();
            tvTitle.setText(line1);

            String time2 = lcds[1];
            String time3 = lcds[2];
            byte[] time2bytes = time2.getBytes("GBK");
            time2 = new String(time2bytes, StandardCharsets.ISO_8859_1);
            byte[] time3bytes = time3.getBytes("GBK");
            time3 = new String(time3bytes, StandardCharsets.ISO_8859_1);

            //设置时间
            int hour1 = Integer.parseInt(time2.substring(10, 12).trim());
            hourPicker1.setValue(hour1);
            int minute1 = Integer.parseInt(time2.substring(13, 15).trim());
            minutePicker1.setValue(minute1);

            int hour2 = Integer.parseInt(time3.substring(10, 12).trim());
            hourPicker2.setValue(hour2);
            int minute2 = Integer.parseInt(time3.substring(13, 15).trim());
            minutePicker2.setValue(minute2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * The range starts at 0, and the initial value is 8 for both hours and minutes.
     */
    private void initPicker(NumberPicker picker, int maxValue) {
        picker.setMaxValue(maxValue);
        picker.setMinValue(0);
        picker.setValue(8);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                mDialog.dismiss();
                break;
            // The listener must be set through setListener before the user confirms. Values arrive
            // as first hour, first minute, second hour, second minute.
            case R.id.tv_sure:
                //设置时间
                listener.setServerTime(hourPicker1.getValue(),
                        minutePicker1.getValue(), hourPicker2.getValue(), minutePicker2.getValue());
                mDialog.dismiss();
                break;
            default:
                break;
        }
    }

    public interface TimeListener {
        void setServerTime(int hour1, int minute1, int hour2, int minute2);
    }
}
