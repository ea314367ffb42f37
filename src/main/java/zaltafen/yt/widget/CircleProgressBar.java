package zaltafen.yt.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import zaltafen.yt.R;

/**
 * A progress ring with the progress text in its centre.
 * <p>
 * Attributes (R.styleable.CircleProgressBar): style (0 line: a ring of short ticks, 1 solid: a
 * filled pie, 2 solid_line: an arc), line_count and line_width (ticks of the line style),
 * progress_stroke_width, progress_text_size, progress_text_color, progress_start_color,
 * progress_end_color (the progress goes from the start to the end colour), progress_background_color,
 * progress_start_degree (where the progress starts, -90 = top), progress_shader (0 linear,
 * 1 radial, 2 sweep), progress_stroke_cap (0 butt, 1 round, 2 square) and
 * drawBackgroundOutsideProgress (the background is drawn only where there is no progress).
 */
public class CircleProgressBar extends View {

    public static final int LINE = 0;
    public static final int SOLID = 1;
    public static final int SOLID_LINE = 2;

    public static final int LINEAR = 0;
    public static final int RADIAL = 1;
    public static final int SWEEP = 2;

    private static final int DEFAULT_MAX = 100;
    private static final float MAX_DEGREE = 360.0f;
    private static final float LINEAR_START_DEGREE = 90.0f;

    private static final int DEFAULT_LINE_COUNT = 45;
    private static final float DEFAULT_LINE_WIDTH_DP = 4.0f;
    private static final float DEFAULT_STROKE_WIDTH_DP = 1.0f;
    private static final float DEFAULT_TEXT_SIZE_SP = 11.0f;
    private static final String DEFAULT_TEXT_COLOR = "#fff2a670";
    private static final String DEFAULT_START_COLOR = "#fff2a670";
    private static final String DEFAULT_END_COLOR = "#fff2a670";
    private static final String DEFAULT_BACKGROUND_COLOR = "#ffe3e3e5";

    private final RectF mProgressRectF = new RectF();
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mRadius;
    private float mCenterX;
    private float mCenterY;

    private int mProgress;
    private int mMax = DEFAULT_MAX;

    private int mLineCount;
    private float mLineWidth;
    private float mProgressStrokeWidth;
    private float mProgressTextSize;
    private int mProgressStartColor;
    private int mProgressEndColor;
    private int mProgressTextColor;
    private int mProgressBackgroundColor;
    private int mStartDegree;
    private boolean mDrawBackgroundOutsideProgress;
    private int mStyle;
    private int mShader;
    private Paint.Cap mCap;

