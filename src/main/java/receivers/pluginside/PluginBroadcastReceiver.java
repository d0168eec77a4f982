package receivers.pluginside;

import android.content.BroadcastReceiver;

/** A broadcast receiver of a plugin. */
public abstract class PluginBroadcastReceiver extends BroadcastReceiver {
}
