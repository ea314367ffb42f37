// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView 4.x), written from its callers in this
// project: only the members they use. Told the date-time picked when the submit button is pressed.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
