package resource.naming.model;

/** package:type/entry */
public final class ResourceName {
    public final String packageName;
    public final String type;
    public final String entry;

    public ResourceName(String packageName, String type, String entry) {
        this.packageName = packageName;
        this.type = type;
        this.entry = entry;
    }
}
