/*
 * A checkbox drawn as a sliding switch, made of a track bitmap, a mask clipped to the track at the
 * thumb, and a thumb bitmap, all placed from the thumb's centre x held in position. A touch either
 * drags the thumb or counts as a tap. A tap goes through performClick, and a drag ends by
 * animating toward the side the thumb was left on; both paths call animateTo, which starts a
 * SwitchAnimationRunnable. stepAnimation moves the thumb one step per call. On reaching an end it
 * stops the animation and posts a SetCheckedRunnable with the final state, and setChecked snaps
 * the thumb, redraws and notifies both listeners.
 */
package com.branovo.jiecaone.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CheckBox;

import com.ralnevio.v4.util.ThemeUtils;
import com.branovo.jiecaone.R;

/**
 * <p>类说明：选择button
 * </p>
 */
public class SwitchButton extends CheckBox {

  private Bitmap thumbPressed;
  private Bitmap thumbNormal;
  private Bitmap track;
  private Bitmap mask;

  private Paint paint;

  private Bitmap thumb;

  private float thumbWidth;
  private float trackWidth;
  private float trackHeight;
  /**
   * Centre x of the thumb, kept between uncheckedPosition and checkedPosition; thumbX is derived
   * from it for drawing.
   */
  private float position;
  private float downX;
  private float downY;
  private int alpha = 255;

  private float checkedPosition;
  private float uncheckedPosition;

  /**
   * Set during a drag when the thumb centre lies left of the track's midpoint; on release the
   * switch then animates to unchecked.
   */
  private boolean targetOff;
  /**
   * The resting centre when the press began, so a drag moves the thumb relative to where it was.
   */
  private float pressStartPosition;
  private float thumbX;

  private int touchSlop;
  private int clickTimeout;

  private final int opaqueAlpha = 255;

  private OnCheckedChangeListener checkedChangeListener;
  private boolean checked;

  private PerformClickRunnable clickRunnable;

  boolean animating;
  private float animStep;
  private float animPosition;
  private final float animSpeedDp = 350;
  private float animSpeedPx;
  private final float paddingDp = 15;
  private float paddingPx;

  private RectF bounds;

  private PorterDuffXfermode xfermode;

  /**
   * Guards the listener calls in setChecked, so a listener that changes the state again does not
   * start a nested notification.
   */
  private boolean notifying;
  private OnCheckedChangeListener widgetCheckedListener;
  private ViewParent parentView;

  public SwitchButton(final Context context) {
    this(context, null);
  }

  public SwitchButton(final Context context, final AttributeSet attrs) {
    this(context, attrs, android.R.attr.checkboxStyle);
  }

