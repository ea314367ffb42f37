/*
 * Custom view that draws a half-circle gauge across the top half of a circle. It shows a coloured
 * band between two angles, numbered major ticks, minor ticks, a red needle for the current value,
 * and two text lines for the name and the value with its unit. initAttrs reads the settings from
 * XML attributes. onMeasure fixes the centre and radius and creates the paints, and onDraw uses
 * them, so drawing relies on a measure pass having run first. setData changes the value and
 * requests a redraw.
 */
package zaltafen.yt.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class MeterChart extends View {


    /**
     * 圆心与坐标
     */
    private float cX;
    private float cY;
    /**
     * Outer radius in pixels: half the smaller spec size minus a 20 px margin. Tick, label and
     * needle lengths are all inset from it.
     */
    private float RADIUS;
    /**
     * 支持最大值
     */
    private float dataMax = 5f;
    /**
     * 刻度份数
     */
    private float sectionNumber = 5f;
    /**
     * 等分刻度份数
     */
    private float scaleNumber = 100;

    private Paint linePaint;
    private Paint fullPaint;
    private Paint textPaint;
    /**
     * 开始角度
     */
    private float startAngle;
    /**
     * 终点角度
     */
    private float endAngle;
    private float value;
    private String nameText;
    private String unitText;

    /**
     * This constructor alone skips initAttrs, so a view built through it keeps the field
     * initializers: dataMax 5, five sections, 100 minor ticks, both angles 0 and no texts.
     */
    public MeterChart(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MeterChart(Context context) {
        this(context, null);
    }

    public MeterChart(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        initAttrs(context, attrs);

    }

    /**
     * The XML defaults differ from the field initializers for scaleNumber (10 here, 100 above) and
     * for the angles (90 and 180 here). recycle in finally releases the TypedArray even if a read
     * throws.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MeterChart);
        try {
            dataMax = typedArray.getFloat(R.styleable.MeterChart_data_max, 5f);
            sectionNumber = typedArray.getFloat(R.styleable.MeterChart_section_number, 5f);
            scaleNumber = typedArray.getFloat(R.styleable.MeterChart_scale_number, 10f);
            startAngle = typedArray.getFloat(R.styleable.MeterChart_start_angle, 90f);
            endAngle = typedArray.getFloat(R.styleable.MeterChart_end_angle, 180f);
            value = typedArray.getFloat(R.styleable.MeterChart_view_data, 0f);
            nameText=typedArray.getString(R.styleable.MeterChart_name_text);
            unitText=typedArray.getString(R.styleable.MeterChart_unit_text);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Centre and radius come from the spec sizes, not the final measured size; a 600 by 400
        // spec gives a centre of (300, 200) and RADIUS 200 - 20 = 180.
        cX = widthSize / 2f;
        cY = heightSize / 2f;
        if (cY < cX) {
            RADIUS = cY - 20f;
        } else {
            RADIUS = cX - 20f;
        }

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(4f);
        linePaint.setStyle(Paint.Style.STROKE);

        fullPaint = new Paint();
        fullPaint.setAntiAlias(true);
        fullPaint.setStrokeWidth(4f);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF mRectRefresh = new RectF(cX - RADIUS, cY - RADIUS, cX + RADIUS, cY + RADIUS);


        fullPaint.setColor(Color.WHITE);
        LogModel.i("YT**MeterChart",startAngle+","+endAngle);
        // Canvas angles run clockwise from 3 o'clock, and startAngle and endAngle are offsets from
        // 9 o'clock. The first wedge paints white, the second paints green from 180+startAngle to
        // 180+endAngle, and the third paints white again from 0 back to 180+endAngle with a
        // negative sweep. With the defaults 90 and 180: white covers 0 to 270, green covers 270 to
        // 360, and the last sweep is 0.
        canvas.drawArc(mRectRefresh, 0f, startAngle + 180f, true, fullPaint);


        fullPaint.setColor(Color.GREEN);
        canvas.drawArc(mRectRefresh, startAngle + 180f, endAngle - startAngle, true, fullPaint);

        fullPaint.setColor(Color.WHITE);
        canvas.drawArc(mRectRefresh, 0f, endAngle - 180f, true, fullPaint);

        ///*********************画里面的圆**********************************///
        fullPaint.setColor(Color.LTGRAY);
        // Filling a circle 50 px smaller covers the centres of the wedges, leaving only a 50 px
        // ring of the coloured band.
        canvas.drawCircle(cX, cY, RADIUS - 50f, fullPaint);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(3);
        canvas.drawCircle(cX, cY, RADIUS, linePaint);


        ///*********************画刻度**********************************///
        float angel = 180 / sectionNumber;
        float data = dataMax / sectionNumber;

        linePaint.setColor(Color.BLACK);
        for (int i = 0; i < sectionNumber + 1; i++) {
            double angle = (i * angel + 180) / 180 * Math.PI;
            float keDuStartX = cX + RADIUS * (float) Math.cos(angle);
            float keDuStartY = cY + RADIUS * (float) Math.sin(angle);
            float keDuEndX = cX + (RADIUS - 50f) * (float) Math.cos(angle);
            float keDuEndY = cY + (RADIUS - 50f) * (float) Math.sin(angle);
            linePaint.setStrokeWidth(4f);
            canvas.drawLine(keDuStartX, keDuStartY, keDuEndX, keDuEndY, linePaint);
            // The label is the tick's value truncated to int. The switch places labels only for 0
            // to 5, with offsets set per position, and any other value draws no label. With
            // dataMax 5 over five sections the labels read 0, 1.0, 2.0, 3.0, 4.0 and 5.0.
            int f = (int) (i * data);
            textPaint.setTextSize(30f);
            textPaint.setColor(Color.BLACK);
            switch (f) {
                default:
                    break;
                case 0:
                    canvas.drawText(f + "", keDuEndX + 30f, keDuEndY + 10f, textPaint);
                    break;
                case 1:
                    canvas.drawText(f + ".0", keDuEndX + 30f, keDuEndY + 15f, textPaint);
                    break;
                case 2:
                    canvas.drawText(f + ".0", keDuEndX + 5f, keDuEndY + 40f, textPaint);
                    break;
                case 3:
                    canvas.drawText(f + ".0", keDuEndX - 5f, keDuEndY + 40f, textPaint);
                    break;
                case 4:
                    canvas.drawText(f + ".0", keDuEndX - 30f, keDuEndY + 20f, textPaint);
                    break;
                case 5:
                    canvas.drawText(f + ".0", keDuEndX - 30f, keDuEndY + 10f, textPaint);
                    break;
            }
        }
        ///*********************画等分刻度**********************************///
        float angel2 = 180 / scaleNumber;
        // The loop stops before i reaches scaleNumber, so the right end at 360 degrees gets no
        // minor tick; each minor tick is 30 px long.
        for (int i = 0; i < scaleNumber; i++) {
            double angle = (i * angel2 + 180) / 180 * Math.PI;
            float keDuStartX = cX + RADIUS * (float) Math.cos(angle);
            float keDuStartY = cY + RADIUS * (float) Math.sin(angle);
            float keDuEndX = cX + (RADIUS - 30f) * (float) Math.cos(angle);
            float keDuEndY = cY + (RADIUS - 30f) * (float) Math.sin(angle);
            linePaint.setStrokeWidth(2f);
            canvas.drawLine(keDuStartX, keDuStartY, keDuEndX, keDuEndY, linePaint);
        }

        ///*********************画指针**********************************///
        float anglePoint = 180 / dataMax;
        float pointCX = cX;
        float pointCY = cY;
        // The needle angle maps value linearly over the half circle: value 2.5 with dataMax 5
        // gives 2.5 * 36 + 180 = 270 degrees, pointing straight up. The needle is 40 px shorter
        // than the radius, and values beyond dataMax turn it past the right end.
        double pointerAngle = (value * anglePoint + 180) / 180 * Math.PI;
        float keDuendX = cX + (RADIUS - 40f) * (float) Math.cos(pointerAngle);
        float keDuendY = cY + (RADIUS - 40f) * (float) Math.sin(pointerAngle);
        linePaint.setStrokeWidth(6f);
        linePaint.setColor(Color.RED);
        canvas.drawLine(pointCX, pointCY, keDuendX, keDuendY, linePaint);

        fullPaint.setColor(Color.RED);
        canvas.drawCircle(cX, cY, 10f, fullPaint);
        textPaint.setTextSize(60f);
        textPaint.setColor(Color.RED);
        // Canvas y grows downward, so both text lines sit below the centre: the value and unit at
        // RADIUS/2 - 30, and the name 65 px lower.
        canvas.drawText(nameText+"", cX, cY + RADIUS / 2 + 35f, textPaint);

        textPaint.setTextSize(50f);
        textPaint.setColor(Color.BLUE);
        canvas.drawText(value+" "+unitText, cX, cY + RADIUS / 2 - 30f, textPaint);

    }

    public void setData(float value) {
        // postInvalidate schedules onDraw and may be called from a thread other than the UI
        // thread.
        this.value = value;
        postInvalidate();
    }
}