    private ProgressFormatter mProgressFormatter = new DefaultProgressFormatter();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs);
        initPaint();
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        try {
            mLineCount = a.getInt(R.styleable.CircleProgressBar_line_count, DEFAULT_LINE_COUNT);
            mStyle = a.getInt(R.styleable.CircleProgressBar_style, LINE);
            mShader = a.getInt(R.styleable.CircleProgressBar_progress_shader, LINEAR);
            int cap = a.getInt(R.styleable.CircleProgressBar_progress_stroke_cap, 0);
            mCap = cap == 1 ? Paint.Cap.ROUND : (cap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
            mLineWidth = a.getDimension(R.styleable.CircleProgressBar_line_width, dp(DEFAULT_LINE_WIDTH_DP));
            mProgressTextSize = a.getDimension(R.styleable.CircleProgressBar_progress_text_size,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP,
                            getResources().getDisplayMetrics()));
            mProgressStrokeWidth = a.getDimension(R.styleable.CircleProgressBar_progress_stroke_width,
                    dp(DEFAULT_STROKE_WIDTH_DP));
            mProgressStartColor = a.getColor(R.styleable.CircleProgressBar_progress_start_color,
                    Color.parseColor(DEFAULT_START_COLOR));
            mProgressEndColor = a.getColor(R.styleable.CircleProgressBar_progress_end_color,
                    Color.parseColor(DEFAULT_END_COLOR));
            mProgressTextColor = a.getColor(R.styleable.CircleProgressBar_progress_text_color,
                    Color.parseColor(DEFAULT_TEXT_COLOR));
            mProgressBackgroundColor = a.getColor(R.styleable.CircleProgressBar_progress_background_color,
                    Color.parseColor(DEFAULT_BACKGROUND_COLOR));
            mStartDegree = a.getInt(R.styleable.CircleProgressBar_progress_start_degree, -90);
            mDrawBackgroundOutsideProgress = a.getBoolean(
                    R.styleable.CircleProgressBar_drawBackgroundOutsideProgress, false);
        } finally {
            a.recycle();
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void initPaint() {
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mProgressTextSize);
        mTextPaint.setColor(mProgressTextColor);

        mProgressPaint.setStyle(mStyle == SOLID ? Paint.Style.FILL : Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mProgressStrokeWidth);
        mProgressPaint.setColor(mProgressStartColor);
        mProgressPaint.setStrokeCap(mCap);

        mBackgroundPaint.setStyle(mStyle == SOLID ? Paint.Style.FILL : Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(mProgressStrokeWidth);
        mBackgroundPaint.setColor(mProgressBackgroundColor);
        mBackgroundPaint.setStrokeCap(mCap);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentW = w - getPaddingLeft() - getPaddingRight();
        int contentH = h - getPaddingTop() - getPaddingBottom();
        mCenterX = getPaddingLeft() + contentW / 2.0f;
        mCenterY = getPaddingTop() + contentH / 2.0f;
        mRadius = Math.min(contentW, contentH) / 2.0f;

        mProgressRectF.top = mCenterY - mRadius;
        mProgressRectF.bottom = mCenterY + mRadius;
        mProgressRectF.left = mCenterX - mRadius;
        mProgressRectF.right = mCenterX + mRadius;
        updateProgressShader();
        // A stroke is centred on its path: inset by half its width so the ring is not clipped.
        mProgressRectF.inset(mProgressStrokeWidth / 2, mProgressStrokeWidth / 2);
    }

    /** Colours the progress from the start to the end colour, when they differ. */
    private void updateProgressShader() {
        if (mProgressStartColor == mProgressEndColor) {
            mProgressPaint.setShader(null);
            mProgressPaint.setColor(mProgressStartColor);
            return;
        }
        Shader shader;
        switch (mShader) {
            case RADIAL:
                if (mRadius <= 0) {
                    return;
                }
                shader = new RadialGradient(mCenterX, mCenterY, mRadius,
                        mProgressStartColor, mProgressEndColor, Shader.TileMode.CLAMP);
                break;
            case SWEEP:
                // The sweep starts at 3 o'clock, where the arcs start too: onDraw rotates the
                // canvas to the start degree for both.
                shader = new SweepGradient(mCenterX, mCenterY,
                        new int[]{mProgressStartColor, mProgressEndColor},
                        new float[]{0.0f, 1.0f});
                break;
            case LINEAR:
            default: {
                shader = new LinearGradient(mProgressRectF.left, mProgressRectF.top,
                        mProgressRectF.left, mProgressRectF.bottom,
                        mProgressStartColor, mProgressEndColor, Shader.TileMode.CLAMP);
                // onDraw turns the canvas by the start degree (-90 by default); turning the
                // gradient back by 90 keeps it running from top to bottom on screen.
                Matrix matrix = new Matrix();
                matrix.setRotate(LINEAR_START_DEGREE, mCenterX, mCenterY);
                shader.setLocalMatrix(matrix);
                break;
            }
        }
        mProgressPaint.setShader(shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.rotate(mStartDegree, mCenterX, mCenterY);
        drawProgress(canvas);
        canvas.restore();
        drawProgressText(canvas);
    }

    private void drawProgressText(Canvas canvas) {
        if (mProgressFormatter == null) {
            return;
        }
        CharSequence text = mProgressFormatter.format(mProgress, mMax);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        String s = text.toString();
        // Centre the text vertically on the ring's centre.
        float y = mCenterY - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(s, 0, s.length(), mCenterX, y, mTextPaint);
    }

    private void drawProgress(Canvas canvas) {
        switch (mStyle) {
            case SOLID:
                drawSolidProgress(canvas);
                break;
            case SOLID_LINE:
                drawSolidLineProgress(canvas);
                break;
            case LINE:
            default:
                drawLineProgress(canvas);
                break;
        }
    }

    private float progressRatio() {
        if (mMax <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(1.0f, mProgress / (float) mMax));
    }

    /** Ticks pointing at the centre; the first ratio * count of them in the progress colour. */
    private void drawLineProgress(Canvas canvas) {
        if (mLineCount <= 0) {
            return;
        }
        float unitDegrees = (float) (2.0f * Math.PI / mLineCount);
        float outerCircleRadius = mRadius;
        float interCircleRadius = mRadius - mLineWidth;
        int progressLineCount = (int) (progressRatio() * mLineCount);

        for (int i = 0; i < mLineCount; i++) {
            float rotateDegrees = i * -unitDegrees;
            float startX = mCenterX + (float) Math.cos(rotateDegrees) * interCircleRadius;
            float startY = mCenterY - (float) Math.sin(rotateDegrees) * interCircleRadius;
            float stopX = mCenterX + (float) Math.cos(rotateDegrees) * outerCircleRadius;
            float stopY = mCenterY - (float) Math.sin(rotateDegrees) * outerCircleRadius;

            if (mDrawBackgroundOutsideProgress) {
                if (i >= progressLineCount) {
                    canvas.drawLine(startX, startY, stopX, stopY, mBackgroundPaint);
                }
            } else {
                canvas.drawLine(startX, startY, stopX, stopY, mBackgroundPaint);
            }
            if (i < progressLineCount) {
                canvas.drawLine(startX, startY, stopX, stopY, mProgressPaint);
            }
        }
    }

    /** A pie: the progress sector filled, the rest in the background colour. */
    private void drawSolidProgress(Canvas canvas) {
        float sweep = MAX_DEGREE * progressRatio();
        if (mDrawBackgroundOutsideProgress) {
            canvas.drawArc(mProgressRectF, sweep, MAX_DEGREE - sweep, true, mBackgroundPaint);
        } else {
            canvas.drawArc(mProgressRectF, 0.0f, MAX_DEGREE, true, mBackgroundPaint);
        }
        canvas.drawArc(mProgressRectF, 0.0f, sweep, true, mProgressPaint);
    }

    /** An arc of the stroke width over a background ring. */
    private void drawSolidLineProgress(Canvas canvas) {
        float sweep = MAX_DEGREE * progressRatio();
        if (mDrawBackgroundOutsideProgress) {
            canvas.drawArc(mProgressRectF, sweep, MAX_DEGREE - sweep, false, mBackgroundPaint);
        } else {
            canvas.drawArc(mProgressRectF, 0.0f, MAX_DEGREE, false, mBackgroundPaint);
        }
        canvas.drawArc(mProgressRectF, 0.0f, sweep, false, mProgressPaint);
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
        invalidate();
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        this.mMax = max;
        invalidate();
    }

    /** Sets how the centre text is made from progress and max; null shows no text. */
    public void setProgressFormatter(ProgressFormatter progressFormatter) {
        this.mProgressFormatter = progressFormatter;
        invalidate();
    }

    public interface ProgressFormatter {
        CharSequence format(int progress, int max);
    }

    /** Shows the percentage, e.g. progress 30 of max 120 gives "25%". */
    private static final class DefaultProgressFormatter implements ProgressFormatter {
        @Override
        public CharSequence format(int progress, int max) {
            int percent = max <= 0 ? 0 : (int) ((float) progress / (float) max * 100);
            return percent + "%";
        }
    }
}
