/*
 * Bundles a target and a method name and forwards them to BlackShadow static methods, either as a
 * PluginStateHandler through dispatch or as a ResultTask through run. run casts target back to
 * BlackShadow, which matches the first constructor. dispatch casts target to String, which matches
 * the two-string constructor.
 */
package app.shadow.call;

import callbacks.PluginStateHandler;

import com.lark.shadow.black.BlackShadow;

import concurrent.tasks.ResultTask;

import state.pluginstate.lifecycle.PluginState;

/**
 * Forwards to the static {@link BlackShadow} entry points with the stored target and method name.
 */
public final class ShadowCall implements PluginStateHandler, ResultTask {
    public final Object target;
    public final String methodName;

    public ShadowCall(BlackShadow target, String methodName) {
        this.target = target;
        this.methodName = methodName;
    }

    @Override
    public void dispatch(final PluginState pluginState) {
        BlackShadow.dispatchState(methodName, (String) target, pluginState);
    }

    @Override
    public Object run() {
        return BlackShadow.invokeOn((BlackShadow) target, methodName);
    }

    public ShadowCall(String methodName, String target) {
        this.methodName = methodName;
        this.target = target;
    }
}
