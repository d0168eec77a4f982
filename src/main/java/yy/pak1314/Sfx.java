package yy.pak1314;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;

/**
 * Plays short sound effects. Each sound uses SoundPool until that sound fails to load or loads too
 * slowly, and MediaPlayer from then on.
 */
public final class Sfx {

    public static final int 音_成功 = 1;

    public static final int 音_失败 = 2;

    public static final int 音_未下载 = 3;

    private Sfx (){}

    private static SoundPool 池;
    private static final Object 锁 = new Object();

    /**
     * These arrays are indexed directly by sound number 1..3. Index 0 is never used.
     */
    private static final int[] 样本 = new int[4];

    private static final boolean[] 就绪 = new boolean[4];

    private static final boolean[] 待播 = new boolean[4];

    private static final boolean[] 已弃用 = new boolean[4];

    private static final long[] 加载时刻 = new long[4];

    private static final long[] 上次 = new long[4];

    private static final MediaPlayer[] 兜底 = new MediaPlayer[4];

    private static int 资源(int name) {
        if (name == 音_成功) return R.raw.mb;
        if (name == 音_失败) return R.raw.hjm;
        if (name == 音_未下载) return R.raw.amls;
        return 0;
    }

    private static SoundPool 取池() {
        synchronized (锁) {
            if (池 != null) return 池;
            AudioAttributes a = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // With one stream, only one effect sounds at a time.
            SoundPool sp = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(a)
                    .build();
            sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                public void onLoadComplete(SoundPool p, int id, int status) {
                    synchronized (锁) {
                        for (int name = 1; name <= 3; name++) {
                            // Sample id 0 means no load was issued, so such slots are never
                            // matched.
                            if (id == 0 || 样本[name] != id) continue;
                            if (status == 0) {
                                就绪[name] = true;

                                // A sound requested while loading plays as soon as loading
                                // succeeds.
                                if (待播[name]) {
                                    待播[name] = false;
                                    try {
                                        p.play(id, 1f, 1f, 1, 0, 1f);
                                    } catch (Throwable ignore) {}
                                }
                            } else {

                                // Loading failed: use MediaPlayer for this sound from now on
                                已弃用[name] = true;
                                if (待播[name]) {
                                    待播[name] = false;
                                    媒体播放(name);
                                }
                            }
                            return;
                        }
                    }
                }
            });
            池 = sp;
            return sp;
        }
    }

    private static void 媒体播放(final int name) {
        MediaPlayer mp = 兜底[name];
        try {
            if (mp == null) {
                mp = MediaPlayer.create(UI.ctx(), 资源(name));
                if (mp == null) return;
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer bad, int what, int extra) {
                        synchronized (锁) {
                            try {
                                bad.release();
                            } catch (Throwable ignore) {}
                            // After an error the player is dropped, so the next play builds a
                            // fresh one.
                            兜底[name] = null;
                        }
                        return true;
                    }
                });
                兜底[name] = mp;
            }
            // A reused player rewinds so each play starts from the beginning.
            if (mp.isPlaying()) mp.pause();
            mp.seekTo(0);
            mp.start();
        } catch (Throwable e) {
            try {
                if (mp != null) mp.release();
            } catch (Throwable ig){}
            兜底[name] = null;
        }
    }

    public static void 播放(int name) {
        if (name < 1 || name > 3) return;
        try {
            long now = SystemClock.uptimeMillis();
            synchronized (锁) {
                // The same sound within 500 ms is ignored. Each sound has its own timer.
                if (now - 上次[name] < 500) return;
                上次[name] = now;
                if (已弃用[name]) {
                    媒体播放(name);
                    return;
                }
            }
            SoundPool sp = 取池();
            int sid;
            boolean doPool = false;
            synchronized (锁) {
                sid = 样本[name];
                if (sid == 0) {
                    // Loads on first use when warm-up did not run. A return of 0 means the load
                    // failed.
                    sid = sp.load(UI.ctx(), 资源(name), 1);
                    样本[name] = sid;
                    加载时刻[name] = now;
                }
                if (sid == 0) {
                    已弃用[name] = true;
                    媒体播放(name);
                    return;
                }
                if (就绪[name]) {
                    待播[name] = false;
                    doPool = true;
                } else {

                    // Still loading after 900 ms: give up on SoundPool
                    if (now - 加载时刻[name] > 900) {
                        已弃用[name] = true;
                        媒体播放(name);
                        return;
                    }
                    // The sound waits for load completion. If it is still pending 600 ms later, it
                    // switches to MediaPlayer. For example, a load at t=0 played at t=1000 skips
                    // SoundPool at once.
                    待播[name] = true;
                    调度兜底(name);
                }
            }
            if (doPool) {
                // Playback happens outside the lock.
                sp.play(sid, 1f, 1f, 1, 0, 1f);
            }
        } catch (Throwable e) {}
    }

    private static void 调度兜底(final int name) {
        try {
            UI.handler().postDelayed(new Runnable() {
                public void run() {
                    boolean play = false;
                    synchronized (锁) {
                        if (待播[name]) {
                            待播[name] = false;
                            已弃用[name] = true;
                            play = true;
                        }
                    }
                    if (play) 媒体播放(name);
                }
            }, 600);
        } catch (Throwable ignore) {}
    }

    /**
     * Preloads every sound so the first play is usually ready. Sounds already loading or already
     * on MediaPlayer are skipped.
     */
    public static void 预热() {
        try {
            SoundPool sp = 取池();
            synchronized (锁) {
                long now = SystemClock.uptimeMillis();
                for (int name = 1; name <= 3; name++) {
                    if (样本[name] != 0 || 已弃用[name]) continue;
                    样本[name] = sp.load(UI.ctx(), 资源(name), 1);
                    加载时刻[name] = now;
                }
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Resets every flag, so the next play rebuilds the pool and tries SoundPool again, even for
     * sounds that had switched to MediaPlayer.
     */
    public static void 释放() {
        synchronized (锁) {
            try {
                if (池 != null) 池.release();
            } catch (Throwable ignore) {}
            池 = null;
            for (int name = 1; name <= 3; name++) {
                样本[name] = 0;
                就绪[name] = false;
                待播[name] = false;
                已弃用[name] = false;
                加载时刻[name] = 0;
                try {
                    if (兜底[name] != null) 兜底[name].release();
                } catch (Throwable ig){}
                兜底[name] = null;
            }
        }
    }
}
