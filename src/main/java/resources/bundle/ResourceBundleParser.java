/*
 * Function that, given Resources, fills the stored Bundle from the stored XML parser through
 * parseBundleExtras and then returns Unit. The parser and bundle are fixed at construction and
 * used again on every call. invoke casts its argument to Resources, so any other type fails with
 * ClassCastException before parsing starts.
 */
package resources.bundle;

import kotlin.Unit;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

public final class ResourceBundleParser extends Lambda implements Function1 {
    public final Bundle outBundle;
    public final XmlResourceParser parser;

    public final void restoreExtras(Resources resources) {
        try {
            // A null Resources throws inside the try, so that failure also passes through rethrow
            // to the caller.
            Intrinsics.checkNotNullParameter(resources, "it");
            resources.parseBundleExtras(parser, outBundle);
        } catch (Throwable thrown) {
            // Any failure, checked or unchecked, reaches the caller of invoke unwrapped.
            throw rethrow(thrown);
        }
    }

    public ResourceBundleParser(XmlResourceParser parser, Bundle bundle) {
        super(1);
        this.parser = parser;
        this.outBundle = bundle;
    }

    @Override
    public Object invoke(Object value) {
        restoreExtras((Resources) value);
        return Unit.INSTANCE;
    }

    /* Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
