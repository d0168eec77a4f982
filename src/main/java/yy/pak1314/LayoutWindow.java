/*
 * Builds and runs a floating overlay made of two WindowManager windows: a draggable ball and a
 * panel holding a four-page tab pager. build() must run before anything else. It adopts views
 * prepared by 预热() when they are ready, otherwise it inflates the layouts itself; it then records
 * per-page view references, creates both LayoutParams and wires the ball's touch handling, the
 * tabs, the switches and the list rows. 添加悬浮球 attaches the ball and a hidden panel. 载入悬浮窗 and
 * 收起悬浮面板 animate the panel open and closed, guarded by the shared static flags 悬浮窗已展开 and 动画中.
 * 极速退出悬浮窗系统 removes both windows and stops every side feature the switches started.
 */
package yy.pak1314;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static-only holder with a private constructor; every field is shared process-wide state read by
 * the listeners wired in build().
 */
public final class LayoutWindow {
  private LayoutWindow() {}

  public static WindowManager 窗口;
  /**
   * Root that actually goes into the window when present; open and close animations scale it,
   * while the user scale is applied to the 悬浮窗 inside it, so the two multiply.
   */
  public static FrameLayout 缩放根;
  public static View 悬浮窗, 悬浮球;
  /**
   * 悬浮窗布局参数 belongs to the panel window and 悬浮球WM参数 to the ball window; the ball's x and y are
   * offsets from the screen centre and are rewritten while dragging.
   */
  public static WindowManager.LayoutParams 悬浮窗布局参数, 悬浮球WM参数;

  /**
   * Set only by 预热 after the window, the ball and at least one page have been built offscreen;
   * 清空预热 clears it, and 预热 reads it to choose between re-measuring and building.
   */
  private static volatile boolean 窗口预热就绪;
  private static View 预热窗体, 预热悬浮球;
  /**
   * Parallel to 预热球页引用: the page at index i was captured together with the id-to-view map at index
   * i, and 加载球页 reuses them only when both lists have the same size.
   */
  private static final List<View> 预热球页 = new ArrayList<>();
  private static final List<Map<String, View>> 预热球页引用 = new ArrayList<>();

  public static float 界面缩放值 = 1.0f;
  public static boolean 悬浮窗已挂载 = false;
  public static boolean 悬浮窗已展开 = false;
  public static boolean 动画中 = false;
  public static boolean 已请求悬浮球 = false;
  /**
   * currentMenuIndex is the highlighted tab and currentWinPage the visible page, both from 0 to 3;
   * bindTab sets the first and switchWinPage the second.
   */
  public static int currentMenuIndex = 0;
  public static int currentWinPage = 0;
  /**
   * Animation generation counters; each new capsule or page animation increments one, and delayed
   * callbacks compare their captured value so stale steps do nothing.
   */
  private static int 胶囊动画_token = 0;
  private static int 切页动画_token = 0;

  /**
   * Ids that can appear in several page layouts. Before each page is built they are cleared from
   * Globals, so afterwards Globals.view(id) returns that page's own view and not one left by an
   * earlier page.
   */
  private static final String[] KEY_IDS = {
      "schemeValue", "homeSchemeText", "homeFuncText",
      "xfczr", "xfcfwq",
      "performanceValue", "scaleValue", "themeValue",
      "xy1", "xy2",
      "xfcbt", "xfctb",
      "schemeSelectRow", "performanceRow", "scaleRow", "themeRow"
  };
  /**
   * After 加载球页 this holds the first page's views for the KEY_IDS entries; ref() looks here before
   * falling back to Globals.
   */
  public static final Map<String, View> 右侧引用 = new HashMap<>();
  public static final List<View> winPageViews = new ArrayList<>();
  public static final List<Map<String, View>> winPageRefs = new ArrayList<>();

  /**
   * The cast is unchecked, so a wrong target type fails only at the caller's assignment; a missing
   * id gives whatever Globals.view returns.
   */
  @SuppressWarnings("unchecked")
  public static <T> T ref(String id) {
    View v = 右侧引用.get(id);
    return v != null ? (T) v : (T) Globals.view(id);
  }

  public static void build() {
    // The WindowManager and the 载入悬浮窗 click handler are set up first, because the later wiring and
    // the volume listener use 窗口.
    窗口 = (WindowManager) UI.ctx().getSystemService(Context.WINDOW_SERVICE);
    Lay.putClick("载入悬浮窗", LayoutWindow::载入悬浮窗);
    // A warm window from 预热 is taken once and cleared from the cache; only when none exists is the
    // layout inflated here.
    悬浮窗 = 取预热窗体();
    if (悬浮窗 == null) 悬浮窗 = Aly.buildLayout("layout/Window");
    Globals.put("窗体", 悬浮窗);
    RainbowFlow.attach((TextView) Globals.get("ccTitle"));

    // Clipping is turned off on the wrapper so that the scaled and overshooting panel is not cut
    // at the wrapper's bounds.
    缩放根 = new ScaleFrameLayout(UI.ctx());
    缩放根.setClipChildren(false);
    缩放根.setClipToPadding(false);
    缩放根.addView(悬浮窗, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // These references come from whichever views Globals holds right now; 加载球页 overwrites them
    // later with the first page's views.
    for (String id : KEY_IDS) {
      View tmp = Globals.view(id);
      if (tmp != null) 右侧引用.put(id, tmp);
    }

    // Synchronous decode at 70dp on the calling thread, skipped when a usable cached bitmap
    // exists; any failure just leaves the cache empty.
    if (缓存头像位图 == null || 缓存头像位图.isRecycled()) {
      try {
        缓存头像位图 = Images.decodeSyncCached(Assets.luaDir("res/drawable/icon.png"), UI.dp(70));
      } catch (Throwable ignored) {}
    }

    // The ball is built only once per process, so calling build() again keeps the existing ball
    // and its window params.
    if (悬浮球 == null) {
      悬浮球 = 取预热悬浮球();
      if (悬浮球 == null) 悬浮球 = Aly.buildText(BALL_LAYOUT);
    }
    if (悬浮球 != null) {
      try {
        View glow = Globals.get("layer_middle_glow");
        if (glow != null) glow.setBackground(new GoldenBallDrawable());
        ImageView logo = Globals.get("Logo");
        if (logo != null) {
          // The bundled resource is preferred; the cached avatar bitmap is used only when loading
          // the resource throws.
          try { logo.setImageResource(R.drawable.avatar_splash); }
          catch (Throwable e) {
            if (缓存头像位图 != null && !缓存头像位图.isRecycled()) logo.setImageBitmap(缓存头像位图);
          }
        }
      } catch (Throwable ignored) {}

      // A second, sampled decode runs off the UI thread when the cache is still empty, then posts
      // to the UI thread; recycling is checked again there because the bitmap may have been
      // recycled in the meantime.
      UI.bgThread(() -> {
        String path = Assets.luaDir("res/drawable/icon.png");
        if (缓存头像位图 == null || 缓存头像位图.isRecycled()) {
          缓存头像位图 = Images.decodeSampled(path, Images.sampleFor(path, UI.dp(35) * 2));
        }
        Bitmap bmp = 缓存头像位图;
        if (bmp != null && !bmp.isRecycled()) {
          UI.runUi(() -> {
            ImageView logo = Globals.get("Logo");
            if (logo != null && !bmp.isRecycled()) logo.setImageBitmap(bmp);
          });
        }
      });
    }

    // Both params start from the same defaults and are then switched to CENTER gravity at offset
    // 0; the ball-bounds code depends on x and y being measured from the screen centre.
    悬浮窗布局参数 = new WindowManager.LayoutParams();
    悬浮球WM参数 = new WindowManager.LayoutParams();
    设置布局参数(悬浮窗布局参数);
    设置布局参数(悬浮球WM参数);
    悬浮窗布局参数.gravity = Gravity.CENTER;
    悬浮窗布局参数.x = 0;
    悬浮窗布局参数.y = 0;
    悬浮球WM参数.gravity = Gravity.CENTER;
    悬浮球WM参数.x = 0; 悬浮球WM参数.y = 0;
    // The ball replaces the default flags: NOT_TOUCH_MODAL lets touches outside the ball reach the
    // windows behind it, and LAYOUT_NO_LIMITS allows placement that is not fitted to the screen.
    悬浮球WM参数.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    // Order matters: pages must exist and their switches must be replaced with IOSSwitch before
    // the ball, tab, switch and list-row listeners look those views up in Globals.
    加载球页();
    wireBall();
    wireWindowChrome();
    装配悬浮窗开关();
    绑定列表行();
  }

  /**
   * Shared defaults for both windows: overlay type, no key focus, top-left gravity, translucent
   * RGBA surface, sized to content.
   */
  private static void 设置布局参数(WindowManager.LayoutParams p) {
    p.type = Overlays.type();
    p.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    p.gravity = Gravity.TOP | Gravity.LEFT;
    p.format = PixelFormat.RGBA_8888;
    p.width = WindowManager.LayoutParams.WRAP_CONTENT;
    p.height = WindowManager.LayoutParams.WRAP_CONTENT;
  }

  /**
   * Fills winPageViews, winPageRefs and 所有页面卡片 from scratch, adds every page to pager1 and then
   * wires the switches inside the pages.
   */
  private static void 加载球页() {
    View contentPager = Globals.view("pager1");
    所有页面卡片.clear();
    winPageViews.clear();
    winPageRefs.clear();

    boolean ok = false;
    // Reuse the pages built off-screen by 预热() when available
    if (!预热球页.isEmpty() && 预热球页引用.size() == 预热球页.size()) {
      for (int i = 0; i < 预热球页.size(); i++) {
        View v = 预热球页.get(i);
        if (v == null) continue;
        winPageViews.add(v);
        winPageRefs.add(预热球页引用.get(i));
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Pages 2 and 3 start hidden; switchWinPage and 载入悬浮窗 set the final visibility later.
        if (i > 1) v.setVisibility(View.GONE);
        // After an exit the pages still sit in the previous panel's pager.
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        if (contentPager != null) ((ViewGroup) contentPager).addView(v, lp);
        收集卡片(v);
      }
      if (contentPager != null) {
        try { contentPager.setOverScrollMode(View.OVER_SCROLL_NEVER); } catch (Throwable ignored) {}
      }
      // Reuse counts as successful only when at least one non-null page was adopted; otherwise the
      // layouts are built below.
      ok = !winPageViews.isEmpty();
    }

    if (!ok) {
    // Fallback build. A layout that returns null is skipped, so later pages shift down and list
    // indices no longer match the layout names.
    String[] layouts = {"layout/ball1", "layout/ball2", "layout/ball3", "layout/ball4"};
    for (int i = 0; i < 4; i++) {
      for (String id : KEY_IDS) {
        Globals.clear(id);
      }
      View page = Aly.buildLayout(layouts[i]);
      if (page != null) {
        winPageViews.add(page);
        Map<String, View> refs = new HashMap<>();
        for (String id : KEY_IDS) {
          View tmp = Globals.view(id);
          if (tmp != null) refs.put(id, tmp);
        }
        winPageRefs.add(refs);
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (i > 1) page.setVisibility(View.GONE);
        if (contentPager != null) ((ViewGroup) contentPager).addView(page, lp);
        收集卡片(page);

        if (contentPager != null) {
          try { contentPager.setOverScrollMode(View.OVER_SCROLL_NEVER); } catch (Throwable ignored) {}
        }
      }
    }
    }

    // The first page's references are republished, so ids shared by the pages resolve to page 0
    // for ref() and for Globals after this point.
    if (!winPageRefs.isEmpty()) {
      Map<String, View> first = winPageRefs.get(0);
      for (Map.Entry<String, View> en : first.entrySet()) {
        Globals.put(en.getKey(), en.getValue());
        右侧引用.put(en.getKey(), en.getValue());
      }
    }
    // Switches must be swapped to IOSSwitch first, because bindRowToggle gets them through
    // Globals.sw and returns early when it finds none.
    replaceSwitches();
    bindRowToggle("xfcq", "xfcq1");
    bindRowToggle("xfctj", "xfctj1");
    bindRowToggle("xfcjb", "xfcjb1");
    bindRowToggle("xfczb", "xfczb1");
    bindRowToggle("xfczbm", "xfczbm1");
    bindRowToggle("xfxn", "xfcxn1");
    bindRowToggle("xfchook", "xfchook1");
    bindRowToggle("xfchk", "xfchk1");
    bindRowToggle("xfclq", "xfclq1");
    bindRowToggle("xffps", "xffps1");
  }

  /**
   * Every CardView found under the loaded pages, with its elevation zeroed; it is cleared at the
   * start of 加载球页.
   */
  public static final List<View> 所有页面卡片 = new ArrayList<>();

  /**
   * Depth-first walk: a card is recorded and its children are still visited, so nested cards are
   * collected too.
   */
  private static void 收集卡片(View v) {
    if (v == null) return;
    try {
      if (v instanceof CardView) {
        CardView cv = (CardView) v;
        cv.setCardElevation(0f);
        所有页面卡片.add(v);
      }
    } catch (Throwable ignored) {}
    if (v instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) v;
      for (int i = 0; i < vg.getChildCount(); i++) 收集卡片(vg.getChildAt(i));
    }
  }

