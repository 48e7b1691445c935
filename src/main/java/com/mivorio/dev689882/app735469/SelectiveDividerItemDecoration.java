/*
 * RecyclerView decoration for linear lists. It reserves a gap before each item that a view holder
 * allows, draws a divider in that gap, and adds edge padding at the list ends. getItemOffsets
 * sizes the space around each item. onDraw paints the divider at the top or left of the reserved
 * space, using the same shouldDivide decision so the drawn lines match the gaps. The orientation
 * checked in the constructor chooses vertical or horizontal gaps throughout.
 */
package com.mivorio.dev689882.app735469;

import android.content.Context;
import android.content.res.Resources;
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
     * The theme's list divider; its intrinsic height or width sets the divider thickness.
     */
    private Drawable divider;
    private int orientation;
    /**
     * When true, position 1 rather than 0 counts as the first content item for edge padding.
     */
    private boolean hasHeader;
    private boolean defaultDivide;
    /**
     * Extra space added before a divider, read from the material padding dimension.
     */
    private int defaultPadding;
    private int edgePadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.listDivider
        });
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayoutManager orientation constants are accepted; any other value
        // throws.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        Resources r = context.getResources();
        defaultPadding = r.getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = defaultPadding;
    }

    /**
     * Holders that implement DividerFilter decide for themselves; all others get defaultDivide.
     */
    private boolean shouldDivide(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if(holder instanceof DividerFilter){
            return ((DividerFilter) holder).allowsDivider();
        }else{
            return defaultDivide;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int before = 0;
        int after = 0;
        // The first content item gets edge padding before it, otherwise the last item gets it
        // after; an item that is both only gets the before case. With hasHeader true and 5 items,
        // position 1 gets before and position 4 gets after.
        if (position == (hasHeader ? 1 : 0)) {
            before = edgePadding;
        } else if(position == itemCount - 1){
            after = edgePadding;
        }
        // Position 0 never gets a divider gap. Vertical example with a 2 px divider,
        // defaultPadding 16 and edgePadding 16: position 1 gets top 16 + 16 + 2 = 34 and bottom 0.
        if (position > 0 && shouldDivide(view, parent)) {
            before += defaultPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, before + divider.getIntrinsicHeight(), 0, after);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(before + divider.getIntrinsicWidth(), 0, after, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, before, 0, after);
            } else {
                outRect.set(before, 0, after, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first attached child never has a divider drawn above
            // it.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The translation is rounded to the nearest pixel so the divider moves with
                    // items while they animate.
                    final int spacing = (int) (child.getTranslationY() + 0.5f);
                    // The divider ends where the item begins, inside the space reserved above it.
                    final int top = child.getTop() - params.topMargin + spacing - dividerHeight;
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int spacing = (int) (child.getTranslationX() + 0.5f);
                    // Same placement along the x axis: the divider's right edge falls at the
                    // child's left margin edge.
                    final int left = child.getLeft() - params.leftMargin + spacing - dividerWidth;
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders to choose whether a divider precedes them.
     */
    public interface DividerFilter {
        public boolean allowsDivider();
    }

}
