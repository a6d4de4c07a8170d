package com.lanrera.murottal30juz;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Shows a podcast's background image.
 */
public class ImageLoader
{
	/** Shows the drawable drawableId of resources in imageView. */
	public static void loadImage(ImageView imageView, Resources resources, int drawableId)
	{
		imageView.setImageDrawable(resources.getDrawable(drawableId));
	}
}
