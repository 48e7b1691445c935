/*
 * Image view that tints its drawable from a color state list given in XML and reapplies the color
 * whenever the drawable state changes. Construction reads the list once. applyTint picks the color
 * for the current state and sets it as a color filter in SRC_IN mode.
 */
package com.mivorio.dev689882.app735469;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView 
{

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha shape and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    
	public TintableImageView(Context context) 
	{
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
        this.initAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyle) 
	{
        super(context, attrs, defStyle);
        this.initAttributes(context, attrs, defStyle);
    }
	
	private void applyTint()
	{
		if(tintList != null) 
		{
			// Color 0 is used when no state in the list matches the current drawable state.
			setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
		}
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle)
	{
	    // A missing resource is caught, which leaves the tint unset without failing construction.
	    try
        {
            if (context != null)
            {
                // grab any attributes we may need from the XML declaration
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, AttrResources.Styleable.TintableImageView,
                        defStyle, 0);
                        
                // We try to get a ColorStateList or a resource ID pointing to one
                int colorId = a.getResourceId(0, 0);
                // A color state list resource is resolved through AppCompatResources; a plain
                // color value gives ID 0 and falls to the else branch.
                if (colorId != 0)
                {
                    tintList = AppCompatResources.getColorStateList(context, colorId);
                }
                else
                {
                    // If that didn't work, we just get the attribute as a ColorStateList
                    tintList = a.getColorStateList(0);
                }

                // recycle
                a.recycle();
                // Applied at once so the drawable is tinted before any state change.
                applyTint();
            }
        } catch (Resources.NotFoundException e) {}
	}

    @Override
    protected void drawableStateChanged() 
    {
        super.drawableStateChanged();

        // A stateless list has one color, so there is nothing to reapply.
        if (tintList != null && tintList.isStateful()) 
        {
            applyTint();
        }
    }
    
}
