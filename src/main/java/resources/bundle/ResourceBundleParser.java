package resources.bundle;

import lang.core.values.UnitValue;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import functional.base.Lambda;

import kotlin.jvm.internal.Intrinsics;

import functional.Function;

public final class ResourceBundleParser extends Lambda implements Function {
    public final Bundle $outBundle;
    public final XmlResourceParser $parser;

    public final void restoreExtras(Resources resources) {
        try {
            Intrinsics.checkNotNullParameter(resources, "it");
            resources.parseBundleExtras($parser, $outBundle);
        } catch (Throwable thrown) {
            // Any failure, checked or unchecked, reaches the caller of apply unwrapped.
            throw rethrow(thrown);
        }
    }

    public ResourceBundleParser(XmlResourceParser parser, Bundle bundle) {
        super(1);
        this.$parser = parser;
        this.$outBundle = bundle;
    }

    @Override
    public Object apply(Object value) {
        // The argument must be a Resources; anything else fails this cast.
        restoreExtras((Resources) value);
        return UnitValue.INSTANCE;
    }

    /* Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown as is; the return type only lets
        // callers write throw.
        throw (T) thrown;
    }
}
