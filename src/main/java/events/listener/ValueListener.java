/*
 * Callback interface whose onValue receives one string value per call.
 */
package events.listener;

public interface ValueListener {
    void onValue(String value);
}
