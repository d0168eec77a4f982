package adapters;

import android.content.BroadcastReceiver;

/** A broadcast receiver that the host registers for a plugin. */
public abstract class PluginReceiverAdapter extends BroadcastReceiver {
}
