package settings.compat;

/** Carries no state. */
public final class SupportConfig {
}
