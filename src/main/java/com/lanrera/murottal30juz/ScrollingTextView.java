/*
 * Lets a TextView's marquee keep running without real focus: isFocused always answers true, and
 * losses of view or window focus are not passed on to TextView.
 */
package com.lanrera.murottal30juz;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/** TextView that always reports itself as focused so that its marquee keeps scrolling. */
public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context)
	{
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
    public boolean isFocused()
	{
		return true;
	}

	@Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// Only a gain of focus reaches TextView, so it never sees this view lose focus.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
    public void onWindowFocusChanged(boolean focused)
	{
		// The same rule for window focus: a loss is dropped.
		if (focused)
			super.onWindowFocusChanged(focused);
	}
}
