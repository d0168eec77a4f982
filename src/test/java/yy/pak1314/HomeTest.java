/*
 * Drives the home screen under Robolectric with native graphics at a fixed phone size. It covers
 * tab-bar page switching, the floating-window toggle with and without overlay permission,
 * textStyle parsing in the layout builder, the crash handler's screen, and the muted, looping home
 * video following the activity's pause and resume. Most tests start the app through StartApp.启动,
 * fetch views registered in Globals by name, click them, then let queued work run before
 * asserting.
 */
package yy.pak1314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class HomeTest {

    @Test
    public void templateBarTabSwitchesPage() throws Exception {
        StartApp.启动();
        ViewPager pager = Globals.get("pager");
        ViewGroup bar = Globals.group("底栏");
        // The bar holds four tabs, and a tab's index is the page it selects.
        assertEquals(4, bar.getChildCount());
        bar.getChildAt(2).performClick();
        // Lets posted work run for a second so the switch has finished before the current item is
        // read.
        StartApp.idle(1000);
        assertEquals(2, pager.getCurrentItem());
        bar.getChildAt(0).performClick();
        StartApp.idle(1000);
        assertEquals(0, pager.getCurrentItem());
        // Page 0 must be back at rest, not left shifted by the transition.
        assertEquals(0f, pager.getChildAt(0).getTranslationX(), 0f);
    }

    @Test
    public void kgAsksForOverlayPermissionWhenMissing() throws Exception {
        StartApp.启动();
        // Robolectric does not grant overlay permission by default, so the click must open the
        // system permission screen instead.
        Globals.view("kg").performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertFalse(HomeActivity.kgOpened);
    }

    @Test
    public void kgOpensThenClosesFloatingWindow() throws Exception {
        StartApp.启动();
        // Grants the permission so the same click now opens the window.
        ShadowSettings.setCanDrawOverlays(true);
        TextView kt = Globals.get("kgText");
        Globals.view("kg").performClick();
        StartApp.idle(1000);
        assertTrue(HomeActivity.kgOpened);
        // The label text follows each state change.
        assertEquals("关闭悬浮窗", kt.getText().toString());
        Globals.view("kg").performClick();
        StartApp.idle(500);
        assertFalse(HomeActivity.kgOpened);
        assertEquals("启动悬浮窗", kt.getText().toString());
    }

    @Test
    public void textStyleBoldAndItalicTogetherGiveBoldItalic() {
        java.util.Map<String, String> attrs = new java.util.HashMap<>();
        attrs.put("textStyle", "bold|italic");
        TextView tv = (TextView) Lay.build("TextView", attrs);
        assertEquals(Typeface.BOLD_ITALIC, tv.getTypeface().getStyle());
    }

    @Test
    public void uncaughtExceptionOpensCrashScreen() {
        // Calls the installed default handler directly, as the runtime does for an uncaught throw.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("坏了"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrashGuard.CrashActivity.class.getName(), next.getComponent().getClassName());
        // The exception's message reaches the crash screen through an intent extra.
        assertTrue(next.getStringExtra(CrashGuard.EXTRA).contains("坏了"));
        // Building the crash activity from that exact intent shows the fixed title in its action
        // bar.
        assertEquals("程序出错了", Robolectric.buildActivity(CrashGuard.CrashActivity.class, next).setup().get().getActionBar().getTitle());
    }

    @Test
    public void videoPlaysMutedLoopsAndPausesWithTheActivity() throws Exception {
        // Registers a 2000 ms duration for the theme video's path so the shadow player can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Assets.luaDir("res/mp4/theme1.mp4")),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        Activity a = StartApp.启动();
        // Robolectric never creates the texture; hand it over as Android would once the view is laid out.
        TextureView vv = Globals.get("homeCardVideo");
        // After the surface is handed over, the player is read from LayoutHome's private static
        // sVideo by reflection.
        vv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), vv.getWidth(), vv.getHeight());
        java.lang.reflect.Field f = LayoutHome.class.getDeclaredField("sVideo");
        f.setAccessible(true);
        MediaPlayer mp = (MediaPlayer) f.get(null);
        ShadowMediaPlayer smp = shadowOf(mp);
        assertTrue(mp.isPlaying());
        assertTrue(mp.isLooping());
        // Both channels are set to zero volume.
        assertEquals(0f, smp.getLeftVolume(), 0f);
        assertEquals(0f, smp.getRightVolume(), 0f);
        // The activity's own onPause/onResume, as Android calls them when it leaves and returns.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        // Pausing the activity pauses the video, and resuming starts it again.
        assertFalse(mp.isPlaying());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        assertTrue(mp.isPlaying());
    }
}