  /**
   * An existing IOSSwitch is returned as it is, and the checked argument is ignored in that case;
   * a missing id or a view without a parent gives null.
   */
  public static IOSSwitch replaceSwitch(String id, boolean checked) {
    View old = Globals.view(id);
    if (old == null) return null;
    if (old instanceof IOSSwitch) return (IOSSwitch) old;
    IOSSwitch sw = replaceSwitchView(old, checked);
    if (sw != null) Globals.put(id, sw);
    return sw;
  }

  private static int 开关基准宽Px = 0, 开关基准高Px = 0;
  /**
   * Sizes of 40 by 22 dp, converted once and cached; later calls return the first result.
   */
  public static int 开关宽() { if (开关基准宽Px <= 0) { 开关基准宽Px = UI.dp(40); 开关基准高Px = UI.dp(22); } return 开关基准宽Px; }
  public static int 开关高() { 开关宽(); return 开关基准高Px; }

  /**
   * The new switch takes the old view's index and its LayoutParams object, resized, so its place
   * among siblings and its margins stay the same.
   */
  public static IOSSwitch replaceSwitchView(View old, boolean checked) {
    if (old == null || old instanceof IOSSwitch) return old instanceof IOSSwitch ? (IOSSwitch) old : null;
    ViewGroup parent = (ViewGroup) old.getParent();
    if (parent == null) return null;
    int index = parent.indexOfChild(old);
    int w = 开关宽();
    int h = 开关高();
    ViewGroup.LayoutParams old_lp = old.getLayoutParams();
    old_lp.width = w;
    old_lp.height = h;
    IOSSwitch sw = new IOSSwitch(UI.ctx(), false, w, h);
    // The state is set before any listener is attached, so the starting value triggers none of the
    // feature handlers wired later.
    sw.setCheckedImmediate(checked);
    sw.setLayoutParams(old_lp);
    parent.removeView(old);
    parent.addView(sw, index);
    return sw;
  }

  /**
   * Every listed switch starts off except xfclq1, which starts on.
   */
  private static void replaceSwitches() {
    String[] switchIds = {
      "xfcy2", "xfcn2", "xfcq1", "xfctj1", "xfcjb1", "xffps1",
      "xfczb1", "xfczbm1", "xfcxn1", "xfchook1", "xfchk1"
    };
    for (String id : switchIds) replaceSwitch(id, false);
    replaceSwitch("xfclq1", true);
  }

  /**
   * The save runs on a background thread; a hint is shown on the UI thread only when it fails or
   * throws.
   */
  private static void 存黑客入侵图到相册() {
    UI.bgThread(() -> {
      boolean ok = false;
      try { ok = HackerImage.保存到相册(); } catch (Throwable ignored) {}
      final boolean fok = ok;
      UI.runUi(() -> { if (!fok) DynamicIsland.hint("保存失败，请先授予存储权限"); });
    });
  }

  /**
   * Makes both the row and its direct parent flip the switch on click; nothing happens unless both
   * the row and the switch exist.
   */
  private static void bindRowToggle(String rowId, String switchId) {
    View row = Globals.view(rowId);
    IOSSwitch sw = Globals.sw(switchId);
    if (row == null || sw == null) return;
    View.OnClickListener toggle = v -> sw.setChecked(!sw.isChecked());
    row.setClickable(true);
    row.setOnClickListener(toggle);

    ViewGroup parent = (ViewGroup) row.getParent();
    if (parent != null && parent != row) {
      parent.setClickable(true);
      parent.setOnClickListener(toggle);
    }
  }

  /**
   * Ball layout: a 64dp root with three centred layers. layer_outer_sun is rotated by 启动悬浮球旋转,
   * layer_middle_glow receives GoldenBallDrawable, and the round card holds the Logo image.
   */
  private static final String BALL_LAYOUT =
    "{ FrameLayout; layout_width = \"64dp\"; layout_height = \"64dp\"; clipChildren = false; clipToPadding = false; clickable = true; focusable = false;\n" +
    "  { FrameLayout; id = \"layer_outer_sun\"; layout_width = \"64dp\"; layout_height = \"64dp\"; layout_gravity = \"center\"; clickable = false; focusable = false; };\n" +
    "  { View; id = \"layer_middle_glow\"; layout_width = \"46dp\"; layout_height = \"46dp\"; layout_gravity = \"center\"; clickable = false; focusable = false; };\n" +
    "  { CardView; id = \"layer_inner_avatar\"; layout_width = \"40dp\"; layout_height = \"40dp\"; layout_gravity = \"center\"; radius = \"20dp\"; cardBackgroundColor = \"#FFFFFFFF\"; cardElevation = \"0dp\"; clickable = false; focusable = false;\n" +
    "    { ImageView; id = \"Logo\"; layout_width = \"match_parent\"; layout_height = \"match_parent\"; scaleType = \"centerCrop\"; }; };\n" +
    "}";

  /**
   * Current FOV radius, shared by the slider, the switch and the frame callback; the slider caps
   * it at 400.
   */
  private static int 辅助圈FOV = 250;
  private static boolean 辅助圈开启 = false;

  /**
   * Connects each feature switch to its overlay or effect and reports the change in the xfczr
   * status text; the FOV slider is set up last.
   */
  private static void 装配悬浮窗开关() {

    try {
      TextView st0 = ref("xfczr");
      if (st0 != null) { st0.setText("等待用户操作"); st0.setTextColor(0xFFFF8C00); }
    } catch (Throwable ignored) {}

    // Time of the last FOV switch change. A row click within 350 ms of it is ignored, so two
    // toggles that close together count as one.
    final long[] touchToggleMs = {0L};
    IOSSwitch sw_fov = Globals.sw("xfcq1");
    if (sw_fov != null) {
      sw_fov.setOnCheckedChangeListener((v, checked) -> {
        touchToggleMs[0] = System.currentTimeMillis();
        辅助圈开启 = checked;
        if (checked) { AimCircle.show(辅助圈FOV); 刷新状态("FOV", true); }
        else { AimCircle.hide(); 刷新状态("FOV", false); }
      });
    }
    // This replaces the click listener that bindRowToggle set on the xfcq row; the row's parent
    // keeps the plain toggle.
    View row_fov = Globals.view("xfcq");
    if (row_fov != null) {
      row_fov.setClickable(true);
      row_fov.setOnClickListener(vv -> {
        if (System.currentTimeMillis() - touchToggleMs[0] < 350) return;
        IOSSwitch s = Globals.sw("xfcq1");
        if (s != null) s.setChecked(!s.isChecked());
      });
    }
    IOSSwitch sw_gradient = Globals.sw("xfctj1");
    if (sw_gradient != null) {
      sw_gradient.setOnCheckedChangeListener((v, checked) -> {
        // The gradient stays on while either xfctj1 or xfcjb1 is checked, so each listener also
        // reads the other switch.
        AimCircle.setGradient(checked || 开关已选中("xfcjb1"));
        刷新状态("彩色FOV", checked);
      });
    }
    IOSSwitch sw_border = Globals.sw("xfcjb1");
    if (sw_border != null) {
      sw_border.setOnCheckedChangeListener((v, checked) -> {
        AimCircle.setGradient(checked || 开关已选中("xfctj1"));
        刷新状态("渐变边框", checked);
      });
    }
    IOSSwitch sw_logo = Globals.sw("xfczb1");
    if (sw_logo != null) {
      sw_logo.setOnCheckedChangeListener((v, checked) -> {
        // With xfczbm1 on the image is not shown, but it is still saved to the gallery.
        if (checked) {

          if (!开关已选中("xfczbm1")) HackerImage.show();
          存黑客入侵图到相册();
        } else {
          HackerImage.hide();
        }
      });
    }

    // When HackerImage closes on its own, the switch is turned off to match.
    HackerImage.设置关闭回调(() -> {
      IOSSwitch s = Globals.sw("xfczb1");
      if (s != null && s.isChecked()) s.setChecked(false);
    });
    IOSSwitch sw_streamer = Globals.sw("xfczbm1");
    if (sw_streamer != null) {
      sw_streamer.setOnCheckedChangeListener((v, checked) -> {
        RedText.setStreamerMode(checked);
        if (checked) RedText.hide(); else RedText.show();
      });
    }
    IOSSwitch sw_fps = Globals.sw("xffps1");
    if (sw_fps != null) {
      sw_fps.setOnCheckedChangeListener((v, checked) -> {
        if (checked) { FpsMonitor.show(); 刷新状态("实时帧率", true); }
        else { FpsMonitor.hide(); 刷新状态("实时帧率", false); }
      });
    }
    IOSSwitch sw_xn = Globals.sw("xfcxn1");
    if (sw_xn != null) {
      sw_xn.setOnCheckedChangeListener((v, checked) -> {
        if (checked) SuccessAnim.start(); else SuccessAnim.stop();
      });
    }
    IOSSwitch sw_vol = Globals.sw("xfchk1");
    if (sw_vol != null) {
      sw_vol.setOnCheckedChangeListener((v, checked) -> {
        if (checked) 启动音量键监听(); else 停止音量键监听();
      });
    }
    IOSSwitch sw_flow = Globals.sw("xfchook1");
    if (sw_flow != null) {
      sw_flow.setOnCheckedChangeListener((v, checked) -> {
        if (checked) { FlowBorder.start(); 刷新状态("流光边框", true); }
        else { FlowBorder.stop(); 刷新状态("流光边框", false); }
      });
    }
    // Acts only on a change to checked and turns itself back off after 50 ms. Because xfclq1
    // starts checked, the first tap unchecks it and does nothing.
    IOSSwitch sw_charge = Globals.sw("xfclq1");
    if (sw_charge != null) {
      sw_charge.setOnCheckedChangeListener((v, checked) -> {
        if (!checked) return;
        UI.task(50, () -> { try { sw_charge.setChecked(false); } catch (Throwable ignored) {} });
        try {
          // ACTION_DIAL opens the dialer with the number filled in and does not place the call;
          // NEW_TASK is needed because the start comes from a non-activity context.
          Intent i = new Intent(Intent.ACTION_DIAL);
          i.setData(Uri.fromParts("tel", "10086", null));
          i.putExtra("android.intent.extra.PHONE_NUMBER", "10086");
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          UI.ctx().startActivity(i);
        } catch (Throwable ignored) {}
        DynamicIsland.hint("😋话费已扣光😋");
      });
    }

    // Swaps the tjq placeholder for a FovSlider at the same index with the same LayoutParams, then
    // republishes it, so the lookup below finds the slider.
    View fovPlaceholder = Globals.get("tjq");
    if (fovPlaceholder != null && !(fovPlaceholder instanceof FovSlider)
        && fovPlaceholder.getParent() instanceof ViewGroup) {
      ViewGroup pp = (ViewGroup) fovPlaceholder.getParent();
      int idx = pp.indexOfChild(fovPlaceholder);
      ViewGroup.LayoutParams lp = fovPlaceholder.getLayoutParams();
      FovSlider newSlider = new FovSlider(UI.ctx());
      newSlider.setMax(400);
      newSlider.setValue(辅助圈FOV);
      pp.removeViewAt(idx);
      pp.addView(newSlider, idx, lp);
      Globals.put("tjq", newSlider);
    }

    FovSlider fov_slider = Globals.get("tjq");
    if (fov_slider != null) {
      fov_slider.setMax(400);
      fov_slider.setValue(辅助圈FOV);
      // Touching the slider shows the circle at the current FOV even while the FOV switch is off.
      fov_slider.setOnStartTouch(() -> {
        try { AimCircle.show(辅助圈FOV); } catch (Throwable ignored) {}
      });

      // Every change updates 辅助圈FOV right away, but redraws go through 排队FOV更新, so at most one
      // happens per frame.
      fov_slider.setOnChange(value -> {
        辅助圈FOV = value;
        排队FOV更新(value);
      });
    }
  }

