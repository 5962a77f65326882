/*
 * Paints the insetForeground drawable over the window inset bands along its edges, on top of the
 * FrameLayout's normal content. fitSystemWindows stores a copy of the insets and turns drawing on
 * only when a drawable exists. draw then fills four strips: full-width top and bottom strips, and
 * left and right strips that run between them so the corners are painted once.
 */
package com.ixlerel.dev17782.app715443;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect tempBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        // The scrim drawable stays null if the attribute is absent.
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing stays off until fitSystemWindows supplies insets, so nothing extra is painted
        // before then.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children are not offered them.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible edges while content
            // scrolls; save and restoreToCount undo the translation afterwards.
            canvas.translate(getScrollX(), getScrollY());

            // Top.
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Bottom.
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Left.
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Right.
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The callback lets the drawable ask this view to redraw; clearing it on detach stops
            // the drawable from keeping a reference to a detached view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    private InsetsCallback insetsCallback;

    public interface InsetsCallback {}

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
