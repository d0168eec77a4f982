/*
 * Holds a fraction 进度 from 0 to 1, set either by 设进度 or by touch, and onDraw maps it onto the
 * width left after reserving one thumb radius at each end. Touch down and move update and redraw
 * it; only ACTION_UP sends it to the listener.
 */
package yy.pak1314;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/** 播放进度条：细轨道 + 已播段 + 圆形拖柄；松手时把所在比例(0..1)交给 setOnSeekListener。 */
public class MusicSlider extends View {

    public interface OnSeekListener { void onSeek(float fraction); }

    private final Paint 轨 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint 已播 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint 柄 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float 进度 = 0f;
    private OnSeekListener 回调;

    public MusicSlider(Context c) {
        super(c);
        轨.setColor(0x40FFFFFF);
        已播.setColor(0xFFFFFFFF);
        柄.setColor(0xFFFFFFFF);
    }

    public void setOnSeekListener(OnSeekListener l) { 回调 = l; }

    /** 程序化设进度(0..1)，不触发回调。 */
    public void 设进度(float f) {
        f = Math.max(0f, Math.min(1f, f));
        // Out-of-range values are clamped first; an unchanged value skips the redraw.
        if (f == 进度) return;
        进度 = f;
        invalidate();
    }

    public float 进度() { return 进度; }

    /**
     * The thumb radius is one fifth of the height: a 50 px view gets a 10 px thumb.
     */
    private float 半径() { return getHeight() / 5f; }

    private float 比例(float x) {
        float r = 半径(), w = getWidth() - 2 * r;
        // Maps x onto the track from r to width-r: width 300 and r 10 put x=155 at 145/280 ≈ 0.52;
        // a track of zero or negative width gives 0.
        return w <= 0 ? 0f : Math.max(0f, Math.min(1f, (x - r) / w));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Stops the parent from taking over the gesture while dragging.
                getParent().requestDisallowInterceptTouchEvent(true);
                进度 = 比例(e.getX()); invalidate(); return true;
            case MotionEvent.ACTION_UP:
                进度 = 比例(e.getX()); invalidate();
                if (回调 != null) 回调.onSeek(进度);
                performClick();
                return true;
            // A cancelled drag keeps the dragged position on screen but does not report it.
            case MotionEvent.ACTION_CANCEL: return true;
        }
        return super.onTouchEvent(e);
    }

    @Override public boolean performClick() { return super.performClick(); }

    @Override protected void onDraw(Canvas c) {
        // The track is r/2.5 thick but never thinner than 2 px.
        float r = 半径(), cy = getHeight() / 2f, h = Math.max(2f, r / 2.5f);
        float x0 = r, x1 = getWidth() - r, x = x0 + (x1 - x0) * 进度;
        c.drawRoundRect(x0, cy - h / 2, x1, cy + h / 2, h, h, 轨);
        c.drawRoundRect(x0, cy - h / 2, x, cy + h / 2, h, h, 已播);
        c.drawCircle(x, cy, r, 柄);
    }
}
