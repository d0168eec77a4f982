package app.shadow.input;

import kotlin.jvm.internal.Intrinsics;

import matching.MessageMatcher;

import support.companion.SupportCompanion;

/**
 * 决定 {@code dispatchKeyEvent} 是否改由宿主执行：一旦该方法的调用因
 * {@link ClassCastException} 失败并被识别，开关即置为 true 且不再复位。
 */
public final class DispatchKeyEventHook {

    @Deprecated
    public static final String DISPATCH_KEY_EVENT = "dispatchKeyEvent";

    @Deprecated
    public static final String WINDOW_CALLBACK_CLASS_NAME = "android.view.Window$Callback";

    /**
     * Built with null because the constructor ignores its argument.
     */
    public static final SupportCompanion Companion = new SupportCompanion(null);

    /** 为 true 时 {@code dispatchKeyEvent} 由宿主执行；由 {@link #onCastFailure} 置位。 */
    public volatile boolean dispatchKeyEventOnHost;

    /**
     * 方法名为 {@code dispatchKeyEvent} 且开关已置位时返回 true，否则返回 false。
     */
    public boolean isHostDispatch(String methodName) {
        Intrinsics.checkNotNullParameter(methodName, "methodName");
        // The name test comes first, so other methods are never sent to the host, whatever the
        // flag says.
        return Intrinsics.areEqual(methodName, "dispatchKeyEvent") && dispatchKeyEventOnHost;
    }

    /**
     * {@code dispatchKeyEvent} 抛出的 {@link ClassCastException} 被识别时置位开关并返回 true；
     * 其余情况返回 false。
     */
    public boolean onCastFailure(String methodName, ClassCastException error) {
        Intrinsics.checkNotNullParameter(methodName, "methodName");
        Intrinsics.checkNotNullParameter(error, "error");
        if (!Intrinsics.areEqual(methodName, "dispatchKeyEvent")) return false;
        String msg = error.getMessage();
        // A null or unmatched message leaves the flag unchanged and returns false.
        if (msg == null || !MessageMatcher.isDispatchFailure(msg)) return false;
        // One-way latch: nothing here resets it. Because the field is volatile, other threads see
        // the write.
        dispatchKeyEventOnHost = true;
        return true;
    }
}
