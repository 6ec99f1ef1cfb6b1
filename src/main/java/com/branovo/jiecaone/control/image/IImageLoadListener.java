package com.branovo.jiecaone.control.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 *  描述：图片加载监听
 */
public interface IImageLoadListener 
{
	/** 图片加载完毕 */
	public void onImageLoaded(Bitmap bitmap,ImageView imageView);
}
