/*
 * A serializable shared instance used as a marker meaning "no value".
 */
package app.util.marker;

import java.io.Serializable;

/** 「空值」哨兵单例。 */
public final class NoValue implements Serializable {
    public static final NoValue INSTANCE = new NoValue();
}
