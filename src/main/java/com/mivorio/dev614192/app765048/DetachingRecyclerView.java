/*
 * A RecyclerView that drops its adapter whenever the view is detached from its window; all three
 * constructors just pass through to RecyclerView.
 */
package com.mivorio.dev614192.app765048;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true recycles the current item views and unhooks the old adapter, so
        // the adapter no longer holds this view.
        this.swapAdapter(null, true);
    }
}
