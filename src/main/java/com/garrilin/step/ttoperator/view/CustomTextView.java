/*
 * Renders a fixed-grid monospace text screen by drawing each character itself instead of letting
 * the TextView lay out text. setText stores the content, the font size mode and the cursor, then
 * gives the widget a one-space placeholder text, which TextView redraws on. onDraw calls drawText,
 * which centers a 16-cell by 4-line grid in big mode, or a 20-cell by 8-line grid in small mode,
 * using the size saved by onSizeChanged. Characters below 256, and in big mode the two arrow
 * characters, fill one cell; all others fill two cells. In cursor mode 1 the cell at the cursor is
 * drawn inverted.
 */
package com.garrilin.step.ttoperator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends AppCompatTextView {

    public static final int TYPE_BIG_FONT = 0;
    public static final int TYPE_SMALL_FONT = 1;

    private static final String TAG = CustomTextView.class.getSimpleName();
    //屏幕像素密度
    private final float scale = getResources().getDisplayMetrics().density;

    /**
     * x is the cell index along a line and y the line index, matched against row and col in
     * drawText; it is only read when cursorType is 1.
     */
    private Point cursorPos;
    private String content;
    private int sizeType;
    private int cursorType;
    /**
     * Last size from onSizeChanged, used to center the grid; both stay 0 until the first layout.
     */
    private int width, height;

    /**
     * b-prefixed fields hold big-font metrics and s-prefixed fields small-font ones, all in pixels
     * and computed once in initPaint.
     */
    private Paint bPaint, sPaint;
    private Paint.FontMetrics bFm, sFm;
    /**
     * Gap between lines; drawText lowers it whenever the view is too short to fit it, and never
     * raises it again.
     */
    private int bPadding;
    private int sPadding;
    private int bTextHeight;
    private int sTextHeight;
    private int bTextWidth;
    private int sTextWidth;
    //宽度不等 用于弥补字符宽度的差异
    private int bWordWidth;
    /**
     * Left offset that centers a wide glyph inside the two cells it occupies.
     */
    private int bWordLeading;
    private int sWordWidth;
    private int sWordLeading;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * Cell height is the font's ascent-to-descent span rounded up plus 2 px, and cell width is the
     * width of "O" in the monospace face. The text size is raised before the wide glyph is
     * measured, so each paint leaves initPaint set to its larger size.
     */
    private void initPaint() {
        bPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bPaint.setColor(Color.BLACK);
        bPaint.setTypeface(Typeface.MONOSPACE);
        bPaint.setTextSize(dip2px(26));
        bFm = bPaint.getFontMetrics();
        bTextHeight = (int) (Math.ceil(bFm.descent - bFm.ascent) + 2);
        bTextWidth = (int) Math.ceil(bPaint.measureText("O"));
        //由于中文字符宽度不等，固获取“国”字用来排版
        bPaint.setTextSize(dip2px(30));
        bWordWidth = (int) Math.ceil(bPaint.measureText("\u56fd"));
        // Example: bTextWidth 31 and bWordWidth 60 give (62 - 60) / 2 = 1 px of leading.
        bWordLeading = (bTextWidth * 2 - bWordWidth) / 2;

        sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sPaint.setColor(Color.BLACK);
        sPaint.setTypeface(Typeface.MONOSPACE);
        sPaint.setTextSize(dip2px(20));
        sFm = sPaint.getFontMetrics();
        sTextHeight = (int) (Math.ceil(sFm.descent - sFm.ascent) + 2);
        sTextWidth = (int) Math.ceil(sPaint.measureText("O"));
        //由于中文字符宽度不等，固获取“国”字用来排版
        sPaint.setTextSize(dip2px(24));
        sWordWidth = (int) Math.ceil(sPaint.measureText("\u56fd"));
        sWordLeading = (sTextWidth * 2 - sWordWidth) / 2;

        sPadding = dip2px(5);
        bPadding = dip2px(10);
    }

    /**
     * content must not be null, since isEmpty is called on it. drawText only draws when the
     * widget's own text is this space, so the real content never goes through normal TextView
     * rendering.
     */
    public void setText(String content, int sizeType, int cursorType, Point cursorPos) {
        this.content = content;
        this.sizeType = sizeType;
        this.cursorType = cursorType;
        this.cursorPos = cursorPos;
        if (!content.isEmpty()) {
            this.setText(" ");
        } else {
            this.setText("");
        }
    }

    /**
     * Returns the content last passed to setText, not the placeholder held by the TextView.
     */
    public String getTexts() {
        return content;
    }

    /**
     * Walks content one char at a time: '\n' moves to the next line and resets the cell index, and
     * every other char is drawn at the current cell and advances it by one or two cells.
     */
    private void drawText(Canvas canvas) {
        if (content == null || content.isEmpty()) {
            return;
        }
        if (getText() == " ") {
            if (sizeType == TYPE_BIG_FONT) {
                // Example: height 400 and bTextHeight 40 give padding (400 - 160) / 7 = 34; with
                // bPadding 20 the gap stays 20, and startY = (400 - 160 - 60) / 2 = 90 centers 4
                // lines with 3 gaps.
                int startX = (width - bTextWidth * 16) / 2;
                int padding = (height - bTextHeight * 4) / (3 * 2 + 1);
                if (padding < bPadding) {
                    bPadding = padding;
                }
                int startY = (height - bTextHeight * 4 - bPadding * 3) / 2 ;
                // row is the cell index within the line and col the line index; tempY is the top
                // of the current line, used for the cursor box.
                int row = 0;
                int col = 0;
                int tempY = startY;
                int baseline;
                char[] chars = content.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    if (chars[i] == '\n') {
                        row = 0;
                        col++;
                        tempY = startY + (bTextHeight + bPadding) * col;
                    } else {
                        // Baseline is one cell height below the line top minus the descent, so
                        // descenders stay inside the cell. '*' is pushed down by a fifth of the
                        // cell, and '<' and '>' by a fifteenth.
                        baseline = (int) (startY + (bTextHeight + bPadding) * col + bTextHeight - bFm.descent);
                        switch (chars[i]) {
                            case '*':
                                baseline += bTextHeight / 5;
                                break;
                            case '>':
                            case '<':
                                baseline += bTextHeight / 15;
                                break;
                            default:
                                break;
                        }
                        // Text size is reset for each character because the three branches share
                        // one paint at different sizes.
                        if (chars[i] < 256) {
                            bPaint.setTextSize(dip2px(26));
                            // Cursor cell: a black filled rectangle covers the cell, then the
                            // glyph is drawn in white on top of it.
                            if (cursorType == 1 && cursorPos.equals(row, col)) {
                                bPaint.setColor(Color.BLACK);
                                Rect r = new Rect(startX + bTextWidth * row, tempY, startX + bTextWidth * (row + 1),
                                        tempY + bTextHeight);
                                canvas.drawRect(r, bPaint);
                                bPaint.setColor(Color.WHITE);
                                canvas.drawText(chars, i, 1, startX + bTextWidth * row, baseline, bPaint);
                            } else {
                                // Color is reset to black because an earlier cursor draw left the
                                // paint white.
                                bPaint.setColor(Color.BLACK);
                                canvas.drawText(chars, i, 1, startX + row * bTextWidth, baseline, bPaint);
                            }
                            row++;
                        } else if (chars[i] == '\u2193' || chars[i] == '\u2191') {
                            bPaint.setTextSize(dip2px(18));
                            if (cursorType == 1 && cursorPos.equals(row, col)) {
                                bPaint.setColor(Color.BLACK);
                                Rect r = new Rect(startX + bTextWidth * row, tempY, startX + bTextWidth * (row + 1),
                                        tempY + bTextHeight);
                                canvas.drawRect(r, bPaint);
                                bPaint.setColor(Color.WHITE);
                                canvas.drawText(chars, i, 1, startX + bTextWidth * row, baseline, bPaint);
                            } else {
                                bPaint.setColor(Color.BLACK);
                                canvas.drawText(chars, i, 1, startX + row * bTextWidth, baseline, bPaint);
                            }
                            row++;
                        } else {
                            // Any other char is a wide glyph spanning two cells, shifted by
                            // bWordLeading to center it; it is never drawn with the cursor box.
                            bPaint.setTextSize(dip2px(30));
                            bPaint.setColor(Color.BLACK);
                            canvas.drawText(chars, i, 1, startX + row * bTextWidth + bWordLeading, baseline, bPaint);
                            row += 2;
                        }
                    }
                }
            } else {
                // Small mode centers 20 cells across and 8 lines, with the gap capped at (height -
                // 8 line heights) / 11.
                int startX = (width - sTextWidth * 20) / 2;
                int padding = (height - sTextHeight * 8) / 11;
                if (padding < sPadding) {
                    sPadding = padding;
                }
                int startY = (height - sTextHeight * 8 - sPadding * 7) / 2;
                int row = 0;
                int col = 0;
                int tempY = startY;
                int baseline;
                char[] chars = content.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    if (chars[i] == '\n') {
                        row = 0;
                        col++;
                        // Gives the same line top as the big branch, accumulated here instead of
                        // recomputed.
                        tempY += sTextHeight + sPadding;
                    } else {
                        baseline = (int) ((sTextHeight + sPadding) * col + startY + sTextHeight - sFm.descent);
                        switch (chars[i]) {
                            case '*':
                                baseline += sTextHeight / 5;
                                break;
                            case '>':
                            case '<':
                                baseline += sTextHeight / 15;
                                break;
                            default:
                                break;
                        }
                        if (chars[i] < 256) {
                            sPaint.setTextSize(dip2px(20));
                            if (cursorType == 1 && cursorPos.equals(row, col)) {
                                sPaint.setColor(Color.BLACK);
                                Rect r = new Rect(startX + sTextWidth * row, tempY, startX + sTextWidth * (row + 1),
                                        tempY + sTextHeight);
                                canvas.drawRect(r, sPaint);
                                sPaint.setColor(Color.WHITE);
                                canvas.drawText(chars, i, 1, startX + sTextWidth * row, baseline, sPaint);
                            } else {
                                sPaint.setColor(Color.BLACK);
                                canvas.drawText(chars, i, 1, startX + row * sTextWidth, baseline, sPaint);
                            }
                            row++;
                        } else {
                            sPaint.setTextSize(dip2px(24));
                            sPaint.setColor(Color.BLACK);
                            canvas.drawText(chars, i, 1, startX + row * sTextWidth + sWordLeading, baseline, sPaint);
                            row += 2;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stored for the centering math in drawText.
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super draws the placeholder text first, then the grid is drawn over it.
        super.onDraw(canvas);
        drawText(canvas);
    }

    /**
     * Returns the big-font cell height; getTextPadding returns the big-font gap, which reflects
     * any cut made by an earlier big-mode draw.
     */
    public float getTextHeight() {
        return bTextHeight;
    }

    public float getTextPadding() {
        return bPadding;
    }

    /**
     * Rounds to nearest: at density 2, 26 dp gives 26 * 2 + 0.5 = 52.5, truncated to 52 px.
     */
    private int dip2px(float dpValue) {
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px, with the same rounding.
     */
    private int px2dip(float pxValue) {
        return (int) (pxValue / scale + 0.5f);
    }
}
