/*
 * Static helpers that register broadcast receivers through the three-argument registerReceiver,
 * which takes the export flag explicitly. Plugin receivers and adapters are registered as not
 * exported, so they get broadcasts only from the app itself or the system. Receivers registered on
 * the shadow application are exported and can get broadcasts from other apps.
 */
package app.shadow.receiver;

import adapters.PluginReceiverAdapter;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.lark.shadow.core.runtime.ShadowApplication;

import receivers.pluginside.PluginBroadcastReceiver;

/**
 * 动态广播注册，每处都显式传入接收器的导出标志。
 */
public abstract class ReceiverRegistrar {

    /** 以 {@link Context#RECEIVER_NOT_EXPORTED} 注册，不导出。 */
    public static void registerPluginReceiver(Application app, PluginBroadcastReceiver receiver, IntentFilter filter) {
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** 以 {@link Context#RECEIVER_EXPORTED} 注册。 */
    public static void registerShadowReceiver(ShadowApplication app, BroadcastReceiver receiver, IntentFilter filter) {
        app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /** 以 {@link Context#RECEIVER_NOT_EXPORTED} 注册 {@link PluginReceiverAdapter}，不导出。 */
    public static void registerAdapterReceiver(Application app, PluginReceiverAdapter adapter, IntentFilter filter) {
        app.registerReceiver(adapter, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
