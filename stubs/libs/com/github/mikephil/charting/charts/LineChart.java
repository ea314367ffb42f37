// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.x), written from its callers in this project:
// only the members they use. A View that draws the given LineData as lines (with circles, values, x-axis labels,
// grid and a legend) and reports a tapped point to its OnChartValueSelectedListener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private LineData data;
    private OnChartValueSelectedListener selectionListener;
    private Highlight highlight;
    private String noDataText = "No chart data available.";

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    // drawing area, computed in onDraw and used for touch lookup
    private float left, top, right, bottom;
    private float minX, maxX, minY, maxY;

    private float downX, downY;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setData(LineData data) {
        this.data = data;
        this.highlight = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        data = null;
        highlight = null;
        invalidate();
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        this.selectionListener = l;
    }

    public Highlight getHighlighted() {
        return highlight;
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private boolean hasEntries() {
        return data != null && data.getEntryCount() > 0;
    }

    private void computeRange() {
        minX = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        minY = Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            minX = Math.min(minX, set.getXMin());
            maxX = Math.max(maxX, set.getXMax());
            minY = Math.min(minY, set.getYMin());
            maxY = Math.max(maxY, set.getYMax());
        }
        if (xAxis.isAxisMinCustom()) minX = xAxis.getAxisMinimum();
        if (xAxis.isAxisMaxCustom()) maxX = xAxis.getAxisMaximum();
        if (maxX <= minX) maxX = minX + 1f;
        // the value axis starts at zero unless values go below it, with some room above the top point
        minY = Math.min(0f, minY);
        float span = maxY - minY;
        if (span <= 0) span = Math.abs(maxY) > 0 ? Math.abs(maxY) : 1f;
        maxY = maxY + span * 0.1f;
    }

    private float px(float x) {
        return left + (x - minX) / (maxX - minX) * (right - left);
    }

    private float py(float y) {
        return bottom - (y - minY) / (maxY - minY) * (bottom - top);
    }

    private static String formatValue(float v) {
        if (v == (long) v) return String.valueOf((long) v);
        return String.format(java.util.Locale.US, "%.1f", v);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        if (!hasEntries()) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        computeRange();
        float textH = textPaint.getFontSpacing();
        float yLabelW = Math.max(textPaint.measureText(formatValue(maxY)), textPaint.measureText(formatValue(minY)));
        left = getPaddingLeft() + yLabelW + dp(6);
        right = getWidth() - getPaddingRight() - dp(12);
        top = getPaddingTop() + dp(10);
        bottom = getHeight() - getPaddingBottom() - textH * 2 - dp(8); // room for x labels and legend
        XAxis.XAxisPosition pos = xAxis.getPosition();
        boolean labelsTop = pos == XAxis.XAxisPosition.TOP || pos == XAxis.XAxisPosition.BOTH_SIDED;
        boolean labelsBottom = pos == XAxis.XAxisPosition.BOTTOM || pos == XAxis.XAxisPosition.BOTH_SIDED;
        if (labelsTop) top += textH;
        if (right <= left || bottom <= top) return;

        drawXAxis(canvas, textH, labelsTop, labelsBottom);
        drawYLabels(canvas);
        List<LineDataSet> sets = data.getDataSets();
        for (LineDataSet set : sets) drawSet(canvas, set);
        drawHighlight(canvas);
        drawLegend(canvas, sets);
    }

    private void drawXAxis(Canvas canvas, float textH, boolean labelsTop, boolean labelsBottom) {
        if (!xAxis.isEnabled()) return;
        float step = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : 1f;
        int count = (int) Math.floor((maxX - minX) / step) + 1;
        // skip labels so that the widest one fits between its neighbours
        float widest = 1f;
        for (int i = 0; i < count && i < 500; i++) {
            widest = Math.max(widest, textPaint.measureText(xAxis.getFormattedLabel(minX + i * step)));
        }
        float stepPx = (right - left) / Math.max(1f, (maxX - minX) / step);
        int every = Math.max(1, (int) Math.ceil((widest + dp(4)) / Math.max(1f, stepPx)));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(1));
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i += every) {
            float v = minX + i * step;
            float x = px(v);
            if (xAxis.isDrawGridLinesEnabled()) {
                linePaint.setColor(xAxis.getGridColor());
                canvas.drawLine(x, top, x, bottom, linePaint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                String label = xAxis.getFormattedLabel(v);
                if (labelsBottom) canvas.drawText(label, x, bottom + textH, textPaint);
                if (labelsTop) canvas.drawText(label, x, top - dp(4), textPaint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            linePaint.setColor(xAxis.getAxisLineColor());
            if (labelsBottom || !labelsTop) canvas.drawLine(left, bottom, right, bottom, linePaint);
            if (labelsTop) canvas.drawLine(left, top, right, top, linePaint);
        }
    }

    private void drawYLabels(Canvas canvas) {
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        linePaint.setColor(Color.rgb(230, 230, 230));
        linePaint.setStrokeWidth(dp(1));
        int n = 5;
        for (int i = 0; i <= n; i++) {
            float v = minY + (maxY - minY) * i / n;
            float y = py(v);
            canvas.drawLine(left, y, right, y, linePaint);
            canvas.drawText(formatValue(v), left - dp(3), y + textPaint.getTextSize() / 3, textPaint);
        }
    }

    private void drawSet(Canvas canvas, LineDataSet set) {
        int n = set.getEntryCount();
        if (n == 0) return;
        path.reset();
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) path.moveTo(px(e.getX()), py(e.getY()));
            else path.lineTo(px(e.getX()), py(e.getY()));
        }
        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(dp(set.getLineWidth()));
        linePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, linePaint);
        float r = dp(set.getCircleRadius());
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(set.getValueTextColor());
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = px(e.getX());
            float y = py(e.getY());
            if (set.isDrawCirclesEnabled()) {
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, r, fillPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    fillPaint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(x, y, r / 2f, fillPaint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                canvas.drawText(formatValue(e.getY()), x, y - r - dp(3), textPaint);
            }
        }
    }

    private void drawHighlight(Canvas canvas) {
        if (highlight == null) return;
        linePaint.setColor(Color.rgb(255, 187, 115));
        linePaint.setStrokeWidth(dp(1));
        float x = px(highlight.getX());
        float y = py(highlight.getY());
        canvas.drawLine(x, top, x, bottom, linePaint);
        canvas.drawLine(left, y, right, y, linePaint);
    }

    private void drawLegend(Canvas canvas, List<LineDataSet> sets) {
        float x = left;
        float y = getHeight() - getPaddingBottom() - dp(4);
        float box = textPaint.getTextSize() * 0.8f;
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.DKGRAY);
        fillPaint.setStyle(Paint.Style.FILL);
        for (LineDataSet set : sets) {
            if (set.getLabel() == null) continue;
            fillPaint.setColor(set.getColor());
            canvas.drawRect(x, y - box, x + box, y, fillPaint);
            x += box + dp(4);
            canvas.drawText(set.getLabel(), x, y, textPaint);
            x += textPaint.measureText(set.getLabel()) + dp(12);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasEntries()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) < dp(10) && Math.abs(event.getY() - downY) < dp(10)) {
                    selectNearest(event.getX(), event.getY());
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Highlights the point nearest to a tap (within 40dp), or clears the highlight. */
    private void selectNearest(float tx, float ty) {
        Entry best = null;
        int bestSet = -1;
        float bestDist = dp(40);
        List<LineDataSet> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            LineDataSet set = sets.get(s);
            if (!set.isHighlightEnabled()) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float d = (float) Math.hypot(px(e.getX()) - tx, py(e.getY()) - ty);
                if (d < bestDist) {
                    bestDist = d;
                    best = e;
                    bestSet = s;
                }
            }
        }
        if (best == null) {
            highlight = null;
            invalidate();
            if (selectionListener != null) selectionListener.onNothingSelected();
        } else {
            highlight = new Highlight(best.getX(), best.getY(), bestSet);
            invalidate();
            if (selectionListener != null) selectionListener.onValueSelected(best, highlight);
        }
    }
}
