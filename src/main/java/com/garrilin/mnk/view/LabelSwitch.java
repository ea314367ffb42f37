/*
 * Draws a pill-shaped on/off switch: a colored track made of two end circles and a rectangle, a
 * white knob, and a label on the side away from the knob. The knob position is progress, from 0
 * (left) to 1 (right). setOpen animates it with a Scroller whose x offset, read in computeScroll,
 * is divided by the width, while setOpenImmediately jumps straight to the end. Track and text
 * geometry is computed lazily on the first draw, once the view has a size, and cached. Callers
 * change state only through the setters.
 */
package com.garrilin.mnk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import androidx.annotation.Nullable;

import com.blankj.utilcode.util.LogUtils;

public class LabelSwitch extends View {

    /**
     * Inset in pixels between the track edge and the knob; setText also uses it when placing
     * labels.
     */
    private final int gap = 10;
    private final int openColor = 0xff88c148;
    private final int closeColor = 0xff9e9e9e;
    private final int buttonColor = 0xffffffff;
    private final int textColor = 0xffffffff;

    private int externalRadius;
    private int internalRadius;
    private int bgColor;
    private Rect rect;
    private boolean isOpen = false;
    private float textY;
    private float text1X;
    private float text2X;
    private String openText = "ON";
    private String closeText = "OFF";
    private String text = closeText;
    private float progress = 0f;

    private final Paint paint;
    private final TextPaint textPaint;
    private final Scroller scroller;

    public LabelSwitch(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        bgColor = closeColor;
        paint = new Paint();
        textPaint = new TextPaint();
        textPaint.setColor(textColor);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        scroller = new Scroller(context);
    }

    public LabelSwitch(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the height is exact and the width is AT_MOST, the width becomes twice the height,
        // so a 40px height gives an 80px width.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(height * 2, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setText(String open, String close) {
        // Returns early when both labels are unchanged.
        if (openText.equals(open) && closeText.equals(close)) return;
        openText = open;
        closeText = close;
        if (isOpen) {
            text = openText;
        } else {
            text = closeText;
        }
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Sets the baseline at half the height plus half of (ascent minus descent), which centres
        // the text vertically. For height 40, ascent 12 and descent 3, the baseline is 20 + 6 -
        // 1.5 = 24.5.
        textY = getHeight() / 2f + Math.abs(fontMetrics.ascent) / 2f - Math.abs(fontMetrics.descent) / 2f;
        // If this runs before the first draw, initial() later replaces these positions with its
        // own, because rect is still null.
        text1X = (getWidth() - getHeight() + gap) / 2f - textPaint.measureText(openText) / 2f;
        text2X = (getWidth() + getHeight() - gap) / 2f - textPaint.measureText(openText) / 2f;
        invalidate();
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        if (isOpen == open) return;
        isOpen = open;
        // Sets the scroll start. When opening it starts at 0 and moves by +width; when closing it
        // starts at width and moves by -width. With width 100, opening calls startScroll(0, 0,
        // 100, 0, 500), so progress goes from 0 to 1 over 500 ms.
        int dotX = 0;
        if (isOpen) {
            dotX = getWidth();
            bgColor = openColor;
            text = openText;
        } else {
            bgColor = closeColor;
            text = closeText;
        }
        // Before layout there is no width to animate across, so progress jumps to its end state.
        if (getWidth() == 0) {
            scroller.abortAnimation();
            progress = isOpen ? 1f : 0f;
        } else {
            int dx = getWidth() * (isOpen ? 1 : -1);
            scroller.startScroll(getWidth() - dotX, 0, dx, 0, 500);
        }
        invalidate();
    }

    public void setOpenImmediately(boolean open) {
        if (isOpen == open) return;
        scroller.abortAnimation();
        isOpen = open;
        if (isOpen) {
            bgColor = openColor;
            text = openText;
            progress = 1f;
        } else {
            bgColor = closeColor;
            text = closeText;
            progress = 0f;
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Maps the scroll position, which runs from 0 to width, onto progress from 0 to 1.
            // invalidate keeps computeScroll running each frame until the Scroller finishes.
            progress = scroller.getCurrX() / (float) getWidth();
            LogUtils.d(progress);
            invalidate();
        }
    }

    private void initial() {
        // rect also serves as the flag that geometry has been computed, so the geometry reflects
        // the size at the first draw only.
        if (rect == null) {
            externalRadius = getHeight() / 2;
            internalRadius = externalRadius - gap;
            rect = new Rect(externalRadius, 0, getWidth() - externalRadius, getHeight());
            // The text size comes from the track length minus the height; an 80x40 view gives 40 /
            // 2.5 = 16.
            textPaint.setTextSize((getWidth() - getHeight()) / 2.5f);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            textY = getHeight() / 2f + Math.abs(fontMetrics.ascent) / 2f - Math.abs(fontMetrics.descent) / 2f;
            // The labels are first centred at one third and two thirds of the width.
            text1X = getWidth() / 3f - textPaint.measureText(openText) / 2f;
            text2X = getWidth() / 1.5f - textPaint.measureText(openText) / 2f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        initial();

        paint.setColor(bgColor);
        canvas.drawCircle(externalRadius, externalRadius, externalRadius, paint);
        canvas.drawCircle(getWidth() - externalRadius, externalRadius, externalRadius, paint);
        canvas.drawRect(rect, paint);

        // The label sits opposite the knob: on the left when open, because the knob is on the
        // right, and on the right when closed.
        if (isOpen) {
            canvas.drawText(text, text1X, textY, textPaint);
        } else {
            canvas.drawText(text, text2X, textY, textPaint);
        }

        paint.setColor(buttonColor);
        // The knob centre moves from externalRadius at progress 0 to width - externalRadius at
        // progress 1. With width 80, height 40 and progress 0.5, it sits at 40 * 0.5 + 20 = 40.
        canvas.drawCircle((getWidth() - externalRadius * 2) * progress + externalRadius, externalRadius, internalRadius, paint);
    }
}