  /**
   * Every page that holds the scale or theme row gets its list. The chosen entry is shown in the
   * same page's value text.
   */
  private static void 绑定列表行() {
    for (Map<String, View> refs : winPageRefs) {
      View scale = refs.get("scaleRow"), theme = refs.get("themeRow");
      TextView scaleV = (TextView) refs.get("scaleValue"), themeV = (TextView) refs.get("themeValue");
      if (scale != null) scale.setOnClickListener(v -> 选择列表("界面缩放", new String[]{"70%", "80%", "90%", "100%", "110%", "120%"}, (n, t) -> {
        // The option text becomes the factor, for example "90%" gives 90 / 100 = 0.9.
        设置界面缩放(Integer.parseInt(t.replace("%", "")) / 100f);
        if (scaleV != null) scaleV.setText(t);
      }));
      if (theme != null) theme.setOnClickListener(v -> 选择列表("主题切换", new String[]{"白色主题", "黑色主题"}, (n, t) -> {
        // n is 1-based, so 2 is the second option.
        if (n == 2) HomeActivity.应用黑色主题(); else HomeActivity.应用白色主题();
        if (themeV != null) themeV.setText(t);
      }));
    }
  }

  /**
   * -1 means no value is waiting to be drawn.
   */
  private static int 待应用FOV = -1;
  private static boolean FOV更新已排队 = false;
  // Coalesces slider updates to at most one circle redraw per frame
  private static final Choreographer.FrameCallback FOV帧回调 = new Choreographer.FrameCallback() {
    // The flag is cleared before drawing, so a value that arrives afterwards posts a new callback.
    // Only the latest value is drawn, and it is dropped when the circle is off.
    @Override public void doFrame(long frameTimeNanos) {
      FOV更新已排队 = false;
      int v = 待应用FOV; 待应用FOV = -1;
      if (v >= 0 && 辅助圈开启) AimCircle.show(v);
    }
  };

  /**
   * Example: slider values 100, 120 and 140 within one frame post one callback, which draws 140.
   */
  private static void 排队FOV更新(int value) {
    待应用FOV = value;
    if (!FOV更新已排队) {
      FOV更新已排队 = true;
      Choreographer.getInstance().postFrameCallback(FOV帧回调);
    }
  }

  /**
   * An absent switch counts as unchecked.
   */
  private static boolean 开关已选中(String id) {
    IOSSwitch s = Globals.sw(id);
    return s != null && s.isChecked();
  }

  private static void 刷新状态(String feature) { 刷新状态(feature, true); }

