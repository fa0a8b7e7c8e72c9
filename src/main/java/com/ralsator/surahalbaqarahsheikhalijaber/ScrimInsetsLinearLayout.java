/*
 * LinearLayout version of ScrimInsetsFrameLayout with the same behaviour. It takes the system
 * window insets itself and paints the insetForeground drawable over the top, bottom, left and
 * right inset bands after its children draw. Drawing is enabled in fitSystemWindows only when a
 * drawable was set, and the drawable's callback is held only while the view is attached to a
 * window.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
	private Rect insets;
	private Drawable scrim;
	private Rect scrimBounds = new Rect();
	private OnInsetsCallback insetsCallback;
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
	{
		
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs, defStyleAttr);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		// Reuses the ScrimInsetsFrameLayout styleable, so both layouts take the same
		// insetForeground attribute.
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (typedArray == null)
		{
			return;
		}
		scrim = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		typedArray.recycle();
		// Drawing stays off until fitSystemWindows supplies insets and finds a scrim.
		setWillNotDraw(true);
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null)
		{
			if (scrim != null)
			{
				// The scroll translation keeps the bands at the visible edges, and restoreToCount
				// removes it. Example: in a 720 by 1280 view with insets left 48 and top 24, the
				// left band is (0,24,48,1280).
				final int sc = canvas.save();
				canvas.translate(getScrollX(), getScrollY());
				// Top
				scrimBounds.set(0, 0, width, insets.top);
				scrim.setBounds(scrimBounds);
				scrim.draw(canvas);
				// Bottom
				scrimBounds.set(0, height - insets.bottom, width, height);
				scrim.setBounds(scrimBounds);
				scrim.draw(canvas);
				// Left
				scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
				scrim.setBounds(scrimBounds);
				scrim.draw(canvas);
				// Right
				scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
				scrim.setBounds(scrimBounds);
				scrim.draw(canvas);
				canvas.restoreToCount(sc);
			}
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (scrim != null)
		{
			// The drawable can invalidate this view only while attached; detaching clears the
			// callback.
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (scrim != null)
		{
			scrim.setCallback(null);
		}
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// The stored insets feed draw, and returning true consumes them instead of passing them
		// on.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}
	public void setOnInsetsCallback(OnInsetsCallback callback)
	{
		this.insetsCallback = callback;
	}
	
	public interface OnInsetsCallback
	{
		
	}

}
