package yy.pak1314;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

/** 自定义 Drawable 公共基类:子类实现 onDraw 完成绘制。 */
public abstract class LuaDrawable extends Drawable {

    /** 自定义绘制。
     *  @param canvas 画布
     *  @param view   关联的 View,可能为 null
     */
    public abstract void onDraw(Canvas canvas, View view);

    /**
     * No view is known here, so subclasses must handle view == null.
     */
    @Override public void draw(Canvas canvas) {
        // 无关联 View,传 null
        onDraw(canvas, null);
    }

    /** 忽略 alpha 与颜色滤镜设置 */
    @Override public void setAlpha(int alpha)  {}
    @Override public void setColorFilter(ColorFilter cf) {}
    /**
     * Always reported as translucent, whatever the subclass draws.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
