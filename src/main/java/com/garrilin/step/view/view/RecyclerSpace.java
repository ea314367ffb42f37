package com.garrilin.step.view.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of space pixels to the right of and below every item and fills it with a colour,
 * which draws grid lines in a GridLayoutManager and dividers in a list.
 */
public class RecyclerSpace extends RecyclerView.ItemDecoration {
    /** Type of the three-argument form: the colour argument is a colour resource id. */
    public static final int COLOR_RESOURCE = 1;

    private final int space;
    private final int color;
    private final boolean colorIsResource;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param space gap in pixels
     * @param color the gap colour as an ARGB value
     */
    public RecyclerSpace(int space, int color) {
        this.space = space;
        this.color = color;
        this.colorIsResource = false;
    }

    /**
     * @param space gap in pixels
     * @param color the gap colour: a colour resource id when type is COLOR_RESOURCE, else ARGB
     * @param type  COLOR_RESOURCE or 0
     */
    public RecyclerSpace(int space, int color, int type) {
        this.space = space;
        this.color = color;
        this.colorIsResource = type == COLOR_RESOURCE;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.set(0, 0, space, space);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int argb = color;
        if (colorIsResource) {
            try {
                argb = ContextCompat.getColor(parent.getContext(), color);
            } catch (Exception e) {
                return;
            }
        }
        paint.setColor(argb);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int left = child.getLeft();
            int top = child.getTop();
            int right = child.getRight();
            int bottom = child.getBottom();
            c.drawRect(right, top, right + space, bottom + space, paint);
            c.drawRect(left, bottom, right, bottom + space, paint);
        }
    }
}
