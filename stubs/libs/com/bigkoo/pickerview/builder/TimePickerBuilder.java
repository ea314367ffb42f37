// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView 4.x), written from its callers in this
// project: only the members they use. Collects the options of a TimePickerView; build() makes the picker.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {
    /** Everything the picker reads; filled by the fluent setters below. */
    public static class Options {
        public Context context;
        public OnTimeSelectListener timeSelectListener;
        /** Columns shown: year, month, day, hour, minute, second. */
        public boolean[] type = new boolean[]{true, true, true, false, false, false};
        public String textContentCancel = "取消";
        public String textContentConfirm = "确定";
        public String textContentTitle = "";
        public int textSizeTitle = 18;
        public int textSizeSubmitCancel = 17;
        public int textSizeContent = 18;
        public boolean cancelable = true;
        public boolean cyclic = false;
        public boolean isCenterLabel = true;
        public boolean isDialog = false;
        public int textColorTitle = 0xFF000000;
        public int textColorConfirm = 0xFF057DFF;
        public int textColorCancel = 0xFF057DFF;
        public int dividerColor = 0xFFD5D5D5;
        public int bgColorTitle = 0xFFF5F5F5;
        public int bgColorWheel = 0xFFFFFFFF;
        public Calendar date;
        public Calendar startDate;
        public Calendar endDate;
        public String labelYear = "年", labelMonth = "月", labelDay = "日",
                labelHours = "时", labelMinutes = "分", labelSeconds = "秒";
    }

    private final Options options = new Options();

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        options.context = context;
        options.timeSelectListener = listener;
    }

    public TimePickerBuilder setType(boolean[] type) {
        options.type = type;
        return this;
    }

    public TimePickerBuilder setCancelText(String text) {
        options.textContentCancel = text;
        return this;
    }

    public TimePickerBuilder setSubmitText(String text) {
        options.textContentConfirm = text;
        return this;
    }

    public TimePickerBuilder setTitleText(String text) {
        options.textContentTitle = text;
        return this;
    }

    public TimePickerBuilder setTitleSize(int size) {
        options.textSizeTitle = size;
        return this;
    }

    public TimePickerBuilder setSubCalSize(int size) {
        options.textSizeSubmitCancel = size;
        return this;
    }

    public TimePickerBuilder setContentTextSize(int size) {
        options.textSizeContent = size;
        return this;
    }

    /** Whether a touch outside the picker closes it. */
    public TimePickerBuilder setOutSideCancelable(boolean cancelable) {
        options.cancelable = cancelable;
        return this;
    }

    public TimePickerBuilder isCyclic(boolean cyclic) {
        options.cyclic = cyclic;
        return this;
    }

    public TimePickerBuilder setTitleColor(int color) {
        options.textColorTitle = color;
        return this;
    }

    public TimePickerBuilder setDividerColor(int color) {
        options.dividerColor = color;
        return this;
    }

    public TimePickerBuilder setSubmitColor(int color) {
        options.textColorConfirm = color;
        return this;
    }

    public TimePickerBuilder setCancelColor(int color) {
        options.textColorCancel = color;
        return this;
    }

    public TimePickerBuilder setTitleBgColor(int color) {
        options.bgColorTitle = color;
        return this;
    }

    public TimePickerBuilder setBgColor(int color) {
        options.bgColorWheel = color;
        return this;
    }

    /** The date shown first; the system time when not set. */
    public TimePickerBuilder setDate(Calendar date) {
        options.date = date;
        return this;
    }

    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        options.startDate = startDate;
        options.endDate = endDate;
        return this;
    }

    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
        options.labelYear = year;
        options.labelMonth = month;
        options.labelDay = day;
        options.labelHours = hours;
        options.labelMinutes = mins;
        options.labelSeconds = seconds;
        return this;
    }

    /** Whether only the selected row carries the unit label (this picker always shows one label per column). */
    public TimePickerBuilder isCenterLabel(boolean isCenterLabel) {
        options.isCenterLabel = isCenterLabel;
        return this;
    }

    /** true: a centred dialog; false: a panel at the bottom of the screen. */
    public TimePickerBuilder isDialog(boolean isDialog) {
        options.isDialog = isDialog;
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(options);
    }
}
