package shadowactivity;

import android.app.Activity;
import android.view.InputQueue;
import android.view.SurfaceHolder;
import android.view.ViewTreeObserver;

/** A plugin activity that draws on a surface and takes the window's input queue itself. */
public abstract class ShadowActivityHost extends Activity
        implements SurfaceHolder.Callback2, InputQueue.Callback, ViewTreeObserver.OnGlobalLayoutListener {
}
