/*
 * Draws a record-player tonearm beside a disc and swings it between a lifted angle and a dropped
 * angle. 对准 supplies the disc centre and radius, and until then the negative defaults make onDraw
 * centre a disc of 0.4 times the smaller side. onDraw draws a fixed rest bar first. It then
 * rotates the canvas by angle about the pivot to draw the arm, elbow and note-shaped stylus, and
 * finally restores the canvas to draw the pivot on top. The animated methods run a ValueAnimator
 * from the current angle toward the target, while the immediate ones cancel it and set both values
 * at once.
 */
package yy.pak1314;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/** 黑胶唱臂：支点在唱片右上外侧，唱针尖画成音符形状；可带动画抬起/落下 */
public class TonearmView extends View {
    private static final float liftAngle = -36f;   // 抬起时的旋转角度
    private static final float dropAngle = 54f;    // 落下时的旋转角度

    private ValueAnimator animator;
    /**
     * onDraw renders angle, while target holds where the latest request is heading, so both start
     * lifted.
     */
    private float angle = liftAngle;
    private float target = liftAngle;

    private float discX = -1, discY = -1, discRadius = -1;
    private final Paint armStroke;
    private final Paint armBody;
    private final Paint note;
    private final Paint noteEdge;
    private final Paint pivot;
    private final Paint pivotCenter;
    private final Paint rest;

    public TonearmView(Context c) {
        super(c);
        setWillNotDraw(false);
        armStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        armStroke.setColor(0xA08E8E93);
        armStroke.setStrokeCap(Paint.Cap.ROUND);
        armBody = new Paint(Paint.ANTI_ALIAS_FLAG);
        armBody.setColor(0xFFE8E8ED);
        armBody.setStrokeCap(Paint.Cap.ROUND);
        note = new Paint(Paint.ANTI_ALIAS_FLAG);
        note.setColor(0xFFF5F5F7);
        noteEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
        noteEdge.setColor(0x991C1C1E);
        noteEdge.setStyle(Paint.Style.STROKE);
        pivot = new Paint(Paint.ANTI_ALIAS_FLAG);
        pivot.setColor(0xFFE8E8ED);
        pivotCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
        pivotCenter.setColor(0xFF3A3A3C);
        rest = new Paint(Paint.ANTI_ALIAS_FLAG);
        rest.setColor(0x408E8E93);
    }

    private float dpToPx(float dp) {
        // The 0.5 is added as a rounding bias but the fraction is kept, so 2.2 dp at density 3
        // gives 7.1.
        return dp * getResources().getDisplayMetrics().density + 0.5f;
    }

    /** 告知唱盘圆心与半径，唱臂据此定位 */
    public void 对准(float cx, float cy, float radius) {
        discX = cx; discY = cy; discRadius = radius;
        invalidate();
    }

    /** 放下唱针（带动画） */
    public void 落下() { animateTo(dropAngle); }

    /** 抬起唱针（带动画） */
    public void 抬起() { animateTo(liftAngle); }

    /** 放下唱针（即时，不带动画） */
    public void 立即落下() { if (animator != null) animator.cancel(); angle = dropAngle; target = dropAngle; invalidate(); }

    /** 抬起唱针（即时，不带动画） */
    public void 立即抬起() { if (animator != null) animator.cancel(); angle = liftAngle; target = liftAngle; invalidate(); }

    private void animateTo(float to) {
        // A request for the current target is ignored, so calling 落下 twice does not restart the
        // motion.
        if (Math.abs(to - target) < 0.5f) return;
        target = to;
        if (animator != null) animator.cancel();
        // Starting from angle rather than the old target lets a reversal mid-swing continue
        // smoothly.
        animator = ValueAnimator.ofFloat(angle, to);
        animator.setDuration(420);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> { angle = (float) a.getAnimatedValue(); invalidate(); });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        // ---- 几何：唱片圆心与半径（优先按对准的值，否则居中）----
        float cx = discX >= 0 ? discX : w / 2f;
        float cy = discY >= 0 ? discY : h / 2f;
        // A negative value means the disc has not been aligned yet.
        float R = discRadius >= 0 ? discRadius : Math.min(w, h) * 0.40f;

