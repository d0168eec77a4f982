/*
 * A horizontal slider view that draws a rounded track, a gradient fill up to the current value and
 * a white thumb that grows slightly while pressed. The value is an int from 0 to 最大值. A touch maps
 * the finger's x, taken between the two side margins, onto that range, and 回调 fires only when the
 * rounded value changes. 开始回调 fires on each press, before the first value update. onDraw and 移到
 * use the same margin math, so the thumb centre sits exactly where a touch sets the value. The
 * press amount 按压 is animated between 0 and 1 and scales the thumb and centre dot.
 */
package yy.pak1314;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class FovSlider extends View {
        private static final int 蓝 = 0xFF2C8BFF;
        private static final int 蓝浅 = 0xFF6FB8FF;
        private static final int 轨色 = 0xFFE7EDF4;

        private final Paint 漆 = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF 矩形 = new RectF();
        private LinearGradient 渐变;
        private int 渐变左 = -1, 渐变宽 = -1;

        /**
         * Defaults to 250 of 400; setMax, setValue and 移到 keep 0 ≤ 当前值 ≤ 最大值 and 最大值 ≥ 1.
         */
        private int 最大值 = 400, 当前值 = 250;
        private boolean 拖动中 = false;

        // 按压动画进度
        private float 按压 = 0f; // 0~1
        private ValueAnimator 按压动画;

        // 尺寸
        private float 轨高 = UI.dp(5.5f);
        private float 点半径 = UI.dp(6.5f);   // 白色拇指半径
        private float 内点半径 = UI.dp(2.6f); // 中心点半径
        private float 边距 = UI.dp(7.5f);

        private OnChange 回调;
        private Runnable 开始回调;
        public interface OnChange { void onChange(int v); }

        public FovSlider(Context c) { 
            super(c); 
            setClickable(true); 
        }

        public void setMax(int m) { 
            // Values below 1 become 1 and the current value is clamped again, e.g. 250 with
            // setMax(100) becomes 100; no callback fires.
            if (m < 1) 
                m = 1; 
            最大值 = m; 
            当前值 = Math.max(0, Math.min(当前值, m)); 
            invalidate(); 
        }
        public int getValue() { 
            return 当前值; 
        }
        public void setValue(int v) { 
            // Programmatic changes are clamped and redrawn but do not fire 回调.
            当前值 = Math.max(0, Math.min(v, 最大值)); 
            invalidate(); 
        }
        public void setOnChange(OnChange cb) { 
            回调 = cb; 
        }
        public void setOnStartTouch(Runnable r) { 
            开始回调 = r; 
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // An exact width is used as given; otherwise the width is at least 60 dp, and the
            // height is 24 dp unless set exactly.
            int wantW = MeasureSpec.getSize(wSpec);
            int wantH = UI.dp(24f);
            setMeasuredDimension(MeasureSpec.getMode(wSpec) == MeasureSpec.EXACTLY ? wantW 
                                 : Math.max(wantW, UI.dp(60f)),
                                 MeasureSpec.getMode(hSpec) == MeasureSpec.EXACTLY ?
                                 MeasureSpec.getSize(hSpec) : wantH);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            渐变宽 = w;
            渐变左 = 0; 
            // The gradient spans the same x range as the track, so a short fill shows only the
            // lighter start; the +1 keeps the range non-empty on very narrow views.
            float x0 = 边距, x1 = Math.max(x0 + 1, w - 边距);
            渐变 = new LinearGradient(x0, 0, x1, 0, 蓝浅, 蓝, Shader.TileMode.CLAMP);
        }

        @Override
        protected void onDraw(Canvas g) {
            float cy = getHeight() / 2f;
            float x0 = 边距, x1 = Math.max(x0 + 1, getWidth() - 边距);
            float radius = 轨高 / 2f;

            // 轨道
            矩形.set(x0, cy - radius, x1, cy + radius);
            漆.setShader(null); 
            漆.setStyle(Paint.Style.FILL); 
            漆.setColor(轨色);
            g.drawRoundRect(矩形, radius, radius, 漆);

            // 填充
            float percent = (最大值 <= 0) ? 0f : (float) 当前值 / 最大值;
            // Example: x0 = 20, x1 = 280 and 250 of 400 give 0.625, so fillX = 20 + 260 * 0.625 =
            // 182.5.
            float fillX = x0 + (x1 - x0) * percent;

            // The fill is drawn only when it is longer than the track's corner radius, so a
            // near-zero value leaves just the bare track.
            if (fillX > x0 + radius) {
                矩形.set(x0, cy - radius, fillX, cy + radius);
                漆.setShader(渐变); 
                g.drawRoundRect(矩形, radius, radius, 漆); 
                漆.setShader(null);
            }

            // 拇指（白，按压放大一点点）
            float rMax = 点半径 * (1f + 0.14f * 按压);
            漆.setStyle(Paint.Style.FILL); 
            漆.setColor(0xFFFFFFFF);
            g.drawCircle(fillX, cy, rMax, 漆);

            // 描边
            漆.setStyle(Paint.Style.STROKE); 
            漆.setStrokeWidth(UI.dp(1.4f)); 
            漆.setColor(蓝);
            // Insets the ring by half its 1.4 dp stroke, so its outer edge lines up with the white
            // disc.
            g.drawCircle(fillX, cy, rMax - UI.dp(0.7f), 漆);

            // 中心点（按压更明显）
            漆.setStyle(Paint.Style.FILL); 
            漆.setColor(蓝);
            g.drawCircle(fillX, cy, 内点半径 * (1f + 0.10f * 按压), 漆);
        }

        private void 移到(float x) {
            float x0 = 边距, x1 = Math.max(x0 + 1, getWidth() - 边距);
            // The inverse of the fill math in onDraw, clamped to 0..1 and rounded: with the
            // example numbers, x = 182.5 maps back to 250. The callback fires only when the value
            // changes, so small moves within one step are silent.
            float v = (x - x0) / (x1 - x0); 
            if (v < 0) 
                v = 0; 
            if (v > 1) 
                v = 1;
            int nv = Math.round(v * 最大值);
            if (nv != 当前值) { 
                当前值 = nv; 
                invalidate(); 
                if (回调 != null) 
                    回调.onChange(nv); 
            }
        }

        private void 动按压(float target) {
            // Cancelling first lets a quick release start from the current 按压 value, so two
            // animators never run at once.
            if (按压动画 != null) { 
                按压动画.cancel(); 
                按压动画 = null; 
            }
            ValueAnimator anim0 = ValueAnimator.ofFloat(按压, target);
            anim0.setDuration(130);
            anim0.setInterpolator(new DecelerateInterpolator(1.6f));
            anim0.addUpdateListener(anim -> { 
                按压 = (float) anim.getAnimatedValue(); 
                invalidate(); 
            });
            anim0.start();
            按压动画 = anim0;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                // Stops the parent from stealing the drag; the start callback runs before the
                // first 移到, so listeners see the press before any value change.
                case MotionEvent.ACTION_DOWN:
                    拖动中 = true;
                    if (getParent() != null) 
                        getParent().requestDisallowInterceptTouchEvent(true);
                    动按压(1f);
                    if (开始回调 != null) 
                        开始回调.run();
                    移到(e.getX());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (拖动中) 
                        移到(e.getX());
                    return true;
                case MotionEvent.ACTION_UP:
                    // A release applies the final position and then falls through to the shared
                    // clean-up; a cancel skips the move and only cleans up.
                    if (拖动中) 
                        移到(e.getX());
                    // 继续执行抬起/取消的收尾
                case MotionEvent.ACTION_CANCEL:
                    拖动中 = false; 
                    动按压(0f);
                    if (getParent() != null) 
                        getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
            }
            return super.onTouchEvent(e);
        }
    }
