/*
 * Shows a PNG from the Lua asset directory as a rounded-corner image in an overlay window centred
 * on screen, and can copy the same PNG into the device's Pictures collection. show() checks
 * overlay permission, hands the decode to UI.bgThread and then the window setup to UI.runUi, which
 * sizes the window from displayW/displayH and adds it. The static view, wm, lp, bitmap and size
 * fields are the shared state that isShowing(), updateLayout() and hide() read. A click on the
 * overlay runs the registered close callback and then hide(), which removes the window, recycles
 * the bitmap and zeroes every size. updateLayout() resizes a showing overlay for the current
 * screen size and rotation.
 */
package yy.pak1314;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class HackerImage {
    private HackerImage() {}

    /**
     * True only once the UI.runUi step of show() has added the window, so it is still false while
     * the bitmap is being decoded.
     */
    public static boolean isShowing() {
        return view != null;
    }

    /**
     * wm, view and lp are set together only after Overlays.add succeeds, and hide() clears all
     * three.
     */
    private static WindowManager wm;
    private static View view;

    /**
     * The box the bitmap is fitted into, set by updateDisplaySize(). It is zero after hide(),
     * which makes 绘制尺寸 fall back and onDraw draw nothing.
     */
    private static int displayW;
    private static int displayH;
    private static final String 相册子目录 = "黑客入侵";
    private static final String 相册文件名 = "黑客入侵.png";

    /**
     * The callback stays registered across hide() and show(); passing null removes it.
     */
    private static Runnable 关闭回调;

    public static void 设置关闭回调(Runnable 回调) {
        关闭回调 = 回调;
    }

       /**
        * The callback runs before hide(), so it still sees isShowing() as true. A Throwable from
        * it is swallowed, so hide() still runs.
        */
       private static void 点击关闭() {
        try {
            Runnable 回调 = 关闭回调;
            if (回调 != null) 回调.run();
         } catch (Throwable ignored) {}
         hide();
    }

    // Bitmap size scaled to fit inside the display box, keeping the aspect ratio
    private static int[] 绘制尺寸() {
        // Used when no bitmap or box is known yet.
        if (bmpW <= 0 || bmpH <= 0 || displayW <= 0 || displayH <= 0) {
            return new int[]{UI.dp(1f), UI.dp(1f)};
        }
        // Example: bitmap 1000x500 in a 900x600 box gives s = min(0.9, 1.2) = 0.9, so 900x450.
        // Math.max keeps each side at least 1.
        float s = Math.min(displayW / (float) bmpW, displayH / (float) bmpH);
        return new int[]{Math.max(1, Math.round(bmpW * s)), Math.max(1, Math.round(bmpH * s))};
    }  

    /**
     * Returns at once if already showing. On API 23+ without overlay permission it shows a hint
     * and stops; if the check itself throws, it carries on. Several calls made while a decode is
     * pending each start their own decode.
     */
    public static void show() {
        if (view != null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(UI.ctx())) {
                UI.hint("请先开启悬浮窗权限");
                return;
            }
        } catch (Throwable ignored) {}

        // The path and screen size are read on the calling thread before the work is handed to
        // UI.bgThread.
        String path = Assets.luaDir() + "/res/drawable/hk.png";
        int sw = UI.screenW();
        int sh = UI.screenH();

        UI.bgThread(() -> {
            // reqMax is 55% of the longer side in landscape and 88% of the width in portrait, e.g.
            // width 1080 gives 950. sampleFor then keeps the decoded width at least twice this.
            int reqMax = (int) (isLandscape()
                    ? Math.floor(Math.max(sw, sh) * 0.55)
                    : Math.floor(sw * 0.88));
            int sample = Images.sampleFor(path, reqMax);
            Bitmap bmp = Images.decodeSampled(path, sample);
            UI.runUi(() -> {
                // An earlier show() whose load finished first has already added the overlay.
                if (view != null) return;
                // On a failed decode nothing is stored or added.
                if (bmp == null || bmp.isRecycled()) {
                    UI.hint("红色水印图片加载失败");
                    return;
                }
                // These fields are set first because updateDisplaySize() and 绘制尺寸 both read
                // bmpW/bmpH.
                bmpW = bmp.getWidth();
                bmpH = bmp.getHeight();
                bitmap = bmp;
                updateDisplaySize();

                int[] fullSize = 绘制尺寸();

                // onDraw repeats the fit from 绘制尺寸 but centres the result in the canvas, so the
                // image stays centred if the window size differs. It is clipped to a rounded
                // rectangle with a UI.dp(14f) radius.
                View v = new View(UI.ctx()) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        if (bitmap == null || bitmap.isRecycled() || displayW <= 0 || displayH <= 0) return;
                        float s = Math.min(displayW / (float) bmpW, displayH / (float) bmpH);
                        float w = bmpW * s;
                        float h = bmpH * s;
                        float left = (canvas.getWidth() - w) / 2f;
                        float top = (canvas.getHeight() - h) / 2f;
                        // save/restore keeps the clip from applying to anything drawn later on
                        // this canvas.
                        canvas.save();
                        float radius = UI.dp(14f);
                        Path clipPath = new Path();
                        clipPath.addRoundRect(new RectF(left, top, left + w, top + h), radius, radius, Path.Direction.CW);
                        canvas.clipPath(clipPath);
                        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + w, top + h), null);
                        canvas.restore();
                    }
                };
                // Clickable so the listener fires on a tap, and not focusable.
                v.setClickable(true);
                v.setFocusable(false);
                v.setOnClickListener(x -> 点击关闭());

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.type = Overlays.type();
                lp.format = PixelFormat.RGBA_8888;
                // NOT_FOCUSABLE leaves key input with the window behind. NOT_TOUCH_MODAL passes
                // touches outside this window on to other windows. LAYOUT_IN_SCREEN and
                // LAYOUT_NO_LIMITS let it be placed over the whole screen.
                lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
                lp.alpha = Overlays.alpha(1f);
                lp.width = fullSize[0];
                lp.height = fullSize[1];
                lp.gravity = Gravity.CENTER;
                lp.x = 0;
                lp.y = 0;

                WindowManager manager = (WindowManager) UI.ctx().getSystemService(Context.WINDOW_SERVICE);
                if (!Overlays.add(v, lp)) {
                    UI.hint("红色水印启动失败");
                    return;
                }
                // view is assigned only after a successful add, so isShowing() never reports a
                // window that was not added.
                view = v;
                wm = manager;
                HackerImage.lp = lp;
            });
        });
    }

    /**
     * Can be called when nothing is shown; then it only resets the fields. State is reset even if
     * removeView throws, and the bitmap is recycled only after the view is removed.
     */
    public static void hide() {
        if (wm != null && view != null) {
            try {
                wm.removeView(view);
            } catch (Throwable ignored) {}
        }
        view = null;
        wm = null;
        lp = null;
        bmpW = 0;
        bmpH = 0;
        displayW = 0;
        displayH = 0;
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    /**
     * No-op unless showing or when the screen size is not positive. Otherwise it recomputes the
     * box for the current orientation, resizes the window and redraws. Any error is ignored.
     */
    public static void updateLayout() {
        if (view == null || wm == null || lp == null) return;
        try {
            int screenW = UI.screenW();
            int screenH = UI.screenH();
            if (screenW <= 0 || screenH <= 0) return;
            updateDisplaySize();
            int[] dispSize = 绘制尺寸();
            lp.width = dispSize[0];
            lp.height = dispSize[1];
            lp.gravity = Gravity.CENTER;
            lp.x = 0;
            lp.y = 0;
            wm.updateViewLayout(view, lp);
            view.invalidate();
        } catch (Throwable ignored) {}
    }

    /**
     * Rotations of 90 or 270 count as landscape, and any failure counts as portrait.
     */
    private static boolean isLandscape() {
        try {
            int r = UI.display().getRotation();
            return r == Surface.ROTATION_90 || r == Surface.ROTATION_270;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns false when the source PNG is missing. Uses MediaStore on API 29+ and a direct file
     * write on older versions.
     */
    public static boolean 保存到相册() {
        String src = Assets.luaDir("res/drawable/hk.png");
        if (!new File(src).exists()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return 保存到相册Q及以上(src);
        }
        return 保存到相册P及以下(src);
    }

    /**
     * While writing, the row is inserted with IS_PENDING 1; it is set back to 0 after the copy. If
     * the stream cannot be opened, the row is deleted and the method returns false.
     */
    private static boolean 保存到相册Q及以上(String src) {
        ContentResolver resolver = UI.ctx().getContentResolver();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try {
            // An image with the same display name in any folder counts as already saved, and
            // nothing is written.
            if (相册已存在(resolver, collection)) return true;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, 相册文件名);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + 相册子目录);
            values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(collection, values);
            if (uri == null) return false;
            java.io.OutputStream os = resolver.openOutputStream(uri);
            if (os != null) {
                try {
                    拷贝文件(src, os);
                } finally {
                    try { os.close(); } catch (Throwable ignored) {}
                }
                values.clear();
                values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return true;
            }
            // No stream: drop the pending entry again
            try { resolver.delete(uri, null, null); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

    /**
     * True when the query returns at least one row. A failed query gives false, so the caller
     * inserts a new copy.
     */
    private static boolean 相册已存在(ContentResolver resolver, Uri collection) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(collection, new String[]{MediaStore.Images.ImageColumns._ID},
                MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?", new String[]{相册文件名}, null);
            return cursor != null && cursor.moveToFirst();
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Writes under the public Pictures directory. An existing non-empty target counts as saved.
     * After the copy, the media scanner is asked to index the file, and the result is checked
     * again from the file itself.
     */
    private static boolean 保存到相册P及以下(String src) {
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 相册子目录);
            if (!dir.exists() && !dir.mkdirs()) return false;
            File target = new File(dir, 相册文件名);
            if (target.exists() && target.length() > 0) return true;
            java.io.OutputStream os = new FileOutputStream(target);
            try {
                拷贝文件(src, os);
            } finally {
                try { os.close(); } catch (Throwable ignored) {}
            }
            MediaScannerConnection.scanFile(UI.ctx(), new String[]{target.getAbsolutePath()},
                new String[]{"image/png"}, null);
            return target.exists() && target.length() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Copies in 64 KB chunks until read returns -1. The input is closed here, and the caller
     * closes os.
     */
    private static void 拷贝文件(String src, java.io.OutputStream os) throws Exception {
        try (InputStream is = new FileInputStream(src)) {
            byte[] buf = new byte[65536];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        }
    }

    /**
     * Portrait 1080x2400 gives maxW 950 and maxH 1152. Each is then capped at the screen size less
     * UI.dp(40f) and raised to at least UI.dp(180f) wide and UI.dp(120f) high, so the lower bound
     * wins over the cap.
     */
    private static void updateDisplaySize() {
        int screenW = UI.screenW();
        int screenH = UI.screenH();
        int maxW;
        int maxH;
        if (isLandscape()) {
            maxW = (int) Math.floor(screenW * 0.55);
            maxH = (int) Math.floor(screenH * 0.55);
        } else {
            maxW = (int) Math.floor(screenW * 0.88);
            maxH = (int) Math.floor(screenH * 0.48);
        }
        displayW = Math.max(UI.dp(180f), Math.min(maxW, screenW - UI.dp(40f)));
        displayH = Math.max(UI.dp(120f), Math.min(maxH, screenH - UI.dp(40f)));
    }

    private static Bitmap bitmap;
    private static int bmpW;
    private static int bmpH;

    private static WindowManager.LayoutParams lp;
}
