/*
 * Mutable holder pairing an Intent with an array of category strings.
 */
package app.intent;

import android.content.Intent;

public final class IntentHolder {
	public Intent intent;
	public String categories[];
}
