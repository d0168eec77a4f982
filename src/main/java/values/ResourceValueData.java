package values;

/** The parts of a TypedValue. */
public final class ResourceValueData {
    public final int type;
    public final int data;
    public final int resourceId;
    public final String string;

    public ResourceValueData(int type, int data, int resourceId, String string) {
        this.type = type;
        this.data = data;
        this.resourceId = resourceId;
        this.string = string;
    }
}
