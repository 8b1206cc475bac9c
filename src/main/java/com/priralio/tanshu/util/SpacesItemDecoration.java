package com.priralio.tanshu.util;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The same spacing around every item: either a bottom space, or a top space with left and right
 * margins.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int top;
    private int left;
    private int right;
    private int bottom;

    public SpacesItemDecoration(int space) {
        this.bottom = space;
    }

    public SpacesItemDecoration(int top, int left, int right) {
        this.top = top;
        this.left = left;
        this.right = right;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.set(left, top, right, bottom);
    }
}
