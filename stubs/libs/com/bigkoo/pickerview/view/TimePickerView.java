// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView 4.x), written from its callers in this
// project: only the members they use. A date-time picker shown in a Dialog: a title bar (cancel, title, submit)
// over one NumberPicker wheel per column chosen by setType (year, month, day, hour, minute, second). Submit
// reports the picked Date to the OnTimeSelectListener; columns not shown keep the value of the set date.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;

public class TimePickerView {
    private final TimePickerBuilder.Options options;
    private final Calendar selected = Calendar.getInstance();
    private Dialog dialog;
    private View clickView;
    private final NumberPicker[] wheels = new NumberPicker[6];

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    public TimePickerView(TimePickerBuilder.Options options) {
        this.options = options;
        if (options.date != null) selected.setTimeInMillis(options.date.getTimeInMillis());
        clampToRange();
    }

    /** Sets the date the wheels show. */
    public void setDate(Calendar date) {
        selected.setTimeInMillis(date == null ? System.currentTimeMillis() : date.getTimeInMillis());
        clampToRange();
        if (dialog != null) loadWheels();
    }

    public void show() {
        show(null);
    }

    /** Shows the picker; v is handed back as the view of onTimeSelect. */
    public void show(View v) {
        clickView = v;
        if (dialog == null) dialog = createDialog();
        loadWheels();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public Dialog getDialog() {
        return dialog;
    }

    private boolean shown(int i) {
        return options.type != null && i < options.type.length && options.type[i];
    }

    private void clampToRange() {
        if (options.startDate != null && selected.before(options.startDate)) {
            selected.setTimeInMillis(options.startDate.getTimeInMillis());
        }
        if (options.endDate != null && selected.after(options.endDate)) {
            selected.setTimeInMillis(options.endDate.getTimeInMillis());
        }
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                options.context.getResources().getDisplayMetrics());
    }

    private TextView button(String text, int color) {
        TextView tv = new TextView(options.context);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, options.textSizeSubmitCancel);
        tv.setPadding(dp(16), dp(10), dp(16), dp(10));
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    private Dialog createDialog() {
        Dialog d = new Dialog(options.context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(options.context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(options.context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(options.bgColorTitle);
        TextView cancel = button(options.textContentCancel, options.textColorCancel);
        cancel.setOnClickListener(v -> dismiss());
        TextView title = new TextView(options.context);
        title.setText(options.textContentTitle);
        title.setTextColor(options.textColorTitle);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, options.textSizeTitle);
        title.setGravity(Gravity.CENTER);
        TextView submit = button(options.textContentConfirm, options.textColorConfirm);
        submit.setOnClickListener(v -> submit());
        bar.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View divider = new View(options.context);
        divider.setBackgroundColor(options.dividerColor);
        root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f))));

        LinearLayout wheelRow = new LinearLayout(options.context);
        wheelRow.setOrientation(LinearLayout.HORIZONTAL);
        wheelRow.setGravity(Gravity.CENTER);
        wheelRow.setBackgroundColor(options.bgColorWheel);
        wheelRow.setPadding(dp(8), dp(8), dp(8), dp(8));
        String[] labels = {options.labelYear, options.labelMonth, options.labelDay,
                options.labelHours, options.labelMinutes, options.labelSeconds};
        for (int i = 0; i < 6; i++) {
            if (!shown(i)) continue;
            NumberPicker np = new NumberPicker(options.context);
            np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            final int column = i;
            np.setOnValueChangedListener((picker, oldVal, newVal) -> onWheelChanged(column, newVal));
            wheels[i] = np;
            wheelRow.addView(np, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView label = new TextView(options.context);
            label.setText(labels[i]);
            label.setTextColor(Color.DKGRAY);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, options.textSizeContent - 2);
            wheelRow.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        root.addView(wheelRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        d.setContentView(root);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(options.cancelable);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(options.bgColorWheel));
            if (options.isDialog) {
                w.setGravity(Gravity.CENTER);
            } else {
                w.setGravity(Gravity.BOTTOM);
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        return d;
    }

    /** Bounds of one column for the current selection, within the range date. */
    private int[] bounds(int i) {
        Calendar s = options.startDate, e = options.endDate;
        int min, max;
        switch (i) {
            case 0:
                min = s != null ? s.get(Calendar.YEAR) : 1900;
                max = e != null ? e.get(Calendar.YEAR) : 2100;
                break;
            case 1:
                min = 0;
                max = 11;
                break;
            case 2:
                min = 1;
                max = selected.getActualMaximum(Calendar.DAY_OF_MONTH);
                break;
            case 3:
                min = 0;
                max = 23;
                break;
            default:
                min = 0;
                max = 59;
                break;
        }
        return new int[]{min, Math.max(min, max)};
    }

    private void loadWheels() {
        for (int i = 0; i < 6; i++) {
            NumberPicker np = wheels[i];
            if (np == null) continue;
            int[] b = bounds(i);
            np.setDisplayedValues(null);
            np.setMinValue(b[0]);
            np.setMaxValue(b[1]);
            if (i == 1) {
                String[] months = new String[12];
                for (int m = 0; m < 12; m++) months[m] = String.valueOf(m + 1);
                np.setDisplayedValues(months);
            }
            np.setWrapSelectorWheel(options.cyclic);
            int v = selected.get(FIELDS[i]);
            np.setValue(Math.min(b[1], Math.max(b[0], v)));
        }
    }

    private void onWheelChanged(int column, int value) {
        if (column == 0 || column == 1) {
            // keep the day valid when the month gets shorter (e.g. 31 -> February)
            int day = selected.get(Calendar.DAY_OF_MONTH);
            selected.set(Calendar.DAY_OF_MONTH, 1);
            selected.set(FIELDS[column], value);
            selected.set(Calendar.DAY_OF_MONTH, Math.min(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
            if (wheels[2] != null) {
                wheels[2].setMaxValue(selected.getActualMaximum(Calendar.DAY_OF_MONTH));
                wheels[2].setValue(selected.get(Calendar.DAY_OF_MONTH));
            }
        } else {
            selected.set(FIELDS[column], value);
        }
    }

    private void submit() {
        for (int i = 0; i < 6; i++) {
            if (wheels[i] != null && i != 0 && i != 1) selected.set(FIELDS[i], wheels[i].getValue());
        }
        clampToRange();
        if (options.timeSelectListener != null) {
            options.timeSelectListener.onTimeSelect(selected.getTime(), clickView);
        }
        dismiss();
    }
}
