package matching;

public final class MessageMatcher {
    private MessageMatcher() {
    }

    /** True for the message of a failed cast to the window callback, as dispatchKeyEvent throws it. */
    public static boolean isDispatchFailure(String message) {
        return message.contains("cannot be cast to") && message.contains("android.view.Window$Callback");
    }
}
