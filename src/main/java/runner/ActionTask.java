package runner;

import java.util.concurrent.CountDownLatch;

import task.action.Action;

/* Runs the action, stores its result in the first slot and releases the waiting thread. */
public final class ActionTask implements Runnable {
    public final Object[] result;
    public final Action action;
    public final CountDownLatch countDownLatch;

    public ActionTask(Object[] result, Action action, CountDownLatch countDownLatch) {
        this.result = result;
        this.action = action;
        this.countDownLatch = countDownLatch;
    }

    @Override
    public final void run() {
        this.result[0] = this.action.execute();
        // Counted down only after the result is stored, so the waiting thread sees it; if execute
        // throws, the latch is never released.
        this.countDownLatch.countDown();
    }
}
