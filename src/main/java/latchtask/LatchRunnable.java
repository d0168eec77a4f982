package latchtask;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

/** Run on the main thread, it releases the thread that waits on the latch. */
public final class LatchRunnable implements Runnable {
    public final Context context;
    public final CountDownLatch latch;

    public LatchRunnable(Context context, CountDownLatch latch) {
        this.context = context;
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
