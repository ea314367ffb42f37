/*
 * Renders a half-circle meter. Measuring fixes the center, the radius and the paints, and each
 * draw builds the picture from those fields. The picture has a filled background wedge, a light
 * gray hub, labelled major ticks, 100 fine ticks, a red needle and two text lines. Values go
 * clockwise from the left edge (0) across the top to the right edge (dataMax). setData updates the
 * reading and unit and triggers a redraw. Drawing depends on paints that exist only after the
 * first measure pass.
 */
package zaltafen.yt.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import zaltafen.yt.util.LogModel;

/**
 * YT**MeterChart:圆缺式仪表
 */
public class MeterChart2 extends View {

    private Paint linePaint;
    /**
     * Radius in pixels from onMeasure: the smaller of half width and half height, less 20 px; ring
     * widths, tick lengths and needle length are subtracted from it.
     */
    private float RADIUS;//半径
    private Paint fullPaint;
    private Paint textPaint;

    /**
     * Full-scale value at 3 o'clock; each unit turns the needle 180 / dataMax degrees, 36 by
     * default.
     */
    private float dataMax = 5.0f;   //最大量程
    /**
     * Gaps between major ticks; sectionNumber + 1 ticks are drawn so the 0 and full-scale ends
     * both get one.
     */
    private float sectionNumber = 5.0f; //刻度分布数
    /**
     * Fine ticks across the half circle, one every 180 / scaleNumber degrees, 1.8 with 100.
     */
    private float scaleNumber = 100.0f; //刻度分布数

    private float cX; //圆心x坐标
    private float cY; //圆心y坐标
    /**
     * Reading shown by both the needle and the value text; values outside 0..dataMax are drawn as
     * given.
     */
    private float data = 0.0f;  //据数据进行绘制
    private String unit = "";  //单位
    private String name;

    private int widthMode;
    private int heightMode;
    private int widthSize;
    private int heightSize;

    private float refreshData = 0.0f;

    public MeterChart2(Context context) {
        this(context, null);
    }

