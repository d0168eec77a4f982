package yy.pak1314;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public final class Tools {
    private Tools() {}

    /** A rounded background: fill 底色, a 边宽 dp stroke of 边色, corners of 圆角 dp. */
    public static void 设置边框(View v, int 边宽, int 边色, int 底色, float 圆角) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(底色);
        d.setStroke(UI.dp(边宽), 边色);
        d.setCornerRadius(UI.dp(圆角));
        v.setBackground(d);
    }
}
