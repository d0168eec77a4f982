package util;

import support.config.SupportConfig;

public final class Utils {
	private Utils() {
	}

	/**
	 * The config is ignored, because the class has no state.
	 */
	public Utils(SupportConfig support) {
		this();
	}
}
