/*
 * Draws its text rotated clockwise by an angle read from the layout's styled attributes, turning
 * the canvas about the view's centre before the normal TextView drawing.
 */
package com.branovo.jiecaone.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import com.branovo.jiecaone.R;

/**
 * <p>
 * 类说明：指定textview里面字体显示角度/方向
 * </p>
 */
public class RotateTextView extends TextView {
    //方向参数，角度用顺时针设置
    private int angle;

    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.RotateTextView);
        // Index 0 is the view's first styleable attribute; when it is missing the default is 0,
        // meaning no rotation.
        angle = typedArray.getInteger(0, 0);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Anti-aliasing and bitmap filtering smooth the edges of the rotated text.
        canvas.setDrawFilter(drawFilter);
        //逆时针旋转 然后顺时针对应的度数就是逆时针设置的值
        canvas.rotate(-angle, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        super.onDraw(canvas);
    }

}
