/*
 * Draws a vertically scrolling list of timed lyric lines and keeps the line for the current
 * playback position centred and enlarged. Callers load lines with 设歌词, then pass positions to 设位置
 * (animated) or 立即对齐 (instant). Both pick the last line whose time is at or before the position,
 * and 对齐 turns that index into a clamped scroll offset 滚动Y, which onDraw subtracts from every
 * row's centre. Two ValueAnimators write 滚动Y and 当前尺度 and redraw on each frame. A tap maps its y
 * plus 滚动Y back to a row and hands that row's time to the listener.
 */
package yy.pak1314;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;
import java.util.List;

/** 滚动歌词：当前行居中、放大；高亮用主题色；平滑滚动动画。 */
public class LyricView extends View {

    /**
     * The position lookup scans from the end for the first line at or before the position, so
     * lines are expected in ascending 时间ms order.
     */
    public static class LyricLine {
        public final long 时间ms;
        public final String 文本;
        public LyricLine(long 时间ms, String 文本) { this.时间ms = 时间ms; this.文本 = 文本; }
    }

    public interface OnLineClickListener { void 跳到(long timeMs); }

    private static final int 主题色 = 0xFFFF2D55;

    private final Paint 当前笔 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint 普通笔 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint 提示笔 = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final List<LyricLine> 行表 = new ArrayList<>();
    /**
     * -1 means no line has been reached yet, either because the position is earlier than the first
     * line's time or because no lines are loaded.
     */
    private int 当前行 = -1;
    private float 滚动Y = 0f;
    private float 目标Y = 0f;
    /**
     * Fixed row height; every index-to-pixel conversion in drawing, alignment and tap handling
     * uses it.
     */
    private float 行高;

    private ValueAnimator 滚动动画;
    private ValueAnimator 尺度动画;
    private float 当前尺度 = 1.0f;

    private boolean 深色 = false;
    private OnLineClickListener 回调;
    private boolean 已布局 = false;

    public LyricView(Context c) {
        super(c);
        setClickable(true);
        行高 = dp(42);
        当前笔.setColor(主题色);
        当前笔.setTextSize(sp(18));
        当前笔.setTextAlign(Paint.Align.CENTER);
        当前笔.setFakeBoldText(true);
        普通笔.setTextAlign(Paint.Align.CENTER);
        提示笔.setTextAlign(Paint.Align.CENTER);
        设深色(false);
    }

    public void 设深色(boolean dark) {
        深色 = dark;
        普通笔.setColor(dark ? 0x99FFFFFF : 0x998E8E93);
        普通笔.setTextSize(sp(14));
        提示笔.setColor(dark ? 0x66FFFFFF : 0x668E8E93);
        提示笔.setTextSize(sp(12.5f));
        invalidate();
    }

    public void 设行点击(OnLineClickListener l) { 回调 = l; }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
    private float sp(float v) { return v * getResources().getDisplayMetrics().scaledDensity; }

    public void 设歌词(List<LyricLine> lines) {
        行表.clear();
        if (lines != null) 行表.addAll(lines);
        当前行 = -1;
        滚动Y = 0f;
        目标Y = 0f;
        invalidate();
    }

    /** 根据播放位置设当前行，并平滑滚动对齐到中心。 */
    public void 设位置(long posMs) {
        if (行表.isEmpty()) return;
        int idx = -1;
        for (int i = 行表.size() - 1; i >= 0; i--) {
            if (posMs >= 行表.get(i).时间ms) { idx = i; break; }
        }
        // Returning early when the index is unchanged keeps frequent position updates from
        // restarting the pop and scroll animations.
        if (idx == 当前行) return;
        当前行 = idx;
        起尺度动画();
        对齐(idx, true);
        invalidate();
    }

    private void 起尺度动画() {
        if (尺度动画 != null) 尺度动画.cancel();
        当前尺度 = 0.86f;
        // The scale overshoots from 0.86 to 1.04, then settles at 1.0.
        ValueAnimator a = ValueAnimator.ofFloat(0.86f, 1.04f, 1.0f);
        a.setDuration(380);
        a.setInterpolator(new OvershootInterpolator(0.8f));
        a.addUpdateListener(anim -> { 当前尺度 = (float) anim.getAnimatedValue(); invalidate(); });
        a.start();
        尺度动画 = a;
    }

