/*
 * Draws five rounded bars across the view; while running, each bar's height follows its own
 * phase-shifted sine of elapsed time, and the view redraws itself every 60 ms; when stopped, all
 * bars sit at 30% height.
 */
package yy.pak1314;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** 声波小图标：几根竖条；运行时随时间起伏，停止时压成静止的矮条。 */
public class 声波视图 extends View {

    private static final int 条数 = 5;
    private final Paint 笔 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean 运行 = false;
    private long 起点 = System.currentTimeMillis();

    public 声波视图(Context c) {
        super(c);
        笔.setColor(0xFFFF2D55);
    }

    /** 开始或停止起伏。 */
    public void 设运行(boolean on) {
        if (on == 运行) return;
        运行 = on;
        // Resetting the start restarts the wave phase, and invalidate starts the 60 ms redraw loop
        // in onDraw again.
        起点 = System.currentTimeMillis();
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // Nine equal cells hold five bars with gaps between them: at width 90, each cell is 10 and
        // the bars start at 0, 20, 40, 60 and 80.
        float 格 = w / (float) (条数 * 2 - 1), t = (System.currentTimeMillis() - 起点) / 1000f;
        for (int i = 0; i < 条数; i++) {
            float k = 运行 ? 0.35f + 0.65f * (float) Math.abs(Math.sin(t * 5f + i * 1.3f)) : 0.3f;
            float bh = h * k, x = i * 格 * 2;
            c.drawRoundRect(x, (h - bh) / 2f, x + 格, (h + bh) / 2f, 格 / 2f, 格 / 2f, 笔);
        }
        if (运行) postInvalidateDelayed(60);
    }
}
