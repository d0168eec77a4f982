package state;

/** The count kept by Counter, shared by the whole process. */
public final class CounterState {
    private static int count;

    private CounterState() {
    }

    public static int getCount() {
        return count;
    }

    public static void setCount(int value) {
        count = value;
    }
}
