package yy.pak1314;

import android.util.DisplayMetrics;

/** 逻辑引擎(LogicEngine):按 360dp 设计宽度锁定当前 Activity 的屏幕密度。 */
public final class LogicEngine {
    private LogicEngine() {}
    /** 设计基准宽度 360dp;density 与 scaledDensity 都按屏宽/基准计算。 */
    private static final float BASE_DP = 360f;

    /** 按全宽等比锁定 density/scaledDensity/densityDpi;返回是否改动过 */
    public static boolean apply() {
        DisplayMetrics dm = UI.act().getResources().getDisplayMetrics();
        // Example: widthPixels 1080 gives sx 3.0 and densityDpi 480. In landscape the larger width
        // gives a larger density.
        float sx = dm.widthPixels / BASE_DP;
        // density 与 scaledDensity 同为 sx;densityDpi 按 160 基准换算
        int 目标Dpi = (int) Math.floor(160f * sx);
        // The tolerance makes a repeat call at the same width return false.
        boolean 未改 = Math.abs(dm.density    - sx) < 0.001f
                 && Math.abs(dm.scaledDensity - sx) < 0.001f
                 && dm.densityDpi == 目标Dpi;
        if (未改) return false;
        dm.density     = sx;
        dm.scaledDensity = sx;
        dm.densityDpi  = 目标Dpi;
        return true;
    }
}