  /**
   * The status text is the feature name plus a fixed suffix, with one colour for on and another
   * for off; nothing happens when xfczr cannot be found.
   */
  private static void 刷新状态(String feature, boolean opened) {
    String txt = feature + (opened ? "已打开" : "已关闭");
    try {
      TextView st = ref("xfczr");
      if (st != null) {
        st.setText(txt);
        st.setTextColor(opened ? 0xFF34C759 : 0xFFFF3B30);
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Sets or clears touch-intercept blocking on every ancestor ViewGroup, all the way to the window
   * root.
   */
  private static void 阻止父级拦截(View v, boolean disallow) {
    ViewParent p = v.getParent();
    while (p instanceof ViewGroup) {
      try { ((ViewGroup) p).requestDisallowInterceptTouchEvent(disallow); } catch (Throwable ignored) {}
      p = p.getParent();
    }
  }

  /**
   * 音量监听视图 is non-null exactly while the key window is attached; 音量键Busy blocks repeats for 260 ms
   * after a handled press.
   */
  private static View 音量监听视图 = null;
  private static boolean 音量键Busy = false;

  /**
   * Does nothing when already attached. Without overlay permission on API 23 and above it shows a
   * hint and turns the switch back off.
   */
  private static void 启动音量键监听() {
    if (音量监听视图 != null) return;
    if (窗口 == null) {
      窗口 = (WindowManager) UI.ctx().getSystemService(Context.WINDOW_SERVICE);
      if (窗口 == null) return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(UI.ctx())) {
      UI.hint("请先开启悬浮窗权限");
      IOSSwitch s = Globals.sw("xfchk1");
      if (s != null) s.setChecked(false);
      return;
    }
    // 1x1 focusable overlay that receives the volume key events
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    // Unlike the other windows this one omits NOT_FOCUSABLE, so it can hold focus and receive
    // keys; NOT_TOUCH_MODAL lets touches outside its one pixel pass through.
    lp.width = 1; lp.height = 1; lp.x = 0; lp.y = 0;
    lp.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    lp.format = PixelFormat.TRANSLUCENT;
    lp.gravity = Gravity.TOP | Gravity.LEFT;
    LinearLayout kv = new LinearLayout(UI.ctx());
    kv.setFocusable(true); kv.setFocusableInTouchMode(true);
    kv.setBackgroundColor(Color.TRANSPARENT);
    kv.setOnKeyListener((v, keyCode, ev) -> {
      // Only the volume keys are consumed. Their non-down events are consumed as well, so those
      // keys no longer reach the system volume control.
      if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false;
      if (ev.getAction() != KeyEvent.ACTION_DOWN) return true;
      if (音量键Busy) return true;
      音量键Busy = true;
      UI.task(260, () -> 音量键Busy = false);
      try {
        // Volume up opens the panel and volume down collapses it.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) 载入悬浮窗();
        else 收起悬浮面板();
      } catch (Throwable ignored) {}
      return true;
    });
    try {
      窗口.addView(kv, lp);
      音量监听视图 = kv;
      // Focus is requested on the next message, after the window is attached, so key events reach
      // this view.
      kv.post(() -> kv.requestFocus());
    } catch (Throwable ignored) {
      // An attach failure leaves no listener recorded and turns the switch off, so the switch
      // matches reality.
      音量监听视图 = null;
      UI.hint("音量键控制启动失败");
      IOSSwitch s = Globals.sw("xfchk1");
      if (s != null) s.setChecked(false);
    }
  }

  private static void 停止音量键监听() {
    if (音量监听视图 != null) {
      try { 窗口.removeView(音量监听视图); } catch (Throwable ignored) {}
      音量监听视图 = null;
    }
  }

  /**
   * Wires the ball's drag, press feedback, long press and tap, and keeps the ball within the
   * screen after configuration changes.
   */
  private static void wireBall() {
    if (悬浮球 == null) return;

    头像旋转目标 = Globals.view("layer_inner_avatar");
    if (头像旋转目标 == null) 头像旋转目标 = Globals.view("Logo");

    // The receiver is registered at most once per process on the application context; the flag is
    // reset only if registration throws.
    if (!球边界广播已注册) {
      球边界广播已注册 = true;
      try {
        IntentFilter f = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        App.get().registerReceiver(new BroadcastReceiver() {
          @Override public void onReceive(Context c, Intent intent) {
            View ball = 悬浮球;

            // A configuration change resets the calibration, then re-measures and re-clamps after
            // the ball's next message, and once more one message later, so the new layout has time
            // to settle.
            球映射CX = Integer.MIN_VALUE; 球映射CY = Integer.MIN_VALUE;
            if (ball != null) {
              ball.post(() -> {
                刷新球屏幕尺寸(); 标定球映射(); 夹住悬浮球();

                View inner = 悬浮球; if (inner != null) inner.post(() -> {
                  刷新球屏幕尺寸(); 标定球映射(); 夹住悬浮球();
                });
              });
            } else {
              刷新球屏幕尺寸(); 标定球映射(); 夹住悬浮球();
            }
          }
        }, f);
      } catch (Throwable ignored) { 球边界广播已注册 = false; }
    }
    悬浮球.setOnTouchListener((v, ev) -> {
      int a = ev.getAction();
      if (a == MotionEvent.ACTION_DOWN) {

        // Each press starts from fresh screen size, calibration and clamping, then records the
        // window and finger start points for the drag.
        刷新球屏幕尺寸(); 标定球映射(); 夹住悬浮球();
        拖动初始X = 悬浮球WM参数.x; 拖动初始Y = 悬浮球WM参数.y;
        触摸初始X = ev.getRawX(); 触摸初始Y = ev.getRawY();
        拖动中 = false; 触摸移动距离 = 0;
        按下时刻 = SystemClock.uptimeMillis();
        长按中 = false;
        播放悬浮球按下();

        // Later presses and releases increment 长按令牌, so this 450 ms check only fires for the press
        // that scheduled it and only if no drag has started.
        final int myToken = ++长按令牌;
        UI.task(450, () -> {
          if (myToken != 长按令牌) return;
          if (拖动中) return;
          长按中 = true;
          播放悬浮球长按保持();
        });
        return true;
      }
      if (a == MotionEvent.ACTION_MOVE) {
        float dx = ev.getRawX() - 触摸初始X;
        float dy = ev.getRawY() - 触摸初始Y;
        // Straight-line distance from the press point; once it passes 10 px, 拖动中 stays true until
        // release.
        触摸移动距离 = (float) Math.sqrt(dx * dx + dy * dy);
        if (触摸移动距离 > 10) 拖动中 = true;
        if (拖动中) {

          if (球屏宽 <= 0 || 球屏高 <= 0) 刷新球屏幕尺寸();
          // An unmeasured ball falls back to 64dp, the size of its layout.
          int bw = v.getWidth() > 0 ? v.getWidth() : UI.dp(64);
          int bh = v.getHeight() > 0 ? v.getHeight() : UI.dp(64);
          算球边界(bw, bh);
          // Example with a 1080-wide screen, a 192 px ball and calibration cx 444: the limits are
          // -444 and 444, so a drag that gives nx 600 is held at 444.
          int nx = 拖动初始X + (int) dx;
          int ny = 拖动初始Y + (int) dy;
          if (nx > 边最大X) nx = 边最大X;
          if (nx < 边最小X) nx = 边最小X;
          if (ny > 边最大Y) ny = 边最大Y;
          if (ny < 边最小Y) ny = 边最小Y;
          悬浮球WM参数.x = nx; 悬浮球WM参数.y = ny;
          try { 窗口.updateViewLayout(悬浮球, 悬浮球WM参数); } catch (Throwable ignored) {}
        }
        return true;
      }
      if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
        long 按住ms = SystemClock.uptimeMillis() - 按下时刻;

        // A tap needs ACTION_UP, no drag, no long press and a hold under 450 ms; a cancel never
        // counts as a tap.
        boolean 是点击 = (a == MotionEvent.ACTION_UP) && !拖动中 && !长按中 && 按住ms < 450;

        长按令牌++;
        播放松手回弹();
        if (是点击) {
          // The toggle waits 150 ms so the release bounce starts first; a tap opens the panel when
          // it is closed and closes it when it is open.
          UI.task(150, () -> {
            if (悬浮窗已展开) 收起悬浮面板(); else 载入悬浮窗();
          });
        }
        拖动中 = false; 长按中 = false;
        return true;
      }
      return false;
    });
  }

  private static long 按下时刻 = 0;
  private static int 球屏宽 = 0, 球屏高 = 0;
  private static int 边最小X = 0, 边最大X = 0, 边最小Y = 0, 边最大Y = 0;
  /**
   * Integer.MIN_VALUE means not calibrated; 算球边界 then uses bounds symmetric around the centre.
   */
  private static int 球映射CX = Integer.MIN_VALUE, 球映射CY = Integer.MIN_VALUE;

  private static void 刷新球屏幕尺寸() {
    // Screen size inferred from the centred ball's on-screen offset
    int viewW = 0, viewH = 0;
    try {
      if (悬浮球 != null && 悬浮球WM参数 != null && 悬浮球.getWidth() > 0) {
        int[] loc = new int[2];
        悬浮球.getLocationOnScreen(loc);
        int w = 悬浮球.getWidth();
        int h = 悬浮球.getHeight();
        // With CENTER gravity the ball's left edge sits at (screenW - w) / 2 + x, so (left - x) *
        // 2 + w gives screenW. Example: screen 1080, ball 192, x 100 gives left 544, and (544 -
        // 100) * 2 + 192 = 1080.
        int right = (loc[0] - 悬浮球WM参数.x) * 2 + w;
        int bottom = (loc[1] - 悬浮球WM参数.y) * 2 + h;
        // Results outside 240 to 20000 px are treated as unusable.
        if (right >= 240 && bottom >= 240 && right <= 20000 && bottom <= 20000) {
          viewW = right;
          viewH = bottom;
        }
      }
    } catch (Throwable ignored) {}
    Display disp = null;
    try {
      WindowManager wm = (WindowManager) UI.ctx().getSystemService(Context.WINDOW_SERVICE);
      if (wm != null) disp = wm.getDefaultDisplay();
    } catch (Throwable ignored) {}

    int w = 0, h = 0;
    try {
      if (disp == null) { View ball = 悬浮球; if (ball != null) disp = ball.getDisplay(); }
      if (disp != null) {
        Point pt = new Point();
        // The real display size includes the system bars; DisplayMetrics below is used only when
        // this gives nothing.
        disp.getRealSize(pt);
        if (pt.x > 0 && pt.y > 0) { w = pt.x; h = pt.y; }
      }
    } catch (Throwable ignored) {}

    if (w <= 0 || h <= 0) {
      try {
        DisplayMetrics dm = UI.ctx().getResources().getDisplayMetrics();
        if (dm != null && dm.widthPixels > 0 && dm.heightPixels > 0) {
          w = dm.widthPixels; h = dm.heightPixels;
        }
      } catch (Throwable ignored) {}
    }

    // Without any display size, the inferred size is used when there is one; otherwise the
    // previous values stay.
    if (w <= 0 || h <= 0) {
      if (viewW > 0 && viewH > 0) { 球屏宽 = viewW; 球屏高 = viewH; }
      return;
    }
    // Pick the display orientation that best matches the inferred size
    boolean swap = false;
    if (viewW > 0 && viewH > 0) {
      // Example: inferred 2400 by 1080 against a display of 1080 by 2400 gives direct 2640 and
      // swapped 0, so the sizes are swapped to 2400 by 1080.
      long direct = Math.abs(viewW - w) + Math.abs(viewH - h);
      long swapped = Math.abs(viewW - h) + Math.abs(viewH - w);
      // When neither orientation comes within half the larger display side, the inferred size is
      // trusted as it is.
      if (Math.min(direct, swapped) > Math.max(w, h) / 2) {
        球屏宽 = viewW; 球屏高 = viewH; return;
      }
      swap = swapped < direct;
    } else {
      // Without an inferred size, the display size is swapped whenever the configuration
      // orientation disagrees with the display's aspect.
      try {
        int ori = UI.ctx().getResources().getConfiguration().orientation;
        boolean orientLand = ori == Configuration.ORIENTATION_LANDSCAPE;
        boolean displayLand = w > h;
        if (orientLand != displayLand) swap = true;
      } catch (Throwable ignored) {}
    }
    球屏宽 = swap ? h : w;
    球屏高 = swap ? w : h;
  }

  // Records the screen offset of the window origin used by the centred ball
  private static void 标定球映射() {
    try {
      View ball = 悬浮球;
      if (ball == null || 悬浮球WM参数 == null) return;
      int bw = ball.getWidth(), bh = ball.getHeight();
      if (bw <= 0 || bh <= 0) return;
      int[] l = new int[2];
      ball.getLocationOnScreen(l);
      // Subtracting the current offset gives the screen position of the ball at offset 0, which is
      // (screen - ball) / 2 when centred.
      int cx = l[0] - 悬浮球WM参数.x;
      int cy = l[1] - 悬浮球WM参数.y;
      // The value is rejected if it lies under half the ball's size, beyond 20000 px or beyond the
      // larger screen side, so the previous calibration stays.
      if (cx < bw / 2 || cx > 20000 || cy < bh / 2 || cy > 20000) return;
      int m = Math.max(球屏宽, 球屏高);
      if (m > 0 && (cx > m || cy > m)) return;
      球映射CX = cx; 球映射CY = cy;
    } catch (Throwable ignored) {}
  }

  /**
   * Sets the x and y limits for the ball's offset from a screen size and a ball size of w by h.
   */
  private static void 算球边界(int w, int h) {
    if (球屏宽 <= 0 || 球屏高 <= 0) 刷新球屏幕尺寸();
    if (球映射CX != Integer.MIN_VALUE && 球屏宽 > 0) {
      // With calibration the ball's left edge stays between 0 and screenW - w, which means offsets
      // from -cx to screenW - w - cx.
      边最小X = -球映射CX; 边最大X = 球屏宽 - w - 球映射CX;
    } else {
      // Without calibration the limits are symmetric, for example (1080 - 192) / 2 = 444 each way,
      // and never below zero.
      int halfX = Math.max(0, (球屏宽 - w) / 2);
      边最小X = -halfX; 边最大X = halfX;
    }
    if (球映射CY != Integer.MIN_VALUE && 球屏高 > 0) {
      边最小Y = -球映射CY; 边最大Y = 球屏高 - h - 球映射CY;
    } else {
      int halfY = Math.max(0, (球屏高 - h) / 2);
      边最小Y = -halfY; 边最大Y = halfY;
    }
  }

  /**
   * Moves the ball back inside the current bounds; the window is updated only when the position
   * changed and the ball is attached.
   */
  private static void 夹住悬浮球() {
    try {
      View ball = 悬浮球;
      if (ball == null || 悬浮球WM参数 == null) return;

      if (球屏宽 <= 0 || 球屏高 <= 0) 刷新球屏幕尺寸();

      int w = ball.getWidth() > 0 ? ball.getWidth() : UI.dp(64);
      int h = ball.getHeight() > 0 ? ball.getHeight() : UI.dp(64);
      if (球映射CX == Integer.MIN_VALUE || 球映射CY == Integer.MIN_VALUE) 标定球映射();
      算球边界(w, h);
      int x = 悬浮球WM参数.x, y = 悬浮球WM参数.y;
      if (x > 边最大X) x = 边最大X;
      if (x < 边最小X) x = 边最小X;
      if (y > 边最大Y) y = 边最大Y;
      if (y < 边最小Y) y = 边最小Y;
      if (x != 悬浮球WM参数.x || y != 悬浮球WM参数.y) {
        悬浮球WM参数.x = x; 悬浮球WM参数.y = y;
        if (ball.getParent() != null && 窗口 != null)
          窗口.updateViewLayout(ball, 悬浮球WM参数);
      }
    } catch (Throwable ignored) {}
  }
  private static View 头像旋转目标 = null;
  private static ObjectAnimator 粒子旋转Anim = null;
  private static ObjectAnimator 头像旋转Anim = null;

  public static void 启动悬浮球旋转() {
    try {

      // Returns only when both animators are running; otherwise both restart from 0 degrees.
      if (粒子旋转Anim != null && 粒子旋转Anim.isRunning()
          && 头像旋转Anim != null && 头像旋转Anim.isRunning()) return;
      if (粒子旋转Anim != null) { 粒子旋转Anim.cancel(); 粒子旋转Anim = null; }
      if (头像旋转Anim != null) { 头像旋转Anim.cancel(); 头像旋转Anim = null; }
      View sun = Globals.view("layer_outer_sun");
      if (sun != null) {
        粒子旋转Anim = ObjectAnimator.ofFloat(sun, "rotation", 0f, 360f);
        // The outer layer turns once every 6 s and the avatar once every 8 s, both at constant
        // speed and without end.
        粒子旋转Anim.setDuration(6000);
        粒子旋转Anim.setRepeatCount(ValueAnimator.INFINITE);
        粒子旋转Anim.setInterpolator(new LinearInterpolator());
        粒子旋转Anim.start();
      }
      View avatar = 头像旋转目标;
      if (avatar != null) {
        头像旋转Anim = ObjectAnimator.ofFloat(avatar, "rotation", 0f, 360f);
        头像旋转Anim.setDuration(8000);
        头像旋转Anim.setRepeatCount(ValueAnimator.INFINITE);
        头像旋转Anim.setInterpolator(new LinearInterpolator());
        头像旋转Anim.start();
      }
    } catch (Throwable ignored) {}
  }

  public static void 停止悬浮球旋转() {
    try {
      if (粒子旋转Anim != null) { 粒子旋转Anim.cancel(); 粒子旋转Anim = null; }
      if (头像旋转Anim != null) { 头像旋转Anim.cancel(); 头像旋转Anim = null; }
    } catch (Throwable ignored) {}
  }
  /**
   * Cached avatar shared by build, 预热头像 and the background decodes; background threads write it,
   * and every reader checks for null and recycling.
   */
  private static Bitmap 缓存头像位图 = null;

  /**
   * Decoding waits until Assets reports that it is ready, then starts the first attempt.
   */
  public static void 预热头像() {
    if (缓存头像位图 != null && !缓存头像位图.isRecycled()) return;
    UI.bgThread(() -> {
      try {
        Assets.whenReady(() -> 试载首页头像(0));
      } catch (Throwable ignored) {}
    });
  }

  /**
   * Each round decodes only while the cache is empty. When the result is null or recycled it
   * retries after 400 ms, for at most six attempts (rounds 0 to 5).
   */
  private static void 试载首页头像(int round) {
    UI.bgThread(() -> {
      try {

        if (缓存头像位图 == null || 缓存头像位图.isRecycled()) {
          String avatarPath = Assets.luaDir("res/drawable/icon.png");
          Bitmap bmp = Images.decodeSyncCached(avatarPath, UI.dp(70));
          缓存头像位图 = bmp;
          if (bmp != null && !bmp.isRecycled()) {
            UI.runUi(() -> {
              ImageView logo = Globals.get("Logo");
              if (logo != null && !bmp.isRecycled()) logo.setImageBitmap(bmp);
            });
          } else if (round < 5) {

            UI.task(400, () -> 试载首页头像(round + 1));
          }
        }
      } catch (Throwable ignored) {}
    });
  }

  /**
   * When warm views exist they are only measured and drawn again. Otherwise everything is built
   * offscreen, and a Globals snapshot is restored if the build is incomplete or fails.
   */
  public static void 预热() {
    if (窗口预热就绪) {

      try { if (预热窗体 != null) 离屏量绘(预热窗体); } catch (Throwable ignored) {}
      try { if (预热悬浮球 != null) 离屏量绘(预热悬浮球); } catch (Throwable ignored) {}
      for (int i = 0; i < 预热球页.size(); i++) {
        try { 离屏量绘(预热球页.get(i)); } catch (Throwable ignored) {}
      }
      return;
    }
    Map<String, Object> backup = Globals.快照();
    try {

      View w = Aly.buildLayout("layout/Window");
      if (w != null) 离屏量绘(w);
      View ball = Aly.buildText(BALL_LAYOUT);
      if (ball != null) 离屏量绘(ball);

      // Same per-page capture as in 加载球页: ids are cleared, the page is built and its views are
      // recorded in a map at the same index as the page.
      预热球页.clear(); 预热球页引用.clear();
      String[] layouts = {"layout/ball1", "layout/ball2", "layout/ball3", "layout/ball4"};
      for (int i = 0; i < 4; i++) {
        for (String id : KEY_IDS) Globals.clear(id);
        View page = Aly.buildLayout(layouts[i]);
        if (page == null) continue;
        离屏量绘(page);
        Map<String, View> refs = new HashMap<>();
        for (String id : KEY_IDS) { View tmp = Globals.view(id); if (tmp != null) refs.put(id, tmp); }
        预热球页.add(page);
        预热球页引用.add(refs);
      }
      // On success the Globals registrations made here are kept, because build() reads them when
      // it adopts these views.
      if (w != null && ball != null && !预热球页.isEmpty()) {
        预热窗体 = w; 预热悬浮球 = ball; 窗口预热就绪 = true;
      } else {
        Globals.恢复(backup); 清空预热();
      }
    } catch (Throwable ignored) {
      Globals.恢复(backup); 清空预热();
    }
  }

  public static void 清空预热() {
    预热窗体 = null; 预热悬浮球 = null;
    预热球页.clear(); 预热球页引用.clear();
    窗口预热就绪 = false;
  }

  /**
   * Hands over the cached view and clears the slot, so a warm view is adopted by at most one
   * build.
   */
  private static View 取预热窗体() {
    View v = 预热窗体; 预热窗体 = null; return v;
  }

  private static View 取预热悬浮球() {
    View v = 预热悬浮球; 预热悬浮球 = null; return v;
  }

  /**
   * Measures at most the screen size, lays out at the origin and draws once into a Canvas that has
   * no bitmap, all before the view is attached.
   */
  private static void 离屏量绘(View v) {
    try {
      int w = Math.max(1, UI.screenW());
      int h = Math.max(1, UI.screenH());
      v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
      v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
      v.draw(new Canvas());
    } catch (Throwable ignored) {}
  }
  /**
   * The entrance animation plays only the first time the ball is attached; later attaches just
   * reset scale and alpha.
   */
  private static boolean 悬浮球已入场 = false;

  public static void 播放悬浮球入场() {
    try {
      悬浮球.setScaleX(0f); 悬浮球.setScaleY(0f); 悬浮球.setAlpha(0f);
      // Timeline: from 0 to 350 ms the ball grows to 1.25 and fades in within 250 ms, at 350 ms it
      // shrinks to 0.9 over 180 ms, and at 530 ms it overshoots back to 1.0 over 320 ms.
      ObjectAnimator s1 = ObjectAnimator.ofFloat(悬浮球, "scaleX", 0f, 1.25f);
      s1.setDuration(350); s1.setInterpolator(new DecelerateInterpolator(2.0f));
      s1.start();
      ObjectAnimator s2 = ObjectAnimator.ofFloat(悬浮球, "scaleY", 0f, 1.25f);
      s2.setDuration(350); s2.setInterpolator(new DecelerateInterpolator(2.0f));
      s2.start();
      ObjectAnimator fade = ObjectAnimator.ofFloat(悬浮球, "alpha", 0f, 1f);
      fade.setDuration(250); fade.start();
      UI.task(350, () -> {
        ObjectAnimator s3 = ObjectAnimator.ofFloat(悬浮球, "scaleX", 1.25f, 0.9f);
        s3.setDuration(180); s3.setInterpolator(new AccelerateDecelerateInterpolator());
        s3.start();
        ObjectAnimator s4 = ObjectAnimator.ofFloat(悬浮球, "scaleY", 1.25f, 0.9f);
        s4.setDuration(180); s4.setInterpolator(new AccelerateDecelerateInterpolator());
        s4.start();
      });
      UI.task(530, () -> {
        ObjectAnimator s5 = ObjectAnimator.ofFloat(悬浮球, "scaleX", 0.9f, 1.0f);
        s5.setDuration(320); s5.setInterpolator(new OvershootInterpolator(2.8f));
        s5.start();
        ObjectAnimator s6 = ObjectAnimator.ofFloat(悬浮球, "scaleY", 0.9f, 1.0f);
        s6.setDuration(320); s6.setInterpolator(new OvershootInterpolator(2.8f));
        s6.start();
      });
    } catch (Throwable ignored) {}
  }

  /**
   * Press generation; DOWN and UP increment it so a pending long-press check can see that it is
   * stale.
   */
  private static int 长按令牌 = 0;

  private static boolean 拖动中 = false, 长按中 = false;
  private static int 拖动初始X = 0, 拖动初始Y = 0;
  private static float 触摸初始X = 0, 触摸初始Y = 0, 触摸移动距离 = 0;

  /**
   * Each of the three press animations cancels the running one first, so press, hold and release
   * continue from the current scale without jumping.
   */
  private static void 播放悬浮球按下() {
    try {
      View v = 悬浮球; if (v == null) return;
      v.animate().cancel();
      v.animate().scaleX(0.90f).scaleY(0.90f).setDuration(120)
        .setInterpolator(new DecelerateInterpolator(1.8f))
        .start();
    } catch (Throwable ignored) {}
  }

  private static void 播放悬浮球长按保持() {
    try {
      View v = 悬浮球; if (v == null) return;
      v.animate().cancel();
      v.animate().scaleX(0.87f).scaleY(0.87f).setDuration(180)
        .setInterpolator(new DecelerateInterpolator(1.4f))
        .start();
    } catch (Throwable ignored) {}
  }

  private static void 播放松手回弹() {
    try {
      View v = 悬浮球; if (v == null) return;
      v.animate().cancel();
      v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300)
        .setInterpolator(new OvershootInterpolator(1.12f))
        .start();
    } catch (Throwable ignored) {}
  }

  private static boolean 球边界广播已注册 = false;

  /**
   * Wires the four tabs and the exit pill, then applies the current theme at 300 ms and again at
   * 1500 ms, using the white theme when no theme function is set.
   */
  private static void wireWindowChrome() {
    bindTab("x1", 0); bindTab("x2", 1); bindTab("x3", 2); bindTab("x4", 3);

    View right = Globals.view("rightPill");
    if (right != null) {
      right.setClickable(true);
      // The pill shrinks for 80 ms, springs back, and the whole overlay is torn down 100 ms later.
      right.setOnClickListener(v -> v.animate().scaleX(0.90f).scaleY(0.90f).setDuration(80)
        .setInterpolator(new DecelerateInterpolator())
        .withEndAction(() -> {
          v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150)
            .setInterpolator(new OvershootInterpolator())
            .start();

          UI.task(100, LayoutWindow::极速退出悬浮窗系统);
        }).start());
    }

    UI.task(300, () -> { if (HomeActivity.当前主题函数 != null) HomeActivity.当前主题函数.run(); else HomeActivity.应用白色主题(); });
    UI.task(1500, () -> { if (HomeActivity.当前主题函数 != null) HomeActivity.当前主题函数.run(); else HomeActivity.应用白色主题(); });
  }

