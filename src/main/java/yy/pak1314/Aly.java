/*
 * Turns .aly layout text into a tree of Node objects and then into Android Views. parse strips --
 * comments, then parseBlock walks the text with one ParseState cursor. That cursor is shared with
 * readRaw, readQuoted and readTable, and each of them leaves it just past what it consumed. build
 * then turns each Node into a View through Lay, fills ViewPager pages from further .aly files
 * under the files directory, and attaches child Views to ViewGroups through Lay.addTo.
 */
package yy.pak1314;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ALY 布局解析器（自定义 .aly 格式）
 *
 *   控件属性  key="value"  用 ; , 或换行分隔
 *   多值列表  key={v1; v2; v3}
 *   控件声明是无引号 token（例如 Button）
 *   文件后缀 .aly
 *   注释 -- 到行尾，替换为换行
 */
public final class Aly {

    private Aly() {}

    /**
     * One parsed block. type stays "View" when the block has no leading token, attrs holds plain
     * values and joined lists, and children keep source order. pages stays null unless a pages
     * table was given.
     */
    public static class Node {
        public String type = "View";
        public final Map<String, String> attrs = new HashMap<>();
        public final List<Node> children = new ArrayList<>();
        /** ViewPager 专用：pages 列表（由 build 加载为分页） */
        public List<String> pages;
    }

    /**
     * Cursor over comment-free source. peek returns 0 at the end, and every loop treats 0 as end
     * of input, so a literal NUL character in the text also stops parsing.
     */
    private static final class ParseState {
        final String s;
        int i;
        ParseState(String s) { this.s = s; }
        void skipWs() { while (i < s.length() && isWs(s.charAt(i))) i++; }
        char peek() { return i < s.length() ? s.charAt(i) : 0; }
    }

    /** 去掉 -- 行注释（字符串内的不算） */
    private static String stripComments(String src) {
        StringBuilder out = new StringBuilder(src.length());
        int i = 0, n = src.length();
        boolean inStr = false;
        while (i < n) {
            char c = src.charAt(i);
            if (inStr) {
                out.append(c);
                // The escaped character is copied together with the backslash, so an escaped quote
                // does not close the string.
                if (c == '\\' && i + 1 < n) { out.append(src.charAt(i + 1)); i += 2; continue; }
                if (c == '"') inStr = false;
                i++;
                continue;
            }
            if (c == '"') { inStr = true; out.append(c); i++; continue; }
            // Outside quotes, -- drops the rest of the line but emits one newline so the comment
            // still ends a value: `a=1 -- x` becomes `a=1 ` plus a newline.
            if (c == '-' && i + 1 < n && src.charAt(i + 1) == '-') {
                while (i < n && src.charAt(i) != '\n') i++;
                out.append('\n');
                // Steps over the newline that ended the comment, or past the end of the input.
                i++;
                continue;
            }
            out.append(c); i++;
        }
        return out.toString();
    }

    private static boolean isWs(char c) { return c == ' ' || c == '\t' || c == '\r' || c == '\n'; }

    /**
     * Expects the cursor on the opening quote and leaves it just after the closing one. A
     * backslash followed by n or t becomes a newline or tab, and any other escaped character is
     * kept as is. An unterminated string runs to the end of the input.
     */
    private static String readQuoted(ParseState st) {
        StringBuilder sb = new StringBuilder();
        st.i++;
        while (st.i < st.s.length()) {
            char c = st.s.charAt(st.i++);
            if (c == '\\' && st.i < st.s.length()) {
                char e = st.s.charAt(st.i++);
                if (e == 'n') sb.append('\n');
                else if (e == 't') sb.append('\t');
                else sb.append(e);
            } else if (c == '"') break;
            else sb.append(c);
        }
        return sb.toString();
    }

    /** 读一个原始 token，直至顶层逗号/分号/}/换行（引号内和花括号内不截断） */
    private static String readRaw(ParseState st) {
        // Stops before the separator and leaves it for the caller. Quotes and balanced braces stay
        // inside the token, so `k={a;b}` comes back whole.
        int start = st.i;
        boolean inStr = false;
        int brace = 0;
        while (st.i < st.s.length()) {
            char c = st.s.charAt(st.i);
            if (inStr) {
                if (c == '\\') st.i++;
                else if (c == '"') inStr = false;
            } else if (c == '"') inStr = true;
            else if (c == '{') brace++;
            else if (c == '}') {
                // An unmatched } closes the enclosing block, so it must stay unconsumed for
                // parseBlock or readTable.
                if (brace == 0) break;
                brace--;
            } else if (brace == 0 && (c == ';' || c == ',' || c == '\n')) {
                break;
            }
            st.i++;
        }
        return st.s.substring(start, st.i).trim();
    }

    /** 读一个表值列表：{v1; v2; v3}（跳过两端空白） */
    private static List<String> readTable(ParseState st) {
        // Expects the cursor on '{' and consumes the closing '}'. Items may be split by ; , or
        // newlines, empty raw items are dropped, and quoted items are unescaped: `{ "a b"; c , }`
        // gives ["a b", "c"].
        List<String> values = new ArrayList<>();
        st.i++;
        while (true) {
            st.skipWs();
            char c = st.peek();
            if (c == '}') { st.i++; break; }
            if (c == 0) break;
            if (c == ';' || c == ',') { st.i++; continue; }
            if (c == '"') {
                values.add(readQuoted(st));
            } else {
                String raw = readRaw(st);
                if (!raw.isEmpty()) values.add(raw);
            }
        }
        return values;
    }

