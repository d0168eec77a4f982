package com.lark.shadow.black;

import android.content.Context;

import shadow.runtime.errors.ShadowException;

import state.pluginstate.lifecycle.PluginState;

/**
 * Stand-in for the entry points of the runtime that hosts this library (not the runtime itself):
 * the host's context and calls by method name.
 */
public class BlackShadow {

    /** The running application, as the platform's ActivityThread knows it. */
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new ShadowException(e);
        }
    }

    /** Calls the public method methodName without arguments on target and returns its result. */
    public static Object invokeOn(BlackShadow target, String methodName) {
        try {
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new ShadowException(methodName, e);
        }
    }

    /** Hands the state to the public static method methodName(PluginState) of the class named target. */
    public static void dispatchState(String methodName, String target, PluginState state) {
        try {
            Class.forName(target).getMethod(methodName, PluginState.class).invoke(null, state);
        } catch (ReflectiveOperationException e) {
            throw new ShadowException(target + "." + methodName, e);
        }
    }
}
