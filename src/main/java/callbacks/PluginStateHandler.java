/*
 * Receives a PluginState through dispatch; implementations choose what to do with it.
 */
package callbacks;

import state.pluginstate.lifecycle.PluginState;

public interface PluginStateHandler {
    void dispatch(PluginState pluginState);
}
