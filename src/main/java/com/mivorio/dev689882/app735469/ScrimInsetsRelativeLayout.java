/*
 * Relative layout that overlays a scrim drawable on the areas under the system window insets. The
 * constructors take the scrim from styled attributes. fitSystemWindows saves a copy of the insets
 * and requests a redraw on the next animation frame, and draw then paints the top, bottom, left
 * and right bands over the already-drawn children. The scrim's callback follows the attach state
 * of the view.
 */
package com.mivorio.dev689882.app735469;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	
	/**
	 * Null when the styled attribute is missing, which skips all scrim drawing.
	 */
	private Drawable scrim;
    /**
     * Remains null until the first inset dispatch reaches fitSystemWindows.
     */
    private Rect systemInsets;
    private OnInsetsCallback insetsCallback;
    /**
     * Reused for each band so draw does not allocate.
     */
    private Rect scrimBounds = new Rect();
	
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.initAttributes(context, attrs, 0);
	}
	
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) 
	{
        super(context, attrs, defStyle);
        this.initAttributes(context, attrs, defStyle);
    }
	
	private void initAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, AttrResources.Styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a != null) 
        {
            this.scrim = a.getDrawable(0);
            a.recycle();
            setWillNotDraw(true);
        }
	}
	
	@Override
	public void draw(Canvas canvas) 
	{
		// The scrim is painted after the children so it covers them.
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		
		if(systemInsets != null && scrim != null)
		{
			final int saved = canvas.save();
			// Translating by the scroll offset keeps the bands fixed to the visible edges.
			canvas.translate(getScrollX(), getScrollY());
			
			// Top
			scrimBounds.set(0, 0, width, systemInsets.top);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			
			// Bottom
			scrimBounds.set(0, height - systemInsets.bottom, width, height);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			
			// Left
			scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
			// The side bands cover only the height between the top and bottom insets; with height
			// 1280, top 50 and bottom 96, that is y 50 to 1184.
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			
			// Right
			scrimBounds.set(width - systemInsets.right, systemInsets.top, 
					width, height - systemInsets.bottom);
			
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			
			canvas.restoreToCount(saved);
		}
	}
	
	@Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stored as a separate copy so later changes to the argument do not reach the saved
        // insets.
        this.systemInsets = new Rect(insets);
        setWillNotDraw(this.scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true without calling super consumes the insets and applies no padding.
        return true;
    }
	
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrim != null) {
            this.scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrim != null) {
            // Cleared on detach so the drawable holds no callback to this view.
            this.scrim.setCallback(null);
        }
    }
    
    public void setOnInsetsCallback(OnInsetsCallback callback) 
    {
    	this.insetsCallback = callback;
    }
    
    public static interface OnInsetsCallback
    {
        
    }
}