  private static void bindTab(String id, int i) {
    View v = Globals.view(id); if (v == null) return;
    v.setClickable(true);
    v.setOnClickListener(view -> {
      int old = currentMenuIndex;
      // A tap on the tab that is already selected does nothing.
      if (i == old) return;
      currentMenuIndex = i;

      // Label colours change after 180 ms, and only if no other tab was chosen in the meantime.
      UI.task(180, () -> {
        if (currentMenuIndex != i) return;
        int 未选色 = HomeActivity.是黑色主题() ? 0xFFAAAAAA : 0xFF999999;
        TextView[] xxs = { (TextView) Globals.get("xx1"), (TextView) Globals.get("xx2"),
                           (TextView) Globals.get("xx3"), (TextView) Globals.get("xx4") };
        for (int k = 0; k < xxs.length; k++) {
          if (xxs[k] != null) xxs[k].setTextColor(k == i ? 0xFFFFFFFF : 未选色);
        }
      });

      // Reference height, limited so the wide left card still fits the screen width
      int refH = UI.screenH(); if (refH <= 0) refH = 2400;
      int screenW = UI.screenW();
      if (screenW > 0) {
        double avail = screenW - UI.dp(12);
        // 0.44000000000000006 acts as 0.44. For example, screenH 2400 and screenW 1080 at 3x give
        // avail 1044. 2400 * 0.44 = 1056 exceeds that, so refH becomes floor(1044 / 0.44) = 2372.
        if (refH * 0.44000000000000006 > avail) refH = (int) Math.floor(avail / 0.44000000000000006);
      }

      // Page 0 uses the narrow left card (0.27 of refH) and every other page the wide one (0.44),
      // so the card may be about to change width.
      int prevWide = (old > 0) ? 1 : 0;
      int nextWide = (i > 0) ? 1 : 0;
      int oldLeftW = 0;
      try {
        View cardV = Globals.view("leftCard");
        if (cardV != null) {
          ViewGroup.LayoutParams lpV = cardV.getLayoutParams();
          if (lpV != null && lpV.width > 0) oldLeftW = lpV.width;
        }
      } catch (Throwable ignored) {}
      // When the card has no fixed width yet, its old width is computed from the old tab's ratio.
      if (oldLeftW <= 0) oldLeftW = (int) Math.floor(refH * (prevWide != 0 ? 0.44000000000000006 : 0.27));
      int itemLeftW = (int) Math.floor(refH * (nextWide != 0 ? 0.44000000000000006 : 0.27));
      // The tabs sit inside the card, so their current left and width are scaled by the card's
      // width ratio to predict where they will be after resizing.
      double scale = (double) itemLeftW / Math.max(1, oldLeftW);

      View x1 = Globals.view("x1");

      int leftInTab = (x1 != null) ? x1.getLeft() : 0;
      int wInTab    = (x1 != null) ? x1.getWidth() : 0;
      // Before layout, one tab is taken to be a quarter of the card.
      if (wInTab <= 0) wInTab = (int) Math.floor(oldLeftW / 4.0);
      int tabX = (int) Math.floor(leftInTab * scale + 0.5);
      int tabW = (int) Math.floor(wInTab * scale + 0.5);
      // Example: the card goes from 648 to 1056, so scale is about 1.63. x1 with left 10 and width
      // 150 gives tabX 16 and tabW 244. Tab 2 then lands at 16 + 488 = 504, with a width of 244
      // minus 6dp.
      int boundary = tabX + tabW * i;

      播放胶囊到(boundary, tabW - UI.dp(6));

      switchWinPage(i);
    });
    // The label TextViews are made non-clickable so taps fall through to the tab view.
    TextView x = Globals.get("xx" + (i + 1)); if (x != null) { x.setClickable(false); x.setFocusable(false); }
  }

  /**
   * Animation items per page, computed once and never invalidated here, so a page whose children
   * change keeps its old list.
   */
  private static final Map<View, List<View>> _页面项缓存 = new HashMap<>();

  /**
   * The running card-width animation; starting a new one cancels it first.
   */
  private static ValueAnimator 卡片宽度动画 = null;

  public static void 切换卡片展开(boolean expand) { 切换卡片展开(expand, -1); }

  /**
   * Animates the left card and the cc column toward the wide or narrow layout; exitIdx names the
   * outgoing page, whose width is pinned during the change.
   */
  public static void 切换卡片展开(boolean expand, int exitIdx) {
    View card = Globals.view("leftCard");
    View cc = Globals.view("cc");
    if (card == null || cc == null) return;
    try {
      // Cancelling runs the old animation's finish, which sets its target widths, so the widths
      // read below start from a settled state.
      if (卡片宽度动画 != null) { 卡片宽度动画.cancel(); 卡片宽度动画 = null; }

      int refH = UI.screenH(); if (refH <= 0) refH = 2400;
      int screenW = UI.screenW();
      if (screenW > 0) {
        double avail = screenW - UI.dp(12);
        if (refH * 0.44000000000000006 > avail) refH = (int) Math.floor(avail / 0.44000000000000006);
      }
      // Expanded: the card takes 0.44 of refH and cc none. Collapsed: the card takes 0.27 and cc
      // 0.17.
      int 目标LeftW   = (int) Math.floor(refH * (expand ? 0.44000000000000006 : 0.27));
      int 目标CcW     = (int) Math.floor(refH * (expand ? 0.00 : 0.17));
      int nowLeftW    = 0;
      int nowCcW      = 0;
      try {
        ViewGroup.LayoutParams lpC = card.getLayoutParams();
        ViewGroup.LayoutParams lpCC = cc.getLayoutParams();
        if (lpC != null && lpC.width > 0) nowLeftW = lpC.width;
        if (lpCC != null && lpCC.width > 0) nowCcW = lpCC.width;
      } catch (Throwable ignored) {}
      // A card without a fixed width is treated as collapsed.
      if (nowLeftW <= 0) nowLeftW = (int) Math.floor(refH * 0.27);
      if (nowCcW   <= 0 && !expand) nowCcW = 0;
      // Already at the target: only cc's final visibility and alpha are applied, with no
      // animation.
      if (nowLeftW == 目标LeftW && nowCcW == 目标CcW) {
        cc.setVisibility(expand ? View.GONE : View.VISIBLE);
        cc.setAlpha(expand ? 0f : 1f);
        return;
      }
      // cc stays visible for the whole animation so its fade can be seen.
      cc.setVisibility(View.VISIBLE);
      cc.setAlpha(expand ? 1f : 0f);
      int pagerW = 0;
      try {
        View pager1View = Globals.view("pager1");
        if (pager1View != null && pager1View.getWidth() > 0) {
          pagerW = pager1View.getWidth();

        }
      } catch (Throwable ignored) {}
      // Pin page widths while the card width animates so the pages don't reflow
      if (pagerW > 0) {
        if (exitIdx >= 0 && exitIdx < winPageViews.size() && exitIdx != currentWinPage) {
          钉页宽(winPageViews.get(exitIdx), pagerW);
        }
        if (currentWinPage >= 0 && currentWinPage < winPageViews.size()) {
          // The incoming page is pinned at its final width when the card grows and at its current
          // width when it shrinks. Example: pager 600 with the card going from 648 to 1056 gives
          // 1008.
          int grownW = Math.max(pagerW, pagerW + (目标LeftW - nowLeftW));
          钉页宽(winPageViews.get(currentWinPage), grownW);
        }
      }
      ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
      va.setDuration(220);
      va.setInterpolator(new DecelerateInterpolator(1.4f));
      final int startW = nowLeftW;
      // left + cc is kept constant during the animation. The collapsed widths 0.27 + 0.17 equal
      // the expanded 0.44 + 0, so the row width does not change. For example, with refH 2400: 648 +
      // 408 = 1056 + 0.
      final int sum = nowLeftW + nowCcW;
      va.addUpdateListener(vv -> {
        float t = (float) vv.getAnimatedValue();
        int curLeft = (int) Math.floor(startW + (目标LeftW - startW) * t + 0.5);
        // cc gets whatever is left of the constant sum, clamped at zero.
        int curCc   = sum - curLeft; if (curCc < 0) curCc = 0;
        if (curLeft < 0) curLeft = 0;
        ViewGroup.LayoutParams lpL = card.getLayoutParams();
        if (lpL != null && lpL.width != curLeft) {
          lpL.width = curLeft;
          card.setLayoutParams(lpL);
        }
        ViewGroup.LayoutParams lpR = cc.getLayoutParams();
        if (lpR != null && lpR.width != curCc) {
          lpR.width = curCc;
          cc.setLayoutParams(lpR);
        }
        // cc fades 1.8 times faster than the width changes; when expanding it reaches 0 at t of
        // about 0.56.
        float ccAlpha = expand ? Math.max(0f, 1f - t * 1.8f)
                               : Math.min(1f, t * 1.8f);
        cc.setAlpha(ccAlpha);
      });
      // End and cancel both finish at the targets, so an interrupted animation never leaves a
      // width in between.
      va.addListener(new AnimatorListenerAdapter() {
        @Override public void onAnimationEnd(Animator animation) {
          收尾展开动画(expand, card, cc, 目标LeftW, 目标CcW);
        }
        @Override public void onAnimationCancel(Animator animation) {
          收尾展开动画(expand, card, cc, 目标LeftW, 目标CcW);
        }
      });
      va.start();
      卡片宽度动画 = va;
    } catch (Throwable ignored) {}
  }

