package ui.text.plurals;

import android.content.res.Resources;

import cblol.ifoif.vxcox;

import kotlin.jvm.internal.Intrinsics;

import vbafu.sbjnt;

public final class QuantityText extends vxcox implements sbjnt<Resources, CharSequence> {
	public final int id;
	public final int quantity;

	@Override
	public final CharSequence toogij(Resources it) {
		Intrinsics.checkNotNullParameter(it, "it");
		// Picks the plural form that matches quantity for the current locale.
		return it.getQuantityText(id, quantity);
	}

	public QuantityText(int id, int quantity) {
		super(1);
		this.id = id;
		this.quantity = quantity;
	}
}
