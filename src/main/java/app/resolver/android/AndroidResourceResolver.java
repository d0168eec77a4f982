/*
 * Resolves an integer resource id against an Android Resources instance into a ResolvedResource.
 * The result pairs the id's package, type and entry names with the raw TypedValue fields and asset
 * cookie. An unknown id yields null instead of an exception.
 */
package app.resolver.android;

import android.content.res.Resources;
import android.util.TypedValue;

import kotlin.jvm.internal.Intrinsics;

import resolved.ResolvedResource;

import values.ResourceValueData;

import resource.naming.model.ResourceName;

import resolver.ResourceResolver;

public final class AndroidResourceResolver implements ResourceResolver {
    public final Resources resources;

    public AndroidResourceResolver(Resources resources) {
        Intrinsics.checkNotNullParameter(resources, "resources");
        this.resources = resources;
    }

    @Override
    public ResolvedResource resolve(int id) {
        try {
            TypedValue typedValue = new TypedValue();
            // Passing false leaves a reference entry unfollowed, so the value keeps the reference
            // type and its data holds the target id rather than the final value.
            this.resources.getValue(id, typedValue, false);
            Resources resources = this.resources;
            String resourcePackageName = resources.getResourcePackageName(id);
            Intrinsics.checkNotNullExpressionValue(resourcePackageName, "resources.getResourcePackageName(resourceId)");
            String resourceTypeName = resources.getResourceTypeName(id);
            Intrinsics.checkNotNullExpressionValue(resourceTypeName, "resources.getResourceTypeName(resourceId)");
            String resourceEntryName = resources.getResourceEntryName(id);
            Intrinsics.checkNotNullExpressionValue(resourceEntryName, "resources.getResourceEntryName(resourceId)");
            ResourceName resourceName = new ResourceName(resourcePackageName, resourceTypeName, resourceEntryName);

            CharSequence charSequence = typedValue.string;
            // The string field is null for values that carry none, so null is passed on rather
            // than converted.
            String string = charSequence == null ? null : charSequence.toString();
            return new ResolvedResource(resourceName, new ResourceValueData(typedValue.type, typedValue.data, typedValue.resourceId, string), typedValue.assetCookie);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