        // ---- 支点：唱片右上外侧 (0.62R, -0.62R) ----
        final float pivotBiasX = 0.62f;
        final float pivotBiasY = -0.62f;
        final float pivotR = R * 0.085f;
        float px = cx + R * pivotBiasX;
        float py = cy + R * pivotBiasY;

        // ---- 尺寸：主臂长 0.80R ----
        final float armLen = R * 0.80f;
        // The width has a floor, and with R = 300 px at density 3, 0.034R = 10.2 wins over 7.1.
        final float neckW = Math.max(dpToPx(2.2f), R * 0.034f);
        armBody.setStrokeWidth(neckW);
        // The outline is drawn under the body along the same lines, so it is a little wider.
        armStroke.setStrokeWidth(neckW + dpToPx(1.5f));

        // ---- 停靠架：唱片右侧的小圆角条，不随唱臂转动 ----
        float restCenterX = cx + R * 1.04f;
        float restCenterY = cy + R * 0.12f;
        float restW = R * 0.022f;
        float restR = R * 0.020f;
        canvas.drawRoundRect(restCenterX - restW, restCenterY - R * 0.10f,
                restCenterX + restW, restCenterY + restR, restR, restR, rest);

        canvas.save();
        // Positive degrees turn clockwise on screen, and at zero the arm points straight down. At
        // 54 the tip lands near (-0.03R, -0.15R) from the disc centre, on the disc. At -36 it
        // lands near (1.09R, 0.03R), just right of the disc by the rest bar.
        canvas.rotate(angle, px, py);

        // 主臂：从支点竖直向下
        canvas.drawLine(px, py, px, py + armLen, armStroke);
        canvas.drawLine(px, py, px, py + armLen, armBody);

        // 短臂：从支点向右上
        float elbowX = px + R * 0.20f;
        float elbowY = py - R * 0.14f;
        canvas.drawLine(px, py, elbowX, elbowY, armStroke);
        canvas.drawLine(px, py, elbowX, elbowY, armBody);

        // 短臂末端的小圆
        float hCx = px + R * 0.21f;
        float hCy = py - R * 0.15f;
        // This circle sits just past the elbow end, so it caps the short arm.
        canvas.drawCircle(hCx, hCy, neckW * 0.85f, armBody);

        // 音符：符干 + 符尾，符头即唱针
        float noteR = Math.max(dpToPx(3.2f), R * 0.052f);
        float stemLen = R * 0.16f;
        float flag = R * 0.075f;
        // The stem rises from the right edge of the note head, and the head is drawn after the
        // stem so it covers the joint.
        float tipX = px + noteR;
        float tipY = py + armLen;

        canvas.drawLine(tipX, tipY, tipX, tipY - stemLen, armStroke);
        canvas.drawLine(tipX, tipY, tipX, tipY - stemLen, armBody);
        // The flag strokes get no outline pass, only the body paint.
        canvas.drawLine(tipX, tipY - stemLen, tipX + flag, tipY - stemLen * 0.72f, armBody);
        canvas.drawLine(tipX + flag, tipY - stemLen * 0.72f,
                tipX + flag * 0.5f, tipY - stemLen * 0.38f, armBody);

        canvas.drawCircle(px, py + armLen, noteR, note);
        canvas.drawCircle(px, py + armLen, noteR, noteEdge);

        // Restoring before drawing the pivot keeps the pivot unrotated and drawn over the upper
        // end of the arm.
        canvas.restore();

        // 支点：外圈 + 中心小点
        canvas.drawCircle(px, py, pivotR, pivot);
        canvas.drawCircle(px, py, pivotR * 0.42f, pivotCenter);
    }
}
