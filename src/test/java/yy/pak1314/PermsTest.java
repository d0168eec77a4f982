/*
 * Drives the app's home screen under Robolectric to check several things: the order of Perms'
 * permission cards, the stored "此后不再提醒" answer, the accessibility service's manifest entry and
 * detection, the overlays it re-types, and the island, snow, toast and teammate-mark overlays. The
 * @Before method resets Perms' static session state by reflection, so one test can also simulate a
 * second session while SharedPreferences survive. The @After method hides overlays that static
 * classes keep alive. Helpers find views by exact text, list the windows recorded by the shadow
 * WindowManager and send synthetic touches. Every wait goes through StartApp.idle, which advances
 * the main looper in 20 ms steps.
 */
package yy.pak1314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Permission prompts, the accessibility service and the overlays started from the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class PermsTest {
    /**
     * The Robolectric application of the running test; Perms state, prefs and windows are all read
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new process: Perms' once-per-session flags and its card slot start empty. */
    @Before public void 新会话() throws Exception {
        // set(null, …) works because these are static fields, so they can outlive one test;
        // clearing them lets each card be offered again. Clearing them again mid-test, as
        // promptsShowInTurnAndAnswersAreKept does, leaves SharedPreferences untouched.
        for (String f : new String[]{"已提示悬浮窗", "已提示存储", "曾拦无障碍", "无障碍弹窗本会话已显示"}) 字段(f).set(null, false);
        // The card slot and the waiting queue are cleared together, so no card counts as showing
        // or queued when a test begins.
        字段("遮罩").set(null, null);
        ((ArrayDeque<?>) 字段("排队").get(null)).clear();
    }

    /**
     * These overlays are held in static state and added to the WindowManager, so hiding them keeps
     * them out of the next test's window list.
     */
    @After public void 收起() {
        TeamMark.hide();
        SnowEngine.stop(null);
        FpsMonitor.destroy();
        DynamicIsland.destroy();
    }

    /**
     * Throws NoSuchFieldException if Perms has no such declared field, which fails setup instead
     * of silently skipping the reset.
     */
    private static Field 字段(String name) throws Exception {
        Field f = Perms.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Depth-first search returning the first TextView (buttons included, as they extend TextView)
     * whose text equals text exactly, or null when none does; text itself must be non-null.
     */
    static TextView 找(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = 找(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps a button on the card titled title. */
    private static void 点(View root, String title, String button) throws Exception {
        // The button is searched only under the title's parent, so a same-named button on another
        // card is not hit; the 800 ms idle lets the card's exit and the next queued card run.
        TextView t = 找(root, title);
        assertNotNull(title, t);
        找((View) t.getParent(), button).performClick();
        StartApp.idle(800);
    }

    /**
     * getNextStartedActivity consumes the recorded intent, so each call checks the next settings
     * page opened, in order.
     */
    private String 下一个页面() { return shadowOf(app).getNextStartedActivity().getAction(); }

    /**
     * The views added through the application's WindowManager, in the order the shadow recorded
     * them.
     */
    private static List<View> 窗口() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * Returns the first window whose tree holds a TextView with exactly this text, or null.
     */
    private static View 含字窗口(String text) {
        for (View v : 窗口()) if (找(v, text) != null) return v;
        return null;
    }

    /**
     * Down time and event time are equal and metaState is 0; x and y are in v's own coordinates
     * because the event goes straight to v.
     */
    private static void 按(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** The row of the home screen's settings page that carries text. */
    private static View 设置行(String text) throws Exception {
        // Page 3 is the last of the four pages StartApp.start asserts; the jump has no smooth
        // scroll, and the 100 ms idle lets it lay out before the search.
        ViewPager pager = Globals.get("pager");
        pager.setCurrentItem(3, false);
        StartApp.idle(100);
        return (View) 找(pager, text).getParent();
    }

    /** The home screen on a phone with shared storage, where "all files access" is not yet given to the app. */
    private ActivityController<HomeActivity> 缺存储的首页() throws Exception {
        // Waits for the .assets_ver marker as StartApp.启动 does, then gives the device shared
        // storage and sets MANAGE_EXTERNAL_STORAGE to MODE_ERRORED, so the storage card is the
        // first one offered.
        StartApp.idleUntil(() -> new File(App.get().getFilesDir(), ".assets_ver").exists(), 20000);
        ShadowEnvironment.addExternalDir("sdcard");
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        StartApp.idle(600);
        return c;
    }

    @Test public void promptsShowInTurnAndAnswersAreKept() throws Exception {
        ActivityController<HomeActivity> c = 缺存储的首页();
        View decor = c.get().getWindow().getDecorView();
        // The storage card comes first and its 允许 opens the all-files settings page; the overlay
        // card follows and opens the overlay settings page.
        点(decor, "申请文件权限", "允许");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, 下一个页面());
        点(decor, "申请悬浮窗权限", "允许");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 下一个页面());

        // Overlay granted in the system page; back on the home screen the accessibility gate asks.
        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming stands for returning from the system page, which is when the
        // accessibility card appears.
        c.pause().resume();
        StartApp.idle(600);
        // Ticked before 取消, so the cancel stores acc_no_remind as true in yy_prefs.
        找(decor, "此后不再提醒").performClick();
        点(decor, "申请无障碍权限", "取消");
        assertTrue(app.getSharedPreferences("yy_prefs", Context.MODE_PRIVATE).getBoolean("acc_no_remind", false));

        // The next session keeps the answer: no card, and the gate lets its caller go on.
        新会话();
        c.pause().resume();
        StartApp.idle(600);
        assertNull(找(decor, "申请无障碍权限"));
        assertTrue(Perms.无障碍闸门(c.get()));
    }

    /** A card shown during another's exit fade, while a third waits, keeps the screen until closed. */
    @Test public void aCardShownDuringAnExitFadeIsNotCoveredByTheQueuedOne() throws Exception {
        ActivityController<HomeActivity> c = 缺存储的首页();
        View decor = c.get().getWindow().getDecorView();
        // The storage card is up and the overlay card waits; then the overlay is granted. Frames
        // come every 16 ms, so the cards' animations take their real time.
        ShadowSettings.setCanDrawOverlays(true);
        // With the Choreographer paused and a 16 ms frame delay, frames advance only with looper
        // time, so the 400 ms idle lands inside the storage card's exit fade.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        TextView t = 找(decor, "申请文件权限");
        找((View) t.getParent(), "允许").performClick();
        StartApp.idle(400);  // the storage card is in its exit fade
        // Called while the storage card fades out; false tells the caller not to go on yet, and
        // the accessibility card is requested.
        assertFalse(Perms.无障碍闸门(c.get()));
        StartApp.idle(800);
        // After the fade the accessibility card holds the screen and the queued overlay card is
        // still not shown.
        assertNotNull(找(decor, "申请无障碍权限"));
        assertNull(找(decor, "申请悬浮窗权限"));
        // Closing the accessibility card lets the queued overlay card appear; 拒绝 then closes it,
        // leaving neither card.
        点(decor, "申请无障碍权限", "取消");
        点(decor, "申请悬浮窗权限", "拒绝");
        assertNull(找(decor, "申请悬浮窗权限"));
        assertNull(找(decor, "申请无障碍权限"));
    }

    @Test public void accessibilityServiceIsDeclaredDetectedAndCarriesTheOverlays() throws Exception {
        // get(0) takes the first service in this package that handles the accessibility interface;
        // the checks pin its class, its BIND_ACCESSIBILITY_SERVICE permission and its config XML
        // meta-data.
        ServiceInfo si = app.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(YyAccessibilityService.class.getName(), si.name);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, si.permission);
        assertEquals(R.xml.accessibility_service_config, si.metaData.getInt(AccessibilityService.SERVICE_META_DATA));

        assertFalse(Perms.accessibilityOk());
        // The setting holds exactly one component as "package/class name", which is the form
        // accessibilityOk matches here.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + YyAccessibilityService.class.getName());
        assertTrue(Perms.accessibilityOk());

        // An overlay already up turns into an accessibility overlay once the service connects, and back.
        ShadowSettings.setCanDrawOverlays(true);
        StartApp.启动();
        DynamicIsland.show(1, "已开启", "", 0);
        StartApp.idle(300);
        FrameLayout island = DynamicIsland.overlayView();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) island.getLayoutParams()).type);
        // Robolectric does not bind accessibility services, so onServiceConnected is called by
        // hand; the same island view keeps its parent while its type changes, and destroy turns it
        // back.
        ServiceController<YyAccessibilityService> s = Robolectric.buildService(YyAccessibilityService.class).create();
        s.get().onServiceConnected();
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, ((WindowManager.LayoutParams) island.getLayoutParams()).type);
        assertTrue(island.getParent() != null);
        s.destroy();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) island.getLayoutParams()).type);
    }

    @Test public void islandMessagesShowAtTopAndHostTheFpsCard() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        StartApp.启动();
        DynamicIsland.show(2, "保存失败", "", 0);
        StartApp.idle(400);
        FrameLayout top = DynamicIsland.overlayView();
        // TOP | LEFT gravity puts the window's x and y at the screen's top-left corner.
        assertEquals(Gravity.TOP | Gravity.LEFT, ((WindowManager.LayoutParams) top.getLayoutParams()).gravity);
        assertNotNull(找(top, "保存失败"));
        // The failure notice is gone after 2900 ms in all, with a 0 duration argument.
        StartApp.idle(2500);
        assertNull(找(top, "保存失败"));

        UI.hint("已切换");
        StartApp.idle(400);
        assertNotNull(找(top, "已切换"));
        DynamicIsland.clear();
        assertNull(找(top, "已切换"));
        // Nothing of the cleared notice runs on: the next one keeps the island for its whole stay.
        DynamicIsland.show(3, "乙", "", 4000);
        DynamicIsland.show(3, "丙", "", 0);
        StartApp.idle(2500);
        assertNotNull(找(top, "乙"));
        assertNull(找(top, "丙"));
        DynamicIsland.clear();

        // The FPS card is drawn frame by frame, so no more idling after it starts.
        FpsMonitor.show();
        // "--.-" is the card's text before any frame has been counted.
        assertNotNull(找(top, "--.-"));
    }

    @Test public void settingsRowsStartSnowAndTheToast() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        StartApp.启动();
        ViewGroup snow = Globals.group("snowContainer");
        View row = 设置行("下雪特效");
        // Snow is drawn frame by frame, so it is stopped again without idling.
        row.performClick();
        assertTrue(SnowEngine.isRunning());
        // A running snow effect adds one child to snowContainer, and stopping it removes that
        // child.
        assertEquals(1, snow.getChildCount());
        row.performClick();
        assertFalse(SnowEngine.isRunning());
        assertEquals(0, snow.getChildCount());

        设置行("大子弹提示").performClick();
        StartApp.idle(300);
        ViewGroup toast = (ViewGroup) 含字窗口("大");
        assertNotNull(toast);
        // The toast's image sits three levels deep (root, child 0, child 0, child 0); its drawable
        // loads later, so the test waits up to 5 s, and 3 s more removes the window.
        ImageView img = (ImageView) ((ViewGroup) ((ViewGroup) toast.getChildAt(0)).getChildAt(0)).getChildAt(0);
        StartApp.idleUntil(() -> img.getDrawable() != null, 5000);
        StartApp.idle(3000);
        assertFalse(窗口().contains(toast));
    }

    @Test public void teammateMarkDragsAndDrawsTheTypedName() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        StartApp.启动();
        设置行("队友图标").performClick();
        StartApp.idle(200);
        assertTrue(TeamMark.已显示());
        ImageView mark = null;
        // The loop keeps the last ImageView window, taken to be the mark.
        for (View v : 窗口()) if (v instanceof ImageView) mark = (ImageView) v;
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mark.getLayoutParams();

        按(mark, MotionEvent.ACTION_DOWN, 10, 10);
        按(mark, MotionEvent.ACTION_MOVE, 110, 60);
        按(mark, MotionEvent.ACTION_UP, 110, 60);
        // Down at (10, 10) and move to (110, 60) give a drag of 110 − 10 = 100 and 60 − 10 = 50,
        // and the window lands there, so it started at 0, 0.
        assertEquals(100, lp.x);
        assertEquals(50, lp.y);

        // A tap on the first strip (source pixels x 98+, y 2..88) opens the name box.
        float k = lp.width / 755f;
        按(mark, MotionEvent.ACTION_DOWN, 300 * k, 45 * k);
        按(mark, MotionEvent.ACTION_UP, 300 * k, 45 * k);
        StartApp.idle(400);
        View box = 含字窗口("设置第1号队友");
        // The name field is the first child of the row that holds the 粘贴 button.
        EditText input = (EditText) ((ViewGroup) 找(box, "粘贴").getParent()).getChildAt(0);
        input.setText("Ace");
        TextView yes = 找(box, "确定");
        按(yes, MotionEvent.ACTION_DOWN, 5, 5);
        按(yes, MotionEvent.ACTION_UP, 5, 5);
        StartApp.idle(800);
        assertFalse(窗口().contains(box));

        // White text now stands on the first strip of the picture.
        Bitmap bm = ((BitmapDrawable) mark.getDrawable()).getBitmap();
        int white = 0;
        // Counts opaque white pixels in the bitmap over x 118–299 and y 20–79, inside the first
        // strip; more than 50 means the name was drawn.
        for (int x = 118; x < 300; x++) for (int y = 20; y < 80; y++) if (bm.getPixel(x, y) == 0xFFFFFFFF) white++;
        assertTrue(white > 50);
    }
}
