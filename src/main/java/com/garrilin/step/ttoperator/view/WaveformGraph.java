/*
 * Plots a stream of samples as a scrolling line chart on a SurfaceView, drawn by a background
 * thread that runs about every 30 ms. Callers append samples with addPoint; each sample's chart
 * position comes from its list index, at 0.1 x-units apart, and its y value. Each frame runs
 * logic, which moves the window start startX for fling, follow-the-end and short-data cases, then
 * draw, which paints the grid labels, axes, smoothed curve and an optional cursor. Touch gestures
 * pan the window or move the cursor by writing the same startX and cursor fields the render thread
 * reads. The level setters pick ranges from the static tables at the end.
 */
package com.garrilin.step.ttoperator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.garrilin.step.ttoperator.util.DensityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The surface callbacks start and stop the render thread, and surfaceChanged sets the layout
 * fields that every draw method reads.
 */
public class WaveformGraph extends SurfaceView implements SurfaceHolder.Callback, Runnable
{

    /**
     * Index into RangesX and IntervalsX; the default 2 matches rangeX 30 with tick interval 5.
     */
    private int levelX = 2;
    /**
     * Index into RangesY; the default 8 matches rangeY 2000.
     */
    private int levelY = 8;
    /**
     * Width of the visible window in x-units; the window holds rangeX * 10 samples.
     */
    private int rangeX = 30;
    /**
     * Half the y span: the plot shows -rangeY to +rangeY around the vertical middle.
     */
    private int rangeY = 2000;
    private int mWidth;
    private int mHeight;
    private float widthX;
    private float heightY;
    private float widthXAxis;
    private float heightYAxis;
    /**
     * Pixel position of y = 0, placed at mid-height so positive and negative values share the
     * plot.
     */
    private PointF origin = new PointF();
    /**
     * Bottom-left corner of the plot, where the x axis and the tick labels sit.
     */
    private PointF originAxis = new PointF();
    /**
     * Pixels per x-unit and per y-unit; they stay 0 until surfaceChanged has run.
     */
    private double dx, dy;
    /**
     * Left edge of the visible window in x-units, written by gestures, the scroller and logic.
     */
    private double startX;
    private int lineColor = Color.RED;
    private GestureDetector mGestureDetector;
    private Scroller mScroller;
    /**
     * Sample index i is drawn at x = i * 0.1; the x field of a stored point is never read.
     */
    private List<PointF> historyPoints = Collections.synchronizedList(new ArrayList<PointF>(1024));
    private boolean isFling;
    private volatile boolean isRunning;
    private boolean isMoving;
    /**
     * Pixel value of startX taken on touch-down; onScroll measures the drag from this anchor.
     */
    private double lastStartPixels;
    private double lastStartX;
    private int lastListSize;
    private PointF cursor = new PointF();
    private boolean isCursorSelect;
    private OnRangeChangeListener mListener;
    private boolean isCursorVisible;
    private SurfaceHolder mHolder;
    private Canvas mCanvas;
    private Thread thread;
    /**
     * Largest |y| seen so far; addPoint raises the y range when it grows, and clearPoints does not
     * reset it.
     */
    private float MaxY = 0;

    public WaveformGraph(Context context)
    {
        this(context, null);
    }


    public WaveformGraph(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new SimpleGestureListener());
        mScroller = new Scroller(context, new DecelerateInterpolator());