  /**
   * Writes the final widths and cc's final alpha and visibility, then returns every page to
   * MATCH_PARENT.
   */
  private static void 收尾展开动画(boolean expand, View card, View cc, int 目标LeftW, int 目标CcW) {
    try {

      ViewGroup.LayoutParams lpR = cc.getLayoutParams();
      if (lpR != null && lpR.width != 目标CcW) { lpR.width = 目标CcW; cc.setLayoutParams(lpR); }
      ViewGroup.LayoutParams lpL = card.getLayoutParams();
      if (lpL != null && lpL.width != 目标LeftW) { lpL.width = 目标LeftW; card.setLayoutParams(lpL); }
      cc.setAlpha(expand ? 0f : 1f);
      if (expand) cc.setVisibility(View.GONE);
      else cc.setVisibility(View.VISIBLE);
      恢复页宽();
    } catch (Throwable ignored) {}
  }

  /**
   * Fixes a page's width in pixels; zero or negative widths and null pages are ignored.
   */
  private static void 钉页宽(View page, int w) {
    if (page == null || w <= 0) return;
    try {
      ViewGroup.LayoutParams lp = page.getLayoutParams();
      if (lp != null && lp.width != w) { lp.width = w; page.setLayoutParams(lp); }
    } catch (Throwable ignored) {}
  }

  /**
   * Undoes every pin set by 钉页宽, for all pages.
   */
  private static void 恢复页宽() {
    for (int i = 0; i < winPageViews.size(); i++) {
      View p = winPageViews.get(i);
      if (p == null) continue;
      try {
        ViewGroup.LayoutParams lp = p.getLayoutParams();
        if (lp != null && lp.width != FrameLayout.LayoutParams.MATCH_PARENT) {
          lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
          p.setLayoutParams(lp);
        }
      } catch (Throwable ignored) {}
    }
  }

  /**
   * Snaps the capsule to the current tab's real left and width without animation; the index is
   * clamped to 0 through 3.
   */
  public static void 立即对齐胶囊() {
    try {
      View yd = Globals.view("yd");
      if (yd == null) return;
      View[] xs = { Globals.view("x1"), Globals.view("x2"), Globals.view("x3"), Globals.view("x4") };
      int idx = Math.max(0, Math.min(xs.length - 1, currentMenuIndex));
      View tab = xs[idx];
      if (tab == null) return;
      int targetX = tab.getLeft(), targetW = tab.getWidth();
      yd.animate().cancel();
      yd.setTranslationX(targetX);
      if (targetW > 0) {
        ViewGroup.LayoutParams lp = yd.getLayoutParams();
        if (lp != null) { lp.width = targetW - UI.dp(6); yd.setLayoutParams(lp); }
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Animates the capsule's position and width from their current values. Once done, after 32 ms,
   * it snaps to the measured tab, which corrects bindTab's predicted position.
   */
  private static void 播放胶囊到(int targetX, int targetW) {
    View yd = Globals.view("yd");
    if (yd == null) return;
    final int myToken = ++胶囊动画_token;
    final float startX = yd.getTranslationX();
    ViewGroup.LayoutParams lp0 = yd.getLayoutParams();
    int startW = lp0 != null ? lp0.width : 0;
    // A capsule without a fixed width starts from 40dp, and a target width of zero or less keeps
    // the start width.
    if (startW <= 0) startW = UI.dp(40);
    if (targetW <= 0) targetW = startW;
    final int baseStart = startW;
    final int baseEnd   = targetW;
    yd.animate().cancel();
    try { yd.setLayerType(View.LAYER_TYPE_HARDWARE, null); } catch (Throwable ignored) {}
    ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
    va.setDuration(280);
    va.setInterpolator(new AccelerateDecelerateInterpolator());
    va.addUpdateListener(vv -> {
      // Frames from a superseded capsule animation are ignored, so two quick tab taps cannot fight
      // over the capsule.
      if (myToken != 胶囊动画_token) return;
      float t = (float) vv.getAnimatedValue();
      float cx = startX + (targetX - startX) * t;
      yd.setTranslationX(cx);
      int curW = (int) Math.floor(baseStart + (baseEnd - baseStart) * t + 0.5);
      ViewGroup.LayoutParams lp = yd.getLayoutParams();
      if (lp != null && curW != lp.width) {
        lp.width = curW;
        yd.setLayoutParams(lp);
      }
    });
    va.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        if (myToken != 胶囊动画_token) return;
        yd.postDelayed(() -> {
          if (myToken != 胶囊动画_token) return;
          立即对齐胶囊();
        }, 32);
      }
    });
    va.start();
  }

  public static void switchWinPage(int i) {
    // The index is clamped to 0 through 3 before comparing, so out-of-range requests map to the
    // nearest page.
    final int target = Math.max(0, Math.min(3, i));
    final int old = currentWinPage;
    if (target == old) return;
    currentWinPage = target;
    // A newer page switch invalidates the pending steps of this one
    final int myToken = ++切页动画_token;
    // Every page and its items are reset to rest first. Pages other than the old and the new one
    // are hidden, which clears the remains of an interrupted switch.
    for (int k = 0; k < winPageViews.size(); k++) {
      View p = winPageViews.get(k);
      if (p == null) continue;
      try {
        p.animate().cancel();
        p.setTranslationY(0);
        p.setScaleX(1f); p.setScaleY(1f);
        p.setAlpha(1f);
        p.setLayerType(View.LAYER_TYPE_NONE, null);
        if (k != old && k != target) p.setVisibility(View.GONE);
      } catch (Throwable ignored) {}
      List<View> items = collectAnimItems(p);
      for (int j = 0; j < items.size(); j++) {
        View v = items.get(j);
        try {
          v.animate().cancel();
          v.setTranslationY(0); v.setScaleX(1f); v.setScaleY(1f); v.setAlpha(1f);
        } catch (Throwable ignored) {}
      }
    }

    // Page 0 uses the narrow card and every other page the wide one; the old page is passed so its
    // width stays pinned while it leaves.
    切换卡片展开(target > 0, old);
    View pager = Globals.view("pager1");
    View next = target < winPageViews.size() ? winPageViews.get(target) : null;
    View cur  = old < winPageViews.size() ? winPageViews.get(old) : null;
    if (next == null) return;
    try { next.animate().cancel(); } catch (Throwable ignored) {}
    if (cur != null) { try { cur.animate().cancel(); } catch (Throwable ignored) {} }
    List<View> items = collectAnimItems(next);
    int H = pager != null ? pager.getHeight() : 0;
    if (H <= 0) H = UI.dp(320);
    // Items enter from 16% of the pager height below, for example 80 px for a 500 px pager; the
    // old page moves up half of that.
    int offset = (int) Math.floor(H * 0.16);
    try {

      // The page is made visible at alpha 0 on a hardware layer, and its fade starts on the next
      // message.
      next.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      next.setAlpha(0f);
      next.setVisibility(View.VISIBLE);
    } catch (Throwable ignored) {}

    next.post(() -> {
      if (myToken != 切页动画_token) {
        try { next.setAlpha(1f); next.setLayerType(View.LAYER_TYPE_NONE, null); } catch (Throwable ig) {}
        return;
      }
      next.animate().alpha(1f).setDuration(260)
        .setInterpolator(new DecelerateInterpolator(1.2f))
        .withEndAction(() -> {
          if (myToken != 切页动画_token) return;

          try { next.setLayerType(View.LAYER_TYPE_NONE, null); } catch (Throwable ig) {}
        })
        .start();
    });
    for (int k = 0; k < items.size(); k++) {
      if (myToken != 切页动画_token) {
        for (int j = 0; j < items.size(); j++) {
          View v = items.get(j);
          try { v.setAlpha(1f); v.setTranslationY(0); v.setScaleX(1f); v.setScaleY(1f); } catch (Throwable ignored) {}
        }
        break;
      }
      final View v = items.get(k);
      try {
        v.animate().cancel();
        v.setTranslationY(offset);
        v.setScaleX(0.94f); v.setScaleY(0.94f);
        v.setAlpha(0f);
      } catch (Throwable ignored) {}
      // Item k starts k times 40 ms late; with 10 items the last starts at 360 ms and ends at 660
      // ms, before the settle pass.
      int delay = k * 40;
      if (delay <= 0) {
        v.animate().translationY(0).scaleX(1f).scaleY(1f).alpha(1f)
          .setDuration(300)
          .setInterpolator(new DecelerateInterpolator(1.25f))
          .start();
      } else {
        next.postDelayed(() -> {
          if (myToken != 切页动画_token) return;
          v.animate().translationY(0).scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(300)
            .setInterpolator(new DecelerateInterpolator(1.25f))
            .start();
        }, delay);
      }
    }
    // The old page moves up and fades over 200 ms, then is hidden with its translation and alpha
    // reset for its next entry.
    if (cur != null) {
      cur.animate().translationY(-offset * 0.5f).alpha(0f)
        .setDuration(200)
        .setInterpolator(new AccelerateInterpolator(0.8f))
        .withEndAction(() -> {
          try {
            cur.setVisibility(View.GONE);
            cur.setTranslationY(0);
            cur.setAlpha(1f);
          } catch (Throwable ignored) {}
        })
        .start();
    }

    // Safety pass: settle the final state in case an animation was interrupted
    next.postDelayed(() -> {
      // The settle pass runs only if this page is still current; a newer switch runs its own pass.
      if (currentWinPage != target) return;
      for (int k = 0; k < winPageViews.size(); k++) {
        View p = winPageViews.get(k);
        if (p == null) continue;
        try {
          if (k != target) {
            p.setVisibility(View.GONE);
          } else {
            p.setVisibility(View.VISIBLE);
            p.setAlpha(1f);
            p.setTranslationY(0);
            p.setScaleX(1f); p.setScaleY(1f);
            p.setLayerType(View.LAYER_TYPE_NONE, null);
          }
        } catch (Throwable ignored) {}
      }
      List<View> its = collectAnimItems(next);
      for (int k = 0; k < its.size(); k++) {
        View v = its.get(k);
        try { v.setTranslationY(0); v.setScaleX(1f); v.setScaleY(1f); v.setAlpha(1f); } catch (Throwable ignored) {}
      }
    }, 700);
  }

  /**
   * Returns the cached list for a page, building it the first time; a null page gives a new empty
   * list.
   */
  private static List<View> collectAnimItems(View page) {
    if (page == null) return new ArrayList<>();
    List<View> c = _页面项缓存.get(page);
    if (c != null) return c;
    List<View> out = new ArrayList<>();
    动画项_下钻(page, out);
    _页面项缓存.put(page, out);
    return out;
  }

