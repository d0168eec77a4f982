/*
 * Builds the 我的 page entirely in code: a background with a dark shade, then a scrolling column
 * holding a capsule header, a 收藏 section, a 点赞 section, a chart preview card and a stats card.
 * Each build reads fresh lists from MusicFav, so the header, section counts and stats card all
 * show one snapshot. Toggling a star or heart on a row writes through MusicFav and then calls 重建,
 * which throws away the whole view tree and builds a new one. onResume does the same, so changes
 * made on other pages show on return.
 */
package yy.pak1314;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * 我的页：展示收藏 / 点赞的歌曲、榜单速览与统计；返回键直接关闭本页。
 */
public class MineActivity extends Activity {

    /**
     * Reassigned to a brand-new container on every build, so they only ever point at the rows of
     * the view currently shown.
     */
    private LinearLayout 收藏容器, 点赞容器;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each window setup step is wrapped on its own, so a failure in one still lets the page
        // build.
        try { UI.init(this); } catch (Throwable ignored) { }
        // 内容铺到系统栏下方，顶部留白由 状态栏() 补上。
        try { UI.铺满系统栏(getWindow(), true); }
        catch (Throwable e) { CrashGuard.logOnly("MineActivity.onCreate", e); }
        try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); }
        catch (Throwable ignored) { }
        // If building the tree throws, the error is logged and the activity closes instead of
        // showing an empty window.
        try { setContentView(构建(this)); }
        catch (Throwable e) {
            CrashGuard.logOnly("MineActivity.onCreate", e);
            finish();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        try { UI.退场(this); } catch (Throwable ignored) { }
    }

    private View 构建(Context ctx) {
        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundResource(R.drawable.bg_subpage);   // 子页通用背景
        // 半透明暗罩：压暗底纹，让内容更清楚（0x59/255 α）。
        View shade = new View(ctx);
        shade.setBackgroundColor(0x59000000);
        root.addView(shade, MATCH_PARENT, MATCH_PARENT);

        ScrollView scroll = new ScrollView(ctx);
        // Fill viewport stretches the column to at least the screen height when the lists are
        // short.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, MATCH_PARENT, MATCH_PARENT);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(col, MATCH_PARENT, WRAP_CONTENT);

        // Read once per build; the capsule subtitle, the section counts and the stats card all use
        // these same two lists.
        List<MusicPlayer.Song> fav = MusicFav.取收藏();
        List<MusicPlayer.Song> like = MusicFav.取点赞();

        // 顶部胶囊：返回、图标、标题与收藏/点赞计数；尾侧不放按钮。
        View capsule = CapsuleHeader.制作三件套(ctx, this::finish,
                "res/drawable/icon.png", "我的",
                "收藏 " + fav.size() + " 首 · 点赞 " + like.size() + " 首", null,
                null, null);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(MATCH_PARENT, UI.dp(56));
        // The top margin adds the height from 状态栏() because the window draws under the system bar.
        clp.setMargins(UI.dp(12), 状态栏() + UI.dp(6), UI.dp(12), 0);
        col.addView(capsule, clp);

        // 收藏、点赞分区，其后是榜单速览与统计。
        col.addView(分区卡片(ctx, "我收藏的", R.drawable.ic_music_star_ios, fav, 收藏容器 = new LinearLayout(ctx), 12));
        col.addView(分区卡片(ctx, "我点赞的", R.drawable.ic_music_heart, like, 点赞容器 = new LinearLayout(ctx), 10));
        // Passing 重建 lets the chart card rebuild the whole page.
        col.addView(榜单速览卡(ctx, this::重建));
        col.addView(我的统计卡(ctx, fav.size(), like.size()));
        col.addView(子页面组件.空隙(ctx, 28));
        return root;
    }

    /** 榜单速览卡，交给 {@link 子页面组件#榜单速览卡} 构建。 */
    private View 榜单速览卡(Context ctx, Runnable onRebuild) {
        return 子页面组件.榜单速览卡(ctx, onRebuild, null, 6);
    }

    /** 「我的音乐」卡：收藏 / 点赞 / 当前歌单数量与当前播放的静态总览。
     *  卡头带声波视图，创建失败时改用图标。 */
    private View 我的统计卡(Context ctx, int favorites, int liked) {
        // Falls back to 0 when the snapshot is null or the call throws, so the stats card still
        // renders.
        int playlist = 0;
        try { List<MusicPlayer.Song> pl = MusicPlayer.歌单快照(); if (pl != null) playlist = pl.size(); }
        catch (Throwable ignored) { }
        MusicPlayer.Song cur = MusicPlayer.当前歌曲();
        LinearLayout card = 子页面组件.卡片(ctx, 12);

        // 卡头：优先带声波，失败则退回图标卡头
        LinearLayout head = null;
        // Any throw while making or registering the wave view leaves head null, and that selects
        // the icon header below.
        try {
            声波视图 sw = new 声波视图(ctx);
            sw.设运行(MusicPlayer.是否播放中());
            子页面组件.登记声波(sw);
            head = 子页面组件.卡头(ctx, "我的音乐", sw, null);
        } catch (Throwable ignored) { }
        card.addView(head != null ? head
                : 子页面组件.卡头(ctx, "我的音乐", R.drawable.ic_music_search, 0xFFFF9500, null), MATCH_PARENT, WRAP_CONTENT);

        LinearLayout body = 子页面组件.内边距(ctx);
        body.addView(子页面组件.信息行(ctx, "收藏曲目", favorites + " 首", null));
        body.addView(子页面组件.信息行(ctx, "点赞曲目", liked + " 首", null));
        body.addView(子页面组件.信息行(ctx, MusicPlayer.榜单名() + " 歌单", playlist + " 首", null));
        // The current-song row appears only when a song exists and its name is non-empty.
        if (cur != null && cur.name != null && !cur.name.isEmpty())
            body.addView(子页面组件.信息行(ctx, "当前播放", cur.name, null));
        card.addView(body, MATCH_PARENT, WRAP_CONTENT);
        return card;
    }

    /** 一个分区卡片：标题 + 歌列表（最多显示 50 首）。为空时显示引导文案。 */
    private View 分区卡片(Context ctx, String title, int iconRes, List<MusicPlayer.Song> list,
                          LinearLayout container, int topMarginDp) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(圆角(0xE6FFFFFF, UI.dp(14)));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        clp.setMargins(UI.dp(18), UI.dp(topMarginDp), UI.dp(18), 0);
        card.setLayoutParams(clp);

        // 标题行
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(UI.dp(14), UI.dp(12), UI.dp(14), UI.dp(6));
        card.addView(header, MATCH_PARENT, WRAP_CONTENT);
        // The star icon gets yellow; any other icon, here the heart, gets pink.
        int tint = iconRes == R.drawable.ic_music_star_ios ? 0xFFFFD60A : 0xFFFF2D55;
        header.addView(图标(ctx, iconRes, UI.dp(18), tint), UI.dp(26), UI.dp(26));
        TextView tv = 文字(ctx, title, 15, 0xFF1C1C1E, true);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        tlp.leftMargin = UI.dp(8);
        header.addView(tv, tlp);
        // The count shows the full list size, even when only the first 50 rows are drawn.
        header.addView(文字(ctx, list.size() + " 首", 12, 0x998E8E93, false), WRAP_CONTENT, WRAP_CONTENT);

        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(UI.dp(8), 0, UI.dp(8), UI.dp(8));
        card.addView(container, MATCH_PARENT, WRAP_CONTENT);

        if (list.isEmpty()) {
            // Strips every 我 and 的 from the title: 我收藏的 becomes 收藏, giving 还没有收藏的歌…. The empty
            // card returns early with no rows.
            TextView empty = 文字(ctx, "还没有" + title.replace("我", "").replace("的", "") + "的歌，去播放页点心形/星标收藏吧", 12, 0x998E8E93, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, UI.dp(18), 0, UI.dp(18));
            container.addView(empty, MATCH_PARENT, WRAP_CONTENT);
            return card;
        }
        // Example: with 73 songs, rows 0 to 49 are drawn and the note below reports 23 more.
        int show = Math.min(list.size(), 50);
        for (int i = 0; i < show; i++) {
            MusicPlayer.Song s = list.get(i);
            // Toggling a star or heart on a row writes through MusicFav and then rebuilds the
            // page, so an un-starred song leaves this section at once.
            View row = MusicPlayer.歌曲行(ctx, s, i, false, false, new MusicPlayer.行操作() {
                @Override public void 切换收藏(MusicPlayer.Song x) { MusicFav.切换收藏(x); 重建(); }
                @Override public void 切换点赞(MusicPlayer.Song x) { MusicFav.切换点赞(x); 重建(); }
            });
            // The lambda captures this iteration's song, so each row plays its own entry.
            row.setOnClickListener(v -> { MusicPlayer.播放或追加(s); MusicPlayer.toast("正在播放：" + s.name); });
            container.addView(row, MATCH_PARENT, WRAP_CONTENT);
        }
        if (list.size() > show) {
            TextView more = 文字(ctx, "还有 " + (list.size() - show) + " 首未显示（播放列表里可找到）", 11.5f, 0x998E8E93, false);
            more.setGravity(Gravity.CENTER);
            more.setPadding(0, UI.dp(10), 0, UI.dp(12));
            container.addView(more, MATCH_PARENT, WRAP_CONTENT);
        }
        return card;
    }

    /**
     * Rebuilding on every resume picks up favorites and likes changed on other pages; if the
     * rebuild throws, the old view stays.
     */
    @Override protected void onResume() { super.onResume(); try { setContentView(构建(this)); } catch (Throwable ignored) { } }

    private void 重建() { try { setContentView(构建(this)); } catch (Throwable ignored) { } }

    /** 状态栏高度；取不到时按 24dp 估算。 */
    private int 状态栏() {
        try {
            // Looks up the platform dimension by name; an id of 0 means it is absent, and the
            // fixed fallback is used.
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) return getResources().getDimensionPixelSize(id);
        } catch (Throwable ignored) { }
        return UI.dp(24);
    }

    /**
     * Text size is in dip units, on a single line and without font padding; bold is faked by the
     * paint rather than a bold typeface.
     */
    static TextView 文字(Context c, String s, float size, int color, boolean bold) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        t.setTextColor(color); t.setIncludeFontPadding(false); t.setSingleLine(true);
        if (bold) t.getPaint().setFakeBoldText(true);
        return t;
    }

    private static ImageView 图标(Context c, int resId, int sizePx, int color) {
        ImageView iv = new ImageView(c); iv.setImageResource(resId);
        // SRC_IN repaints every visible pixel in the given color and keeps the drawable's alpha,
        // so one icon can take any tint.
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        iv.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
        return iv;
    }

    private static GradientDrawable 圆角(int color, int radiusPx) {
        GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color); d.setCornerRadius(radiusPx); return d;
    }

    /**
     * Back simply finishes this page.
     */
    @Override public void onBackPressed() { finish(); }
}
