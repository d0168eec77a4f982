/*
 * Connects host window events to a plugin activity: input-queue, surface lifecycle, redraw and
 * detach callbacks are each forwarded to the plugin activity viewed as ShadowActivityHost.
 * Package-manager requests get a PackageManagerWrapper that combines the plugin's package manager,
 * found by its class loader, with the host's.
 */
package pluginactivity

import android.content.pm.PackageManager
import android.view.InputQueue
import android.view.SurfaceHolder
import com.lark.shadow.core.runtime.PackageManagerInvokeRedirect
import host.window.HostWindowCallbacks
import events.listener.MessageListener
import pmwrapper.plugin.PackageManagerWrapper
import shadowactivity.ShadowActivityHost

/**
 * 带画面的Activity
 * 添加跟画面交互的方法
 */
class ShadowSurfaceActivity(mDI: MessageListener) : PluginActivityBase(mDI), HostWindowCallbacks {

    override fun onInputQueueCreated(queue: InputQueue) {
        getShadowActivity().onInputQueueCreated(queue)
    }

    override fun onInputQueueDestroyed(queue: InputQueue) {
        getShadowActivity().onInputQueueDestroyed(queue)
    }

    /**
     * Every forwarding call goes through this cast, so a pluginActivity that is not a
     * ShadowActivityHost throws ClassCastException on the first callback.
     */
    private fun getShadowActivity(): ShadowActivityHost {
        return pluginActivity as ShadowActivityHost
    }

    override fun onSurfaceCreated(holder: SurfaceHolder) {
        getShadowActivity().surfaceCreated(holder)
    }

    override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        getShadowActivity().surfaceChanged(holder, format, width, height)
    }

    override fun onSurfaceDestroyed(holder: SurfaceHolder) {
        getShadowActivity().surfaceDestroyed(holder)
    }

    override fun getHostPackageManager(): PackageManager {
        // Builds a new wrapper on every call; the plugin side is looked up by the plugin
        // activity's class loader.
        return PackageManagerWrapper(PackageManagerInvokeRedirect.getPluginPackageManager(getShadowActivity().classLoader), hostContext.packageManager)
    }

    override fun onSurfaceRedrawNeeded(holder: SurfaceHolder) {
        getShadowActivity().surfaceRedrawNeeded(holder)
    }

    override fun onHostDetached() {
        getShadowActivity().onGlobalLayout()
    }
}
