/*
 * Tests the floating window that the home screen's kg button opens: the ball, the panel and the
 * red text, the panel's tabs, the overlays its switches add or remove, its scale and theme lists,
 * and the re-typing of every overlay when the accessibility service connects and leaves. setUp
 * grants overlay permission, pauses the Choreographer with 16 ms frames, starts the app through
 * StartApp.启动 and taps kg. tearDown taps kg again only if HomeActivity.kgOpened is still true.
 * Most tests count windows against a baseline n taken after setUp, so only the windows a switch
 * adds or removes matter. Waits use StartApp.idle.
 */
package yy.pak1314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating window, from the home screen's kg button, through the real classes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class WindowTest {
    private Application app;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // FpsMonitor counts frames by re-posting a frame callback: give frames a real interval.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        StartApp.启动();
        // The 800 ms idle lets the ball, the panel and the red text be added before any test
        // looks.
        Globals.view("kg").performClick();
        StartApp.idle(800);
    }

    @After public void tearDown() throws Exception {
        // Skipped when the test already closed the window itself, as
        // rightPillExitsAndRemovesOverlays does.
        if (HomeActivity.kgOpened) { Globals.view("kg").performClick(); StartApp.idle(400); }
    }

    static List<View> 窗口() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Copied so a list a test holds does not change as later windows are added or removed.
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
    }

    static TextView 红字() {
        // The red-text overlay is told apart as a top-level TextView window drawn in 0xFFFF3B30;
        // null means it is not shown.
        for (View v : 窗口()) if (v instanceof TextView && ((TextView) v).getCurrentTextColor() == 0xFFFF3B30) return (TextView) v;
        return null;
    }

    static void 按(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void 切开关(String id) throws Exception {
        // The 100 ms idle lets the switch's handler add or remove its overlay and update the
        // status text.
        Globals.sw(id).performClick();
        StartApp.idle(100);
    }

    /**
     * Reads the status line that each switch rewrites, such as "FOV已打开".
     */
    static String 状态() { return ((TextView) LayoutWindow.ref("xfczr")).getText().toString(); }

    @Test public void kgShowsBallPanelAndRedTextAndExitRemovesAll() throws Exception {
        List<View> w = 窗口();
        assertTrue(w.contains(LayoutWindow.悬浮球));
        assertTrue(w.contains(LayoutWindow.缩放根));
        assertEquals("关闭悬浮窗", ((TextView) Globals.get("kgText")).getText().toString());
        assertNotNull(红字());

        Globals.view("kg").performClick();
        StartApp.idle(400);
        w = 窗口();
        assertFalse(w.contains(LayoutWindow.悬浮球));
        assertFalse(w.contains(LayoutWindow.缩放根));
        assertNull(红字());
        assertEquals("启动悬浮窗", ((TextView) Globals.get("kgText")).getText().toString());

        // A second start builds the panel again around the same pages.
        Globals.view("kg").performClick();
        StartApp.idle(800);
        assertTrue(窗口().contains(LayoutWindow.缩放根));
        // The rebuilt panel hosts the same page views again, so page 0's parent is pager1 once
        // more.
        assertTrue(LayoutWindow.winPageViews.get(0).getParent() == Globals.view("pager1"));
        // The rainbow title of the closed panel is let go; only the new panel's is driven.
        assertEquals(1, MusicPlayerTest.<List<?>>私有字段(RainbowFlow.class, "集").size());
    }

    @Test public void ballTapTogglesPanelAndDragStaysOnScreen() throws Exception {
        View ball = LayoutWindow.悬浮球;
        按(ball, MotionEvent.ACTION_DOWN, 10, 10);
        按(ball, MotionEvent.ACTION_UP, 10, 10);
        StartApp.idle(800);
        assertTrue(LayoutWindow.悬浮窗已展开);
        assertEquals(View.VISIBLE, LayoutWindow.缩放根.getVisibility());
        assertNotNull(((TextView) Globals.get("ccTitle")).getPaint().getShader());
        // An expanded panel clears FLAG_NOT_TOUCHABLE, so its window takes touches.
        assertEquals(0, LayoutWindow.悬浮窗布局参数.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        按(ball, MotionEvent.ACTION_DOWN, 10, 10);
        按(ball, MotionEvent.ACTION_UP, 10, 10);
        StartApp.idle(800);
        assertFalse(LayoutWindow.悬浮窗已展开);
        assertEquals(View.INVISIBLE, LayoutWindow.缩放根.getVisibility());

        按(ball, MotionEvent.ACTION_DOWN, 10, 10);
        // A move of (4990, −5010) is far off screen; the checks that follow show the ball is kept
        // within the screen, and a drag is not taken as a tap.
        按(ball, MotionEvent.ACTION_MOVE, 5000, -5000);
        按(ball, MotionEvent.ACTION_UP, 5000, -5000);
        StartApp.idle(400);
        assertFalse(LayoutWindow.悬浮窗已展开);
        // The bounds are half of the free width and height, so x and y are offsets from the screen
        // centre; the ball ends on the right half and in the upper half.
        int halfW = (UI.screenW() - ball.getWidth()) / 2, halfH = (UI.screenH() - ball.getHeight()) / 2;
        assertTrue(LayoutWindow.悬浮球WM参数.x > 0 && LayoutWindow.悬浮球WM参数.x <= halfW);
        assertTrue(LayoutWindow.悬浮球WM参数.y < 0 && LayoutWindow.悬浮球WM参数.y >= -halfH);
    }

    @Test public void tabsSwitchPages() throws Exception {
        LayoutWindow.载入悬浮窗();
        StartApp.idle(800);
        Globals.view("x3").performClick();
        StartApp.idle(800);
        assertEquals(2, LayoutWindow.currentWinPage);
        // Only the chosen page (index 2) is VISIBLE, and the other three are GONE.
        for (int i = 0; i < 4; i++)
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, LayoutWindow.winPageViews.get(i).getVisibility());
        assertEquals(0xFFFFFFFF, ((TextView) Globals.get("xx3")).getCurrentTextColor());
        Globals.view("x1").performClick();
        StartApp.idle(800);
        assertEquals(View.VISIBLE, LayoutWindow.winPageViews.get(0).getVisibility());
    }

    @Test public void fovSwitchSliderAndColourDriveTheCircle() throws Exception {
        int n = 窗口().size();
        切开关("xfcq1");
        assertEquals("FOV已打开", 状态());
        List<View> w = 窗口();
        assertEquals(n + 1, w.size());
        View circle = w.get(w.size() - 1);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) circle.getLayoutParams();
        // & binds tighter than ^, so this is (flags & F) ^ F == 0, which holds only when
        // FLAG_NOT_TOUCHABLE is set and the circle lets touches through.
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE ^ WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        int size250 = lp.width;

        FovSlider slider = Globals.get("tjq");
        // The slider is given a 200 dp width by hand; a tap at 190 dp is near its right end and
        // enlarges the circle in place, without adding a window.
        slider.layout(0, 0, UI.dp(200), UI.dp(24));
        按(slider, MotionEvent.ACTION_DOWN, UI.dp(190), 5);
        按(slider, MotionEvent.ACTION_UP, UI.dp(190), 5);
        StartApp.idle(100);
        assertEquals(n + 1, 窗口().size());
        assertTrue(lp.width > size250);

        切开关("xfctj1");
        assertEquals("彩色FOV已打开", 状态());
        切开关("xfcjb1");
        assertEquals("渐变边框已打开", 状态());

        切开关("xfcq1");
        assertEquals("FOV已关闭", 状态());
        assertFalse(窗口().contains(circle));
    }

    @Test public void hackerImageShowsAndIsSavedToGallery() throws Exception {
        int n = 窗口().size();
        Globals.sw("xfczb1").performClick();
        // The first show comes from the switch click.
        HackerImage.show();  // a second show while the first picture still loads adds no window
        StartApp.idleUntil(HackerImage::isShowing, 5000);
        assertEquals(n + 1, 窗口().size());
        boolean saved = false;
        // Polls at most 100 × 20 ms = 2 s for a MediaStore insert, then checks the saved picture's
        // display name.
        for (int i = 0; i < 100 && !saved; i++) {
            StartApp.idle(20);
            saved = !shadowOf(app.getContentResolver()).getInsertStatements().isEmpty();
        }
        assertEquals("黑客入侵.png", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME));
        切开关("xfczb1");
        assertFalse(HackerImage.isShowing());
        assertEquals(n, 窗口().size());
    }

    @Test public void streamerModeHidesRedText() throws Exception {
        assertNotNull(红字());
        切开关("xfczbm1");
        assertNull(红字());
        // With streamer mode on, a direct request for the red text still adds nothing.
        HomeActivity.显示左上角红字();
        assertNull(红字());
        切开关("xfczbm1");
        assertNotNull(红字());
    }

    @Test public void fpsSuccessAndFlowBorderSwitchesAddTheirOverlays() throws Exception {
        切开关("xffps1");
        assertEquals("实时帧率已打开", 状态());
        assertNotNull(((ViewGroup) DynamicIsland.overlayView()).getChildAt(0));

        int n = 窗口().size();
        Globals.view("xfxn").performClick();  // the row flips its switch
        StartApp.idle(100);
        // The row's click adds a SurfaceView as the next window, at index n.
        assertTrue(窗口().get(n) instanceof SurfaceView);

        切开关("xfchook1");
        assertEquals("流光边框已打开", 状态());
        // n + 5 is the SurfaceView plus four flow-border windows; turning it off takes the four
        // away again.
        assertEquals(n + 5, 窗口().size());
        切开关("xfchook1");
        assertEquals("流光边框已关闭", 状态());
        assertEquals(n + 1, 窗口().size());
        切开关("xffps1");
        切开关("xfcxn1");
    }

    /** The FPS card at a fractional density (1.5), turned off and on again while it still leaves. */
    @Test @Config(qualifiers = "w360dp-h760dp-hdpi")
    public void fpsCardKeepsItsSizeAndComesBackWhenTurnedOnMidExit() throws Exception {
        切开关("xffps1");
        StartApp.idle(1200);
        View card = MusicPlayerTest.<View>私有字段(FpsMonitor.class, "fpsView");
        // At density 1.5 the width is floor(118 × 1.5) = floor(177.0) = 177.
        assertEquals((int) Math.floor(118 * 1.5f), card.getLayoutParams().width);
        切开关("xffps1");
        // Off and on again within the same 200 ms, while the card is still leaving; the card ends
        // visible and back at translationY 0.
        切开关("xffps1");
        StartApp.idle(1200);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(0f, card.getTranslationY(), 0.5f);
    }

    /**
     * Reads IOSSwitch's private progress float from sw through MusicPlayerTest's reflection
     * helper.
     */
    static float 进度(IOSSwitch sw) throws Exception { return MusicPlayerTest.<Float>私有字段(IOSSwitch.class, "progress", sw); }

    @Test public void switchKnobReversesFromWhereItIsAndAnImmediateSetWins() throws Exception {
        IOSSwitch sw = new IOSSwitch(UI.act(), false, 100, 50);
        ((ViewGroup) UI.act().findViewById(android.R.id.content)).addView(sw);
        sw.performClick();
        StartApp.idle(120);
        float mid = 进度(sw);
        // After 120 ms the knob is partway; the range allows for frame timing.
        assertTrue(mid > 0.2f && mid < 0.85f);
        sw.performClick();
        StartApp.idle(20);
        assertTrue(进度(sw) < 0.9f);  // back from where the knob was, not from the far end
        StartApp.idle(600);
        assertEquals(0f, 进度(sw), 0f);

        // setCheckedImmediate(false) right after setChecked(true) leaves the switch off, with
        // progress at 0 once any animation has had time to end.
        sw.setChecked(true);
        sw.setCheckedImmediate(false);
        StartApp.idle(600);
        assertFalse(sw.isChecked());
        assertEquals(0f, 进度(sw), 0f);
    }

    @Test public void volumeKeysOpenAndClosePanel() throws Exception {
        int n = 窗口().size();
        切开关("xfchk1");
        // The switch adds one window at index n, and key events are sent straight to it.
        View keys = 窗口().get(n);
        keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        StartApp.idle(800);
        assertTrue(LayoutWindow.悬浮窗已展开);
        keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        StartApp.idle(800);
        assertFalse(LayoutWindow.悬浮窗已展开);
        切开关("xfchk1");
        assertEquals(n, 窗口().size());
    }

    @Test public void dialSwitchDialsAndTurnsItselfOff() throws Exception {
        IOSSwitch sw = Globals.sw("xfclq1");
        assertTrue(sw.isChecked());
        切开关("xfclq1");
        // Off then on again; turning it on starts an ACTION_DIAL activity and leaves the switch
        // unchecked.
        切开关("xfclq1");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertFalse(sw.isChecked());
    }

    /** The list popup holds one TextView per option; tapping one picks it. */
    static void 选(String text) throws Exception {
        StartApp.idle(100);
        for (View v : 窗口()) {
            ArrayList<View> out = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches case-insensitively on text that contains the argument,
            // so only the first view with a click listener is tapped; an AssertionError is thrown
            // when no window has one.
            v.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
            for (View t : out) if (t.hasOnClickListeners()) { t.performClick(); StartApp.idle(100); return; }
        }
        throw new AssertionError("no option " + text);
    }

    @Test public void scaleAndThemeListsApplyTheChoice() throws Exception {
        Globals.view("scaleRow").performClick();
        选("80%");
        // The 80% choice scales the panel view and shows "80%" on the settings row.
        assertEquals(0.8f, LayoutWindow.悬浮窗.getScaleX(), 0.001f);
        assertEquals("80%", ((TextView) Globals.get("scaleValue")).getText().toString());

        Globals.view("themeRow").performClick();
        选("黑色主题");
        assertTrue(HomeActivity.是黑色主题());
        Globals.view("themeRow").performClick();
        选("白色主题");
        assertFalse(HomeActivity.是黑色主题());
    }

    @Test public void accessibilityReaddsOverlaysWithItsTypeAndBack() throws Exception {
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutWindow.悬浮球WM参数.type);
        // Before the service connects, Overlays.alpha(1f) gives 0.79; after it connects, the
        // result is 1.
        assertEquals(0.79f, Overlays.alpha(1f), 0f);
        YyAccessibilityService svc = Robolectric.setupService(YyAccessibilityService.class);
        svc.onServiceConnected();
        int t = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        // The ball, the panel and the red text all switch to the accessibility type, and the ball
        // is still attached.
        assertEquals(t, LayoutWindow.悬浮球WM参数.type);
        assertEquals(t, LayoutWindow.悬浮窗布局参数.type);
        assertEquals(t, ((WindowManager.LayoutParams) 红字().getLayoutParams()).type);
        assertTrue(窗口().contains(LayoutWindow.悬浮球));
        assertEquals(1f, Overlays.alpha(1f), 0f);

        svc.onDestroy();
        // onDestroy restores the application-overlay type and an alpha below 0.8, with the ball
        // still shown.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutWindow.悬浮球WM参数.type);
        assertTrue(LayoutWindow.悬浮球WM参数.alpha < 0.8f);
        assertTrue(窗口().contains(LayoutWindow.悬浮球));
    }

    @Test public void addReportsFailureInsteadOfThrowing() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(1, 1, Overlays.type(), Overlays.touchThrough(), 0);
        // The ball is already attached, so adding it again returns false instead of throwing; a
        // fresh view is added and returns true.
        assertFalse(Overlays.add(LayoutWindow.悬浮球, lp));
        View v = new View(app);
        assertTrue(Overlays.add(v, lp));
        assertTrue(窗口().contains(v));
    }

    @Test public void rightPillExitsAndRemovesOverlays() throws Exception {
        // The baseline excludes the ball, the panel and the red text, so after the exit only
        // windows that existed before kg remain.
        int base = 窗口().size() - 3;  // ball, panel, red text
        切开关("xfcq1");
        切开关("xfchook1");
        切开关("xfchk1");
        LayoutWindow.载入悬浮窗();
        StartApp.idle(800);
        Globals.view("rightPill").performClick();
        StartApp.idle(800);
        assertFalse(HomeActivity.kgOpened);
        assertEquals(base, 窗口().size());
        assertEquals("启动悬浮窗", ((TextView) Globals.get("kgText")).getText().toString());
        assertEquals(0xFFFFFFFF, ((TextView) Globals.get("kgText")).getCurrentTextColor());
        Globals.view("kg").performClick();
        StartApp.idle(800);
        // Reopening brings the flow-border switch back unchecked, and FOV starts anew from off.
        assertFalse(Globals.sw("xfchook1").isChecked());
        切开关("xfcq1");
        assertEquals("FOV已打开", 状态());
    }
}
