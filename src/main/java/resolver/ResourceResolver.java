package resolver;

import resolved.ResolvedResource;

public interface ResourceResolver {
    /** Null when the id names no resource. */
    ResolvedResource resolve(int id);
}
