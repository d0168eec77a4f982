package support.config;

/** Carries no state. */
public final class SupportConfig {
}
