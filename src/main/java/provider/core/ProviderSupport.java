package provider.core;

public class ProviderSupport {
}
