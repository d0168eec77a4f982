/*
 * Builds Android views from a type name and a map of string attributes, then attaches them to a
 * parent with matching layout params. build creates the widget and applies its type-specific
 * attributes, then applyCommon applies the shared ones: id registration in Globals, background,
 * alpha, elevation, flags, click binding and padding. addTo picks a LayoutParams class from the
 * parent's class, fills in size, margins, weight and gravity, and then adds the child; add runs
 * build and addTo in that order. Click actions must be registered with putClick before the view
 * that names them is built, because lookup happens once at build time. Text that fails to parse
 * usually becomes 0 rather than throwing.
 */
package yy.pak1314;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;

import java.util.HashMap;
import java.util.Map;

// ====================== 布局构建 ======================
@SuppressWarnings({"deprecation"})
public final class Lay {
    // Static-only holder; never instantiated.
    private Lay() {}
    // Shared table from onClick names to actions. It is read only while a view is built, so a
    // later putClick does not change views that already exist.
    private static final Map<String, Runnable> CLICKS = new HashMap<>();
    // Registering an id a second time replaces the earlier Runnable.
    public static void putClick(String id, Runnable r) { CLICKS.put(id, r); }
    // ====== 解析 ======
    private static int parseUnit(String v) {
        // The suffix test here is case-sensitive. Any value without dp, dip, sp or px, including a
        // bare number such as "15", is treated as sp.
        if (v.endsWith("dp") || v.endsWith("dip")) return TypedValue.COMPLEX_UNIT_DIP;
        if (v.endsWith("sp")) return TypedValue.COMPLEX_UNIT_SP;
        if (v.endsWith("px")) return TypedValue.COMPLEX_UNIT_PX;
        return TypedValue.COMPLEX_UNIT_SP;
    }
    // Returns 0 for null or unparseable text. "16dp" becomes "16", which gives 16.0. For "4dip"
    // only two characters are cut, leaving "4d", and Float.parseFloat still reads that as 4.0
    // because it accepts a trailing d suffix.
    private static float parseNum(String v) {
        if (v == null) return 0;
        v = v.trim().toLowerCase();
        if (v.endsWith("dp") || v.endsWith("px") || v.endsWith("sp") || v.endsWith("dip"))
            v = v.substring(0, v.length() - 2);
        try { return Float.parseFloat(v.trim()); } catch (Exception e) { return 0; }
    }
    // Null or non-integer text, including "3dp" or "1.5", is caught and gives 0, since no unit is
    // stripped here.
    private static int parseInt(String v) {
        try { return Integer.parseInt(v.trim()); } catch (Exception e) { return 0; }
    }
    // Returns {unit, value}. The caller casts the unit back to int for setTextSize. Null falls
    // back to 14sp.
    private static float[] parseTextSize(String v) {
        if (v == null) return new float[]{TypedValue.COMPLEX_UNIT_SP, 14f};
        v = v.trim();
        // "18sp" gives {COMPLEX_UNIT_SP, 18}. "2dip" is cut to "2d", which parseNum reads as 2
        // with unit DIP.
        return new float[]{parseUnit(v), parseNum(v.endsWith("dp") || v.endsWith("dip") || v.endsWith("sp") || v.endsWith("px") ? v.substring(0, v.length()-2) : v)};
    }
    // Returns 0 (fully transparent) for null or bad input.
    public static int parseColor(String v) {
        if (v == null) return 0;
        v = v.trim();
        try {
            if (v.startsWith("#")) {
                String hex = v.substring(1);
                // Six hex digits get an opaque alpha: "#FF0000" becomes 0xFFFF0000.
                if (hex.length() == 6) return 0xFF000000 | (int) Long.parseLong(hex, 16);
                // Any other length is taken as written. Eight digits are read as AARRGGBB, and
                // parsing as long then casting keeps the low 32 bits, so "#80000000" becomes
                // 0x80000000.
                return (int) Long.parseLong(hex, 16);
            }
            // A 0x prefix gets no alpha added, so "0xFF0000" stays 0x00FF0000 and is transparent.
            if (v.startsWith("0x") || v.startsWith("0X")) return (int) Long.parseLong(v.substring(2), 16);
            return Integer.parseInt(v);
        } catch (Exception e) { return 0; }
    }
    // ====== Gravity 映射 ======
    public static int parseGravity(String v) {
        if (v == null) return Gravity.NO_GRAVITY;
        // Tokens are ORed together. "center_vertical|end" gives CENTER_VERTICAL | END. Unknown or
        // empty tokens add nothing, so a string with no known token returns 0.
        int gravity = 0;
        for (String tok : v.split("\\|")) {
            switch (tok.trim()) {
                case "center": gravity |= Gravity.CENTER; break;
                case "center_horizontal": gravity |= Gravity.CENTER_HORIZONTAL; break;
                case "center_vertical": gravity |= Gravity.CENTER_VERTICAL; break;
                // "fill" 与 fill_horizontal 取相同的值
                case "fill": gravity |= Gravity.FILL_HORIZONTAL; break;
                case "fill_horizontal": gravity |= Gravity.FILL_HORIZONTAL; break;
                case "fill_vertical": gravity |= Gravity.FILL_VERTICAL; break;
                case "left": gravity |= Gravity.LEFT; break;
                case "right": gravity |= Gravity.RIGHT; break;
                case "top": gravity |= Gravity.TOP; break;
                case "bottom": gravity |= Gravity.BOTTOM; break;
                case "start": gravity |= Gravity.START; break;
                case "end": gravity |= Gravity.END; break;
                case "clip_vertical": gravity |= Gravity.CLIP_VERTICAL; break;
                case "clip_horizontal": gravity |= Gravity.CLIP_HORIZONTAL; break;
            }
        }
        return gravity;
    }
    // ====== Visibility 映射 ======
    private static int visibility(String v) {
        // Takes either the names or the numeric View constants 0, 4 and 8. Anything else, or null,
        // counts as visible.
        if (v == null) return View.VISIBLE;
        switch (v.trim()) {
            case "visible": case "0": return View.VISIBLE;
            case "invisible": case "4": return View.INVISIBLE;
            case "gone": case "8": return View.GONE;
            default: return View.VISIBLE;
        }
    }
    // has tests whether the key is present, while str returns its value. A key mapped to null
    // passes has but yields null.
    private static String str(Map<String, String> a, String k) { return a.get(k); }
    private static boolean has(Map<String, String> a, String k) { return a.containsKey(k); }
    // ====== 控件构建 ======
    public static View build(String type, Map<String, String> attrs) {
        View v;
        // Unknown types are logged and replaced with a plain View, so callers always get a view
        // with the common attributes applied.
        switch (type) {
            case "TextView": {
                TextView tv = new TextView(UI.ctx());
                v = tv;
                if (has(attrs, "text")) tv.setText(str(attrs, "text"));
                if (has(attrs, "textColor")) tv.setTextColor(parseColor(str(attrs, "textColor")));
                // "20dp" sets 20 in DIP units. A bare "20" is treated as sp.
                if (has(attrs, "textSize")) { float[] ts = parseTextSize(str(attrs, "textSize")); tv.setTextSize((int) ts[0], ts[1]); }
                if (has(attrs, "textStyle")) {
                    String s = str(attrs, "textStyle");
                    // When the style contains both bold and italic, the second call overrides the
                    // first with BOLD_ITALIC.
                    if (s != null && s.contains("bold")) tv.setTypeface(Typeface.DEFAULT_BOLD);
                    if (s != null && s.contains("italic")) tv.setTypeface(Typeface.defaultFromStyle(s.contains("bold") ? Typeface.BOLD_ITALIC : Typeface.ITALIC));
                }
                // Either flag only turns on single-line mode. No ellipsize mode is set here.
                if ("true".equals(str(attrs, "singleLine")) || "true".equals(str(attrs, "ellipsize"))) tv.setSingleLine(true);
                if (has(attrs, "gravity")) tv.setGravity(parseGravity(str(attrs, "gravity")));
                if (has(attrs, "hint")) tv.setHint(str(attrs, "hint"));
                if ("true".equals(str(attrs, "password"))) tv.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // The value is a spacing multiplier with zero extra spacing, so "1.5" gives 1.5x
                // line height. A unit suffix is stripped, not converted.
                if (has(attrs, "lineSpacing")) tv.setLineSpacing(0, parseNum(str(attrs, "lineSpacing")));
                if ("false".equals(str(attrs, "includeFontPadding"))) tv.setIncludeFontPadding(false);
                if (has(attrs, "maxLines")) tv.setMaxLines(parseInt(str(attrs, "maxLines")));
                break;
            }
            case "EditText": {
                EditText et = new EditText(UI.ctx());
                v = et;
                if (has(attrs, "text")) et.setText(str(attrs, "text"));
                if (has(attrs, "textColor")) et.setTextColor(parseColor(str(attrs, "textColor")));
                if (has(attrs, "textSize")) { float[] ts = parseTextSize(str(attrs, "textSize")); et.setTextSize((int) ts[0], ts[1]); }
                if (has(attrs, "hint")) et.setHint(str(attrs, "hint"));
                if (has(attrs, "gravity")) et.setGravity(parseGravity(str(attrs, "gravity")));
                // The default background is dropped here. applyCommon runs afterwards, so a
                // background attribute can still set a new one.
                et.setBackground(null);
                break;
            }
            case "ImageView": {
                ImageView iv = new ImageView(UI.ctx());
                v = iv;
                if (has(attrs, "src")) {
                    String s = str(attrs, "src");
                    // Paths starting with res/ are resolved under Assets.luaDir(). Other strings
                    // are passed to the decoder as they are.
                    if (s.startsWith("res/")) s = Assets.luaDir() + "/" + s;
                    // 按目标像素采样解码，缓存未命中时在后台线程解码
                    final int target = targetPixels(attrs);
                    // A cache hit is shown at once, while the view is still being built.
                    android.graphics.Bitmap cached = Images.decodeSyncCached(s, target);
                    if (cached != null && !cached.isRecycled()) {
                        iv.setImageBitmap(cached);
                    } else {
                        final String path = s;
                        // On a cache miss, decoding runs on a background thread and the bitmap is
                        // set through UI.runUi. Sampling here comes from screen width rather than
                        // from target. The recycled check is repeated on the UI thread because the
                        // bitmap may be recycled between the two threads.
                        UI.bgThread(() -> {
                            android.graphics.Bitmap bmp = Images.decodeSampled(path,
                                Images.sampleFor(path, UI.screenW()));
                            if (bmp != null && !bmp.isRecycled())
                                UI.runUi(() -> { if (!bmp.isRecycled()) iv.setImageBitmap(bmp); });
                        });
                    }
                }
                // Unknown scaleType names leave the ImageView's default.
                if (has(attrs, "scaleType")) {
                    String st = str(attrs, "scaleType");
                    if ("centerCrop".equals(st)) iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    else if ("fitCenter".equals(st)) iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    else if ("center".equals(st)) iv.setScaleType(ImageView.ScaleType.CENTER);
                    else if ("fitXY".equals(st)) iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    else if ("centerInside".equals(st)) iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                break;
            }
            case "LinearLayout":
            case "LinearLayoutCompat": {
                LinearLayout ll = new LinearLayout(UI.ctx());
                v = ll;
                // Only the exact words vertical or horizontal change orientation. Anything else
                // keeps LinearLayout's default horizontal orientation.
                String orient = str(attrs, "orientation");
                if ("vertical".equals(orient)) ll.setOrientation(LinearLayout.VERTICAL);
                else if ("horizontal".equals(orient)) ll.setOrientation(LinearLayout.HORIZONTAL);
                if (has(attrs, "gravity")) ll.setGravity(parseGravity(str(attrs, "gravity")));
                break;
            }
            case "FrameLayout": {
                FrameLayout fl = new FrameLayout(UI.ctx());
                v = fl;
                // For FrameLayout, gravity sets the foreground gravity only. Child placement comes
                // from layout_gravity in applyLayoutParams.
                if (has(attrs, "gravity")) fl.setForegroundGravity(parseGravity(str(attrs, "gravity")));
                break;
            }
            case "RelativeLayout": {
                v = new RelativeLayout(UI.ctx());
                break;
            }
            case "CardView": {
                CardView cv = new CardView(UI.ctx());
                v = cv;
                // MaterialCardView extends CardView, so both card types share applyCardAttrs.
                applyCardAttrs(cv, attrs);
                break;
            }
            case "MaterialCardView": {
                MaterialCardView cv = new MaterialCardView(UI.ctx());
                v = cv;
                applyCardAttrs(cv, attrs);
                break;
            }
            case "ScrollView": {
                ScrollView sv = new ScrollView(UI.ctx());
                v = sv;
                if ("true".equals(str(attrs, "fillViewport"))) sv.setFillViewport(true);
                // These keys are matched case-sensitively with a leading capital. Only "false" has
                // an effect.
                if ("false".equals(str(attrs, "VerticalScrollBarEnabled"))) sv.setVerticalScrollBarEnabled(false);
                if ("false".equals(str(attrs, "HorizontalScrollBarEnabled"))) sv.setHorizontalScrollBarEnabled(false);
                break;
            }
            case "HorizontalScrollView": {
                HorizontalScrollView hsv = new HorizontalScrollView(UI.ctx());
                v = hsv;
                // The horizontal scroll bar is always hidden, whatever the attributes say.
                hsv.setHorizontalScrollBarEnabled(false);
                break;
            }
            case "ProgressBar": {
                String style = str(attrs, "style");
                // 横向样式创建失败时退回默认进度条
                boolean horizontal = style != null && (style.contains("Horizontal") || "horizontal".equals(style));
                ProgressBar pb = null;
                if (horizontal) {
                    try { pb = new ProgressBar(UI.ctx(), null, android.R.attr.progressBarStyleHorizontal); }
                    catch (Throwable t) { CrashGuard.logOnly("Lay.ProgressBar(horizontal)", t); }
                }
                // Reached when the horizontal style was not requested or its constructor threw.
                if (pb == null) pb = new ProgressBar(UI.ctx());
                v = pb;
                // "max" goes through parseInt, so a decimal like "100.0" sets 0.
                if (has(attrs, "max")) pb.setMax(parseInt(str(attrs, "max")));
                break;
            }
            case "SeekBar": {
                SeekBar sb = new SeekBar(UI.ctx());
                v = sb;
                if (has(attrs, "max")) sb.setMax(parseInt(str(attrs, "max")));
                if (has(attrs, "progress")) sb.setProgress(parseInt(str(attrs, "progress")));
                break;
            }
            case "ViewPager": {
                v = new ViewPager(UI.ctx());
                break;
            }
            case "BottomNavigationView": {
                // 创建失败时退回 FrameLayout
                try {
                    // Any Throwable is logged and a FrameLayout stands in, so the tree still
                    // builds. An id attribute then registers the FrameLayout.
                    v = new BottomNavigationView(UI.ctx());
                } catch (Throwable t) {
                    CrashGuard.logOnly("Lay.BottomNavigationView", t);
                    v = new FrameLayout(UI.ctx());
                }
                break;
            }
            case "TextureView": {
                v = new android.view.TextureView(UI.ctx());
                break;
            }
            case "View": {
                v = new View(UI.ctx());
                break;
            }
            case "SurfaceView": {
                v = new android.view.SurfaceView(UI.ctx());
                break;
            }
            default: {
                android.util.Log.w("Lay", "未知视图类型: " + type);
                v = new View(UI.ctx());
                break;
            }
        }
        // Runs after the type-specific setup, so common attributes such as background override
        // what the switch set.
        applyCommon(v, attrs);
        return v;
    }
    private static void applyCardAttrs(CardView cv, Map<String, String> attrs) {
        if (has(attrs, "radius")) {
            String r = str(attrs, "radius");
            // dp and dip values are converted with UI.dp. Any other value, px or bare, is used as
            // a raw number.
            if (r.endsWith("dp") || r.endsWith("dip")) cv.setRadius(UI.dp(parseNum(r)));
            else cv.setRadius(parseNum(r));
        }
        if (has(attrs, "cardBackgroundColor")) cv.setCardBackgroundColor(parseColor(str(attrs, "cardBackgroundColor")));
        if (has(attrs, "cardElevation")) {
            String e = str(attrs, "cardElevation");
            // Only a dp suffix is converted here. "4dip" is read through parseNum as a raw 4.
            if (e.endsWith("dp")) cv.setCardElevation(UI.dp(parseNum(e)));
            else cv.setCardElevation(parseNum(e));
        }
        if (cv instanceof MaterialCardView) {
            MaterialCardView mcv = (MaterialCardView) cv;
            if (has(attrs, "strokeWidth")) {
                String sw = str(attrs, "strokeWidth");
                // Values without dp go through parseInt, so "2px" or "1.5" give 0.
                if (sw.endsWith("dp")) mcv.setStrokeWidth(UI.dp(parseNum(sw)));
                else mcv.setStrokeWidth(parseInt(sw));
            }
            if (has(attrs, "strokeColor")) mcv.setStrokeColor(parseColor(str(attrs, "strokeColor")));
        }
    }
    // The view is registered in Globals under its id first, so the id refers to this view even if
    // later steps replace its background.
    private static void applyCommon(View v, Map<String, String> attrs) {
        // id
        if (has(attrs, "id")) Globals.put(str(attrs, "id"), v);
        // background
        if (has(attrs, "background")) {
            String bg = str(attrs, "background");
            // Only a lowercase 0x prefix is checked here. Values that are not a color,
            // transparent, or a res/ path leave the background unchanged.
            if (bg.startsWith("#") || bg.startsWith("0x")) {
                v.setBackgroundColor(parseColor(bg));
            } else if ("@android:color/transparent".equals(bg) || "transparent".equals(bg)) {
                v.setBackgroundColor(Color.TRANSPARENT);
            } else if (bg.startsWith("res/")) {
                String s = Assets.luaDir() + "/" + bg;
                UI.bgThread(() -> {
                    android.graphics.Bitmap b = Images.decodeSampled(s,
                        Images.sampleFor(s, UI.screenW()));
                    if (b != null && !b.isRecycled())
                        UI.runUi(() -> {
                            if (!b.isRecycled())
                                v.setBackground(new android.graphics.drawable.BitmapDrawable(UI.ctx().getResources(), b));
                        });
                });
            }
        }
        // Applied after background, so it wins over a color background. A res/ image that decodes
        // successfully is posted afterwards and replaces it.
        if (has(attrs, "backgroundColor")) v.setBackgroundColor(parseColor(str(attrs, "backgroundColor")));
        // alpha
        if (has(attrs, "alpha")) v.setAlpha(parseNum(str(attrs, "alpha")));
        // elevation
        if (has(attrs, "elevation")) {
            String e = str(attrs, "elevation");
            // "4dp" or "4dip" becomes UI.dp(4). Any other value is used as raw pixels.
            float val = parseNum(e);
            if (e != null && (e.endsWith("dp") || e.endsWith("dip"))) val = UI.dp(val);
            v.setElevation(val);
        }
        // letterSpacing
        if (has(attrs, "letterSpacing") && v instanceof TextView) {
            ((TextView) v).setLetterSpacing(parseNum(str(attrs, "letterSpacing")));
        }
        // rotation
        if (has(attrs, "rotation")) v.setRotation(parseNum(str(attrs, "rotation")));
        // visibility
        if (has(attrs, "visibility")) v.setVisibility(visibility(str(attrs, "visibility")));
        // clickable / focusable
        if ("true".equals(str(attrs, "clickable"))) v.setClickable(true);
        // Only the literal strings true or false change these flags. Any other value keeps the
        // view's default.
        if ("true".equals(str(attrs, "focusable"))) v.setFocusable(true);
        if ("true".equals(str(attrs, "focusableInTouchMode"))) v.setFocusableInTouchMode(true);
        // One key holds one value, so the true and false lines for the same flag never both run.
        if ("false".equals(str(attrs, "clickable"))) v.setClickable(false);
        if ("false".equals(str(attrs, "focusable"))) v.setFocusable(false);
        // clipChildren（父容器）
        if ("false".equals(str(attrs, "clipChildren")) && v instanceof ViewGroup) ((ViewGroup) v).setClipChildren(false);
        // Like clipChildren, these only apply to ViewGroups. On a plain view the key is ignored.
        if ("false".equals(str(attrs, "clipToPadding")) && v instanceof ViewGroup) ((ViewGroup) v).setClipToPadding(false);
        if ("true".equals(str(attrs, "clipChildren")) && v instanceof ViewGroup) ((ViewGroup) v).setClipChildren(true);
        if ("true".equals(str(attrs, "clipToPadding")) && v instanceof ViewGroup) ((ViewGroup) v).setClipToPadding(true);
        // onClick：按名字绑定在 CLICKS 表里已登记的 Runnable
        if (has(attrs, "onClick")) {
            // A name with no registered Runnable is silently skipped, and the view gets no
            // listener.
            final String clickKey = str(attrs, "onClick");
            final Runnable action = CLICKS.get(clickKey);
            if (action != null) v.setOnClickListener(vv -> action.run());
        }
        // padding
        applyPadding(v, attrs);
    }
    private static void applyPadding(View v, Map<String, String> attrs) {
        // padding sets all four sides, then each per-side key overrides its own side.
        // "padding=8dp" with "paddingTop=0" keeps 8 on the other three sides.
        int pl = 0, pt = 0, pr = 0, pb = 0;
        if (has(attrs, "padding")) { int p = UI.size(str(attrs, "padding")); pl = pt = pr = pb = p; }
        if (has(attrs, "paddingLeft")) pl = UI.size(str(attrs, "paddingLeft"));
        if (has(attrs, "paddingTop")) pt = UI.size(str(attrs, "paddingTop"));
        if (has(attrs, "paddingRight")) pr = UI.size(str(attrs, "paddingRight"));
        if (has(attrs, "paddingBottom")) pb = UI.size(str(attrs, "paddingBottom"));
        // When every side comes out 0, setPadding is skipped, so "padding=0" does not clear
        // padding the view already has.
        if (pl != 0 || pt != 0 || pr != 0 || pb != 0) v.setPadding(pl, pt, pr, pb);
    }
    // ====== LayoutParams ======
    public static void addTo(ViewGroup parent, View child, Map<String, String> attrs) {
        // Params are set before addView so the parent lays out the child with them.
        ViewGroup.LayoutParams lp = createLayoutParams(parent);
        applyLayoutParams(lp, attrs);
        child.setLayoutParams(lp);
        parent.addView(child);
    }
    private static ViewGroup.LayoutParams createLayoutParams(ViewGroup parent) {
        // Subclasses match by class, so ScrollView, HorizontalScrollView, ViewPager and card
        // parents, all FrameLayout subclasses, get FrameLayout params. Every branch starts as
        // WRAP_CONTENT in both directions.
        if (parent instanceof LinearLayout) return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (parent instanceof FrameLayout) return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (parent instanceof RelativeLayout) return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    // 由 XML 里的 layout_width / layout_height 算出"目标解码像素"，
    // 未给出正值时取屏幕宽度，且不超过 720
    private static int targetPixels(Map<String, String> attrs) {
        // A missing dimension counts as WRAP_CONTENT, which is negative, so it never wins the max.
        int w = has(attrs, "layout_width") ? UI.size(str(attrs, "layout_width")) : ViewGroup.LayoutParams.WRAP_CONTENT;
        int h = has(attrs, "layout_height") ? UI.size(str(attrs, "layout_height")) : ViewGroup.LayoutParams.WRAP_CONTENT;
        int t = Math.max(w, h);
        // Width 200 and height 300 give 300. With no positive size, a 1080-wide screen gives 720
        // and an unknown width of 0 also gives 720. The 720 cap applies only on this fallback
        // path, so an explicit size of 2000 stays 2000.
        if (t <= 0) { t = UI.screenW(); if (t <= 0) t = 720; if (t > 720) t = 720; }
        return t;
    }
    private static void applyLayoutParams(ViewGroup.LayoutParams lp, Map<String, String> attrs) {
        // Size keys override the WRAP_CONTENT defaults only when present.
        if (has(attrs, "layout_width")) lp.width = UI.size(str(attrs, "layout_width"));
        if (has(attrs, "layout_height")) lp.height = UI.size(str(attrs, "layout_height"));
        // layout_margin fills all four sides, then per-side keys override, as with padding.
        int ml = 0, mt = 0, mr = 0, mb = 0;
        if (has(attrs, "layout_margin")) { int m = UI.size(str(attrs, "layout_margin")); ml = mt = mr = mb = m; }
        if (has(attrs, "layout_marginLeft")) ml = UI.size(str(attrs, "layout_marginLeft"));
        if (has(attrs, "layout_marginTop")) mt = UI.size(str(attrs, "layout_marginTop"));
        if (has(attrs, "layout_marginRight")) mr = UI.size(str(attrs, "layout_marginRight"));
        if (has(attrs, "layout_marginBottom")) mb = UI.size(str(attrs, "layout_marginBottom"));
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            // All-zero margins are skipped, leaving the params' default margins. Plain
            // ViewGroup.LayoutParams get no margins at all.
            if (ml != 0 || mt != 0 || mr != 0 || mb != 0) mlp.setMargins(ml, mt, mr, mb);
        }
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            // Weight and gravity only apply inside LinearLayout parents. Gravity tokens use the
            // same parsing as the gravity attribute.
            if (has(attrs, "layout_weight")) llp.weight = parseNum(str(attrs, "layout_weight"));
            if (has(attrs, "layout_gravity")) llp.gravity = parseGravity(str(attrs, "layout_gravity"));
        } else if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            // Under FrameLayout and its subclasses only layout_gravity applies. Weight is ignored.
            if (has(attrs, "layout_gravity")) flp.gravity = parseGravity(str(attrs, "layout_gravity"));
        }
    }
    // The same map drives both the view attributes and the layout params.
    public static View add(ViewGroup parent, String type, Map<String, String> attrs) {
        View v = build(type, attrs);
        addTo(parent, v, attrs);
        return v;
    }
    // Returns a new mutable map for callers to fill before calling build or add.
    public static Map<String, String> attrs() {
        return new HashMap<>();
    }
}
