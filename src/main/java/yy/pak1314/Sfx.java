/*
 * Plays three short sound effects, preferring one shared SoundPool and falling back per sound to a
 * cached MediaPlayer. Each sound's state sits in parallel arrays indexed 1 to 3 and guarded by 锁:
 * load id, ready, waiting-to-play, switched-to-MediaPlayer, load start time and last play time. 播放
 * loads on demand and queues a play until the load callback fires, with a 600 ms timer and a 900
 * ms age check that switch a sound to MediaPlayer for good. 预热 loads early, and 释放 resets
 * everything but the play times.
 */
package yy.pak1314;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;

public final class Sfx {

    public static final int 音_成功 = 1;

    public static final int 音_失败 = 2;

    public static final int 音_未下载 = 3;

    private Sfx (){}

    private static SoundPool 池;
    private static final Object 锁 = new Object();

    /**
     * The arrays have four slots so the sound constants index them directly; slot 0 is unused.
     */
    private static final int[] 样本 = new int[4];

    private static final boolean[] 就绪 = new boolean[4];

    private static final boolean[] 待播 = new boolean[4];

    private static final boolean[] 已弃用 = new boolean[4];

    private static final long[] 加载时刻 = new long[4];

    private static final long[] 上次 = new long[4];

    private static final MediaPlayer[] 兜底 = new MediaPlayer[4];

    /**
     * Any other value maps to 0; the callers here pass only 1 to 3.
     */
    private static int 资源(int 音) {
        if (音 == 音_成功) return R.raw.mb;
        if (音 == 音_失败) return R.raw.hjm;
        if (音 == 音_未下载) return R.raw.amls;
        return 0;
    }

    private static SoundPool 取池() {
        synchronized (锁) {
            if (池 != null) return 池;
            AudioAttributes a = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // At most one pool stream plays at a time.
            SoundPool sp = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(a)
                    .build();
            sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                public void onLoadComplete(SoundPool p, int id, int status) {
                    synchronized (锁) {
                        for (int 音 = 1; 音 <= 3; 音++) {
                            // Finds the sound whose load id this is; status 0 means success, and a
                            // pending play is made as soon as it is ready.
                            if (id == 0 || 样本[音] != id) continue;
                            if (status == 0) {
                                就绪[音] = true;

                                if (待播[音]) {
                                    待播[音] = false;
                                    try {
                                        p.play(id, 1f, 1f, 1, 0, 1f);
                                    } catch (Throwable ignore) {}
                                }
                            } else {

                                // Loading failed: use MediaPlayer for this sound from now on
                                已弃用[音] = true;
                                if (待播[音]) {
                                    待播[音] = false;
                                    媒体播放(音);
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

    /**
     * Creates and keeps one MediaPlayer per sound, restarting it from 0 on each call. An error or
     * exception releases it and clears the slot so the next call creates it again, and a null from
     * create just skips the sound.
     */
    private static void 媒体播放(final int 音) {
        MediaPlayer mp = 兜底[音];
        try {
            if (mp == null) {
                mp = MediaPlayer.create(UI.ctx(), 资源(音));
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
                            兜底[音] = null;
                        }
                        return true;
                    }
                });
                兜底[音] = mp;
            }
            if (mp.isPlaying()) mp.pause();
            mp.seekTo(0);
            mp.start();
        } catch (Throwable e) {
            try {
                if (mp != null) mp.release();
            } catch (Throwable ig){}
            兜底[音] = null;
        }
    }

    public static void 播放(int 音) {
        if (音 < 1 || 音 > 3) return;
        try {
            long now = SystemClock.uptimeMillis();
            synchronized (锁) {
                // Per-sound debounce: e.g. calls at 1000 ms and 1300 ms play only once, since 300
                // < 500; the time is stored even if playback later fails.
                if (now - 上次[音] < 500) return;
                上次[音] = now;
                if (已弃用[音]) {
                    媒体播放(音);
                    return;
                }
            }
            SoundPool sp = 取池();
            int sid;
            boolean doPool = false;
            synchronized (锁) {
                sid = 样本[音];
                // First use starts the load and records when, for the 900 ms check below.
                if (sid == 0) {
                    sid = sp.load(UI.ctx(), 资源(音), 1);
                    样本[音] = sid;
                    加载时刻[音] = now;
                }
                // A 0 from load means the pool did not take the sample, so this sound switches to
                // MediaPlayer.
                if (sid == 0) {
                    已弃用[音] = true;
                    媒体播放(音);
                    return;
                }
                if (就绪[音]) {
                    待播[音] = false;
                    doPool = true;
                } else {

                    // Still loading after 900 ms: give up on SoundPool
                    if (now - 加载时刻[音] > 900) {
                        已弃用[音] = true;
                        媒体播放(音);
                        return;
                    }
                    // Marked pending; whichever comes first, the load callback or the 600 ms
                    // timer, clears the flag and plays, so the other does nothing.
                    待播[音] = true;
                    调度兜底(音);
                }
            }
            // Played outside the lock.
            if (doPool) {
                sp.play(sid, 1f, 1f, 1, 0, 1f);
            }
        } catch (Throwable e) {}
    }

    private static void 调度兜底(final int 音) {
        try {
            UI.handler().postDelayed(new Runnable() {
                public void run() {
                    boolean play = false;
                    synchronized (锁) {
                        if (待播[音]) {
                            待播[音] = false;
                            已弃用[音] = true;
                            play = true;
                        }
                    }
                    if (play) 媒体播放(音);
                }
            }, 600);
        } catch (Throwable ignore) {}
    }

    /**
     * Starts loads early so the first 播放 is likely ready; because the load time is recorded here,
     * a sound still not ready 900 ms later goes straight to MediaPlayer when played.
     */
    public static void 预热() {
        try {
            SoundPool sp = 取池();
            synchronized (锁) {
                long now = SystemClock.uptimeMillis();
                for (int 音 = 1; 音 <= 3; 音++) {
                    if (样本[音] != 0 || 已弃用[音]) continue;
                    样本[音] = sp.load(UI.ctx(), 资源(音), 1);
                    加载时刻[音] = now;
                }
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Resets all per-sound state, switched flags included, so the next call builds a new pool and
     * tries SoundPool again; 上次 is kept, so the debounce carries over.
     */
    public static void 释放() {
        synchronized (锁) {
            try {
                if (池 != null) 池.release();
            } catch (Throwable ignore) {}
            池 = null;
            for (int 音 = 1; 音 <= 3; 音++) {
                样本[音] = 0;
                就绪[音] = false;
                待播[音] = false;
                已弃用[音] = false;
                加载时刻[音] = 0;
                try {
                    if (兜底[音] != null) 兜底[音].release();
                } catch (Throwable ig){}
                兜底[音] = null;
            }
        }
    }
}