    public MeterChart2(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MeterChart2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 处理控件大小
     *
     * @param widthMeasureSpec  测量宽度
     * @param heightMeasureSpec 测量高度
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //模式
        widthMode = MeasureSpec.getMode(widthMeasureSpec);
        heightMode = MeasureSpec.getMode(heightMeasureSpec);
        //尺寸
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        cX = widthSize / 2.0f;
        cY = heightSize / 2.0f;
        // Taking the shorter half-side keeps the circle inside the view; e.g. 400x700 gives center
        // (200, 350) and RADIUS 200 - 20 = 180.
        if (cY < cX) {
            RADIUS = cY - 20.0f;
        } else {
            RADIUS = cX - 20.0f;
        }

        // New paints are made on each measure; onDraw only adjusts color, width and size and
        // cannot run before they exist.
        linePaint = new Paint();
        linePaint.setAntiAlias(true);//消除锯齿
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(4.0f);
        linePaint.setStyle(Paint.Style.STROKE);

        // With the default fill style, fullPaint's arcs and circles are solid areas, unlike the
        // stroked linePaint.
        fullPaint = new Paint();
        fullPaint.setAntiAlias(true);
        fullPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER); //左右居中
    }

    /**
     * 对View控件进行绘制
     *
     * @param canvas 画布
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /**方形四个顶点**/
        RectF mRectRefresh = new RectF(cX - RADIUS, cY - RADIUS, cX + RADIUS, cY + RADIUS);
        /**画笔层叠**/
        fullPaint.setColor(Color.WHITE);
        // Angles count clockwise from 3 o'clock. Here the first white wedge covers 0° to 216°,
        // which is the bottom half plus the arc up to value 1.0. The green and final white arcs
        // both get a sweep of 180 - 180 = 0, and 216° to 360° is left unpainted.
        float startAngle = 2.0f * 18.0f;
        float endAngle = 2.0f * 90.0f;
        LogModel.i("YT**MeterChart", startAngle + "," + endAngle);
        // With useCenter true each arc is a pie slice to the center, and later slices overwrite
        // earlier ones.
        canvas.drawArc(mRectRefresh, 0.0f, 180.0f + startAngle, true, fullPaint);
        fullPaint.setColor(Color.GREEN);
        canvas.drawArc(mRectRefresh, startAngle + 180.0f, 180.0f - endAngle, true, fullPaint);
        fullPaint.setColor(Color.WHITE);
        canvas.drawArc(mRectRefresh, 0.0f, endAngle - 180.0f, true, fullPaint);
        // This disk hides the wedges inside RADIUS - 50, leaving only a 50 px ring of color.
        fullPaint.setColor(Color.LTGRAY);
        canvas.drawCircle(cX, cY, RADIUS - 50.0f, fullPaint);

        /**圆盘**/
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(3.0f);
        canvas.drawCircle(cX, cY, RADIUS, linePaint);

        //确定刻度线
        float sectionAngle = 180.0f / sectionNumber;
        // Value between major ticks: 5 / 5 = 1.0.
        float sectionStep = dataMax / sectionNumber;
        linePaint.setColor(Color.BLACK);
        // Inclusive upper bound: with 5 sections, i = 0..5 places ticks at 180°, 216°, 252°, 288°,
        // 324° and 360°; with y pointing down, 270° is the top.
        for (int i = 0; i < sectionNumber + 1.0f; i++) {
            // The 180° offset converts value-space angles so that 0 starts at 9 o'clock before
            // switching to radians.
            double angle = Math.PI * ((i * sectionAngle + 180.0f) / 180.0f);
            float keDuStartX = cX + RADIUS * (float) (Math.cos(angle));
            float keDuStartY = cY + RADIUS * (float) (Math.sin(angle));

            // Major ticks reach from the rim inward 50 px, to the edge of the gray hub.
            float keDuEndX = cX + (RADIUS - 50.0f) * (float) (Math.cos(angle));
            float keDuEndY = cY + (RADIUS - 50.0f) * (float) (Math.sin(angle));
            linePaint.setStrokeWidth(4.0f);
            canvas.drawLine(keDuStartX, keDuStartY, keDuEndX, keDuEndY, linePaint);
            // The label comes from truncating i * sectionStep; a fractional step would repeat
            // labels, and values above 5 fall to default and draw no text.
            int show = (int) (i * sectionStep);
            textPaint.setTextSize(30.0f);
            textPaint.setColor(Color.BLACK);
            // Per-label offsets move the text inward beside each of the six default tick
            // positions.
            switch (show) {
                case 0:
                    canvas.drawText(show + "", keDuEndX + 30.0f, keDuEndY + 10.0f, textPaint);
                    break;
                case 1:
                    canvas.drawText("1.0", keDuEndX + 30.0f, keDuEndY + 15.0f, textPaint);
                    break;
                case 2:
                    canvas.drawText("2.0", keDuEndX + 5.0f, keDuEndY + 40.0f, textPaint);
                    break;
                case 3:
                    canvas.drawText("3.0", keDuEndX - 5.0f, keDuEndY + 40.0f, textPaint);
                    break;
                case 4:
                    canvas.drawText("4.0", keDuEndX - 30.0f, keDuEndY + 20.0f, textPaint);
                    break;
                case 5:
                    canvas.drawText("5.0", keDuEndX - 30.0f, keDuEndY + 10.0f, textPaint);
                    break;
                default:
                    break;
            }
        }


        // 精度刻度线
        float scaleAngle = 180.0f / scaleNumber;
        // The strict bound draws 100 fine ticks from 180° to 358.2°; the 360° end shows only the
        // last major tick.
        for (int i = 0; i < scaleNumber; i++) {
            double angle = Math.PI * ((i * scaleAngle + 180.0f) / 180.0f);
            float keDuStartX = cX + RADIUS * (float) (Math.cos(angle));
            float keDuStartY = cY + RADIUS * (float) (Math.sin(angle));

            // Fine ticks are 30 px long, shorter than the 50 px major ticks.
            float keDuEndX = cX + (RADIUS - 30.0f) * (float) (Math.cos(angle));
            float keDuEndY = cY + (RADIUS - 30.0f) * (float) (Math.sin(angle));
            linePaint.setStrokeWidth(2.0f);
            canvas.drawLine(keDuStartX, keDuStartY, keDuEndX, keDuEndY, linePaint);
        }

        //确定指针长短,角度
        float pStartX; //指针起始坐标x
        float pStartY; //指针起始坐标y
        float pEndX;  //指针终点坐标x
        float pEndY;  //指针终点坐标y
        // Example: data 1.0 gives 1.0 * 36 + 180 = 216°, the same angle as the first labelled
        // tick; data beyond dataMax rotates past 3 o'clock into the lower half.
        float pointerAngle = 180.0f / dataMax;
        pStartX = cX;
        pStartY = cY;
        double angle = Math.PI * ((data * pointerAngle + 180.0f) / 180.0f);
        // The needle ends 40 px inside the rim, between the fine ticks' inner end and the major
        // ticks' inner end.
        pEndX = cX + (RADIUS - 40.0f) * (float) (Math.cos(angle));
        pEndY = cY + (RADIUS - 40.0f) * (float) (Math.sin(angle));

        //画指针
        linePaint.setStrokeWidth(6.0f);
        linePaint.setColor(Color.RED);
        canvas.drawLine(pStartX, pStartY, pEndX, pEndY, linePaint);

        //小圆圈
        fullPaint.setColor(Color.RED);
        // Painted after the needle, this small disk covers the needle's base.
        canvas.drawCircle(cX, cY, 10.0f, fullPaint);

        //控件标签
        textPaint.setTextSize(60.0f);
        textPaint.setColor(Color.RED);
        // The name sits below the value text, both inside the gray hub; a null name shows nothing.
        canvas.drawText(name == null ? "" : name, cX, cY + RADIUS / 2.0f + 35.0f, textPaint);

        //数值
        textPaint.setTextSize(50.0f);
        textPaint.setColor(Color.BLUE);
        // The float is printed directly, e.g. 3.0 with unit "A" gives "3.0 A"; a null unit prints
        // "null".
        canvas.drawText(data + " " + unit, cX, cY + RADIUS / 2.0f - 30.0f, textPaint);
    }

    /**
     * 设置仪表的 数据、过程量 以及还需要传入 单位
     */
    public void setData(float data, String unit) {
        this.data = data;
        this.unit = unit;
        // Only the fields change; postInvalidate queues the redraw for the UI thread, so this may
        // be called from a worker thread.
        postInvalidate();
    }
}
