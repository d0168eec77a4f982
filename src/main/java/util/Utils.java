package util;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Utils {
	private Utils() {
	}

	/**
	 * The marker is ignored, because the class has no state.
	 */
	public Utils(DefaultConstructorMarker marker) {
		this();
	}
}
