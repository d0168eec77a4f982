/*
 * A TextView that reports a fixed pixel size from onMeasure once setFixedSize has set both width
 * and height above zero.
 */
package yy.pak1314;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FixedSizeTextView extends TextView {
	private int 固定宽 = 0;
	private int 固定高 = 0;
	
	public FixedSizeTextView(Context context) {
		super(context);
	}

	public FixedSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setFixedSize(int width, int height) {
		this.固定宽 = width;
		this.固定高 = height;
		requestLayout();
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 在测量时强制应用固定尺寸
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// If either value is zero or negative, the normal TextView measurement is kept.
		if (固定宽 > 0 && 固定高 > 0) {
			setMeasuredDimension(固定宽, 固定高);
		}
	}
}