    private void 对齐(int idx, boolean anim) {
        if (idx < 0 || idx >= 行表.size()) return;
        // Example: with idx 5, 行高 100px and height 800, the row centre is 550 and the target is
        // 150. The target is clamped to the range 0 to lines × 行高 − height.
        float 内容高 = idx * 行高 + 行高 / 2f;
        目标Y = 内容高 - getHeight() / 2f;
        if (目标Y < 0) 目标Y = 0;
        float 最大 = Math.max(0, 行表.size() * 行高 - getHeight());
        if (目标Y > 最大) 目标Y = 最大;
        // Before layout the height is 0, so the offset is set directly; onSizeChanged realigns
        // once the real height is known.
        if (!anim || getHeight() == 0) { 滚动Y = 目标Y; invalidate(); return; }
        // The running scroll is cancelled so that two animators never write 滚动Y at once.
        if (滚动动画 != null) 滚动动画.cancel();
        ValueAnimator v = ValueAnimator.ofFloat(滚动Y, 目标Y);
        v.setDuration(420);
        v.setInterpolator(new DecelerateInterpolator(1.6f));
        v.addUpdateListener(a -> { 滚动Y = (float) a.getAnimatedValue(); invalidate(); });
        v.start();
        滚动动画 = v;
    }

    /** 直接瞬移到某时间点。 */
    public void 立即对齐(long posMs) {
        if (行表.isEmpty()) return;
        int idx = -1;
        for (int i = 行表.size() - 1; i >= 0; i--) {
            if (posMs >= 行表.get(i).时间ms) { idx = i; break; }
        }
        // Unlike 设位置, this always realigns, without an unchanged-index check or the scale pop.
        当前行 = idx;
        对齐(idx, false);
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        已布局 = true;
        // The target offset depends on the height, so a resize recentres the current line.
        if (当前行 >= 0) 对齐(当前行, false);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        if (行表.isEmpty()) {
            String 提示 = "暂无歌词";
            canvas.drawText(提示, getWidth() / 2f, h / 2f - (提示笔.descent() + 提示笔.ascent()) / 2f, 提示笔);
            return;
        }
        // Only visible rows are drawn, plus one extra on each side. Example: with 滚动Y 250, 行高 100
        // and h 800, rows 1 to 11 are drawn.
        int 起 = Math.max(0, (int) (滚动Y / 行高) - 1);
        int 止 = Math.min(行表.size() - 1, (int) ((滚动Y + h) / 行高) + 1);
        float 最大文字宽 = getWidth() - dp(24);
        for (int i = 起; i <= 止; i++) {
            LyricLine line = 行表.get(i);
            float y = i * 行高 + 行高 / 2f - 滚动Y;
            // With no current line, distance is measured from row 0.
            int 距 = Math.abs(i - Math.max(当前行, 0));
            boolean 是当前 = (i == 当前行);

            // 依据距离与位置计算透明度
            float 基透明 = 是当前 ? 1.0f : (距 == 1 ? 0.55f : (距 == 2 ? 0.36f : 0.22f));
            // Rows within 1.2 row heights of the top or bottom edge fade linearly. Rows past an
            // edge get a negative factor, which is clamped to zero.
            float 边缘淡 = Math.min(1f, Math.min(y, h - y) / (行高 * 1.2f));
            float alpha = 基透明 * Math.max(0, Math.min(1f, 边缘淡));
            if (alpha <= 0.02f) continue;

            Paint p = 是当前 ? 当前笔 : 普通笔;
            // 长歌词自适应缩字以免溢出（按字号比例估算宽度）
            String txt = line.文本;
            float sz = p.getTextSize();
            float 缩 = sz;
            // Width is estimated by scaling the measured width by the size ratio. The size shrinks
            // in 0.5sp steps, with a floor of 10sp.
            while (缩 > sp(10) && p.measureText(txt) * 缩 / sz > 最大文字宽) {
                缩 -= sp(0.5f);
            }
            // The paints are shared across rows, so size and alpha are restored after each row is
            // drawn.
            float 原 = p.getTextSize();
            int 原透明 = p.getAlpha();
            p.setTextSize(缩);
            p.setAlpha((int) (alpha * 原透明));
            float baseline = y - (p.descent() + p.ascent()) / 2f;

            if (是当前) {
                canvas.save();
                canvas.scale(当前尺度, 当前尺度, getWidth() / 2f, y);
                canvas.drawText(txt, getWidth() / 2f, baseline, p);
                canvas.restore();
            } else {
                canvas.drawText(txt, getWidth() / 2f, baseline, p);
            }
            p.setTextSize(原);
            p.setAlpha(原透明);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP && 回调 != null && !行表.isEmpty()) {
            float 内容y = e.getY() + 滚动Y;
            // This inverts the row-centre formula. Example: with y 330, 滚动Y 150 and 行高 100, (480 −
            // 50) / 100 = 4.3, which rounds to row 4.
            int idx = Math.round((内容y - 行高 / 2f) / 行高);
            if (idx >= 0 && idx < 行表.size()) {
                回调.跳到(行表.get(idx).时间ms);
                performClick();
                return true;
            }
        }
        return super.onTouchEvent(e);
    }
}
