/*
 * Receives the outcome of an image load and load-progress updates.
 */
package com.branovo.jiecaone.control.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ILoadImgCallback {  
	public void imageLoaded(Bitmap bitmap,ImageView imageview,boolean isLoadSuc); 
	public void onLoading(int progress);
}
