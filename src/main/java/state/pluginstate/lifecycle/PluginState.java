package state.pluginstate.lifecycle;

/** A state of a plugin's lifecycle, handed to the handlers that follow it. */
public class PluginState {
}
