/*
 * Keeps a RecyclerView from holding on to its adapter once it leaves the window: on detach it
 * swaps in a null adapter.
 */
package com.ixlerel.dev17782.app715443;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the child views bound by the old adapter instead of
        // keeping them.
        swapAdapter(null, true);
    }
}
