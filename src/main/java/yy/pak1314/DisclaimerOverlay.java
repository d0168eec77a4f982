package yy.pak1314;

/** 免责声明覆盖层。本构建里没有地方弹出它，Perms 的无障碍闸门只问它是否正在显示。 */
public final class DisclaimerOverlay {
    private DisclaimerOverlay() {}

    /** 免责声明是否正在显示（显示时无障碍闸门不弹）。本构建从不显示它。 */
    public static boolean 正在显示() { return false; }
}
