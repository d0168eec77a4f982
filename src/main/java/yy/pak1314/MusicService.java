/*
 * Foreground service whose notification shows MusicPlayer's current song and turns button taps
 * back into player calls. Each start command first runs the matching player action, then rebuilds
 * the notification and calls startForeground again. Because of this, any startService call,
 * including the refresh action, which matches no branch, redraws it. The cover comes from
 * MusicImages.同步取 and is redrawn as a rounded square; on a cache miss the note icon shows until a
 * later redraw.
 */
package yy.pak1314;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

/** 前台音乐播放服务：通知栏显示当前歌曲与播放控制。 */
public class MusicService extends Service {
    /**
     * Actions arrive back from PendingIntents. 动作_刷新 has no branch of its own; it only triggers
     * the rebuild.
     */
    public static final String 动作_切换 = "yy.music.TOGGLE";
    public static final String 动作_下一首 = "yy.music.NEXT";
    public static final String 动作_上一首 = "yy.music.PREV";
    public static final String 动作_刷新 = "yy.music.REFRESH";
    public static final String 动作_退出 = "yy.music.QUIT";

    private static final String 渠道_id = "yy_music_playback";
    private static final String 渠道名 = "音乐播放";
    /**
     * A fixed id means every startForeground replaces the same notification.
     */
    private static final int 通知_id = 20240;

    /**
     * The channel must exist before the first startForeground on API 26+.
     */
    @Override public void onCreate() { super.onCreate(); 建通知渠道(); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service; then only the notification
        // is rebuilt.
        if (intent != null) {
            String act = intent.getAction();
            // Quit returns before startForeground, so no notification is rebuilt while stopping.
            if (动作_切换.equals(act)) MusicPlayer.切换();
            else if (动作_下一首.equals(act)) MusicPlayer.下一首();
            else if (动作_上一首.equals(act)) MusicPlayer.上一首();
            else if (动作_退出.equals(act)) { MusicPlayer.全部停止(); stopSelf(); return START_NOT_STICKY; }
        }
        // Failures are swallowed. START_STICKY lets the system recreate the service with a null
        // intent.
        try { startForeground(通知_id, 构建通知()); } catch (Throwable ignored) {}
        return START_STICKY;
    }

    /**
     * true also removes the notification.
     */
    @Override public void onDestroy() { try { stopForeground(true); } catch (Throwable ignored) {} super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }

    private void 建通知渠道() {
        try {
            // Channels exist only on API 26+. This one is low importance with sound and vibration
            // off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(渠道_id, 渠道名, NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false); ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ch.setSound(null, null); ch.enableVibration(false);
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) nm.createNotificationChannel(ch);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The same RemoteViews serves as both collapsed and expanded layout. Standard actions are
     * added alongside it, and the title falls back to "热歌榜" and the chart name when no song is
     * current.
     */
    private Notification 构建通知() {
        MusicPlayer.Song s = MusicPlayer.当前歌曲();
        boolean playing = MusicPlayer.是否播放中();
        Intent open = new Intent(this, HomeActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Reuses an existing HomeActivity instance instead of stacking a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notify_ios);
        rv.setTextViewText(R.id.通知歌名, s != null ? s.name : "热歌榜");
        rv.setTextViewText(R.id.通知歌手, s != null ? s.artist : MusicPlayer.榜单名());
        rv.setTextViewText(R.id.通知来源, "正在播放 · " + MusicPlayer.榜单名());
        // Returns null on a memory miss while a download is queued, so the first build often has
        // no cover.
        Bitmap 原图 = s != null ? MusicImages.同步取(s.pic, UI.dp(96f), UI.dp(96f)) : null;
        Bitmap 圆封面 = 通知封面(原图);
        if (圆封面 != null) rv.setImageViewBitmap(R.id.通知封面, 圆封面);
        else rv.setImageViewResource(R.id.通知封面, R.drawable.ic_music_note);
        rv.setImageViewResource(R.id.通知播放, playing ? R.drawable.ic_music_pause_ios : R.drawable.ic_music_play_ios);

        rv.setOnClickPendingIntent(R.id.通知上一首, 动作意图(动作_上一首, true));
        rv.setOnClickPendingIntent(R.id.通知播放, 动作意图(动作_切换, true));
        rv.setOnClickPendingIntent(R.id.通知下一首, 动作意图(动作_下一首, true));

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, 渠道_id)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(s != null ? s.name : "热歌榜")
                .setContentText(s != null ? s.artist : MusicPlayer.榜单名())
                .setLargeIcon(圆封面 != null ? 圆封面 : 原图)
                .setContentIntent(contentIntent)
                .setOngoing(true).setShowWhen(false).setOnlyAlertOnce(true).setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDeleteIntent(动作意图(动作_退出, false))
                .setCustomContentView(rv).setCustomBigContentView(rv);

        b.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_music_prev, "上一首",
                动作意图(动作_上一首, true)).build());
        b.addAction(new NotificationCompat.Action.Builder(
                playing ? R.drawable.ic_music_pause_ios : R.drawable.ic_music_play_ios,
                playing ? "暂停" : "播放", 动作意图(动作_切换, true)).build());
        b.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_music_next, "下一首",
                动作意图(动作_下一首, true)).build());
        return b.build();
    }

    /**
     * 96 dp square with 18 dp corners: it crops to a square, scales it, and draws it through a
     * rounded clip path. Any failure returns the unrounded input.
     */
    private Bitmap 通知封面(Bitmap 原图) {
        if (原图 == null) return null;
        try {
            int size = UI.dp(96f);
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            Path p = new Path();
            float r = UI.dp(18f);
            p.addRoundRect(new RectF(0, 0, size, size), r, r, Path.Direction.CW);
            c.clipPath(p);
            c.drawBitmap(Bitmap.createScaledBitmap(裁方(原图), size, size, true), 0, 0, null);
            return out;
        } catch (Throwable ignored) { return 原图; }
    }

    // 按短边居中裁成方图；裁剪失败时返回原图。
    private static Bitmap 裁方(Bitmap src) {
        // Example: 120×80 gives side 80 and offset (20, 0), removing 20 px from each horizontal
        // edge.
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        if (w <= 0 || h <= 0 || w == h) return src;
        int side = Math.min(w, h);
        try { return Bitmap.createBitmap(src, (w - side) / 2, (h - side) / 2, side, side); }
        catch (Throwable ignored) { return src; }
    }

    private PendingIntent 动作意图(String action, boolean 服务) {
        Intent i = new Intent(this, MusicService.class);
        i.setAction(action);
        int flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // The request code is the action's hashCode, so each action gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT updates a matching one.
        return PendingIntent.getService(this, action.hashCode(), i, flag);
    }

    /**
     * Public trigger for a redraw. The refresh action makes onStartCommand skip player calls and
     * only rebuild.
     */
    public static void 刷新(Context ctx) {
        if (ctx == null) return;
        try { ctx.startService(new Intent(ctx, MusicService.class).setAction(动作_刷新)); } catch (Throwable ignored) {}
    }

    /**
     * stopService leads to onDestroy, which removes the foreground notification.
     */
    public static void 停止(Context ctx) {
        if (ctx == null) return;
        try { ctx.stopService(new Intent(ctx, MusicService.class)); } catch (Throwable ignored) {}
    }
}
