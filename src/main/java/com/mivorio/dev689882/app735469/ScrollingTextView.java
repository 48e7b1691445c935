/*
 * Text view that always reports itself as focused and forwards only focus-gained events, for both
 * view and window focus, to TextView, so the superclass never handles a loss of focus.
 */
package com.mivorio.dev689882.app735469;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
  * TextView that always reports itself as focused.
  */
public class ScrollingTextView extends TextView 
{

  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) 
  {
    super(context, attrs, defStyle);
  }

  public ScrollingTextView(Context context, AttributeSet attrs) 
  {
    super(context, attrs);
  }

  public ScrollingTextView(Context context) 
  {
    super(context);
  }

  @Override
  public boolean isFocused() 
  {
    // Returned whatever the real focus state is.
    return true;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) 
  {
    if (focused) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focused) 
  {
    // Window focus loss is dropped, as view focus loss is above.
    if (focused) {
      super.onWindowFocusChanged(focused);
    }
  }
}
