package com.garrilin.view.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import zaltafen.yt.R;

/**
 * Spinner adapter over a list of names: the closed spinner shows the chosen name in the
 * custom_spinner_title layout; the drop-down rows use the layout given to setDropDownViewResource
 * (custom_spinner_item). Both layouts are a single TextView.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    public CustomSpinnerAdapter(Context context, List<String> list) {
        super(context, R.layout.custom_spinner_title, list);
    }
}
