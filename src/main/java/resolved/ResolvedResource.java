package resolved;

import resource.naming.model.ResourceName;

import values.ResourceValueData;

public final class ResolvedResource {
    public final ResourceName name;
    public final ResourceValueData value;
    public final int assetCookie;

    public ResolvedResource(ResourceName name, ResourceValueData value, int assetCookie) {
        this.name = name;
        this.value = value;
        this.assetCookie = assetCookie;
    }
}