  public SwitchButton(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * Turns a centre x into the bitmap's left edge; a 40px thumb centred at 82 is drawn from 62.
   */
  private float toThumbX(final float pos) {
    return pos - (thumbWidth / 2);
  }

  /**
   * Keeps a scrolling parent from taking over the gesture while the thumb is being dragged.
   */
  private void disallowParentIntercept() {
    parentView = getParent();
    if (null != parentView) {
      parentView.requestDisallowInterceptTouchEvent(true);
    }
  }

  private void init(final Context context) {
    paint = new Paint();
    paint.setColor(0xffffffff);
    final Resources resources = context.getResources();
    // A release counts as a tap only within this many milliseconds of the press.
    clickTimeout = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    mask = BitmapFactory.decodeResource(resources, ThemeUtils.getResourceId(getContext(), R.attr.switch_mask));
    thumbPressed = BitmapFactory.decodeResource(resources, R.drawable.switch_pressed_holo_light);
    thumbNormal = BitmapFactory.decodeResource(resources, R.drawable.switch_normal_holo_light);
    track = BitmapFactory.decodeResource(resources, R.drawable.switch_bg_holo_light);

    thumb = thumbNormal;

    thumbWidth = thumbPressed.getWidth();

    trackWidth = track.getWidth();
    trackHeight = track.getHeight();

    // Positions are thumb-centre x values, checked at the right end as the drag and the animation
    // expect. Example: a 40px thumb on a 100px track gives checked 82 and unchecked 18.
    checkedPosition = trackWidth - (thumbWidth / 2) + 2;
    uncheckedPosition = (thumbWidth / 2) - 2;

    // checked already holds the state the layout declared, set by the parent constructor.
    position = checked ? checkedPosition : uncheckedPosition;
    thumbX = toThumbX(position);

    final float density = getResources().getDisplayMetrics().density;
    // Converted to whole pixels with rounding: at density 2, 350dp/s becomes 700px/s and the 15dp
    // padding becomes 30px.
    animSpeedPx = (int) (density * animSpeedDp + 0.5f);
    paddingPx = (int) (density * paddingDp + 0.5f);

    bounds = new RectF(0, paddingPx, track.getWidth(), track.getHeight() + paddingPx);

    xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
  }

  /**
   * At 700px/s each step moves 11.2px, positive toward checked and negative toward unchecked,
   * starting from the thumb's current position.
   */
  private void animateTo(final boolean isChecked) {
    animating = true;
    // 每帧约 16ms 的位移
    animStep =
            (isChecked ? animSpeedPx : -animSpeedPx) * 16 / 1000.0f;
    animPosition = position;
    new SwitchAnimationRunnable(this).run();
  }

  private void stopAnimation() {
    animating = false;
  }

  private void setPosition(final float pos) {
    position = pos;
    thumbX = toThumbX(position);
    invalidate();
  }

  /**
   * Advances one step and clamps at either end. Reaching an end stops the animation and posts the
   * final state 10ms later instead of setting it at once.
   */
  final void stepAnimation() {
    animPosition += animStep;
    if (animPosition >= checkedPosition) {
      stopAnimation();
      animPosition = checkedPosition;
      setCheckedDelayed(true);
    } else if (animPosition <= uncheckedPosition) {
      stopAnimation();
      animPosition = uncheckedPosition;
      setCheckedDelayed(false);
    }
    setPosition(animPosition);
  }

  private void setCheckedDelayed(final boolean newChecked) {
    postDelayed(new SetCheckedRunnable(this, newChecked), 10);
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    final Canvas bitmapCanvas = canvas;
    // Drawing into an offscreen layer lets the SRC_IN mask combine only with the track pixels, and
    // applies the enabled or disabled alpha to the whole switch when the layer is restored.
    bitmapCanvas.saveLayerAlpha(bounds, alpha, Canvas.ALL_SAVE_FLAG);
    bitmapCanvas.drawBitmap(track, 0, paddingPx, paint);
    // With SRC_IN the mask appears only where the track is opaque.
    paint.setXfermode(xfermode);
    bitmapCanvas.drawBitmap(mask, thumbX, paddingPx, paint);
    paint.setXfermode(null);
    bitmapCanvas.drawBitmap(thumb, thumbX, paddingPx, paint);
    bitmapCanvas.restore();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // The size comes from the track bitmap alone, padded above and below; the measure specs are
    // not consulted.
    setMeasuredDimension((int) trackWidth, (int) (trackHeight + 2 * paddingPx));
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    final int actionMasked = event.getAction();
    final float eventX = event.getX();
    final float eventY = event.getY();
    final float dx = Math.abs(eventX - downX);
    final float dy = Math.abs(eventY - downY);
    switch (actionMasked) {

      case MotionEvent.ACTION_DOWN:
        disallowParentIntercept();
        downX = eventX;
        downY = eventY;
        thumb = thumbPressed;
        pressStartPosition = checked ? checkedPosition : uncheckedPosition;
        break;

      case MotionEvent.ACTION_UP:
        thumb = thumbNormal;
        final float eventTime = event.getEventTime() - event.getDownTime();
        // Movement under the touch slop on both axes, together with a short press, counts as a
        // tap; anything else is a drag.
        if (dy < touchSlop && dx < touchSlop && eventTime < clickTimeout) {
          if (null == clickRunnable) {
            clickRunnable = new PerformClickRunnable(this);
          }

          // post fails when the runnable cannot be queued, and the click then runs at once.
          if (!post(clickRunnable)) {
            performClick();
          }
        } else {
          // A drag ends on whichever side of the midpoint the thumb was last moved to.
          animateTo(!targetOff);
        }
        break;

      case MotionEvent.ACTION_MOVE:
        final float eventT = event.getEventTime() - event.getDownTime();
        // Example with ends 18 and 82: pressing while unchecked and moving 40px right gives 58,
        // past the midpoint 50, so targetOff becomes false.
        position = pressStartPosition + event.getX() - downX;
        if (position <= uncheckedPosition) {
          position = uncheckedPosition;
        }
        if (position >= checkedPosition) {
          position = checkedPosition;
        }
        targetOff =
                position < (uncheckedPosition + (checkedPosition - uncheckedPosition) / 2) ? true : false;
        thumbX = toThumbX(position);
        break;
    }

    invalidate();
    // Returning false on ACTION_DOWN while disabled stops the rest of that gesture from reaching
    // this view.
    return isEnabled();
  }

  @Override
  public boolean performClick() {
    // A click animates to the opposite state rather than switching at once.
    animateTo(!checked);
    return true;
  }

  @Override
  public void setChecked(final boolean isChecked) {
    // Setting the current state again changes nothing and notifies no one.
    if (checked != isChecked) {
      checked = isChecked;
      position = checked ? checkedPosition : uncheckedPosition;
      thumbX = toThumbX(position);
      invalidate();

      if (!notifying) {
        notifying = true;
        if (null != checkedChangeListener) {
          checkedChangeListener.onCheckedChanged(this, checked);
        }
        if (null != widgetCheckedListener) {
          widgetCheckedListener.onCheckedChanged(this, checked);
        }
        notifying = false;
      }
    }
  }

  @Override
  public void setEnabled(final boolean enabled) {
    alpha = enabled ? opaqueAlpha : opaqueAlpha / 2;
    super.setEnabled(enabled);
  }

  @Override
  public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
    checkedChangeListener = listener;
  }

  void setOnCheckedChangeWidgetListener(final OnCheckedChangeListener listener) {
    widgetCheckedListener = listener;
  }

  @Override
  public void toggle() {
    setChecked(!checked);
  }
}
