/*
 * Kotlin-style one-argument function that turns a Resources object into plural text for a fixed
 * resource id and quantity.
 */
package ui.text.plurals;

import android.content.res.Resources;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

public final class QuantityText extends Lambda<CharSequence> implements Function1<Resources, CharSequence> {
	public final int id;
	public final int quantity;

	@Override
	public final CharSequence invoke(Resources it) {
		// A null Resources argument fails here, before any lookup.
		Intrinsics.checkNotNullParameter(it, "it");
		return it.getQuantityText(id, quantity);
	}

	public QuantityText(int id, int quantity) {
		// The arity 1 passed to Lambda matches the single Resources parameter of Function1.
		super(1);
		this.id = id;
		this.quantity = quantity;
	}
}