  /**
   * Sorts views by class-name substring. Leaves and empty groups are single items; scroll views
   * are descended into; cards are taken whole; a LinearLayout is taken whole when a direct child
   * shows text and descended into otherwise; any other group is taken whole.
   */
  private static void 动画项_下钻(View v, List<View> out) {
    if (v == null) return;
    String cn = v.getClass().getName();
    boolean isGroup = v instanceof ViewGroup;
    int kids = isGroup ? ((ViewGroup) v).getChildCount() : 0;
    if (kids == 0) {
      out.add(v); return;
    }
    if (cn.contains("ScrollView")) {
      ViewGroup sv = (ViewGroup) v;
      for (int i = 0; i < sv.getChildCount(); i++) 动画项_下钻(sv.getChildAt(i), out);
      return;
    }
    if (cn.contains("MaterialCardView") || cn.contains("CardView")) {
      out.add(v); return;
    }
    if (cn.contains("LinearLayout")) {
      if (对象有文字子项(v)) {
        out.add(v); return;
      }
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) 动画项_下钻(g.getChildAt(i), out);
      return;
    }
    out.add(v);
  }

  /**
   * Checks direct children only, and an empty TextView does not count.
   */
  private static boolean 对象有文字子项(View group) {
    if (!(group instanceof ViewGroup)) return false;
    ViewGroup g = (ViewGroup) group;
    for (int i = 0; i < g.getChildCount(); i++) {
      View c = g.getChildAt(i);
      if (c instanceof TextView) {
        CharSequence t = ((TextView) c).getText();
        if (t != null && t.length() > 0) return true;
      }
    }
    return false;
  }
  /**
   * Marks the ball as requested, shows the red text, recentres both windows and attaches the panel
   * hidden, then attaches the ball; the red text is shown again after 650 ms.
   */
  public static void 添加悬浮球() {
    已请求悬浮球 = true;
    Globals.put("红字已启用", true); HomeActivity.显示左上角红字();
    try {
      悬浮球WM参数.x = 0; 悬浮球WM参数.y = 0;
      悬浮窗布局参数.x = 0; 悬浮窗布局参数.y = 0;
      if (悬浮窗 != null && !悬浮窗已挂载) {

        // The panel is attached invisible, transparent, far off-screen and untouchable, so adding
        // the window shows nothing.
        悬浮窗.setVisibility(View.INVISIBLE);
        悬浮窗.setAlpha(0f);
        悬浮窗.setTranslationX(100000f);
        悬浮窗已挂载 = Overlays.add(缩放根 != null ? 缩放根 : 悬浮窗, 悬浮窗布局参数);
        设置悬浮窗可触摸(false);

        final View w = 悬浮窗;
        // Three messages later, after layout, it gets a hardware layer, returns to the origin and
        // the user scale is applied, while it stays INVISIBLE.
        w.post(() -> w.post(() -> {
          try { w.setLayerType(View.LAYER_TYPE_HARDWARE, null); } catch (Throwable ignored) {}
          w.post(() -> {
            try {
              w.setTranslationX(0);
              w.setTranslationY(0);
              w.setAlpha(1f);
              w.setVisibility(View.INVISIBLE);

              应用界面缩放();
            } catch (Throwable ignored) {}
          });
        }));
      }
      // The ball is attached only when it has no parent, so calling this again does not add a
      // second window.
      if (悬浮球 != null && 悬浮球.getParent() == null) {
        Overlays.add(悬浮球, 悬浮球WM参数);
        if (!悬浮球已入场) {
          播放悬浮球入场(); 悬浮球已入场 = true;
        } else {
          try { 悬浮球.setScaleX(1); 悬浮球.setScaleY(1); 悬浮球.setAlpha(1f); } catch (Throwable ignored) {}
        }

        悬浮球.post(LayoutWindow::启动悬浮球旋转);
      }
    } catch (Throwable ignored) {}
    UI.task(650, HomeActivity::显示左上角红字);
  }

  public static void 载入悬浮窗() {
    // The panel opens only when it is closed and no animation is running; a missing panel shows a
    // hint.
    if (悬浮窗已展开 || 动画中) return;
    if (悬浮窗 == null) { UI.hint("请先开启悬浮窗权限"); return; }
    if (!悬浮窗已挂载) {
      try {
        悬浮窗.setVisibility(View.INVISIBLE);
        悬浮窗.setAlpha(0f);
        悬浮窗已挂载 = Overlays.add(缩放根 != null ? 缩放根 : 悬浮窗, 悬浮窗布局参数);
      } catch (Throwable ignored) {}
      if (!悬浮窗已挂载) { UI.hint("悬浮窗添加失败，请检查权限"); return; }
    }
    // 已展开收尾 is reset here, so this open finishes exactly once even if both the end action and the
    // fallback fire.
    动画中 = true; 悬浮窗已展开 = true; 已展开收尾 = false;

    设置悬浮窗可触摸(true);
    View scaleRoot = 缩放根 != null ? 缩放根 : 悬浮窗;

    try {
      int rw = scaleRoot.getWidth(), rh = scaleRoot.getHeight();
      // The pivot is set to the centre; before layout it is set on the next message instead.
      if (rw > 0 && rh > 0) {
        scaleRoot.setPivotX(rw * 0.5f);
        scaleRoot.setPivotY(rh * 0.5f);
      } else {

        scaleRoot.post(() -> {
          int w = scaleRoot.getWidth(), h = scaleRoot.getHeight();
          if (w > 0 && h > 0) {
            scaleRoot.setPivotX(w * 0.5f);
            scaleRoot.setPivotY(h * 0.5f);
          }
        });
      }
    } catch (Throwable ignored) {}

    // The panel starts flattened horizontally and slightly short, then grows to full size in 420
    // ms on an ease-out curve.
    scaleRoot.setScaleX(0f); scaleRoot.setScaleY(0.94f); scaleRoot.setAlpha(0f);
    try { scaleRoot.setLayerType(View.LAYER_TYPE_HARDWARE, null); } catch (Throwable ignored) {}
    悬浮窗.setTranslationX(0); 悬浮窗.setTranslationY(0);
    悬浮窗.setVisibility(View.VISIBLE);

    try {

      // Only the page of the selected tab is shown and only its label is white, so reopening
      // returns to the last tab.
      int idx = currentMenuIndex;
      for (int i = 0; i < winPageViews.size(); i++) {
        View pg = winPageViews.get(i);
        if (pg != null) pg.setVisibility(i == idx ? View.VISIBLE : View.GONE);
      }
      int 未选色 = HomeActivity.是黑色主题() ? 0xFFAAAAAA : 0xFF999999;
      TextView[] xxs = { (TextView) Globals.get("xx1"), (TextView) Globals.get("xx2"), (TextView) Globals.get("xx3"), (TextView) Globals.get("xx4") };
      for (int k = 0; k < xxs.length; k++) {
        if (xxs[k] != null) xxs[k].setTextColor(k == idx ? 0xFFFFFFFF : 未选色);
      }

      View pagerPre = Globals.view("pager1");
      if (pagerPre != null) pagerPre.requestLayout();
    } catch (Throwable ignored) {}

    scaleRoot.post(() -> {
      try {

        scaleRoot.animate()
          .scaleX(1f).scaleY(1f).alpha(1f)
          .setDuration(420)
          .setInterpolator(new PathInterpolator(0.22f, 0.61f, 0.36f, 1f))
          .withEndAction(LayoutWindow::悬浮窗展开收尾)
          .start();

        // Fallback in case the end action never fires
        UI.task(520, () -> {
          if (动画中 && 悬浮窗已展开) 悬浮窗展开收尾();
        });
      } catch (Throwable ignored) {}
    });
  }
  private static boolean 已展开收尾 = false;

  /**
   * Clears the temporary hardware layers and forces the current page and its items to rest, then
   * runs the follow-up work in a later message.
   */
  private static void 悬浮窗展开收尾() {
    if (已展开收尾) return;
    已展开收尾 = true;
    动画中 = false;
    try {

      View r = 缩放根 != null ? 缩放根 : 悬浮窗;
      if (r != null) r.setLayerType(View.LAYER_TYPE_NONE, null);
      View card = Globals.view("leftCard");
      if (card != null) card.setLayerType(View.LAYER_TYPE_NONE, null);
      View pg = Globals.view("pager1");
      if (pg != null) pg.setLayerType(View.LAYER_TYPE_NONE, null);
      if (currentWinPage >= 0 && currentWinPage < winPageViews.size()) {
        View pgView = winPageViews.get(currentWinPage);
        pgView.setVisibility(View.VISIBLE);
        pgView.setAlpha(1f); pgView.setTranslationY(0); pgView.setScaleX(1f); pgView.setScaleY(1f);
        pgView.setLayerType(View.LAYER_TYPE_NONE, null);
        List<View> items = collectAnimItems(pgView);
        for (int k = 0; k < items.size(); k++) {
          View v = items.get(k);
          v.setAlpha(1f); v.setTranslationY(0); v.setScaleX(1f); v.setScaleY(1f);
        }
      }
    } catch (Throwable ignored) {}

    UI.task(0, () -> {
      try {
        // The panel may have closed before this message ran, so nothing happens in that case.
        if (!悬浮窗已展开) return;
        RainbowFlow.start();

        // When the panel reopens on a page other than 0, the card is widened again.
        if (currentMenuIndex > 0) 切换卡片展开(true);

        initMenuPositions();

        View yd = Globals.view("yd");
        if (yd != null) {
          yd.postDelayed(LayoutWindow::立即对齐胶囊, 32);
        }

        View pg = Globals.view("pager1");
        if (pg != null) { pg.requestLayout(); pg.invalidate(); }
      } catch (Throwable ignored) {}
    });
  }

  /**
   * Closed: the window ignores touches, its alpha is 0.79 and its root is INVISIBLE. Open: it
   * takes touches again at full alpha; the window is updated only while attached.
   */
  private static void 设置悬浮窗可触摸(boolean touchable) {
    try {
      View target = 缩放根 != null ? 缩放根 : 悬浮窗;
      if (touchable) {
        悬浮窗布局参数.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        悬浮窗布局参数.alpha = 1f;
      } else {
        悬浮窗布局参数.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        悬浮窗布局参数.alpha = 0.79f;
      }

      if (target != null)
        target.setVisibility(touchable ? View.VISIBLE : View.INVISIBLE);
      if (悬浮窗已挂载 && target != null && target.getParent() != null) {
        窗口.updateViewLayout(target, 悬浮窗布局参数);
      }
    } catch (Throwable ignored) {}
  }

  public static void 收起悬浮面板() {
    if (!悬浮窗已展开) return;
    if (悬浮窗 == null) { 悬浮窗已展开 = false; return; }
    View target = 缩放根 != null ? 缩放根 : 悬浮窗;

    // A running open animation is cancelled and this close takes over.
    if (动画中) { try { target.animate().cancel(); } catch (Throwable ignored) {} 动画中 = false; }
    RainbowFlow.stop();
    悬浮窗已展开 = false; 动画中 = true;

    try {
      int rw = target.getWidth(), rh = target.getHeight();
      if (rw > 0 && rh > 0) { target.setPivotX(rw * 0.5f); target.setPivotY(rh * 0.5f); }
    } catch (Throwable ignored) {}

    try { target.setLayerType(View.LAYER_TYPE_HARDWARE, null); } catch (Throwable ignored) {}
    try {
      // Collapses horizontally to 0 over 300 ms, then hides the panel, makes it untouchable and
      // resets the transforms so the next open starts clean.
      target.animate()
        .scaleX(0f).scaleY(0.96f).alpha(0f)
        .setDuration(300)
        .setInterpolator(new PathInterpolator(0.4f, 0f, 0.6f, 1f))
        .withEndAction(() -> {
          try {
            悬浮窗.setVisibility(View.INVISIBLE);
            设置悬浮窗可触摸(false);
            target.setScaleX(1f); target.setScaleY(1f);
            悬浮窗.setTranslationX(0); 悬浮窗.setTranslationY(0); target.setAlpha(1f);
            target.setLayerType(View.LAYER_TYPE_NONE, null);
            // Without the wrapper the animation ran on 悬浮窗 itself, so the user scale is applied to
            // it again.
            if (缩放根 == null) { 悬浮窗.setScaleX(界面缩放值); 悬浮窗.setScaleY(界面缩放值); }
          } catch (Throwable ignored) {}
          动画中 = false;
        })
        .start();
    } catch (Throwable ignored) {}
  }

  /**
   * The factor is clamped to 0.5 through 1.2, so 2.0 becomes 1.2; the list offers only values from
   * 0.7 to 1.2.
   */
  public static void 设置界面缩放(float scale) {
    if (scale < 0.5f) scale = 0.5f;
    if (scale > 1.2f) scale = 1.2f;
    界面缩放值 = scale;
    应用界面缩放();
  }

  /**
   * Scales 悬浮窗 inside the wrapper and moves the pivot to its centre once it has a size.
   */
  private static void 应用界面缩放() {
    try {
      if (悬浮窗 != null) {

        悬浮窗.setScaleX(界面缩放值);
        悬浮窗.setScaleY(界面缩放值);
        悬浮窗.post(() -> {
          try {
            int w = 悬浮窗.getWidth(), h = 悬浮窗.getHeight();
            if (w > 0 && h > 0) { 悬浮窗.setPivotX(w * 0.5f); 悬浮窗.setPivotY(h * 0.5f); }
          } catch (Throwable ignored) {}
        });
      }

    } catch (Throwable ignored) {}
  }

  public static void toggleFloatWindow() {
    if (悬浮窗已展开) 收起悬浮面板(); else 载入悬浮窗();
  }

  /**
   * Removes the ball and the panel windows right away, resets the open and attached flags and the
   * centred offsets, clears the warm cache and stops every feature, animation and listener the
   * overlay started.
   */
  public static void 极速退出悬浮窗系统() {
    try {

      if (悬浮窗已展开) 收起悬浮面板();

      if (悬浮球 != null && 悬浮球.getParent() != null)
        窗口.removeViewImmediate(悬浮球);

      Globals.put("红字已启用", false); HomeActivity.物理移除红字();

      if (悬浮窗 != null && 悬浮窗已挂载) {
        窗口.removeViewImmediate(缩放根 != null ? 缩放根 : 悬浮窗);
      }
      悬浮窗已挂载 = false;
      悬浮窗已展开 = false;
      HomeActivity.kgOpened = false;
      // The next panel is built anew, so its switches start off, as do the settings they drive.
      清空预热(); RedText.setStreamerMode(false); AimCircle.setGradient(false);

      悬浮球WM参数.x = 0; 悬浮球WM参数.y = 0;
      悬浮窗布局参数.x = 0; 悬浮窗布局参数.y = 0;
      try {
        // The host activity's window and the main page backgrounds are set back to white.
        UI.act().getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        UI.铺满系统栏(UI.act().getWindow(), true);
      } catch (Throwable ignored) {}

      try {
        View mainui = Globals.view("mainui"); if (mainui != null) mainui.setBackgroundColor(0xFFFFFFFF);
        View pagerWrap = Globals.view("pagerWrap"); if (pagerWrap != null) pagerWrap.setBackgroundColor(0xFFFFFFFF);
        View pager = Globals.view("pager"); if (pager != null) pager.setBackgroundColor(0xFFFFFFFF);
        if (pager instanceof ViewGroup) {
          ViewGroup pvg = (ViewGroup) pager;
          for (int k = 0; k < pvg.getChildCount(); k++) {
            View pc = pvg.getChildAt(k); if (pc != null) pc.setBackgroundColor(0xFFFFFFFF);
          }
        }
      } catch (Throwable ignored) {}

      if (粒子旋转Anim != null) { 粒子旋转Anim.cancel(); 粒子旋转Anim = null; }
      if (头像旋转Anim != null) { 头像旋转Anim.cancel(); 头像旋转Anim = null; }
      if (卡片宽度动画 != null) { 卡片宽度动画.cancel(); 卡片宽度动画 = null; }

      AimCircle.hide();
      HackerImage.hide();
      FpsMonitor.destroy();
      FlowBorder.stop();
      SuccessAnim.stop();
      停止音量键监听();

      View snow = Globals.view("snowContainer");
      if (snow instanceof ViewGroup) SnowEngine.stop((ViewGroup) snow);

      DynamicIsland.clear();

      HomeActivity.物理移除红字();

      TextView kgText = Globals.get("kgText");

      if (kgText != null) { kgText.setText("启动悬浮窗"); kgText.setTextColor(0xFFFFFFFF); }

      View kg = Globals.view("kg");

      // The kg button gets its text and border back for the next start.
      if (kg != null) Tools.设置边框(kg, 1, 0xFF000000, 0xFF000000, 90f);
      KolitenFace.release();
      RainbowFlow.stop();
      停止悬浮球旋转();

      KolitenFace.setInteractive(false);
    } catch (Throwable ignored) {}
  }

  public static void initMenuPositions() {
    try {
      View xx1 = Globals.view("x1"), xx2 = Globals.view("x2"), xx3 = Globals.view("x3"), xx4 = Globals.view("x4");
      View[] xxViews = {xx1, xx2, xx3, xx4};
      for (int i = 0; i < xxViews.length; i++) {
        View v = xxViews[i];
        if (v != null && v.getLeft() <= 0 && i > 1) {
          View anyX = Globals.view("x1");
          if (anyX != null) anyX.getWidth();
        }
      }

      // The capsule width becomes the x1 tab width minus 6dp, the same rule bindTab and 立即对齐胶囊
      // use, and only once x1 has been measured.
      View x1 = Globals.view("x1");
      int tabW = x1 != null ? x1.getWidth() : 0;
      if (tabW > 0) {
        View yd = Globals.view("yd");
        if (yd != null) {

          ViewGroup.LayoutParams lp = yd.getLayoutParams();
          if (lp != null) { lp.width = tabW - UI.dp(6); yd.setLayoutParams(lp); }
        }
      }
    } catch (Throwable ignored) {}
  }

  /**
   * A rounded ripple over a transparent body. If creating the ripple throws, a state list shows
   * the same colour when pressed or focused; the dark theme uses a white flash and the light theme
   * a faint dark one.
   */
  private static Drawable 按压态背景(boolean 黑) {
    int flash = 黑 ? 0x33FFFFFF : 0x14000000;
    GradientDrawable body = new GradientDrawable();
    body.setShape(GradientDrawable.RECTANGLE);
    body.setColor(Color.TRANSPARENT);
    body.setCornerRadius(UI.dp(6));
    try {
      return new RippleDrawable(ColorStateList.valueOf(flash), body, null);
    } catch (Throwable e) {
      GradientDrawable fill = new GradientDrawable();
      fill.setShape(GradientDrawable.RECTANGLE);
      fill.setColor(flash);
      fill.setCornerRadius(UI.dp(6));
      StateListDrawable sl = new StateListDrawable();
      sl.addState(new int[]{android.R.attr.state_pressed}, fill);
      sl.addState(new int[]{android.R.attr.state_focused}, fill);
      sl.addState(new int[]{}, body);
      return sl;
    }
  }

  /**
   * Shows a dropdown of options. The titles of the four known rows anchor it under that row's
   * value text, which ref resolves from page 0; any other title centres it over the panel.
   */
  public static void 选择列表(String title, String[] options, ListCallback callback) {
    final View anchor;
    if ("方案选择".equals(title)) {
      anchor = (View) ref("schemeValue");
    } else if ("性能模式".equals(title)) {
      anchor = (View) ref("performanceValue");
    } else if ("界面缩放".equals(title)) {
      anchor = (View) ref("scaleValue");
    } else if ("主题切换".equals(title)) {
      anchor = (View) ref("themeValue");
    } else {
      anchor = null;
    }
    LinearLayout root = new LinearLayout(UI.ctx());
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(UI.dp(2), UI.dp(2), UI.dp(2), UI.dp(2));
    boolean 黑 = false;
    try { 黑 = HomeActivity.是黑色主题(); } catch (Throwable ignored) {}
    int bgColor = 黑 ? 0xFF2A2A2A : 0xFFFFFFFF;
    int borderColor = 黑 ? 0x3DFFFFFF : 0x1F000000;
    int textColor = 黑 ? 0xFFEDEDED : 0xFF666666;
    GradientDrawable panelBg = new GradientDrawable();
    panelBg.setShape(GradientDrawable.RECTANGLE);
    panelBg.setColor(bgColor);
    panelBg.setCornerRadius(UI.dp(8));
    panelBg.setStroke(UI.dp(1), borderColor);
    root.setBackground(panelBg);

    int itemW = UI.dp(76);
    int itemH = UI.dp(24);
    if (anchor != null && anchor.getWidth() > 0) {
      // Width follows the anchor: min(anchor, 70dp) + 8dp, at least 64dp. At density 3 a 300 px
      // anchor gives 210 + 24 = 234 px.
      itemW = Math.max(Math.min(anchor.getWidth(), UI.dp(70)) + UI.dp(8), UI.dp(64));
    }
    if (anchor != null && anchor.getHeight() > 0) {
      // Height follows the anchor, clamped to between 22 and 28dp.
      itemH = Math.min(Math.max(anchor.getHeight(), UI.dp(22)), UI.dp(28));
    }

    // The click listeners are created before the popup exists, so they reach it through this
    // one-element holder.
    PopupWindow[] popRef = new PopupWindow[1];
    for (int i = 0; i < options.length; i++) {
      TextView item = new TextView(UI.ctx());
      item.setText(options[i]);
      item.setTextSize(9);
      item.setTextColor(textColor);
      item.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      item.setSingleLine(true);
      item.setPadding(UI.dp(6), 0, UI.dp(4), 0);
      item.setBackground(按压态背景(黑));
      // Callback receives a 1-based index
      int idx = i + 1;
      item.setOnClickListener(v -> {
        PopupWindow p = popRef[0];
        if (p != null) p.dismiss();
        if (callback != null) callback.onSelect(idx, options[idx - 1]);
      });
      root.addView(item, new LinearLayout.LayoutParams(itemW, itemH));
    }
    // Width adds 4dp for the root's 2dp padding on each side. The popup is focusable, and outside
    // touches dismiss it.
    PopupWindow popup = new PopupWindow(root, itemW + UI.dp(4), WindowManager.LayoutParams.WRAP_CONTENT, true);
    popRef[0] = popup;
    popup.setOutsideTouchable(true);
    popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    popup.setElevation(UI.dp(6));
    if (anchor != null) popup.showAsDropDown(anchor, -UI.dp(4), 0);
    else popup.showAtLocation(悬浮窗, Gravity.CENTER, 0, 0);
  }

  /**
   * Draws a shaded ball in five passes: body gradient, broad highlight, small specular spot, lower
   * reflection and a dark rim. The shaders are rebuilt from the bounds on every draw, and alpha
   * and colour filters are ignored.
   */
  private static final class GoldenBallDrawable extends Drawable {
    private final Paint 主体 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint 高光 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint 镜面点 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint 底反光 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint 暗环 = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override public void draw(Canvas canvas) {
      Rect b = getBounds();
      int w = b.width(), h = b.height();
      float cx = w * 0.5f, cy = h * 0.5f;
      float r = Math.min(w, h) * 0.5f;

      // The gradient centre sits up and to the left of the middle with a radius larger than the
      // ball, so the upper left is lightest; CLAMP keeps the edge colour beyond it.
      RadialGradient grad = new RadialGradient(
          w * 0.38f, h * 0.32f, r * 1.15f,
          new int[]{0xFFFFFCEB, 0xFFFFE873, 0xFFFFC107, 0xFFE8970A},
          new float[]{0.0f, 0.45f, 0.78f, 1.0f},
          Shader.TileMode.CLAMP);
      主体.setShader(grad);
      canvas.drawCircle(cx, cy, r, 主体);

      RadialGradient hi = new RadialGradient(
          w * 0.34f, h * 0.27f, r * 0.62f,
          new int[]{0xFFFFFFFF, 0x66FFFFFF, 0x00000000},
          new float[]{0.0f, 0.5f, 1.0f},
          Shader.TileMode.CLAMP);
      高光.setShader(hi);
      canvas.drawCircle(w * 0.34f, h * 0.27f, r * 0.62f, 高光);

      RadialGradient spec = new RadialGradient(
          w * 0.30f, h * 0.21f, r * 0.24f,
          new int[]{0xFFFFFFFF, 0xCCFFFFFF, 0x00000000},
          new float[]{0.0f, 0.55f, 1.0f},
          Shader.TileMode.CLAMP);
      镜面点.setShader(spec);
      canvas.drawCircle(w * 0.30f, h * 0.21f, r * 0.24f, 镜面点);

      // The lower glow is centred near the bottom but drawn as the ball's full circle, so it stays
      // inside the ball.
      RadialGradient under = new RadialGradient(
          cx, h * 0.93f, r * 0.85f,
          new int[]{0x55FFFFFF, 0x00000000},
          new float[]{0.0f, 0.6f},
          Shader.TileMode.CLAMP);
      底反光.setShader(under);
      canvas.drawCircle(cx, cy, r, 底反光);

      暗环.setStyle(Paint.Style.STROKE);
      // The rim is 8% of the radius wide, at least 1 px, and inset 4% of the radius. For a 138 px
      // glow, r is 69, the width about 5.5 and the ring radius about 66.2.
      暗环.setStrokeWidth(Math.max(1f, r * 0.08f));
      暗环.setColor(0x2A000000);
      canvas.drawCircle(cx, cy, r - r * 0.04f, 暗环);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /**
   * A plain FrameLayout subclass; build() uses it as the panel's window root.
   */
  static final class ScaleFrameLayout extends FrameLayout {
    ScaleFrameLayout(Context context) { super(context); }
  }

  /**
   * Receives the chosen option's 1-based position and its text.
   */
  public interface ListCallback {
    void onSelect(int which, String text);
  }
}
