package events.listener;

/**
 * Receives a text message together with the MessageSource it came from.
 */
public interface MessageListener {
    void onMessage(MessageSource source, String message);
}
