/*
 * Shows a short-lived floating banner through the window manager: a rounded translucent panel with
 * a round image and a fixed message that appears one character at a time. show() first removes any
 * banner still on screen, then builds the view tree and adds it through Overlays.add. Every later
 * step runs on one main-looper handler: a 300 ms pop-in, then a fade-in and two colour steps for
 * each character, then a 250 ms shrink-out and removal. The static floatingView field is the only
 * shared state: a new call uses it to remove the old banner, and the delayed removal uses it to
 * skip a banner that has already been replaced.
 */
package yy.pak1314;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class FloatToast {
    private FloatToast(){}

    private static final String TEXT = "大子弹模式已开启！";

    /**
     * Views are created and animated directly here, so the call belongs on the main thread; any
     * Throwable during setup ends the call silently and no banner stays up.
     */
    public static void show(){
        try {
            // Removes a banner left by an earlier call so at most one is tracked; a failed removal
            // is ignored and the field is cleared either way.
            if(floatingView != null) {
                try { ((WindowManager) UI.ctx().getSystemService(Context.WINDOW_SERVICE)).removeView(floatingView); } catch(Throwable ignore){}
                floatingView = null;
            }
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.type = Overlays.type();
            lp.flags = Overlays.touchThrough();
            lp.format = PixelFormat.TRANSLUCENT;
            lp.gravity = Gravity.CENTER;
            lp.alpha = 0.79f;

            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(22f);
            bg.setColor(0x22000000);
            FrameLayout root = new FrameLayout(UI.ctx());
            root.setBackground(bg);
            root.setPadding(32, 16, 32, 16);

            LinearLayout row = new LinearLayout(UI.ctx());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            root.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 圆形图片容器 FrameLayout
            FrameLayout circleContainer = new FrameLayout(UI.ctx());
            GradientDrawable circleBg = new GradientDrawable();
            circleBg.setCornerRadius(90f);
            circleBg.setColor(0x00000000);
            circleContainer.setBackground(circleBg);
            LinearLayout.LayoutParams circleContainerLp = new LinearLayout.LayoutParams(120, 120);
            circleContainerLp.setMargins(0, 0, 16, 0);
            circleContainer.setLayoutParams(circleContainerLp);

            ImageView img = new ImageView(UI.ctx());
            final String imgPath = Assets.luaDir() + "/res/drawable/05.png";
            // Decodes the image off the main thread and posts the bitmap back to the UI thread;
            // the banner is added without waiting, so the image may appear after the pop-in, and a
            // null or recycled result leaves the image view empty.
            UI.bgThread(() -> {
                final Bitmap bmp = Images.decodeFile(imgPath);
                if(bmp != null && !bmp.isRecycled()) {
                    UI.runUi(() -> {
                        try {
                            img.setImageBitmap(bmp);
                        } catch (Throwable ignore){}
                    });
                }
            });
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams imgLp = new FrameLayout.LayoutParams(120, 120);
            imgLp.gravity = Gravity.CENTER;
            img.setLayoutParams(imgLp);
            circleContainer.addView(img);
            row.addView(circleContainer);

            // One string per character, so each gets its own TextView and can be revealed on its
            // own delay.
            List<String> chars = splitUtf8(TEXT);
            final List<TextView> tvs = new ArrayList<>();
            for(String ch : chars) {
                TextView tv = new TextView(UI.ctx());
                tv.setText(ch);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // Starts almost fully transparent and GONE; the schedule below makes it visible
                // and later turns it opaque gold.
                tv.setTextColor(0x09FFFFFF);
                tv.getPaint().setFakeBoldText(true);
                tv.setVisibility(View.GONE);
                LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvLp.rightMargin = 2;
                row.addView(tv, tvLp);
                tvs.add(tv);
            }
            // floatingView is set only after a successful add, so the removal check below matches
            // this exact root.
            if(!Overlays.add(root, lp)) return;
            floatingView = root;

            root.setAlpha(0f);
            root.setScaleX(0.4f);
            root.setScaleY(0.4f);
            root.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(300).start();

            // Timeline for the 9-character message: after the 300 ms pop-in, character i appears
            // at i*40 ms, turns light gold at (i+1)*100 ms and deep gold 40 ms later; showEnd is
            // 900, so the shrink starts 1840 ms into this runnable and removal follows 250 ms
            // later.
            handler.postDelayed(() -> {
                for(int i = 0; i < tvs.size(); i++) {
                    final TextView tv = tvs.get(i);
                    final int idx = i;
                    handler.postDelayed(() -> {
                        tv.setVisibility(View.VISIBLE);
                        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
                        alpha.setDuration(150);
                        alpha.setFillAfter(true);
                        tv.startAnimation(alpha);
                    }, idx * 40L);
                    handler.postDelayed(() -> tv.setTextColor(0xFFF0E680), (idx + 1) * 100L);
                    handler.postDelayed(() -> tv.setTextColor(0xFFFFD700), (idx + 1) * 100L + 40L);
                }

                // The moment the last character takes its first colour step; 940 ms of hold time
                // is added on top.
                long showEnd = (tvs.size()) * 100L;
                handler.postDelayed(() -> {
                    root.animate().alpha(0f).scaleX(0.4f).scaleY(0.4f).setDuration(250).start();
                    handler.postDelayed(() -> {
                        try {
                            // Skips removal when a newer show() has already removed this root and
                            // replaced the field.
                            if(floatingView == root) {
                                ((WindowManager) UI.ctx().getSystemService(Context.WINDOW_SERVICE)).removeView(floatingView);
                                floatingView = null;
                            }
                        } catch(Throwable ignore){}
                    }, 250);
                }, showEnd + 940);

            }, 300);

        } catch (Throwable ignore) {}
    }

    /**
     * The banner currently added to the window manager, or null; shared between show() and its
     * delayed removal.
     */
    private static View floatingView = null;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Splits by UTF-8 lead byte: 0xF0 and above starts 4 bytes, 0xE0 starts 3, 0xC0 starts 2,
     * anything else 1. For example 大 encodes to three bytes led by a byte of at least 0xE0, so it
     * becomes one piece, and a 4-byte sequence becomes one string holding a surrogate pair.
     */
    private static List<String> splitUtf8(String s) {
        List<String> res = new ArrayList<>();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        int i = 0;
        while(i < b.length) {
            int c = b[i] & 0xFF;
            int len;
            if(c >= 0xF0) len = 4;
            else if(c >= 0xE0) len = 3;
            else if(c >= 0xC0) len = 2;
            else len = 1;
            // Clamps a sequence cut short at the end of the array so the String constructor never
            // reads past it.
            if(i + len > b.length) len = b.length - i;
            try {
                res.add(new String(b, i, len, StandardCharsets.UTF_8));
            } catch (Throwable t) {
                res.add("?");
            }
            i += len;
        }
        return res;
    }
}
