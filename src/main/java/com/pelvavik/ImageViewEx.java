/*
 * Sizes the image to the offered width and keeps the drawable's aspect ratio when scaleImage is
 * set, and otherwise uses ImageView's own measuring.
 */
package com.pelvavik;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewEx extends ImageView {

	// Fill the width given and keep the image's aspect ratio
	public boolean scaleImage = false;
	
	public ImageViewEx(Context context) 
	{
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		Drawable drawable = getDrawable();
		if(scaleImage && drawable != null && drawable.getIntrinsicWidth() > 0)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Height is width times the ratio, truncated: 800 px with a 728 by 90 drawable gives
			// 98. The width check above keeps this from dividing by zero.
			setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
