package events.listener;

/** Carries no state. */
public class MessageSource {
}
