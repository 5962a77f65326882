/*
 * Draws dividers between RecyclerView items only for rows whose view holder asks for one, and
 * reserves room for them plus padding. getItemOffsets and onDraw both use shouldDrawDivider, which
 * asks a DividerAware holder and otherwise falls back to defaultDraw, and both skip layout
 * position 0, so the space reserved and the dividers drawn stay in step. The drawable comes from
 * the theme's listDivider attribute, and orientation decides whether its intrinsic height
 * (vertical) or width (horizontal) is used. Extra edgeOffset space goes before the item counted as
 * first and after the last one.
 */
package com.ixlerel.dev17782.app715443;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by a ViewHolder to choose per row whether that row gets a divider before it.
     */
    public interface DividerAware {
        boolean isDividerVisible();
    }

    private Drawable divider;
    private int padding;
    private int orientation;
    /**
     * Used for holders that don't implement DividerAware; nothing here assigns it, so it keeps
     * Java's default of false.
     */
    private boolean defaultDraw;
    /**
     * Set to true in the constructor, which makes layout position 1 rather than 0 count as the
     * first item for edgeOffset.
     */
    private boolean hasLeadingDivider;
    private int edgeOffset;

    /**
     * @param context The application context
     * @param attrs The AttributeSet from the RecyclerView
     * @param orientation Either LinearLayoutManager.VERTICAL or LinearLayoutManager.HORIZONTAL
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads a single attribute, so the drawable is at index 0; the TypedArray must be recycled
        // once read, which is why recycle follows straight after.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasLeadingDivider = true;
        // padding is added before every drawn divider, and edgeOffset starts equal to it, so the
        // first item gets the padding twice.
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgeOffset = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int bottomOffset = 0;
        final int childLayoutPosition = parent.getChildLayoutPosition(view);
        int offset = 0;
        // Example with padding 16 and a divider 1 px high: position 1 with a divider gets top 1 +
        // 16 + 16 = 33, and the last item gets bottom 16. Because this is an else-if, a list whose
        // position 1 is also its last item gets no trailing offset.
        if (childLayoutPosition == (hasLeadingDivider ? 1 : 0)) { // first
            offset = edgeOffset;
        } else if (childLayoutPosition == parent.getAdapter().getItemCount() - 1) { // last
            bottomOffset = edgeOffset;
        }
        // Position 0 never gets a divider, in onDraw too.
        if (childLayoutPosition > 0 && shouldDrawDivider(view, parent)) {
            offset += padding;
            if (this.orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight() + offset, 0, bottomOffset);
            } else {
                // In horizontal mode the trailing edge offset goes into the right inset, even
                // though the variable holds it as bottomOffset.
                outRect.set(divider.getIntrinsicWidth() + offset, 0, bottomOffset, 0);
            }
        } else {
            if (this.orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, offset, 0, bottomOffset);
            } else {
                outRect.set(offset, 0, bottomOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (this.orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            // Position 0 never gets a divider, as in getItemOffsets; any other attached child,
            // the first visible one included, gets one where it asks for it.
            for (int i = 0; i < childCount; ++i) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds the animated translation, so the
                    // divider moves with items during add or remove animations.
                    final int ty = (int) (child.getTranslationY() + 0.5f);
                    // The divider starts at the child's top edge less its top margin and spans the
                    // drawable's intrinsic height.
                    final int top = child.getTop() - params.topMargin + ty;
                    final int bottom = top + height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; ++i) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int tx = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin + tx;
                    final int right = left + width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }

    /**
     * Asks the holder for the row, so a holder can turn its divider on or off by its own state on
     * each layout and draw pass.
     */
    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(child);
        if (vh instanceof DividerAware) {
            return ((DividerAware) vh).isDividerVisible();
        } else {
            return defaultDraw;
        }
    }

}
