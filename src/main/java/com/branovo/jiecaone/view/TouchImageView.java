/*
 * Both gestures edit the same image matrix: each change copies the current image matrix into
 * mMatrix, post-applies a scale or a translation and sets it back, so pinch zoom and panning
 * accumulate. The scale detector sees every touch event first, and panning runs only when it is
 * idle and one finger is down.
 */
package com.branovo.jiecaone.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可以用两指缩放、单指拖动的ImageView，缩放和位置都在它的matrix里
 */
public class TouchImageView extends ImageView {

	private final Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final PointF mLast = new PointF();
	private float mMinScale = 1f;
	private float mMaxScale = 3f;
	private ScaleGestureDetector mScaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getCurrentScale();
				// Clamps the factor so the new scale stays within the bounds: at scale 2.5 with
				// max 3, a requested 1.5 becomes 1.2, giving exactly 3.0.
				float factor = Math.max(mMinScale / scale, Math.min(mMaxScale / scale, detector.getScaleFactor()));
				mMatrix.set(getImageMatrix());
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLast.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				mMatrix.set(getImageMatrix());
				mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
				setImageMatrix(mMatrix);
			}
			// Updated on every move, pinch included, so a pan after lifting one finger starts from
			// the current point without a jump.
			mLast.set(event.getX(), event.getY());
			break;
		default:
			break;
		}
		// Always consuming keeps the rest of the gesture coming to this view.
		return true;
	}

	/** 图片的原始宽度，没有图片时为0 */
	public int getBitmapWidth() {
		Drawable d = getDrawable();
		return d == null || d.getIntrinsicWidth() < 0 ? 0 : d.getIntrinsicWidth();
	}

	public float getCurrentScale() {
		getImageMatrix().getValues(mValues);
		// Only the x scale is read, so the bounds assume uniform scaling, which postScale with
		// equal factors preserves.
		return mValues[Matrix.MSCALE_X];
	}

	public float getMinScale() {
		return mMinScale;
	}

	public void setMinScale(float minScale) {
		mMinScale = minScale;
	}

	public float getMaxScale() {
		return mMaxScale;
	}

	public void setMaxScale(float maxScale) {
		mMaxScale = maxScale;
	}
}
