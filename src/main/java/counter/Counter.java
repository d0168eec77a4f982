/*
 * Holds no count of its own: increment adds one to the shared value in CounterState and returns
 * the value read back afterwards.
 */
package counter;

import kotlin.jvm.internal.DefaultConstructorMarker;

import state.CounterState;

/**
 *
 * 计数器
 *
 */
public final class Counter {

    private Counter() {}

    public Counter(DefaultConstructorMarker marker) {
        this();
    }

    /** 更新计数器，完成加一 */
    public final int increment() {
        CounterState.setCount(CounterState.getCount() + 1);
        return CounterState.getCount();
    }
}
