/*
 * Shows short status notices as a dark pill in a top-of-screen overlay window. The pill drops in,
 * draws a coloured status icon, widens to show a title and an optional subtitle, waits, narrows
 * again and slides away. show queues notices, dropping a repeat of the same text within 500 ms and
 * keeping at most five waiting. next plays one notice at a time, guarded by the playing flag, and
 * play chains six animators whose end listeners start each following stage until the exit posts
 * next again. initShared builds the overlay window, the pixel sizes and the one icon bitmap,
 * canvas and paint once, and every notice reuses them; when it fails, show falls back to a Toast.
 */
package yy.pak1314;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class DynamicIsland {
	private DynamicIsland() {}

	/**
	 * Runs on the main looper, so the posted next calls and the delayed collapse run on the UI
	 * thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static FrameLayout overlay;
	private static WindowManager windowManager;
	private static WindowManager.LayoutParams overlayParams;
	/**
	 * Set only after the window was added; initShared returns at once while it is true, and
	 * destroy resets it so the next call builds everything again.
	 */
	private static boolean ready;

	/**
	 * Starts at -1, which matches no Surface rotation, so the first ensurePopup call always counts
	 * as a change.
	 */
	private static int curRot = -1;

	private static float density;
	private static int TOP;
	private static int cellSize;
	private static int cardRadius;
	private static int iconSize;
	private static int iconLeft;
	private static int textLeft;
	private static int textRight;

	/**
	 * Waiting notices, oldest at the head; the one on screen has already been polled off.
	 */
	private static final ArrayDeque<Item> QUEUE = new ArrayDeque<>();
	private static boolean playing;
	private static long lastTime;
	private static String lastText = "";

	private static Bitmap bmp;
	private static Canvas canvas;
	private static Paint paint;
	private static RectF rectF;
	private static Path path;
	private static PathMeasure pathMeasure;
	private static Path dstPath;

	private static final List<ValueAnimator> ANIMS = new ArrayList<>();

	/**
	 * state 1 gives a green check, 2 a red cross, and any other value a yellow exclamation mark.
	 */
	private static final class Item {
		int state;
		String title;
		String sub;
		long stay;
	}

	/**
	 * The dedupe compares only the text, so the same text with a different state or subtitle
	 * within 500 ms is still dropped.
	 */
	public static void show(int state, String text, String sub, long stay) {
		if (!initShared()) {
			UI.runUi(() -> { try { Toast.makeText(UI.ctx(), text == null ? "提示" : text, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {} });
			return;
		}
		String t = text == null ? "提示" : text;
		long now = System.currentTimeMillis();
		if (t.equals(lastText) && now - lastTime < 500) return;
		lastText = t; lastTime = now;
		// A zero or negative stay is derived from the text length: a 4-character title gives 830 +
		// 17 * 4 = 898 ms of hold time.
		long s = stay <= 0 ? (830 + 17L * t.length()) : stay;
		Item item = new Item(); item.state = state; item.title = t; item.sub = (sub == null ? "" : sub); item.stay = s;
		QUEUE.add(item);
		while (QUEUE.size() > 5) QUEUE.poll();
		if (!playing) next();
	}

	public static void hint(String text) { show(autoState(text), text == null ? "提示" : text, "", 0); }
	public static void hint(String text, long stayMillis) { show(autoState(text), text == null ? "提示" : text, "", stayMillis); }

	/**
	 * Error keywords are checked first, so a text that holds both kinds gets 2; a null or
	 * unmatched text gets 3.
	 */
	private static int autoState(String text) {
		String s = text == null ? "" : text;
		String[] err = {"失败", "错误", "异常", "不可用", "缺失", "请先", "请检查", "不支持", "不存在", "未下载"};
		for (String k : err) if (s.contains(k)) return 2;
		String[] ok = {"成功", "已激活", "已选择", "已开启", "已关闭", "已应用", "已切换", "已删除", "已清空", "已授权", "已就绪", "已下载"};
		for (String k : ok) if (s.contains(k)) return 1;
		return 3;
	}

	public static void clear() {
		try {
			QUEUE.clear();
			playing = false;
			// The pending collapse and next posts go too, and the cancelled animators start no
			// further step, so nothing of the cleared notice runs on into the next one.
			mainHandler.removeCallbacksAndMessages(null);
			synchronized (ANIMS) {
				for (ValueAnimator a : ANIMS) { try { a.removeAllListeners(); a.cancel(); } catch (Throwable ignore) {} }
				ANIMS.clear();
			}
			// Also removes the notice on screen; the window itself stays attached and ready stays
			// true.
			if (overlay != null) overlay.removeAllViews();
		} catch (Throwable ignore) {}
	}

	/**
	 * Detaches the window; the next show or ensureOverlay call builds a new one through
	 * initShared.
	 */
	public static void destroy() {
		try {
			if (overlay != null && windowManager != null) windowManager.removeViewImmediate(overlay);
		} catch (Throwable ignore) {}
		overlay = null; windowManager = null; overlayParams = null; ready = false;
	}

	public static boolean ensureOverlay() { return initShared(); }
	public static FrameLayout overlayView() { return overlay; }
	public static int topOffset() { if (!ready) initShared(); return TOP; }

	private static void reg(ValueAnimator a) { synchronized (ANIMS) { ANIMS.add(a); } }

	private static int getRotation() {
		try { return UI.display().getRotation(); } catch (Throwable ignore) { return Surface.ROTATION_0; }
	}

	/**
	 * ROTATION_90 and ROTATION_270 are the sideways orientations and get a 16dp top gap. All others
	 * get 8dp.
	 */
	private static int calcTop() {
		int rot = getRotation();
		int dpTop = (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) ? 16 : 8;
		// For example, at density 2.75 in portrait 8 * 2.75 = 22 px.
		return (int) Math.floor(dpTop * density);
	}

	/**
	 * When the overlay permission is missing on API 23 and later it returns false with nothing
	 * built. An exception from the permission check itself is ignored and setup goes on.
	 */
	private static boolean initShared() {
		if (ready) return true;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(UI.ctx())) return false;
		} catch (Throwable ignore) {}
		density = UI.ctx().getResources().getDisplayMetrics().density;
		// At density 3 these give cellSize 132, cardRadius 66 (half the cell, so the collapsed
		// card is a circle), iconSize 84, iconLeft 24, textLeft 132 and textRight 30.
		cellSize = (int) Math.floor(44 * density);
		cardRadius = (int) Math.floor(22 * density);
		iconSize = (int) Math.floor(28 * density);
		iconLeft = (int) Math.floor(8 * density);
		textLeft = iconLeft + iconSize + (int) Math.floor(8 * density);
		textRight = (int) Math.floor(10 * density);

		TOP = calcTop();

		bmp = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bmp);
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2.5f * density);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setAntiAlias(true);
		// The arc's bounds are inset 3 dp so the 2.5 dp round-capped stroke stays inside the
		// bitmap.
		rectF = new RectF(3 * density, 3 * density, iconSize - 3 * density, iconSize - 3 * density);

		path = new Path();
		path.moveTo(iconSize * 0.28f, iconSize * 0.52f);
		path.lineTo(iconSize * 0.45f, iconSize * 0.68f);
		path.lineTo(iconSize * 0.75f, iconSize * 0.35f);
		// The check mark is drawn in fractions of iconSize; pathMeasure supplies its length so
		// drawIcon can draw only part of it.
		pathMeasure = new PathMeasure(path, false);
		dstPath = new Path();

		try {
			FrameLayout fl = new FrameLayout(UI.ctx());
			fl.setClickable(false); fl.setFocusable(false); fl.setFocusableInTouchMode(false);
			fl.setClipChildren(false); fl.setClipToPadding(false);
			fl.setLayerType(View.LAYER_TYPE_HARDWARE, null);

			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.type = Overlays.type();
			lp.flags = Overlays.touchThrough() | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
			lp.alpha = Overlays.alpha(1f);
			lp.format = PixelFormat.TRANSLUCENT;

			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			// The card needs TOP + 16 dp of margin plus cellSize, so the window leaves 48 dp spare
			// below it.
			lp.height = cellSize + TOP + (int) Math.floor(64 * density);
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.x = 0; lp.y = 0;

			WindowManager wm = (WindowManager) UI.ctx().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			// On failure nothing is stored and ready stays false, so the next call tries the whole
			// setup again.
			if (!Overlays.add(fl, lp)) return false;
			overlay = fl; windowManager = wm; overlayParams = lp;
			ready = true; return true;
		} catch (Throwable e) { return false; }
	}

	private static void ensurePopup() {
		if (overlay == null || windowManager == null) return;
		int r = getRotation();
		// It does nothing unless the rotation changed since the last call; then it recomputes TOP
		// and asks the window manager to lay the window out again.
		if (curRot == r) return;
		curRot = r;
		TOP = calcTop();
		try { windowManager.updateViewLayout(overlay, overlayParams); } catch (Throwable ignore) {}
	}

	/**
	 * Clears the bitmap and redraws from scratch, so the arc and glyph animators can each call it
	 * with the latest values of both. arc is a sweep in degrees clockwise from the top; check is
	 * the glyph's progress from 0 to 1.
	 */
	private static void drawIcon(int state, float arc, float check) {
		if (bmp == null) return;
		bmp.eraseColor(Color.TRANSPARENT);
		if (arc > 0) canvas.drawArc(rectF, -90, arc, false, paint);
		if (check > 0) {
			float s = iconSize;
			if (state == 1) {
				dstPath.reset();
				// With check 0.5, only the first half of the check mark's length is drawn.
				pathMeasure.getSegment(0, pathMeasure.getLength() * check, dstPath, true);
				canvas.drawPath(dstPath, paint);
			} else if (state == 2) {
				float a = s * 0.32f;
				float b = s * 0.68f;
				// The first half of progress draws the top-left to bottom-right stroke; the second
				// half draws the other diagonal from the top right. At check 0.75, t is 0.5 and
				// the second stroke reaches the centre.
				if (check <= 0.5f) {
					float t = check / 0.5f;
					canvas.drawLine(a, a, a + (b - a) * t, a + (b - a) * t, paint);
				} else {
					canvas.drawLine(a, a, b, b, paint);
					float t = (check - 0.5f) / 0.5f;
					canvas.drawLine(b, a, b + (a - b) * t, a + (b - a) * t, paint);
				}
			} else {
				float cx = s * 0.5f;
				float top = s * 0.28f;
				float mid = s * 0.6f;
				float dy = s * 0.74f;
				float r = 1.6f * density;
				// The first 70% grows the stem; the last 30% grows the dot to 1.6 dp. Style
				// switches to FILL for the dot and back, because the shared paint must stay a
				// stroke.
				if (check <= 0.7f) {
					float t = check / 0.7f;
					canvas.drawLine(cx, top, cx, top + (mid - top) * t, paint);
				} else {
					canvas.drawLine(cx, top, cx, mid, paint);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(cx, dy, r * ((check - 0.7f) / 0.3f), paint);
					paint.setStyle(Paint.Style.STROKE);
				}
			}
		}
	}

	private static void next() {
		if (playing || QUEUE.isEmpty()) return;
		Item next = QUEUE.poll();
		playing = true;
		// Clears the list without cancelling: the previous notice's animators have already ended
		// by the time playing was reset.
		synchronized (ANIMS) { ANIMS.clear(); }
		// If play throws, the flag is reset and the next item is tried on a later loop turn.
		try { play(next); } catch (Throwable e) { playing = false; mainHandler.post(DynamicIsland::next); }
	}

	private static void play(Item item) {
		int state = item.state;
		String title = item.title;
		String sub = item.sub;
		long stay = item.stay;

		// Sets the colour on the shared paint, so it holds for both the arc and the glyph of this
		// notice.
		if (state == 1) paint.setColor(0xFF34A853);
		else if (state == 2) paint.setColor(0xFFEA4335);
		else paint.setColor(0xFFFBBC04);

		MaterialCardView card = new MaterialCardView(UI.ctx());
		card.setRadius(cardRadius);
		card.setCardBackgroundColor(0xFF131314);
		card.setCardElevation(UI.dp(6f));
		card.setClickable(false); card.setFocusable(false);
		card.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, cellSize));

		FrameLayout content = new FrameLayout(UI.ctx());
		content.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, cellSize));
		content.setClickable(false); content.setFocusable(false);
		card.addView(content);

		ImageView iv = new ImageView(UI.ctx());
		FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(iconSize, iconSize);
		ivLp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		ivLp.leftMargin = iconLeft;
		iv.setLayoutParams(ivLp);
		iv.setClickable(false); iv.setFocusable(false);
		content.addView(iv);

		LinearLayout textCol = new LinearLayout(UI.ctx());
		textCol.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams colLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		colLp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		colLp.leftMargin = textLeft;
		colLp.rightMargin = textRight;
		textCol.setLayoutParams(colLp);
		content.addView(textCol);

		TextView tTitle = new TextView(UI.ctx());
		tTitle.setText(title);
		tTitle.setTextColor(0xFFFFFFFF);
		tTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tTitle.setTypeface(Typeface.DEFAULT_BOLD);
		tTitle.setSingleLine(true);
		textCol.addView(tTitle);

		TextView tSub = new TextView(UI.ctx());
		tSub.setText(sub);
		tSub.setTextColor(0xFF9AA0A6);
		tSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		tSub.setSingleLine(true);
		// An empty subtitle is hidden so that the title alone is centred vertically in the card.
		tSub.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);
		textCol.addView(tSub);

		FrameLayout container = new FrameLayout(UI.ctx());
		container.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		container.setClickable(false); container.setFocusable(false); container.setFocusableInTouchMode(false);
		container.setClipChildren(false); container.setClipToPadding(false);
		container.addView(card);
		container.setAlpha(0f);

		ensurePopup();
		TOP = calcTop();

		FrameLayout.LayoutParams containerLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, cellSize);
		containerLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		containerLp.topMargin = TOP + (int) Math.floor(16 * density);

		// This lies above the card's top edge (TOP + 16 dp + cellSize) by a further 24 dp, so the
		// card starts fully out of view.
		float hidden = -(cellSize + TOP + 40f * density);
		container.setTranslationY(hidden);
		// If the view can't be added, the title falls back to a Toast and the queue moves on.
		try { overlay.addView(container, containerLp); } catch (Throwable e) {
			try { Toast.makeText(UI.ctx(), title, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {}
			playing = false; mainHandler.post(DynamicIsland::next); return;
		}

		container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// An unspecified measure gives the card's natural width with all its text; it never drops
		// below cellSize, so the pill is never narrower than the circle.
		int expandedW = Math.max(container.getMeasuredWidth(), cellSize);
		float iconCX = iconLeft + iconSize / 2f;
		float prefCenter = expandedW / 2f;
		// It puts the icon at the middle of the expanded width, inside the centred circle that the
		// clip shows at first. For example, expandedW 400 with iconLeft 24 and iconSize 84 gives
		// 200 - 66 = 134 px.
		float iconOffset = prefCenter - iconCX;
		iv.setTranslationX(iconOffset);
		textCol.setAlpha(0f);

		// A one-element array so the outline and the listeners can share and change the width. The
		// outline is centred in the measured card, so the pill grows outward from the middle, and
		// at cellSize its radius makes it a circle.
		final float[] clipW = new float[]{ cellSize };
		card.setOutlineProvider(new ViewOutlineProvider() {
			@Override public void getOutline(View view, Outline outline) {
				int ww = (int) Math.floor(clipW[0]);
				int left = (int) Math.floor((expandedW - clipW[0]) / 2f);
				int right = left + ww;
				float radius = Math.min(cardRadius, clipW[0] / 2f);
				outline.setRoundRect(left, 0, right, cellSize, radius);
			}
		});
		card.setClipToOutline(true);
		card.invalidateOutline();

		// These hold the latest values of both icon animations, so each redraw includes the part
		// that the other animator last set.
		final float[] curArc = new float[]{ 0f };
		final float[] curCheck = new float[]{ 0f };
		final int iconState = state;

		// The order is enter, arc, then check and expand together, then stay ms of waiting,
		// collapse and exit; each stage starts from the previous stage's end listener.
		ValueAnimator aEnter = ValueAnimator.ofFloat(hidden, 0f);
		aEnter.setDuration(300);
		aEnter.setInterpolator(new OvershootInterpolator(0.8f));
		reg(aEnter);

		ValueAnimator aArc = ValueAnimator.ofFloat(0f, 360f);
		aArc.setDuration(260);
		aArc.setInterpolator(new DecelerateInterpolator(1.5f));
		reg(aArc);

		ValueAnimator aCheck = ValueAnimator.ofFloat(0f, 1f);
		aCheck.setDuration(180);
		aCheck.setInterpolator(new DecelerateInterpolator(1.5f));
		reg(aCheck);

		ValueAnimator aExp = ValueAnimator.ofFloat(cellSize, expandedW);
		aExp.setDuration(300);
		aExp.setInterpolator(new DecelerateInterpolator(1.5f));
		reg(aExp);

		ValueAnimator aCol = ValueAnimator.ofFloat(expandedW, cellSize);
		aCol.setDuration(240);
		aCol.setInterpolator(new DecelerateInterpolator(1.8f));
		reg(aCol);

		ValueAnimator aExit = ValueAnimator.ofFloat(0f, hidden);
		aExit.setDuration(260);
		aExit.setInterpolator(new AccelerateInterpolator(1.5f));
		reg(aExit);

		final float expandedCopy = expandedW;

		aEnter.addUpdateListener(a -> {
			float v = (float) a.getAnimatedValue();
			container.setTranslationY(v);
			// v / hidden falls from 1 to 0, so the card is fully opaque after a third of the drop.
			// During the overshoot past 0 the value goes above 1 and is capped.
			container.setAlpha(Math.min(1f, (1f - v / hidden) * 3f));
		});

		aArc.addUpdateListener(a -> {
			float v = (float) a.getAnimatedValue();
			curArc[0] = v;
			drawIcon(iconState, curArc[0], curCheck[0]);
			iv.setImageBitmap(bmp);
		});

		aCheck.addUpdateListener(a -> {
			float v = (float) a.getAnimatedValue();
			curCheck[0] = v;
			drawIcon(iconState, curArc[0], curCheck[0]);
			iv.setImageBitmap(bmp);
		});

		aExp.addUpdateListener(a -> {
			float v = (float) a.getAnimatedValue();
			clipW[0] = v;
			card.invalidateOutline();
			// p maps the current width onto 0 to 1. Math.max(1f, …) prevents a division by zero
			// when the text is so short that expandedW equals cellSize. The text fades in over the
			// last 70% of the widening while the icon slides back to its left slot.
			float p = Math.max(0f, Math.min(1f, (v - cellSize) / Math.max(1f, expandedCopy - cellSize)));
			iv.setTranslationX(iconOffset * (1f - p));
			textCol.setAlpha(Math.max(0f, (p - 0.3f) / 0.7f));
		});

		aCol.addUpdateListener(a -> {
			float v = (float) a.getAnimatedValue();
			clipW[0] = v;
			card.invalidateOutline();
			// The same mapping run in reverse: the text is gone by the time 70% of the narrowing
			// is done, and the icon returns to the centre.
			float p = Math.max(0f, Math.min(1f, (v - cellSize) / Math.max(1f, expandedCopy - cellSize)));
			iv.setTranslationX(iconOffset * (1f - p));
			textCol.setAlpha(Math.max(0f, (p - 0.3f) / 0.7f));
		});

		aExit.addUpdateListener(a -> {
			float v = (float) a.getAnimatedValue();
			container.setTranslationY(v);
			// The product falls to 0 when the card is fully hidden and drops below 1 only after a
			// third of the climb.
			container.setAlpha(Math.max(0f, (1f - Math.abs(v / hidden)) * 1.5f));
		});

		aExit.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
			try { overlay.removeView(container); } catch (Throwable ignore) {}
				playing = false;
				// It posts next instead of calling it, so the next notice starts after this
				// listener has returned.
				mainHandler.post(DynamicIsland::next);
			}
		});

		aEnter.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) { aArc.start(); }
		});
		aArc.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) { aCheck.start(); aExp.start(); }
		});
		aExp.addListener(new AnimatorListenerAdapter() {
			// The hold time is a handler post; the handler cleanup in clear removes it, so a
			// cleared notice never collapses afterwards.
			@Override public void onAnimationEnd(Animator animation) { mainHandler.postDelayed(aCol::start, stay); }
		});
		aCol.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) { aExit.start(); }
		});

		// Starting the entrance sets off the whole chain of stages.
		aEnter.start();
	}
}
