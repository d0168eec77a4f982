/*
 * Hosts the player page: MusicPlayer builds the view, and each lifecycle step calls the matching
 * MusicPlayer hook. Every call is wrapped, so a failure in one step does not stop the others.
 */
package yy.pak1314;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * 听歌播放页。
 *
 * <p>页面内容由 {@link MusicPlayer} 构建；本类只把播放页设为 contentView，
 * 并把生命周期转给播放器（onResume 绑定 / onPause 解绑 / onDestroy 释放）。</p>
 */
public class MusicActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try { UI.init(this); }
        catch (Throwable ignored) { }
        // 内容铺到系统栏下方；失败只影响观感。
        try {
            UI.铺满系统栏(getWindow(), true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        catch (Throwable ignored) { }
        try { setContentView(MusicPlayer.构建播放页(this)); }
        catch (Throwable t) {
            CrashGuard.logOnly("MusicActivity.onCreate", t);
            finish(); // 播放页构建失败，直接退回上层
        }
        // Runs even when the build above failed and finish was already called.
        try { MusicPlayer.进入就绪(); } catch (Throwable ignored) { }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try { MusicPlayer.绑定播放页(); } catch (Throwable ignored) { }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try { MusicPlayer.解绑播放页(); } catch (Throwable ignored) { }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try { MusicPlayer.释放播放页(); } catch (Throwable ignored) { }
        try { UI.退场(this); } catch (Throwable ignored) { }
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish, so music_exit replaces the default transition. Back also goes
        // through finish, so the animation plays either way.
        try { overridePendingTransition(0, R.anim.music_exit); }
        catch (Throwable ignored) { }
    }

    @Override
    public void onBackPressed() { finish(); }
}
