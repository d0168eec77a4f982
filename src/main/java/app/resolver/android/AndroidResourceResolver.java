package app.resolver.android;

import android.content.res.Resources;
import android.util.TypedValue;

import checks.NullChecks;

import resolved.ResolvedResource;

import values.ResourceValueData;

import resource.naming.model.ResourceName;

import resolver.ResourceResolver;

public final class AndroidResourceResolver implements ResourceResolver {
    public final Resources resources;

    public AndroidResourceResolver(Resources resources) {
        NullChecks.checkParameterNotNull("resources", resources);
        this.resources = resources;
    }

    @Override
    public ResolvedResource resolve(int id) {
        try {
            TypedValue typedValue = new TypedValue();
            this.resources.getValue(id, typedValue, false);
            Resources resources = this.resources;
            String resourcePackageName = resources.getResourcePackageName(id);
            NullChecks.checkExpressionNotNull("resources.getResourcePackageName(resourceId)", resourcePackageName);
            String resourceTypeName = resources.getResourceTypeName(id);
            NullChecks.checkExpressionNotNull("resources.getResourceTypeName(resourceId)", resourceTypeName);
            String resourceEntryName = resources.getResourceEntryName(id);
            NullChecks.checkExpressionNotNull("resources.getResourceEntryName(resourceId)", resourceEntryName);
            ResourceName resourceName = new ResourceName(resourcePackageName, resourceTypeName, resourceEntryName);

            int i = typedValue.type;
            int i2 = typedValue.data;
            int i3 = typedValue.resourceId;
            CharSequence charSequence = typedValue.string;
            String string = charSequence == null ? null : charSequence.toString();
            return new ResolvedResource(resourceName, new ResourceValueData(i, i2, i3, string), typedValue.assetCookie);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