        mHolder = getHolder();
        mHolder.addCallback(this);
        // Places the surface above the window; the translucent format keeps pixels outside the
        // drawn area see-through.
        setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.TRANSLUCENT);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Releasing the finger clears isMoving, which lets logic resume following the newest
        // samples.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            isMoving = false;
        }

        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Inverse of getConvertPixelX: a pixel x becomes x-units relative to startX.
     */
    private double getConvertCursorX(float xPixel)
    {
        return (xPixel - origin.x) / dx + startX;
    }

    private float getConvertPixelX(double xCursor)
    {
        return (float) ((xCursor - startX) * dx + origin.x);
    }

    /**
     * Snaps x down to the 0.1 sample grid, e.g. x = 3.47 gives index 34 and cursor.x = 3.4, and
     * takes y from that sample; x at or past the last sample returns false and leaves the cursor
     * unchanged.
     */
    private boolean setCursorX(double x)
    {
        if (x < historyPoints.size() * 0.1)
        {
            int index = (int) (x * 10);
            cursor.x = (float) (index * 0.1);
            cursor.y = historyPoints.get(index).y;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * True only inside the plot rectangle between the axes, which excludes the tick label margins.
     */
    private boolean isDrawArea(float x, float y)
    {
        return (x >= originAxis.x && x <= originAxis.x + widthX && y <= originAxis.y && y >= originAxis.y - heightY);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        isRunning = true;
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        mWidth = width;
        mHeight = height;
        // Example with 1000 x 600: origin (100, 300), originAxis (100, 540), widthX 800, heightY
        // 480, dx = 800 / 30 ≈ 26.7, dy = 480 / 4000 = 0.12; rangeY * dy then equals heightY / 2,
        // so +rangeY reaches the plot top and -rangeY reaches the x axis.
        origin.set(width / 10, height * 5 / 10);
        originAxis.set(width / 10, height * 9 / 10);
        widthX = width * 8 / 10;
        heightY = height * 8 / 10;
        // dx and dy are rebuilt here from the current ranges, so range changes made before layout
        // still take effect.
        dx = (widthX * 1.0 / rangeX);
        dy = (heightY * 1.0 / (rangeY * 2));
        // The axis lines run one twentieth of the size past the grid to leave room for the
        // arrowheads.
        widthXAxis = widthX + width / 20;
        heightYAxis = heightY + height / 20;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Stops the loop and waits for the thread to end; each surfaceCreated starts a new thread.
        isRunning = false;
        boolean retry = true;
        while (retry)
        {
            try
            {
                thread.join();
                retry = false;
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run()
    {
        // Caps the loop at one frame per 30 ms; a frame that takes longer is followed at once by
        // the next.
        while (isRunning)
        {
            long start = System.currentTimeMillis();
            logic();
            draw();
            long end = System.currentTimeMillis();
            if ((end - start) < 30)
            {
                try
                {
                    Thread.sleep(30 - (end - start));
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs once per frame before draw, so the window start is settled before anything is painted.
     */
    private void logic()
    {
        if (isFling)
        {
            if (mScroller.computeScrollOffset())
            {
                // The scroller works in pixels; dividing by dx gives x-units, which are then
                // clamped to [0, size * 0.1 - rangeX].
                double currX = (mScroller.getCurrX() / dx);
                currX = Math.max(Math.min((historyPoints.size() * 0.1 - rangeX), currX), 0);
                startX = currX;
            }
            else
            {
                // forceFinished in onDown also lands here on the next frame and ends the fling.
                isFling = false;
            }
        }
        // Follow mode: while no touch is active and the window's right edge lies within rangeX of
        // the data end, snap the window to the newest samples. Example: 400 samples, rangeX 30,
        // startX 8 gives (8 + 30) * 10 = 380 > 370, so startX becomes 10.
        if (!isMoving && historyPoints.size() > rangeX * 10 && (startX + rangeX) * 10 > historyPoints.size() - rangeX)
        {
            startX = historyPoints.size() * 0.1 - rangeX;
        }
        // With fewer samples than one window, panning is disabled and the curve starts at the left
        // edge.
        if (historyPoints.size() < rangeX * 10)
        {
            startX = 0;
            isMoving = false;
        }
        int listSize = historyPoints.size();
        // The listener is called only when startX or the sample count has changed since the last
        // frame.
        if ((lastStartX != startX || lastListSize != listSize) && mListener != null)
        {
            mListener.OnRangeChange(startX, listSize);
        }

        lastStartX = startX;
        lastListSize = listSize;
    }

    private void draw()
    {
        try
        {
            // lockCanvas can return null when the surface is not ready; the frame is then skipped
            // and only a locked canvas is posted back.
            mCanvas = mHolder.lockCanvas();
            if (mCanvas != null)
            {
                drawBackground(mCanvas);
                drawTickLabel(mCanvas);
                drawCoordinateAxis(mCanvas, originAxis, widthXAxis, heightYAxis);
                drawWaveform(mCanvas);
                drawCursor(mCanvas);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (mCanvas != null)
            {
                mHolder.unlockCanvasAndPost(mCanvas);
            }
        }
    }

    private void drawBackground(Canvas canvas)
    {
        canvas.drawColor(Color.WHITE);
    }

    /**
     * The origin, widthX and heightY parameters hide the fields of the same names, so the axes are
     * drawn from the bottom-left corner with the extended axis lengths.
     */
    private void drawCoordinateAxis(Canvas canvas, PointF origin, float widthX, float heightY)
    {
        if (canvas != null)
        {
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setStyle(Style.FILL);
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(2);
            mPaint.setTextSize(DensityUtil.dip2px(getContext(), 10f));
            canvas.drawLine(origin.x, origin.y, origin.x + widthX, origin.y, mPaint);
            canvas.drawLine(origin.x, origin.y, origin.x, origin.y - heightY, mPaint);

            drawTriangle(canvas, new PointF(origin.x + widthX, origin.y),
                    new PointF(origin.x + widthX - 10, origin.y - 5), new PointF(origin.x + widthX - 10, origin.y + 5));
            drawTriangle(canvas, new PointF(origin.x, origin.y - heightY),
                    new PointF(origin.x - 5, origin.y - heightY + 10), new PointF(origin.x + 5, origin.y - heightY + 10));

            canvas.drawText("t", origin.x + widthX + 10, origin.y + 10, mPaint);
            canvas.drawText("v(mm/s)", origin.x - 15, origin.y - heightY, mPaint);
        }
    }

    private void drawTriangle(Canvas canvas, PointF p1, PointF p2, PointF p3)
    {
        Path path = new Path();
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);
        path.close();

        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Style.FILL);
        canvas.drawPath(path, mPaint);
    }

    private void drawTickLabel(Canvas canvas)
    {
        // First tick is the smallest multiple of the interval at or after startX. Example: startX
        // 12.3, interval 5 gives (int)(12.3 / 5) * 5 + 5 = 15, drawn (15 - 12.3) * dx pixels right
        // of the axis.
        int intervalX = IntervalsX[levelX];
        int firstIntX;
        if (startX % intervalX == 0)
        {
            firstIntX = (int) startX;
        }
        else
        {
            firstIntX = (int) (startX / intervalX) * intervalX + intervalX;
        }

        double startOffset = (firstIntX - startX) * dx;
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(1);
        mPaint.setTextSize(DensityUtil.dip2px(getContext(), 10f));

        List<Double> offsets = new ArrayList<>();
        // Collects the pixel offset of each tick that fits inside widthX; the same list places
        // both the labels and the vertical grid lines.
        for (; startOffset <= widthX; )
        {
            offsets.add(startOffset);
            startOffset += dx * intervalX;
        }
        for (Double offset : offsets)
        {
            String labelX = String.format("%d", firstIntX);
            float labelWidth = mPaint.measureText(labelX);
            canvas.drawText(labelX, (float) (originAxis.x + offset - labelWidth / 2), originAxis.y + 30, mPaint);
            firstIntX += intervalX;
        }

        // Clamped because IntervalsY has one fewer entry than RangesY, so level 12 (range 8000)
        // uses interval 2000.
        int intervalY = IntervalsY[Math.min(levelY, IntervalsY.length - 1)];
        int offsetY = rangeY;
        // Labels run from +rangeY down to -rangeY inclusive, e.g. range 2000 with interval 1000
        // gives 2000, 1000, 0, -1000, -2000.
        for (; offsetY >= -rangeY; )
        {
            String labelY = String.format("%d", offsetY);
            float labelWidth = mPaint.measureText(labelY);
            canvas.drawText(labelY, origin.x - labelWidth - 10, (float) (origin.y - offsetY * dy + 15), mPaint);
            offsetY -= intervalY;
        }

        mPaint.setColor(Color.GRAY);
        PathEffect effects = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        mPaint.setPathEffect(effects);
        for (Double offset : offsets)
        {
            // An offset of 0 is the y axis itself, so no dashed line is drawn over it.
            if (offset != 0)
            {
                canvas.drawLine((float) (originAxis.x + offset), originAxis.y, (float) (originAxis.x + offset), originAxis.y
                        - heightY, mPaint);
            }
        }

        effects = new DashPathEffect(new float[]{5, 5, 5, 5}, (float) -startOffset);
        mPaint.setPathEffect(effects);
        offsetY = rangeY;
        // The strict > skips -rangeY, whose line would fall on the x axis.
        for (; offsetY > -rangeY; )
        {
            canvas.drawLine(origin.x, (float) (origin.y - offsetY * dy), origin.x + widthX, (float) (origin.y - offsetY * dy),
                    mPaint);
            offsetY -= intervalY;
        }
    }

    private void drawWaveform(Canvas canvas)
    {
        // The first sample drawn is the one nearest startX; startOffset shifts the curve by the
        // rounding, which can be slightly negative.
        int startIndex = (int) (startX * 10 + 0.5);
        // at least one point after the start point is needed to draw a segment
        if (startIndex >= historyPoints.size() - 1)
        {
            return;
        }
        double startOffset = (startIndex * 0.1 - startX) * dx;
        Path path = new Path();
        PointF startPoint = historyPoints.get(startIndex);
        PointF startPixelPoint = new PointF((float) (origin.x + startOffset), (float) (origin.y - (startPoint.y * dy)));
        path.moveTo(startPixelPoint.x, startPixelPoint.y);
        PointF nextPixelPoint = startPixelPoint;
        // Draws at most rangeX * 10 segments, one window's worth, and stops earlier at the last
        // sample.
        for (int i = 0; i < rangeX * 10; i++)
        {
            PointF nextPoint = historyPoints.get(startIndex + i + 1);

            PointF thisPixelPoint = nextPixelPoint;
            // Each sample is 0.1 x-units, i.e. 0.1 * dx pixels, to the right of the previous one.
            nextPixelPoint = new PointF((float) (origin.x + startOffset + (i + 1) * 0.1 * dx), (float) (origin.y - (nextPoint.y * dy)));
            PointF midPixelPoint = new PointF((thisPixelPoint.x + nextPixelPoint.x) / 2, (thisPixelPoint.y + nextPixelPoint.y) / 2);
            // Each quad uses the sample as the control point and ends midway to the next one,
            // which smooths the corners between samples.
            path.quadTo(thisPixelPoint.x, thisPixelPoint.y, midPixelPoint.x, midPixelPoint.y);
            // Stops after index size - 1 has been read, so the get above never goes past the list
            // end.
            if (startIndex + i == historyPoints.size() - 2)
            {
                break;
            }
        }
        // Closes the last half segment, from the last midpoint to the last sample.
        path.lineTo(nextPixelPoint.x, nextPixelPoint.y);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Style.STROKE);
        mPaint.setColor(lineColor);
        mPaint.setStrokeWidth(3);
        canvas.drawPath(path, mPaint);
    }

    private void drawCursor(Canvas canvas)
    {
        if (isCursorVisible)
        {
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setStyle(Style.FILL);
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(1.5f);
            mPaint.setTextSize(DensityUtil.dip2px(getContext(), 10f));

            boolean cursorAxisX = false;
            boolean cursorAxisY = false;
            double offsetX = 0;
            double offsetY = 0;
            // The cross hair and labels are drawn only when the cursor lies inside both the
            // visible x window and the y range.
            if (cursor.x >= startX && cursor.x <= startX + rangeX)
            {
                cursorAxisX = true;
                offsetX = (cursor.x - startX) * dx;
            }
            if (cursor.y >= -rangeY && cursor.y <= rangeY)
            {
                cursorAxisY = true;
                offsetY = (cursor.y - 0) * dy;
            }

            if (cursorAxisX && cursorAxisY)
            {
                canvas.drawLine((float) (originAxis.x + offsetX), originAxis.y, (float) (originAxis.x + offsetX), originAxis.y
                        - heightY, mPaint);
                canvas.drawLine(origin.x, (float) (origin.y - offsetY), origin.x + widthX, (float) (origin.y - offsetY), mPaint);
                canvas.drawCircle((float) (origin.x + offsetX), (float) (origin.y - offsetY), 10, mPaint);
                /*----绘制光标处（x,y）值Start----*/
                String txtX = String.format("%.1f", cursor.x);
                float txtXWidth = mPaint.measureText(txtX);
                float txtHeight = -mPaint.ascent();
                PointF txtXOrigin = new PointF();
                // A cursor in the lower 40% of the plot height above zero, or below zero, gets its
                // x label above the plot top; a higher cursor gets it below the x axis.
                if (offsetY < heightY * 4 / 10)
                {
                    txtXOrigin.set((float) (origin.x + offsetX), originAxis.y - heightY - txtHeight / 2 - 5);
                }
                else
                {
                    txtXOrigin.set((float) (origin.x + offsetX), originAxis.y + txtHeight / 2 + 5);
                }
                RectF txtXRect = new RectF(txtXOrigin.x - txtXWidth / 2 - 10, txtXOrigin.y - txtHeight / 2 - 5, txtXOrigin.x
                        + txtXWidth / 2 + 10, txtXOrigin.y + txtHeight / 2 + 5);
                String txtY = String.format("%d", (int) cursor.y);
                float txtYWidth = mPaint.measureText(txtY);
                PointF txtYOrigin = new PointF();
                // Near the left edge, the first tenth of the width, the y label goes right of the
                // plot so it does not sit next to the cursor.
                if (offsetX < widthX / 10)
                {
                    txtYOrigin.set(origin.x + widthX + txtYWidth / 2 + 10, (float) (origin.y - offsetY));
                }
                else
                {
                    txtYOrigin.set(origin.x - txtYWidth / 2 - 10, (float) (origin.y - offsetY));
                }

                RectF txtYRect = new RectF(txtYOrigin.x - txtYWidth / 2 - 10, txtYOrigin.y - txtHeight / 2 - 5, txtYOrigin.x
                        + txtYWidth / 2 + 10, txtYOrigin.y + txtHeight / 2 + 5);

                // Each label box is filled white first and then outlined in black, so grid lines
                // behind it are hidden.
                mPaint.setColor(Color.WHITE);
                canvas.drawRoundRect(txtXRect, 10, 10, mPaint);
                canvas.drawRoundRect(txtYRect, 10, 10, mPaint);
                mPaint.setColor(Color.BLACK);
                mPaint.setStyle(Style.STROKE);
                canvas.drawRoundRect(txtXRect, 10, 10, mPaint);
                canvas.drawRoundRect(txtYRect, 10, 10, mPaint);
                mPaint.setStyle(Style.FILL);
                canvas.drawText(txtX, txtXOrigin.x - txtXWidth / 2, txtXOrigin.y + txtHeight / 2, mPaint);
                canvas.drawText(txtY, txtYOrigin.x - txtYWidth / 2, txtYOrigin.y + txtHeight / 2, mPaint);
                /*----绘制光标处（x,y）值End----*/
            }
        }
    }

    public void addPoint(PointF point)
    {
        historyPoints.add(point);
        // Range levels only ever go up: a new peak picks the first RangesY step above it, e.g. |y|
        // = 2500 selects level 9, a range of 3000.
        float Y = Math.abs(point.y);
        if (Y > MaxY)
        {
            MaxY = Y;
            if (MaxY < 2000)
            {
                setLevelY(8);
            }
            else if (MaxY > 2000 && MaxY < 3000)
            {
                setLevelY(9);
            }
            else if (MaxY > 3000 && MaxY < 4000)
            {
                setLevelY(10);
            }
            else if (MaxY > 4000 && MaxY < 6000)
            {
                setLevelY(11);
            }
            else if (MaxY > 6000 && MaxY < 8000)
            {
                setLevelY(12);
            }
        }

    }

    public void clearPoints()
    {
        // The cursor is hidden because setCursorX reads its y from the samples just removed.
        historyPoints.clear();
        isCursorVisible = false;
    }

    public void setMoving(boolean isMoving)
    {
        this.isMoving = isMoving;
    }

    /**
     * startX is taken as given; the next logic pass may still override it through the follow or
     * short-data rules.
     */
    public void setStartX(double startX)
    {
        this.startX = startX;
    }

    public int getRangeX()
    {
        return rangeX;
    }

    public void setRangeX(int rangeX)
    {
        this.rangeX = rangeX;
        // Before surfaceChanged widthX is 0, so dx stays 0 until layout.
        dx = (widthX * 1.0 / rangeX);
    }

    public int getLevelX()
    {
        return levelX;
    }

    public void setLevelX(int levelX)
    {
        // Out-of-range levels are ignored, leaving both the level and the range as they were.
        if (levelX < RangesX.length)
        {
            this.levelX = levelX;
            setRangeX(RangesX[levelX]);
        }
    }

    public int getRangeY()
    {
        return rangeY;
    }

    public void setRangeY(int rangeY)
    {
        this.rangeY = rangeY;
        dy = (heightY * 1.0 / (rangeY * 2));
    }

    public int getLevelY()
    {
        return levelY;
    }

    public void setLevelY(int levelY)
    {
        if (levelY < RangesY.length)
        {
            this.levelY = levelY;
            setRangeY(RangesY[levelY]);
        }
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener)
    {
        this.mListener = listener;
    }

    /**
     * Runs on the UI thread and writes startX, cursor and the flags that the render thread reads.
     */
    private class SimpleGestureListener extends SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            Log.i("MyGesture", "onDown");
            // Stops any fling, so a touch halts scrolling at once.
            mScroller.forceFinished(true);
            // The anchor for onScroll, which measures movement from the press point rather than
            // step by step.
            lastStartPixels = startX * dx;
            isMoving = true;

            // A press within 50 px of the cursor line makes the next drag move the cursor instead
            // of the window.
            if (isCursorVisible && Math.abs(e.getX() - getConvertPixelX(cursor.x)) < 50)
            {
                isCursorSelect = true;
            }
            else
            {
                isCursorSelect = false;
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
            Log.i("MyGesture", "onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            Log.i("MyGesture", "onSingleTapUp");
            if (isDrawArea(e.getX(), e.getY()))
            {
                double x = getConvertCursorX(e.getX());
                if (isCursorVisible)
                {
                    float cursorPixelX = getConvertPixelX(cursor.x);
                    // Tapping within 50 px of a shown cursor hides it; a tap elsewhere moves it
                    // there.
                    if (Math.abs(cursorPixelX - e.getX()) < 50)
                    {
                        isCursorVisible = false;
                    }
                    else
                    {
                        if (setCursorX(x))
                        {
                            isCursorVisible = true;
                        }
                    }
                }
                else
                {
                    if (setCursorX(x))
                    {
                        isCursorVisible = true;
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            Log.i("MyGesture", "onScroll");
            if (isCursorSelect)
            {
                // The dragged cursor is kept inside the visible window; setCursorX still rejects
                // positions past the last sample.
                double cursorX = getConvertCursorX(e2.getX());
                cursorX = Math.max(cursorX, startX);
                cursorX = Math.min(cursorX, startX + rangeX);

                setCursorX(cursorX);
            }
            else
            {
                if (historyPoints.size() < rangeX * 10)
                {
                    return false;
                }
                double offsetPixels = (e2.getX() - e1.getX());

                // Dragging right moves the window to earlier x. Example: anchor 300 px, dx 20, a
                // 100 px drag right gives (300 - 100) / 20 = 10.
                double currX = (lastStartPixels - offsetPixels) / dx;
                currX = Math.min((historyPoints.size() * 0.1 - rangeX), currX);
                currX = Math.max(0, currX);
                startX = currX;
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            Log.i("MyGesture", "onLongPress");
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            Log.i("MyGesture", "onFling");
            // The end of a cursor drag only clears cursor selection and never starts a window
            // fling.
            if (isCursorSelect)
            {
                isCursorSelect = false;
            }
            else
            {
                double maxX = Math.max(historyPoints.size() * 0.1 - rangeX, 0);
                // Velocity is negated for the same reason as in onScroll; the scroller limits
                // reach one x-unit past each end, and logic clamps the result back into range.
                mScroller.fling((int) (startX * dx), 0, (int) -velocityX, 0, (int) (-1 * dx), (int) ((1 + maxX) * dx), 0, 0);
                isFling = true;
            }

            return true;
        }
    }

    /**
     * RangesX and IntervalsX have the same length, so any level accepted by setLevelX also indexes
     * IntervalsX.
     */
    public static final int[] RangesX = {10, 20, 30, 40, 50, 60, 80, 100, 120};

    private static final int[] IntervalsX = {1, 2, 5, 5, 5, 10, 10, 10, 20};

    public static final int[] RangesY = {100, 200, 300, 400, 600, 800, 1000, 1500, 2000, 3000, 4000, 6000, 8000};
    private static final int[] IntervalsY = {50, 100, 100, 200, 200, 400, 500, 500, 1000, 1000, 2000, 2000};


    public interface OnRangeChangeListener
    {
        /**
         * Receives the new window start in x-units and the current sample count.
         */
        public void OnRangeChange(double startX, int listSize);
    }

}
