/*
 * Builds the white rounded cards, headers, padded bodies and label-value rows that the sub pages
 * stack vertically, all sized through UI.dp. 榜单速览卡 and 提示卡 assemble whole cards from those pieces;
 * the first builds rows from MusicPlayer's song list with toggle actions that call back a rebuild.
 * Registered 声波视图 views are held weakly, so 刷新声波 can switch every live one at once and drop those
 * that were collected.
 */
package yy.pak1314;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 子页面（搜索 / 我的）共用的白色圆角卡片与行组件。 */
public final class 子页面组件 {
    private 子页面组件() { }

    private static final int 主题色 = 0xFFFF2D55;
    /**
     * Weak references keep registration from holding a detached view alive; cleared entries are
     * pruned only in 刷新声波.
     */
    private static final List<WeakReference<声波视图>> 声波 = new ArrayList<>();

    /** 竖向留白（dp）。 */
    public static View 空隙(Context c, int dp) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, UI.dp(dp)));
        return v;
    }

    /** 白色圆角卡片，左右 18dp、上方 上边距dp。 */
    public static LinearLayout 卡片(Context c, int 上边距dp) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable d = new GradientDrawable();
        // About 90% opaque white.
        d.setColor(0xE6FFFFFF);
        d.setCornerRadius(UI.dp(14));
        card.setBackground(d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // These are LinearLayout.LayoutParams, so the margins take effect only in a LinearLayout
        // parent; 提示卡 later edits this same params object.
        lp.setMargins(UI.dp(18), UI.dp(上边距dp), UI.dp(18), 0);
        card.setLayoutParams(lp);
        return card;
    }

    /** 卡头：前导视图 + 粗体标题 + 可选尾部视图。 */
    public static LinearLayout 卡头(Context c, String 标题, View 前导, View 尾部) {
        LinearLayout h = new LinearLayout(c);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(UI.dp(14), UI.dp(12), UI.dp(14), UI.dp(6));
        // The leading view gets a fixed 26 by 22 dp slot, while the title below takes weight 1 and
        // pushes any trailing view to the right edge.
        if (前导 != null) h.addView(前导, UI.dp(26), UI.dp(22));
        TextView t = MineActivity.文字(c, 标题, 15, 0xFF1C1C1E, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        lp.leftMargin = UI.dp(8);
        h.addView(t, lp);
        if (尾部 != null) h.addView(尾部);
        return h;
    }

    /** 卡头：着色图标 + 标题。 */
    public static LinearLayout 卡头(Context c, String 标题, int 图标, int 颜色, View 尾部) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(图标);
        iv.setColorFilter(颜色, PorterDuff.Mode.SRC_IN);
        return 卡头(c, 标题, iv, 尾部);
    }

    /** 卡片正文容器（竖排，带内边距）。 */
    public static LinearLayout 内边距(Context c) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(UI.dp(14), 0, UI.dp(14), UI.dp(12));
        return b;
    }

    /** 名 ……… 值；给了点击则整行可点。 */
    public static View 信息行(Context c, String 名, String 值, View.OnClickListener 点击) {
        LinearLayout r = new LinearLayout(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, UI.dp(8), 0, UI.dp(8));
        // The name takes all spare width with weight 1, so the value sits flush right however long
        // the name is.
        r.addView(MineActivity.文字(c, 名, 13, 0x998E8E93, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        r.addView(MineActivity.文字(c, 值, 13, 0xFF1C1C1E, true), WRAP_CONTENT, WRAP_CONTENT);
        if (点击 != null) r.setOnClickListener(点击);
        return r;
    }

    /** 登记声波：播放状态变化时由播放器统一设运行。 */
    public static void 登记声波(声波视图 v) {
        if (v != null) 声波.add(new WeakReference<>(v));
    }

    static void 刷新声波(boolean 运行) {
        // An explicit iterator lets cleared references be removed mid-loop without a
        // ConcurrentModificationException.
        for (Iterator<WeakReference<声波视图>> it = 声波.iterator(); it.hasNext(); ) {
            声波视图 v = it.next().get();
            if (v == null) it.remove(); else v.设运行(运行);
        }
    }

    /** 榜单速览：榜单前 5 首，行尾可收藏 / 点赞（改动后 重建），点行播放。 */
    public static View 榜单速览卡(Context c, Runnable 重建, View 尾部, int 上边距dp) {
        LinearLayout card = 卡片(c, 上边距dp);
        card.addView(卡头(c, MusicPlayer.榜单名() + " · 速览", R.drawable.ic_music_list, 主题色, 尾部), MATCH_PARENT, WRAP_CONTENT);
        LinearLayout body = 内边距(c);
        card.addView(body, MATCH_PARENT, WRAP_CONTENT);
        List<MusicPlayer.Song> all = MusicPlayer.歌单快照();
        // With no songs, the card gets only its header and a centred placeholder line.
        if (all.isEmpty()) {
            TextView t = MineActivity.文字(c, "榜单还没加载，先去播放页看看", 12, 0x998E8E93, false);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, UI.dp(12), 0, UI.dp(12));
            body.addView(t, MATCH_PARENT, WRAP_CONTENT);
            return card;
        }
        MusicPlayer.行操作 op = new MusicPlayer.行操作() {
            // Each toggle updates MusicFav before running 重建, so the rebuilt card reads the new
            // state; with a null 重建, the rows stay as drawn.
            @Override public void 切换收藏(MusicPlayer.Song s) { MusicFav.切换收藏(s); if (重建 != null) 重建.run(); }
            @Override public void 切换点赞(MusicPlayer.Song s) { MusicFav.切换点赞(s); if (重建 != null) 重建.run(); }
        };
        // At most five rows: 3 songs give 3 rows and 40 songs give 5, while the footer still
        // reports the full count, here 40.
        for (int i = 0; i < Math.min(5, all.size()); i++) {
            MusicPlayer.Song s = all.get(i);
            View row = MusicPlayer.歌曲行(c, s, i, false, true, op);
            // s is a fresh local on each pass, so each row's click plays its own song.
            row.setOnClickListener(v -> { MusicPlayer.播放或追加(s); MusicPlayer.toast("正在播放：" + s.name); });
            body.addView(row, MATCH_PARENT, WRAP_CONTENT);
        }
        body.addView(信息行(c, "共", all.size() + " 首", null));
        return card;
    }

    /** 提示卡：图标卡头 + 多行说明文字。 */
    public static View 提示卡(Context c, String 标题, int 图标, int 颜色, String 正文, int 上边距dp) {
        // 卡片 sets 18dp side margins; the next two lines zero them on its params, so the tip card
        // spans its parent's full width.
        LinearLayout card = 卡片(c, 上边距dp);
        ((LinearLayout.LayoutParams) card.getLayoutParams()).leftMargin = 0;
        ((LinearLayout.LayoutParams) card.getLayoutParams()).rightMargin = 0;
        card.addView(卡头(c, 标题, 图标, 颜色, null), MATCH_PARENT, WRAP_CONTENT);
        LinearLayout body = 内边距(c);
        TextView t = MineActivity.文字(c, 正文, 12.5f, 0xFF3C3C43, false);
        // Long explanatory text wraps onto several lines, with 4dp extra between them.
        t.setSingleLine(false);
        t.setLineSpacing(UI.dp(4), 1f);
        body.addView(t, MATCH_PARENT, WRAP_CONTENT);
        card.addView(body, MATCH_PARENT, WRAP_CONTENT);
        return card;
    }
}
