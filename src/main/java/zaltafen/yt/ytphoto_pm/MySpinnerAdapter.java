package zaltafen.yt.ytphoto_pm;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Part spinner of FormPhoto. Each item starts with a flag, "1" when the part was already shot
 * today and "0" otherwise: the flag is not shown, a shot part is shown in green.
 */
public class MySpinnerAdapter extends ArrayAdapter<String> {

    public MySpinnerAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mark(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return mark(super.getDropDownView(position, convertView, parent), position);
    }

    private View mark(View view, int position) {
        String item = getItem(position);
        if (view instanceof TextView && item != null && !item.isEmpty()) {
            TextView tv = (TextView) view;
            char flag = item.charAt(0);
            if (flag == '0' || flag == '1') {
                tv.setText(item.substring(1));
                tv.setTextColor(flag == '1' ? Color.rgb(0, 150, 0) : Color.BLACK);
            }
        }
        return view;
    }
}
