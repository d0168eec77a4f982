package pluginactivity;

import android.content.Context;
import android.content.pm.PackageManager;

import events.listener.MessageListener;

/** The host side of a plugin activity: the plugin's activity and the host's context, set by the runtime. */
public abstract class PluginActivityBase {
    public final MessageListener mDI;
    public Object pluginActivity;
    public Context hostContext;

    public PluginActivityBase(MessageListener mDI) {
        this.mDI = mDI;
    }

    public abstract PackageManager getHostPackageManager();
}
