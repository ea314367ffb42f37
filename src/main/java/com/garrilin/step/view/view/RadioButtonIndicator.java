/*
 * A radio button drawn as a small dot, for a row of indicators inside a `RadioGroup`. The
 * single-context constructor sizes it from a dimension resource, gives it equal left and right
 * margins, and swaps the default button graphic for a selectable background drawable. The
 * constructors that take attributes only pass through to the parent, so buttons inflated from XML
 * get none of this styling.
 */
package com.garrilin.step.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import zaltafen.yt.R;

public class RadioButtonIndicator extends AppCompatRadioButton {
    public RadioButtonIndicator(Context context) {
        super(context);
        int size = (int) context.getResources().getDimension(R.dimen.size8);
        int pad = (int) context.getResources().getDimension(R.dimen.size3);
        // Width and height are the same value, so the dot is square before the background drawable
        // is applied.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(size,size);
        params.leftMargin = pad;
        params.rightMargin = pad;
        setLayoutParams(params);
        setBackground(context.getResources().getDrawable(R.drawable.indicator_select));
        // A null button drawable removes the standard radio circle, so only the background
        // drawable marks the checked state.
        setButtonDrawable(null);
    }

    public RadioButtonIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButtonIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
