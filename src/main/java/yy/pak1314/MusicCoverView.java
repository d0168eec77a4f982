/*
 * Clips the image's drawing to a circle or a rounded rectangle. 重建 stores that outline in 形 and is
 * run again whenever the radius or the view size changes.
 */
package yy.pak1314;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * 封面视图：绘制前用 {@code canvas.clipPath} 把图片裁成圆形或圆角矩形。
 */
public class MusicCoverView extends ImageView {

    private float 圆角 = 0f;
    private final Path 形 = new Path();

    public MusicCoverView(Context ctx) {
        super(ctx);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** 设圆角半径（像素）；不大于 0.5 时裁成正圆，否则裁成圆角矩形。 */
    public void 设圆角(float radius) {
        圆角 = Math.max(0, radius);
        重建();
        invalidate();
    }

    private void 重建() {
        形.reset();
        int w = getWidth(), h = getHeight();
        // Before layout the path stays empty, so onDraw draws unclipped until onSizeChanged
        // rebuilds it.
        if (w <= 0 || h <= 0) return;
        if (圆角 > 0.5f) {
            形.addRoundRect(0, 0, w, h, 圆角, 圆角, Path.Direction.CW);
        } else {
            // Example: a 200 by 160 view gets a circle of radius 80 centred at (100, 80), so the
            // wider side is cut off.
            形.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        }
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        重建();
    }

    @Override protected void onDraw(Canvas canvas) {
        // Restoring to the saved count undoes the clip, so it does not carry over to drawing done
        // after this view.
        int save = canvas.save();
        if (!形.isEmpty()) canvas.clipPath(形);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
