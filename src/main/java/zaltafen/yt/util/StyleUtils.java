/*
 * Restyles a button from a numeric flag by setting its background drawable, its text color and its
 * text size in dp. Colors are read through the MyApplication context, so that context must already
 * exist when a call is made.
 */
package zaltafen.yt.util;

import android.util.TypedValue;
import android.widget.Button;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;

public class StyleUtils {

    public static void changeButton(Button button, int flag) {
        LogModel.i("**StyleUtils", "flag:" + flag);
        // 0 and 1 use the close and open shapes. 10, 11 and 12 use the Bluetooth on, off and
        // warning shapes at 20 dp. Any other flag is only logged and leaves the button unchanged.
        switch (flag) {
            case 0:
                button.setBackgroundResource(R.drawable.btn_shape_close);
                button.setTextColor(MyApplication.getContext().getResources().getColor(R.color.black));
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                break;
            case 1:
                button.setBackgroundResource(R.drawable.btn_shape_open);
                button.setTextColor(MyApplication.getContext().getResources().getColor(R.color.white));
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                break;
            // BT
            case 10:
                button.setBackgroundResource(R.drawable.shape_bt_on);
                button.setTextColor(MyApplication.getContext().getResources().getColor(R.color.color_button0));
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                break;
            case 11:
                button.setBackgroundResource(R.drawable.shape_bt_off);
                button.setTextColor(MyApplication.getContext().getResources().getColor(R.color.color_button1));
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                break;
            case 12:
                button.setBackgroundResource(R.drawable.shape_bt_warn);
                button.setTextColor(MyApplication.getContext().getResources().getColor(R.color.black));
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                break;
            // Same drawable and color as flag 10, only with 16 dp text instead of 20.
            case 160:
                button.setBackgroundResource(R.drawable.shape_bt_on);
                button.setTextColor(MyApplication.getContext().getResources().getColor(R.color.color_button0));
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                break;
            // Same as flag 11 at 16 dp.
            case 161:
                button.setBackgroundResource(R.drawable.shape_bt_off);
                button.setTextColor(MyApplication.getContext().getResources().getColor(R.color.color_button1));
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                break;
        }
    }

}
