package yy.pak1314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: Robolectric, the host here, creates the real App from the manifest, then the
 * manifest's launcher activity is taken to the visible home screen, and a picture of it is saved as
 * home.png in the build folder (target/ by default), drawn with Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {

    /** Starts the launcher activity as Android would and runs the main loop until home is drawn. */
    static Activity 启动() throws Exception {
        // Each test gets a new App and files folder; wait for this App's copy of the assets.
        idleUntil(() -> new File(App.get().getFilesDir(), ".assets_ver").exists(), 20000);
        boolean[] 可见 = {false};
        SplashBridge.onHomeVisible = () -> 可见[0] = true;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        idleUntil(() -> 可见[0], 20000);
        idle(500);
        return a;
    }

    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5); }
    }

    static void idleUntil(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    @Test
    public void start() throws Exception {
        Activity a = 启动();
        assertTrue(a instanceof HomeActivity);
        ViewPager pager = Globals.get("pager");
        assertEquals(4, pager.getAdapter().getCount());

        View decor = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        Properties p = new Properties();
        try (InputStream in = StartApp.class.getResourceAsStream("/com/android/tools/test_config.properties")) { p.load(in); }
        File out = new File(new File(p.getProperty("android_resource_apk")).getParentFile(), "home.png");
        try (FileOutputStream fos = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
        System.out.println("home screen saved: " + out);
    }
}
