package zaltafen.yt.ytlibs;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Table-row adapter for the record and count lists: each map is one row, each key in from is
 * shown in the view of the same index in to (TextViews get the value's text), as SimpleAdapter does.
 */
public class YTSpeAdapter extends SimpleAdapter {

    public YTSpeAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                        String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