    /** 解析一个块 {TypeName ...body}，返回 Node */
    private static Node parseBlock(ParseState st) {
        // Expects the cursor on '{'. The type token runs to the first top-level separator, so in
        // `{Button; text="hi"}` the type is Button, while `{Button text="hi"}` would take the
        // whole line as the type.
        Node n = new Node();
        st.i++;
        st.skipWs();
        if (st.peek() != '{' && st.peek() != '}') {
            String t = readRaw(st);
            if (!t.isEmpty()) n.type = t;
        }
        while (true) {
            st.skipWs();
            char c = st.peek();
            if (c == 0) break;
            if (c == '}') { st.i++; break; }
            if (c == ';' || c == ',') { st.i++; continue; }
            if (c == '{') {
                // Nested blocks recurse with the same cursor, which returns just past the child's
                // closing brace.
                n.children.add(parseBlock(st));
                continue;
            }
            // The token start is kept so quoted and table values can be re-read from the source.
            // Because skipWs already ran, raw has no leading whitespace, and before + eq points
            // exactly at the '='.
            int before = st.i;
            String raw = readRaw(st);
            if (raw.isEmpty()) {
                // Forces progress if readRaw consumed nothing, so the loop cannot spin in place.
                if (st.i == before) st.i++;
                continue;
            }
            int eq = raw.indexOf('=');
            // Tokens without '=' are ignored.
            if (eq < 0) continue;
            String key = raw.substring(0, eq).trim();
            String valStart = raw.substring(eq + 1).trim();
            if (key.isEmpty() || valStart.isEmpty()) continue;
            char v0 = valStart.charAt(0);
            if (v0 == '"') {
                // Quoted values are re-read from the source so escapes are decoded and the value
                // ends at the closing quote. For example `text="a;b"` stores a;b even though
                // readRaw stopped at the semicolon.
                st.i = before + eq + 1;
                while (st.i < st.s.length() && (st.s.charAt(st.i) == ' ' || st.s.charAt(st.i) == '\t')) st.i++;
                if (st.peek() == '"') n.attrs.put(key, readQuoted(st));
            } else if (v0 == '{') {
                st.i = before + eq + 1;
                while (st.i < st.s.length() && (st.s.charAt(st.i) == ' ' || st.s.charAt(st.i) == '\t')) st.i++;
                List<String> values = readTable(st);
                // Only the key pages is kept as a list. Any other table is joined, so `items={a;
                // b}` is stored as "a;b".
                if ("pages".equals(key)) {
                    n.pages = values;
                } else {
                    n.attrs.put(key, String.join(";", values));
                }
            } else {
                // Bare values are stored as trimmed text exactly as written.
                n.attrs.put(key, valStart);
            }
        }
        return n;
    }

    /**
     * Returns null unless the first non-blank character after comment stripping is '{'. Only that
     * first block is parsed, and any trailing text is ignored.
     */
    public static Node parse(String text) {
        ParseState st = new ParseState(stripComments(text));
        st.skipWs();
        if (st.peek() != '{') return null;
        return parseBlock(st);
    }

    /**
     * Returns null when the file is missing or any read or parse step throws.
     */
    public static Node parseFile(String path) {
        File f = new File(path);
        if (!f.exists()) return null;
        try {
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[8192];
                int n;
                while ((n = br.read(buf)) > 0) sb.append(buf, 0, n);
                return parse(sb.toString());
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Recursive, depth-first. A failure in Lay.build is rethrown with the node type and id
     * prefixed so the failing element can be found. Exceptions from building child nodes or pages
     * propagate unchanged.
     */
    public static View build(Node node) {
        if (node == null) return null;
        View view;
        try { view = Lay.build(node.type, node.attrs); }
        catch (Throwable e) {
            String id = node.attrs != null ? node.attrs.get("id") : null;
            throw new RuntimeException("【控件 " + node.type + (id != null ? " id=" + id : "") + "】" + e, e);
        }
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            if (node.pages != null && !node.pages.isEmpty()) {
                List<View> pageViews = new ArrayList<>();
                for (String p : node.pages) {
                    // A page entry like `home` resolves to `home.aly` under the files directory.
                    // Missing, unparsable or null-building pages are skipped, and no adapter is
                    // set if none remain.
                    String path = p.endsWith(".aly") ? p : p + ".aly";
                    Node child = parseFile(Assets.luaDir(path));
                    if (child != null) {
                        View v = build(child);
                        if (v != null) pageViews.add(v);
                    }
                }
                if (!pageViews.isEmpty()) {
                    pager.setAdapter(new FixedPagerAdapter(pageViews));
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (Node child : node.children) {
                View c = build(child);
                // Each child is attached with its own attrs, so Lay.addTo sees the child's
                // attributes rather than the parent's.
                if (c != null) Lay.addTo(parent, c, child.attrs);
            }
        }
        return view;
    }

    public static View buildLayout(String name) {
        // Accepts a name with or without the .aly suffix, resolved against the files directory. It
        // can only succeed once Assets has copied the layout files.
        String path = name.endsWith(".aly") ? name : name + ".aly";
        Node root = parseFile(Assets.luaDir(path));
        if (root == null) return null;
        return build(root);
    }

    public static View buildText(String text) {
        // Yields null when the text has no leading block, because build(null) returns null.
        return build(parse(text));
    }

    /**
     * Holds the pre-built page Views for the pager's lifetime. A View can have only one parent, so
     * instantiateItem detaches it from any old parent before adding it again after destroyItem.
     * Each page's key object is the View itself, hence the identity check.
     */
    private static final class FixedPagerAdapter extends PagerAdapter {
        private final List<View> views;
        FixedPagerAdapter(List<View> views) { this.views = views; }
        @Override public int getCount() { return views.size(); }
        @Override public Object instantiateItem(ViewGroup container, int position) {
            View v = views.get(position);
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            container.addView(v);
            return v;
        }
        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
    }
}
