package yy.pak1314;

/**
 * The face animation overlay. Only the exit path calls it, and nothing in the build shows the face,
 * so there is no window to release and none to make touchable.
 */
public final class KolitenFace {
    private KolitenFace() {}

    public static void release() {}

    public static void setInteractive(boolean on) {}
}
