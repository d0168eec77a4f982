/*
 * Search screen for songs: a capsule header holds the search box, and a scroll area below shows
 * either the saved history with a tips card or the results of MusicPlayer.搜索. Every text change
 * runs 执行搜索, which swaps between those two states, and 追加结果 adds the results in pages. Tapping a
 * song records the box text in history, hands the song to MusicPlayer and closes the screen.
 * History is a newline-joined string in private SharedPreferences, read and written whole by 读历史
 * and 写历史.
 */
package yy.pak1314;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity {

    private static final String 历史文件 = "yy_music_search";

    private static final String 历史键   = "words";

    /**
     * Rows added per page; each 追加结果 call shows up to this many more.
     */
    private static final int 每页 = 100;

    private EditText  搜索框;

    private ScrollView 滚动;

    private LinearLayout 内容;
    private LinearLayout 历史容器;
    private LinearLayout 结果容器;

    /**
     * 当前结果 holds the whole last search, and 已显示 counts how many of its rows are on screen, the
     * paging cursor for 追加结果.
     */
    private List<MusicPlayer.Song> 当前结果 = new ArrayList<MusicPlayer.Song>();
    private int 已显示 = 0;

    /**
     * Each setup step has its own try so a failure in one still lets the rest run; only a failure
     * building the content view is logged and closes the screen.
     */
    protected void onCreate(Bundle s) {
        super.onCreate(s);

        try {
            UI.init(this);
        } catch (Throwable ignore) {}
        try {
            UI.铺满系统栏(getWindow(), true);
        } catch (Throwable ignore) {}
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } catch (Throwable ignore) {}
        try {
            setContentView(构建(this));
        } catch (Throwable e) {
            CrashGuard.logOnly("SearchActivity.onCreate", e);
            finish();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        try {
            UI.退场(this);
        } catch (Throwable ignore) {}
    }

    /**
     * Builds the tree in a fixed order: background, a dark translucent shade, then a column with
     * the header and a scroll view holding the history container above the results container. 搜索框,
     * 历史容器 and 结果容器 are set here, so every other method that uses them must run after this.
     */
    private View 构建(Context ctx) {

        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundResource(R.drawable.bg_subpage);

        View shade = new View(ctx);
        shade.setBackgroundColor(0x59000000);
        root.addView(shade, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        root.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View 头 = CapsuleHeader.制作搜索页头(ctx, new Runnable() {
            public void run() { finish(); }
        });
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(56));
        hlp.leftMargin = UI.dp(12);
        hlp.rightMargin = UI.dp(12);
        // The window gets FLAG_LAYOUT_NO_LIMITS in onCreate, so the header is pushed down by the
        // status bar height itself.
        hlp.topMargin = 状态栏() + UI.dp(6);
        col.addView(头, hlp);

        搜索框 = CapsuleHeader.搜索框;
        // Runs a search on every edit, one per keystroke; clearing the box returns to the history
        // view.
        搜索框.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable ed) {
                执行搜索(ed.toString());
            }
        });

        滚动 = new ScrollView(ctx);
        滚动.setFillViewport(true);
        滚动.setVerticalScrollBarEnabled(false);
        col.addView(滚动, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        内容 = new LinearLayout(ctx);
        内容.setOrientation(LinearLayout.VERTICAL);
        内容.setPadding(UI.dp(16), UI.dp(12), UI.dp(16), UI.dp(24));
        滚动.addView(内容, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        历史容器 = new LinearLayout(ctx);
        历史容器.setOrientation(LinearLayout.VERTICAL);
        内容.addView(历史容器, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        结果容器 = new LinearLayout(ctx);
        结果容器.setOrientation(LinearLayout.VERTICAL);
        内容.addView(结果容器, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Starts in the empty-query state: history chips plus the tips card.
        显示历史();

        return root;
    }

    /**
     * Reads the platform status_bar_height dimension in pixels; if it is missing or the lookup
     * throws, falls back to 24 dp.
     */
    private int 状态栏() {
        try {
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) return getResources().getDimensionPixelSize(id);
        } catch (Throwable e) {}
        return UI.dp(24);
    }

    /**
     * Splits the stored string on newlines, trims each entry and skips blanks; e.g. the lines "a",
     * "" and " b" give [a, b]. Any failure yields an empty list.
     */
    private List<String> 读历史() {

        List<String> out = new ArrayList<String>();
        try {
            SharedPreferences p = getSharedPreferences(历史文件, MODE_PRIVATE);
            String v = p.getString(历史键, "");
            if (!v.isEmpty()) {
                String[] a = v.split("\n");
                for (int i = 0; i < a.length; i++) {
                    if (!a[i].trim().isEmpty()) out.add(a[i].trim());
                }
            }
        } catch (Throwable ignore) {}
        return out;
    }

    /**
     * Keeps only the first 12 entries, newest first, joined by newlines; an empty list stores an
     * empty string, which 读历史 reads back as no history. apply writes asynchronously.
     */
    private void 写历史(List<String> list) {
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size() && i < 12; i++) {
                if (i > 0) sb.append('\n');
                sb.append(list.get(i));
            }
            getSharedPreferences(历史文件, MODE_PRIVATE).edit()
                    .putString(历史键, sb.toString()).apply();
        } catch (Throwable ignore) {}
    }

    /**
     * Moves the word to the front, removing an earlier equal entry so each word appears once; e.g.
     * [x, y, z] plus y becomes [y, x, z]. Null or blank input is ignored.
     */
    private void 记历史(String word) {
        if (word == null) word = "";
        word = word.trim();
        if (word.isEmpty()) return;
        List<String> list = 读历史();
        list.remove(word);
        list.add(0, word);
        写历史(list);
    }

    /**
     * Rebuilds the history area from storage each time and shows nothing there when it is empty.
     * It always ends with 显示推荐, which replaces whatever is in the results container with the tips
     * card.
     */
    private void 显示历史() {
        历史容器.removeAllViews();
        final List<String> list = 读历史();
        if (!list.isEmpty()) {

            LinearLayout head = new LinearLayout(this);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            历史容器.addView(head, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            head.addView(文字(this, "搜索历史", 13, 0xFF1C1C1E, true), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView clr = 文字(this, "清空", 12, 0xFFFF2D55, false);
            head.addView(clr, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Clearing stores an empty list and redraws, which removes the header and chips.
            clr.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    写历史(new ArrayList<String>());
                    显示历史();
                }
            });

            // All chips go in one horizontal row that does not wrap.
            LinearLayout rows = new LinearLayout(this);
            rows.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = UI.dp(8);
            历史容器.addView(rows, rlp);

            for (int i = 0; i < list.size(); i++) {
                final String w = list.get(i);
                TextView chip = 文字(this, w, 12, 0x663C3C43, false);
                chip.setBackground(圆角(0xD9F2F2F7, UI.dp(14)));
                chip.setPadding(UI.dp(12), UI.dp(6), UI.dp(12), UI.dp(6));
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp2.rightMargin = UI.dp(8);
                lp2.bottomMargin = UI.dp(8);
                rows.addView(chip, lp2);
                // A chip fills the box and moves the cursor to its end before searching for that
                // word.
                chip.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        搜索框.setText(w);
                        搜索框.setSelection(w.length());
                        执行搜索(w);
                    }
                });
            }
        }

        显示推荐();
    }

    /**
     * A blank query clears results and paging and goes back to history. Anything else hides
     * history, replaces 当前结果 with the new list and restarts paging at 0, then shows either a
     * no-match note or a count line plus the first page.
     */
    private void 执行搜索(String word) {
        String w = word == null ? "" : word.trim();
        if (w.isEmpty()) {

            当前结果 = new ArrayList<MusicPlayer.Song>();
            已显示  = 0;
            结果容器.removeAllViews();

            显示历史();
            return;
        }
        历史容器.removeAllViews();

        List<MusicPlayer.Song> all = MusicPlayer.搜索(w);
        当前结果 = all;
        已显示 = 0;
        结果容器.removeAllViews();

        if (all.isEmpty()) {
            TextView tip = 文字(this, "没有找到歌名含「" + w + "」的歌", 13, 0x998E8E93, false);
            tip.setGravity(Gravity.CENTER);
            tip.setPadding(0, UI.dp(40), 0, 0);
            结果容器.addView(tip, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }

        TextView cnt = 文字(this, "找到 " + all.size() + " 首", 11.5f, 0x998E8E93, false);
        结果容器.addView(cnt, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        追加结果();
    }

    /**
     * Any failure building the tip card is logged and leaves the results container empty.
     */
    private void 显示推荐() {
        try {
            结果容器.removeAllViews();
            View tip = 子页面组件.提示卡(this, "搜索小技巧",
                    R.drawable.ic_music_search, 0xFF34C759,
                    "直接输入歌名的任意两个字即可模糊匹配 不需要写完整歌名\n" +
                            "左边的「我的」页可以查看收藏和点赞过的歌.", 8);
            结果容器.addView(tip, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Throwable e) {
            CrashGuard.logOnly("SearchActivity.显示推荐", e);
        }
    }

    // Appends the next page of results, with a "load more" row if any remain
    private void 追加结果() {
        int total = 当前结果.size();
        // e.g. with 250 results the first call shows rows 0 to 99 and a row saying 150 remain;
        // each tap on that row adds the next 100, and the third call adds 200 to 249 with no row
        // after.
        int end = Math.min(total, 已显示 + 每页);
        for (int i = 已显示; i < end; i++) {
            final MusicPlayer.Song s = 当前结果.get(i);
            View row = MusicPlayer.歌曲行(this, s, i, false, false);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Records what is in the box, not the song name, so history keeps the query
                    // that found it.
                    记历史(搜索框.getText().toString());
                    MusicPlayer.播放或追加(s);

                    MusicPlayer.toast("正在播放：" + s.name);

                    finish();
                }
            });
            结果容器.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The cursor moves before the load-more row is built, because that row's text counts what
        // is left after this page.
        已显示 = end;
        if (end < total) {
            TextView more = 文字(this, "加载更多（还有 " + (total - 已显示) + " 首）", 12,
                    0xFFFF2D55, false);
            more.setGravity(Gravity.CENTER);
            more.setPadding(0, UI.dp(14), 0, UI.dp(14));
            more.setOnClickListener(new View.OnClickListener() {
                // The row removes itself first, so the next page lands where it was and a fresh
                // row follows only if more remain.
                public void onClick(View v) { 结果容器.removeView(v); 追加结果(); }
            });
            结果容器.addView(more, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Size is set in dp, so it does not follow the system font scale; text is single-line, and
     * bold is faked on the paint.
     */
    private static TextView 文字(Context ctx, String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
        tv.setTextColor(color);
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(true);
        if (bold) tv.getPaint().setFakeBoldText(true);
        return tv;
    }

    private static GradientDrawable 圆角(int color, int radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(color);
        gd.setCornerRadius(radius);
        return gd;
    }

    public void onBackPressed() {
        finish();
    }
}
