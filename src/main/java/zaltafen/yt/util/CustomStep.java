/*
 * Compound view that inflates step_widget into itself and exposes its step text, info text, flag
 * text and button. In the constructor, the text and color of each child are taken from the
 * CustomStep_sty styled attributes by numeric index. A missing or empty text keeps the layout's
 * own text, while every text color is always set, defaulting to opaque black. Callers can attach a
 * click listener to the button or reach the child views through the getters.
 */
package zaltafen.yt.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zaltafen.yt.R;

public class CustomStep extends RelativeLayout {

    private TextView step_text;
    private Button button;
    private TextView info_text;
    private TextView flag_text;

    public CustomStep(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true, this RelativeLayout becomes the parent of the inflated children,
        // so the findViewById calls below search its own subtree.
        LayoutInflater.from(context).inflate(R.layout.step_widget, this, true);

        button = findViewById(R.id.button);
        step_text = findViewById(R.id.step_text);
        info_text = findViewById(R.id.info_text);
        flag_text = findViewById(R.id.flag_text);

        // Attributes are read by index, so the indices must match the order of entries in the
        // CustomStep_sty declaration: 8 and 9 for the step, 6 and 7 for the info, 2 and 3 for the
        // button, 4 and 5 for the flag.
        TypedArray attributes =
                context.obtainStyledAttributes(attrs, R.styleable.CustomStep_sty);

        if (attributes != null) {
            String str;
            str = attributes.getString(8);
            if(!TextUtils.isEmpty(str))
                step_text.setText(str);
            // An unset color falls back to 0xff000000, opaque black.
            int color_step = attributes.getColor(9, 0xff000000);
            step_text.setTextColor(color_step);

            str = attributes.getString(6);
            if(!TextUtils.isEmpty(str))
                info_text.setText(str);
            int color = attributes.getColor(7, 0xff000000);
            info_text.setTextColor(color);

            str = attributes.getString(2);
            if(!TextUtils.isEmpty(str))
                button.setText(str);
            int color2 = attributes.getColor(3, 0xff000000);
            button.setTextColor(color2);

            str = attributes.getString(4);
            if(!TextUtils.isEmpty(str))
                flag_text.setText(str);
            int color3 = attributes.getColor(5, 0xff000000);
            flag_text.setTextColor(color3);

        }

    }

    public void setClickListener(View.OnClickListener listener) {
        // A null listener is ignored, so the button keeps any listener it already has.
        if (null != listener) {
            button.setOnClickListener(listener);
        }
    }

    /**
     * These getters return the live child views, so callers can change text or listeners after
     * construction.
     */
    public Button getButton() {
        return button;
    }

    public TextView getStep_text() {
        return step_text;
    }

    public TextView getInfo_text() {
        return info_text;
    }

    public TextView getFlag_text() {
        return flag_text;
    }

}
