package yy.pak1314;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** 子页顶部的白色胶囊：返回键 + 内容（搜索框，或图标/标题/副标题）+ 可选尾键。 */
public final class CapsuleHeader {
    private CapsuleHeader() { }

    /** 最近一次 制作搜索页头 建出的输入框。 */
    public static EditText 搜索框;

    /** 搜索页头：返回、放大镜、输入框、清除键（有字时显示）。 */
    public static View 制作搜索页头(Context c, Runnable 返回) {
        LinearLayout cap = 胶囊(c, 返回);
        ImageView 镜 = 图标(c, R.drawable.ic_music_search, 0xFF8E8E93);
        cap.addView(镜, UI.dp(20), UI.dp(20));
        EditText et = new EditText(c);
        et.setBackground(null);
        et.setHint("搜索歌名");
        et.setHintTextColor(0x998E8E93);
        et.setTextColor(0xFF1C1C1E);
        et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        et.setSingleLine(true);
        et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        et.setPadding(UI.dp(8), 0, UI.dp(8), 0);
        cap.addView(et, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        ImageView 清 = 图标(c, R.drawable.ic_music_close, 0xFF8E8E93);
        清.setContentDescription("清除");
        清.setVisibility(View.GONE);
        cap.addView(清, UI.dp(28), UI.dp(28));
        清.setOnClickListener(v -> et.setText(""));
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int d) { }
            public void onTextChanged(CharSequence s, int a, int b, int d) { }
            public void afterTextChanged(Editable e) { 清.setVisibility(e.length() > 0 ? View.VISIBLE : View.GONE); }
        });
        搜索框 = et;
        return cap;
    }

    /** 三件套：返回键、图标（filesDir 下的图片路径）+ 标题/副标题、尾键（尾图标为 null 时不放）。 */
    public static View 制作三件套(Context c, Runnable 返回, String 图标路径, String 标题, String 副标题,
                             Integer 尾图标, String 尾说明, Runnable 尾点击) {
        LinearLayout cap = 胶囊(c, 返回);
        if (图标路径 != null) {
            ImageView iv = new ImageView(c);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageResource(R.drawable.ic_music_note);
            Images.load(iv, Assets.luaDir(图标路径), 2);
            cap.addView(iv, UI.dp(32), UI.dp(32));
        }
        LinearLayout 字 = new LinearLayout(c);
        字.setOrientation(LinearLayout.VERTICAL);
        字.setPadding(UI.dp(10), 0, UI.dp(6), 0);
        cap.addView(字, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        字.addView(MineActivity.文字(c, 标题, 15, 0xFF1C1C1E, true));
        if (副标题 != null) 字.addView(MineActivity.文字(c, 副标题, 11.5f, 0x998E8E93, false));
        if (尾图标 != null) {
            ImageView 尾 = 图标(c, 尾图标, 0xFFFF2D55);
            尾.setContentDescription(尾说明);
            if (尾点击 != null) 尾.setOnClickListener(v -> 尾点击.run());
            cap.addView(尾, UI.dp(36), UI.dp(36));
        }
        return cap;
    }

    private static LinearLayout 胶囊(Context c, Runnable 返回) {
        LinearLayout cap = new LinearLayout(c);
        cap.setGravity(Gravity.CENTER_VERTICAL);
        cap.setPadding(UI.dp(6), 0, UI.dp(12), 0);
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xE6FFFFFF);
        d.setCornerRadius(UI.dp(28));
        cap.setBackground(d);
        ImageView back = 图标(c, R.drawable.ic_capsule_back, 0xFF1C1C1E);
        back.setContentDescription("返回");
        back.setOnClickListener(v -> { if (返回 != null) 返回.run(); });
        cap.addView(back, UI.dp(40), UI.dp(40));
        return cap;
    }

    private static ImageView 图标(Context c, int res, int color) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return v;
    }
}
