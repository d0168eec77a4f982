package host.window;

import android.view.InputQueue;
import android.view.SurfaceHolder;

/** Callbacks of the host window that an activity with a surface passes to its plugin. */
public interface HostWindowCallbacks {
    void onInputQueueCreated(InputQueue queue);

    void onInputQueueDestroyed(InputQueue queue);

    void onSurfaceCreated(SurfaceHolder holder);

    void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

    void onSurfaceDestroyed(SurfaceHolder holder);

    void onSurfaceRedrawNeeded(SurfaceHolder holder);

    void onHostDetached();
}
