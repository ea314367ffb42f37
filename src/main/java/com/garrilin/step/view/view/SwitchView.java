package com.garrilin.step.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.SwitchCompat;

/**
 * A switch that reports only the user's taps and drags: setChecked from code does not call the listener, so
 * a state read back from the board is not sent to it again.
 */
public class SwitchView extends SwitchCompat {

    public interface OnClickCheckedListener {
        /** Called after a tap or drag has toggled the switch; read the new state with isChecked(). */
        void onClickChecked();
    }

    private OnClickCheckedListener listener;

    public SwitchView(Context context) {
        super(context);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnClickCheckedListener(OnClickCheckedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean wasChecked = isChecked();
        boolean result = super.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && isChecked() != wasChecked
                && listener != null) {
            listener.onClickChecked();
        }
        return result;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (listener != null) {
            listener.onClickChecked();
        }
        return handled;
    }
}
