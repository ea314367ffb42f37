// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.x), written from its callers in this project:
// only the members they use. Told when a tap selects a point of the chart, or selects none.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
